package org.mule.weave.v2.runtime.core.functions.collections

import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext

import org.mule.weave.v2.model.types.AnyType
import org.mule.weave.v2.model.values.Value

/**
 * Returns the left value as it is; the right value is not used.
 */
object OnNullFunctionValue extends BinaryFunctionValue {
  /**
   * Both operands accept any type, so neither argument is narrowed or rejected before the left one
   * is returned.
   */
  override val L = AnyType
  override val R = AnyType

  override def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    leftValue
  }
}
