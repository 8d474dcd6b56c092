/*
 * Run-time arithmetic operators. Number operators apply BigDecimal arithmetic. Date and time
 * operators add or subtract a period written on either side, or give the period between two values
 * of the same kind. The rest shift a date-time to another zone, add, prepend or remove array
 * elements, and drop object entries by key. Each concrete class only fixes its operand types and
 * operation through the shared base classes.
 */
package org.mule.weave.v2.runtime.core.operator.math

import java.math.MathContext
import java.time._
import java.time.temporal.{ Temporal, TemporalAmount }

import org.mule.weave.v2.core.exception.UserException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.runtime.core.operator.{ BinaryOperator, UnaryOperator }
import org.mule.weave.v2.runtime.core.operator.selectors.Selection

/**
 * Both operands are evaluated to BigDecimal and the result is wrapped as a NumberValue, so
 * subclasses supply only the arithmetic.
 */
private[math] abstract class NumberOperator(f: (BigDecimal, BigDecimal) => BigDecimal)
  extends BinaryOperator(NumberType, NumberType)((l, r) => implicit ctx => NumberValue(f(l.evaluate, r.evaluate)))

class NumberAdditionOperator(override val location: WeaveLocation) extends NumberOperator(_ + _)
class NumberSubtractionNumberOperator(override val location: WeaveLocation) extends NumberOperator(_ - _)
class NumberMultiplicationOperator(override val location: WeaveLocation) extends NumberOperator(_ * _)
class NumberDivisionOperator(override val location: WeaveLocation) extends NumberOperator((l, r) =>
  if (r.signum == 0) throw new UserException(location, "Division by zero") else BigDecimal(l.bigDecimal.divide(r.bigDecimal, MathContext.DECIMAL128)))

class NumberMinusOperator(override val location: WeaveLocation) extends UnaryOperator(NumberType)(v => implicit ctx => NumberValue(-v.evaluate))

/**
 * A date or time plus or minus a period, the period on either side.
 */
private[math] abstract class TemporalPeriodOperator(date: Type, periodFirst: Boolean, add: Boolean)
  extends BinaryOperator[Type, Type](if (periodFirst) PeriodType else date, if (periodFirst) date else PeriodType)((l, r) => implicit ctx => {
    /**
     * Puts the date in d and the period in p whichever side each came from. Period plus date
     * therefore equals date plus period, and period minus date is still computed as the date minus
     * the period.
     */
    val (d, p) = if (periodFirst) (r.evaluate, l.evaluate) else (l.evaluate, r.evaluate)
    val (t, a) = (d.asInstanceOf[Temporal], p.asInstanceOf[TemporalAmount])
    (if (add) t.plus(a) else t.minus(a)) match {
      case v: LocalDate => LocalDateValue(v)
      case v: LocalDateTime => LocalDateTimeValue(v)
      case v: ZonedDateTime => DateTimeValue(v)
      case v: OffsetTime => TimeValue(v)
      case v: LocalTime => LocalTimeValue(v)
    }
  })

/**
 * Each concrete class fixes the date kind, which side the period is on, and whether to add or
 * subtract.
 */
class LocalDateAdditionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateType, false, true)
class PeriodAdditionLocalDateOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateType, true, true)
class LocalDateTimeAdditionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateTimeType, false, true)
class PeriodAdditionLocalDateTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateTimeType, true, true)
class DateTimeAdditionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(DateTimeType, false, true)
class PeriodAdditionDateTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(DateTimeType, true, true)
class TimeAdditionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(TimeType, false, true)
class PeriodAdditionTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(TimeType, true, true)
class LocalTimeAdditionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalTimeType, false, true)
class PeriodAdditionLocalTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalTimeType, true, true)
class LocalDateSubtractionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateType, false, false)
class PeriodSubtractionLocalDateOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateType, true, false)
class LocalDateTimeSubtractionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateTimeType, false, false)
class PeriodSubtractionLocalDateTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalDateTimeType, true, false)
class DateTimeSubtractionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(DateTimeType, false, false)
class PeriodSubtractionDateTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(DateTimeType, true, false)
class TimeSubtractionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(TimeType, false, false)
class PeriodSubtractionTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(TimeType, true, false)
class LocalTimeSubtractionPeriodOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalTimeType, false, false)
class PeriodSubtractionLocalTimeOperator(override val location: WeaveLocation) extends TemporalPeriodOperator(LocalTimeType, true, false)

