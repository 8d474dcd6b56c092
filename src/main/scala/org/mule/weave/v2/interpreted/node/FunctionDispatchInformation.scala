/*
 * Bundles a dispatch index with expected argument types and the parameter positions to coerce.
 */
package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.model.types.Type

case class FunctionDispatchInformation(dispatchIndex: Int, expectedTypes: Array[Type], indexOfParamsToCoerce: Seq[Int])
