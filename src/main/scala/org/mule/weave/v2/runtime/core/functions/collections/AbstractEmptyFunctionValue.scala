/*
 * Re-exports EmptyFunctionValue into the collections package as an abstract base that adds no
 * members.
 */
package org.mule.weave.v2.runtime.core.functions.collections

import org.mule.weave.v2.core.functions.EmptyFunctionValue

abstract class AbstractEmptyFunctionValue extends EmptyFunctionValue
