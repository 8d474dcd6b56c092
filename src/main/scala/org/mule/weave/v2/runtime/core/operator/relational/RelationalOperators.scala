/*
 * Implements the four ordering operators on one shared comparison. The left value's base type
 * picks the type to compare in, and the right value is coerced to that type. The two are then
 * compared with `compareTo`, and each subclass turns the sign of the result into a Boolean through
 * its `test` function.
 */
package org.mule.weave.v2.runtime.core.operator.relational

import org.mule.weave.v2.core.exception.UnexpectedFunctionCallTypesException
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.runtime.core.operator.BinaryOperator

/**
 * Compares numbers, strings, or dates and times of one kind; the right value is coerced to the left one's type.
 */
private[relational] abstract class RelationalOperator(location: WeaveLocation, op: String, test: Int => Boolean) extends BinaryOperator(AnyType, AnyType)((l, r) => implicit ctx => {
  /**
   * These are the types that can be ordered; the same list also builds the expected-signature
   * pairs reported in the error.
   */
  val comparable = Seq(NumberType, StringType, DateTimeType, LocalDateTimeType, LocalDateType, TimeType, LocalTimeType)
  val tpe = l.valueType.baseType
  /**
   * A left type outside the list fails before any coercion is tried, so a Boolean on the left
   * throws at once; a right value that cannot take the left's type throws too.
   */
  val right = (if (comparable.contains(tpe)) tpe.coerceMaybe(r, ctx) else None)
    .getOrElse(throw new UnexpectedFunctionCallTypesException(location, op, List(l, r), comparable.map(t => Seq(t, t))))
  // Only the sign of `compareTo` matters: comparing 3 with 5 gives a negative result, so `<` and
  // `<=` yield true and `>` and `>=` yield false.
  BooleanValue(test(l.evaluate.asInstanceOf[Comparable[Any]].compareTo(right.evaluate)))
})

/**
 * The operator text passed here is the name shown in the type-mismatch error.
 */
class GreaterThanOperator(override val location: WeaveLocation) extends RelationalOperator(location, ">", _ > 0)
class LessThanOperator(override val location: WeaveLocation) extends RelationalOperator(location, "<", _ < 0)
class GreaterOrEqualThanOperator(override val location: WeaveLocation) extends RelationalOperator(location, ">=", _ >= 0)
class LessOrEqualThanOperator(override val location: WeaveLocation) extends RelationalOperator(location, "<=", _ <= 0)
