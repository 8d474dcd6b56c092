/*
 * Converts runtime values into the plain Java values that generated code uses for conditions,
 * integer bounds and text.
 */
package org.mule.weave.v2.runtime.utils

import org.mule.weave.v2.compiled.CompiledControlFlow
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{ NumberType, StringType }
import org.mule.weave.v2.model.values.Value

/**
 * Values as the Java that generated code needs: conditions, range bounds, interpolated text.
 */
object ValueToJavaHelper {

  def toBoolean(value: Value[_], ctx: EvaluationContext): Boolean = CompiledControlFlow.coerceToBoolean(value, ctx)

  /**
   * `toIntExact` throws when the number has a fraction or lies outside the `Int` range, so 2.5
   * fails rather than rounding.
   */
  def toInt(value: Value[_], ctx: EvaluationContext): Int = NumberType.coerce(value)(ctx).evaluate(ctx).toIntExact

  def toString(value: Value[_], ctx: EvaluationContext): String = StringType.coerce(value)(ctx).evaluate(ctx)
}