/**
 * The period between two dates or times of the same kind: days and up for dates, a duration for the rest.
 */
private[math] abstract class TemporalDifferenceOperator(date: Type) extends BinaryOperator[Type, Type](date, date)((l, r) => implicit ctx =>
  PeriodValue((l.evaluate, r.evaluate) match {
    // Two LocalDates give a Period in years, months and days equal to left minus right; a left
    // date ten days after the right in the same month gives P10D.
    case (a: LocalDate, b: LocalDate) => Period.between(b, a)
    // Every other kind gives a Duration, also left minus right, so a left value earlier than the
    // right gives a negative duration.
    case (a, b) => Duration.between(b.asInstanceOf[Temporal], a.asInstanceOf[Temporal])
  }))

class LocalDateSubtractLocalDateOperator(override val location: WeaveLocation) extends TemporalDifferenceOperator(LocalDateType)
class LocalDateTimeSubtractLocalDateTimeOperator(override val location: WeaveLocation) extends TemporalDifferenceOperator(LocalDateTimeType)
class DateTimeSubtractDateTimeOperator(override val location: WeaveLocation) extends TemporalDifferenceOperator(DateTimeType)
class TimeSubtractTimeOperator(override val location: WeaveLocation) extends TemporalDifferenceOperator(TimeType)
class LocalTimeSubtractLocalTimeOperator(override val location: WeaveLocation) extends TemporalDifferenceOperator(LocalTimeType)

/**
 * Keeps the instant and changes only the zone, so the local clock time moves by the offset
 * difference; 12:00 at +00:00 shifted to +02:00 reads 14:00.
 */
class DateTimeRightShiftOperator(override val location: WeaveLocation)
  extends BinaryOperator(DateTimeType, TimeZoneType)((l, r) => implicit ctx => DateTimeValue(l.evaluate.withZoneSameInstant(r.evaluate)))

/**
 * Appends the right operand as a single element, even when it is itself an array.
 */
class ArrayAdditionAnyOperator(override val location: WeaveLocation) extends BinaryOperator(ArrayType, AnyType)((l, r) => implicit ctx => ArrayValue(l.evaluate.toSeq :+ r))
/**
 * Prepends the left operand as a single element, even when it is itself an array.
 */
class PrependArrayOperator(override val location: WeaveLocation) extends BinaryOperator(AnyType, ArrayType)((l, r) => implicit ctx => ArrayValue(l +: r.evaluate.toSeq))
/**
 * Removes every element equal to r by Value.equal, not only the first, and leaves the array
 * unchanged when none is equal.
 */
class ArraySubtractionOperator(override val location: WeaveLocation)
  extends BinaryOperator(ArrayType, AnyType)((l, r) => implicit ctx => ArrayValue(l.evaluate.toSeq.filterNot(Value.equal(_, r))))

class ObjectSubtractionKeyOperator(override val location: WeaveLocation)
  extends BinaryOperator(ObjectType, KeyType)((l, r) => implicit ctx => ObjectValue(l.evaluate.toSeq.filterNot(p => Selection.matches(p.key.value, r.value))))
class ObjectSubtractionStringOperator(override val location: WeaveLocation)
  extends BinaryOperator(ObjectType, StringType)((l, r) => implicit ctx => ObjectValue(l.evaluate.toSeq.filterNot(p => p.key.value.name == r.evaluate)))
