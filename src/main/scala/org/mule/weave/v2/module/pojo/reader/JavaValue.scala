/*
 * Converts a plain Java object to a value by its runtime class, recursing into lists, arrays and
 * maps, and wraps the result in a JavaValue. That wrapper forwards everything to the converted
 * value and builds its location from the given function only when asked.
 */
package org.mule.weave.v2.module.pojo.reader

import java.time._

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ KeyValuePair, QualifiedName }
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.parser.location.Location

import scala.collection.JavaConverters._

/**
 * A Java object seen as a value, located where locationString says.
 */
class JavaValue(inner: Value[_], locationString: () => String) extends DelegateValue {
  override def value(implicit ctx: EvaluationContext): Value[Any] = inner

  override def location(): Location = Location(locationString())
}

object JavaValue {
  /**
   * Case order matters: Array[Byte] is matched before Array[_], so byte arrays become binary
   * rather than arrays of numbers.
   */
  def apply(obj: Any, locationString: () => String): Value[Any] = new JavaValue(obj match {
    case null => NullValue
    case s: String => StringValue(s)
    case c: Character => StringValue(c.toString)
    case b: java.lang.Boolean => BooleanValue(b)
    // Integral boxes widen to long first, so the number is exact.
    case n @ (_: java.lang.Integer | _: java.lang.Long | _: java.lang.Short | _: java.lang.Byte) => NumberValue(BigDecimal(n.asInstanceOf[Number].longValue))
    // Going through toString keeps a float's short form: 0.1f gives 0.1, not the long binary
    // expansion a double conversion would give.
    case n @ (_: java.lang.Double | _: java.lang.Float) => NumberValue(BigDecimal(n.toString))
    case n: java.math.BigInteger => NumberValue(BigDecimal(n))
    case n: java.math.BigDecimal => NumberValue(BigDecimal(n))
    // Each element is converted and wrapped again with the same location function.
    case l: java.util.List[_] => ArrayValue(l.asScala.map(apply(_, locationString)))
    case b: Array[Byte] => BinaryValue(b)
    case a: Array[_] => ArrayValue(a.toSeq.map(apply(_, locationString)))
    case m: java.util.Map[_, _] =>
      // Keys become strings with String.valueOf, so a null key becomes the name "null".
      ObjectValue(m.asScala.toSeq.map { case (k, v) => KeyValuePair(KeyValue(QualifiedName(String.valueOf(k), None)), apply(v, locationString)) })
    case d: ZonedDateTime => DateTimeValue(d)
    // The offset becomes the zone of the zoned date-time.
    case d: OffsetDateTime => DateTimeValue(d.toZonedDateTime)
    case d: LocalDateTime => LocalDateTimeValue(d)
    case d: LocalDate => LocalDateValue(d)
    case t: OffsetTime => TimeValue(t)
    case t: LocalTime => LocalTimeValue(t)
    case z: ZoneId => TimeZoneValue(z)
    case p: java.time.temporal.TemporalAmount => PeriodValue(p)
    // Any other class is rejected, naming the class at the computed location.
    case other => throw new UnsupportedTypeCoercionException(Location(locationString()), other.getClass.getName, "a value")
  }, locationString)
}
