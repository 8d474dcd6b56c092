/*
 * Re-exports QuaternaryFunctionValue into the collections package as an abstract base that adds
 * nothing.
 */
package org.mule.weave.v2.runtime.core.functions.collections

import org.mule.weave.v2.core.functions.QuaternaryFunctionValue

abstract class AbstractQuaternaryFunctionValue extends QuaternaryFunctionValue
