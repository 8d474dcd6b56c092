/*
 * Base classes for the built-in operators. A subclass names its operand types and gives a curried
 * function of the operand values and the context. doExecute applies that function to values
 * already typed by L and R.
 */
package org.mule.weave.v2.runtime.core.operator

import org.mule.weave.v2.core.functions.{ BinaryFunctionValue, UnaryFunctionValue }
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value

/**
 * The shared shape of the operators: their parameter types and what they do with the arguments.
 */
private[operator] abstract class BinaryOperator[A <: Type, B <: Type](val L: A, val R: B)(f: (A#V, B#V) => EvaluationContext => Value[_]) extends BinaryFunctionValue {
  override def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = f(leftValue, rightValue)(ctx)
}

private[operator] abstract class UnaryOperator[B <: Type](val R: B)(f: B#V => EvaluationContext => Value[_]) extends UnaryFunctionValue {
  override def doExecute(value: R.V)(implicit ctx: EvaluationContext): Value[_] = f(value)(ctx)
}
