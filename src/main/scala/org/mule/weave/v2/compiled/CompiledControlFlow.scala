package org.mule.weave.v2.compiled

import org.mule.weave.v2.core.exception._
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{BooleanType, NullType}
import org.mule.weave.v2.model.values.{BooleanValue, Value}

/**
 * Control-flow helpers: whether a value should be treated as boolean and
 * whether a given throwable should fall through to `default`.
 */
object CompiledControlFlow {

  /**
   * Evaluate a value as an `if` condition. Accepts booleans and the strings
   * `"true"`/`"false"`; anything else throws.
   */
  def evalIfCondition(value: Value[_], ctx: EvaluationContext): Boolean = {
    val v = value.evaluate(ctx)
    // Compares the raw evaluated value with Scala equality, so both a Boolean and the strings
    // "true"/"false" match. Anything else, including null, throws a plain RuntimeException.
    if (v == true || v == "true") true
    else if (v == false || v == "false") false
    else throw new RuntimeException("Invalid condition value: " + v)
  }

  /**
   * Coerces a value to boolean and unwraps it to a Scala `Boolean`. Throws
   * when the value can't be coerced.
   */
  def coerceToBoolean(value: Value[_], ctx: EvaluationContext): Boolean = {
    BooleanType.coerce(value)(ctx).evaluate(ctx)
  }

  /**
   * Returns true when the value carries the `Null` type.
   */
  def isNull(value: Value[_], ctx: EvaluationContext): Boolean = {
    NullType.accepts(value)(ctx)
  }

  /**
   * Boxes a Scala boolean back into a [[BooleanValue]].
   */
  def boxBoolean(value: Boolean): BooleanValue = BooleanValue(value)

  /**
   * Decide whether the given throwable should fall through to the `default`
   * branch.
   */
  def shouldFallbackOnDefault(t: Throwable, ctx: EvaluationContext): Boolean = {
    // The setting only affects user, base64, algorithm and HMAC errors. Coercion failures always
    // fall back. Wrong-typed calls fall back only when Null is among the actual argument types.
    val disabled = ctx.serviceManager.settingsService.execution.disableExceptionHandlingOnDefaultOperator
    t match {
      case ute: UnexpectedFunctionCallTypesException =>
        ute.actualTypes.contains(NullType)
      case _: UnsupportedTypeCoercionException => true
      case _: UserException => !disabled
      case _: InvalidBase64ContentException => !disabled
      case _: UnknownAlgorithmException => !disabled
      case _: IllegalHMACArgumentException => !disabled
      // Every other throwable propagates instead of selecting default.
      case _ => false
    }
  }
}
