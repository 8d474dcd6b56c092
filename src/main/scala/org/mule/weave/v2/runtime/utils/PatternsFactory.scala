package org.mule.weave.v2.runtime.utils

import org.mule.weave.v2.compiled.{ CompiledControlFlow, CompiledPatternMatch }
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{ FunctionType, RegexType, StringType, Type }
import org.mule.weave.v2.model.values.{ ArrayValue, StringValue, Value }

/**
 * A case of a match: whether the matched value takes it.
 */
trait Pattern {
  def matches(value: Value[_], ctx: EvaluationContext): Boolean
}

class PatternsFactory

object PatternsFactory {

  /**
   * A string that the regex matches whole.
   */
  def createRegexPattern(regex: Value[_]): Pattern = (value, ctx) => {
    StringType.coerceMaybe(value, ctx).exists(s => RegexType.coerce(regex)(ctx).evaluate(ctx).pattern.matcher(s.evaluate(ctx)).matches())
  }

  def createTypePattern(typeValue: Value[_]): Pattern = (value, ctx) => CompiledPatternMatch.matchesType(value, typeValue.asInstanceOf[Value[Type]], ctx)

  def createLiteralPattern(literal: Value[_]): Pattern = (value, ctx) => CompiledPatternMatch.matchesLiteral(value, literal, ctx)

  /**
   * The case's condition, a function of the matched value.
   */
  def createExpressionPattern(condition: Value[_]): Pattern = (value, ctx) => {
    CompiledControlFlow.coerceToBoolean(FunctionType.coerce(condition)(ctx).call(value)(ctx), ctx)
  }

  /**
   * The whole match and each group, as an array of strings.
   */
  def regexMatch(value: Value[_], regex: Value[_], ctx: EvaluationContext): Value[_] = {
    val matcher = RegexType.coerce(regex)(ctx).evaluate(ctx).pattern.matcher(StringType.coerce(value)(ctx).evaluate(ctx))
    matcher.matches()
    ArrayValue((0 to matcher.groupCount()).map(i => StringValue(matcher.group(i)): Value[_]))
  }
}
