package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.{ArrayType, Type}
import org.mule.weave.v2.model.values.{ArrayValue, Value}
import org.mule.weave.v2.model.values.coercion.ArrayCoercer
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.runtime.exception.NoMatchFoundException

/**
 * Runtime helpers for compiled `match` expressions.
 *
 * All methods are side-effect-free except for [[noMatchFound]], which throws
 * [[NoMatchFoundException]].
 */
object CompiledPatternMatch {

  /**
   * `LiteralMatcher`: matches when the input value is similar to the value
   * produced by the matcher's literal node.
   */
  def matchesLiteral(value: Value[_], literal: Value[_], ctx: EvaluationContext): Boolean = {
    value.isSimilarTo(literal)(ctx)
  }

  /**
   * `TypeBasedMatcher`: matches when the input value is accepted by the type
   * produced by the matcher's type-expression.
   */
  def matchesType(value: Value[_], typeValue: Value[Type], ctx: EvaluationContext): Boolean = {
    typeValue.evaluate(ctx).accepts(value)(ctx)
  }

  /**
   * `EmptyArrayMatcher`: matches when the input is an array type with no
   * elements.
   */
  def matchesEmptyArray(value: Value[_], ctx: EvaluationContext): Boolean = {
    // accepts is checked first, so coerce only runs on accepted values. A non-array therefore
    // yields false rather than a coercion error.
    ArrayType.accepts(value)(ctx) && {
      val arraySeq = ArrayType.coerce(value)(ctx).evaluate(ctx)
      arraySeq.isEmpty(ctx)
    }
  }

  /**
   * `HeadTailMatcher`: matches when the input is an array type with at least
   * one element.
   */
  def matchesArrayHeadTail(value: Value[_], ctx: EvaluationContext): Boolean = {
    // The same accepts-before-coerce guard as matchesEmptyArray, with the emptiness test inverted.
    ArrayType.accepts(value)(ctx) && {
      val arraySeq = ArrayType.coerce(value)(ctx).evaluate(ctx)
      !arraySeq.isEmpty(ctx)
    }
  }

  /**
   * Decompose an input value into `[head, tail]` for an array head/tail
   * matcher. The tail is wrapped in an [[ArrayValue]].
   */
  def decomposeArray(value: Value[_], ctx: EvaluationContext): Array[Value[_]] = {
    // Expects a non-empty array, as matchesArrayHeadTail checks. For example, [1, 2, 3] gives head
    // 1 and tail [2, 3].
    val (head, tailSeq) = ArrayCoercer.coerceToArraySeq(value, UnknownLocationCapable)(ctx).headTail(ctx)
    val tail = ArrayValue(tailSeq, UnknownLocationCapable)
    // The order is fixed: index 0 is the head and index 1 is the tail, and callers read them by
    // position.
    Array[Value[_]](head, tail)
  }

  /**
   * Throw [[NoMatchFoundException]] when no matcher in a `match` expression
   * accepts the input value.
   */
  def noMatchFound(value: Value[_], ctx: EvaluationContext): Nothing = {
    // Uses UnknownLocation, so the error carries no position of the match expression.
    throw new NoMatchFoundException(UnknownLocation, value)(ctx)
  }
}
