/*
 * Run-time operators for type coercion and for setting value schemas. AsFunctionValue reads a
 * format property from the target type's schema, using it to write numbers and dates as text or to
 * parse text back. Without a format, or for a type and value pair no case covers, it falls back to
 * the type's own coerce. The metadata operators turn an object's entries into schema properties
 * and wrap the value in a SchemaValue.
 */
package org.mule.weave.v2.runtime.core.operator.conversion

import java.text.DecimalFormat
import java.time._
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.schema.{ Schema, SchemaProperty }
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.runtime.core.operator.BinaryOperator

/**
 * Coerces a value to a type; a format in the type's schema formats numbers and dates as text and reads them back.
 */
class AsFunctionValue(override val location: WeaveLocation, strict: Boolean) extends BinaryOperator(AnyType, TypeType)((l, r) => implicit ctx => {
  val target = r.evaluate
  target.schema.flatMap(_.valueOf("format")).map(_.evaluate.toString).flatMap(format => {
    // Both formatters are lazy, so only the one a case uses is built, and a pattern that is valid
    // for only one kind does not fail when the other kind is in play.
    lazy val dates = DateTimeFormatter.ofPattern(format)
    lazy val numbers = { val f = new DecimalFormat(format); f.setParseBigDecimal(true); f }
    (target.baseType, l.evaluate) match {
      case (StringType, n: BigDecimal) => Some(StringValue(numbers.format(n.bigDecimal)))
      case (StringType, d: TemporalAccessor) => Some(StringValue(dates.format(d)))
      // setParseBigDecimal(true) makes parse return a java.math.BigDecimal, which the cast relies
      // on. For example, format "#,##0.00" reads "1,234.50" as 1234.50.
      case (NumberType, s: String) => Some(NumberValue(BigDecimal(numbers.parse(s).asInstanceOf[java.math.BigDecimal])))
      case (DateTimeType, s: String) => Some(DateTimeValue(ZonedDateTime.parse(s, dates)))
      case (LocalDateTimeType, s: String) => Some(LocalDateTimeValue(LocalDateTime.parse(s, dates)))
      case (LocalDateType, s: String) => Some(LocalDateValue(LocalDate.parse(s, dates)))
      case (TimeType, s: String) => Some(TimeValue(OffsetTime.parse(s, dates)))
      case (LocalTimeType, s: String) => Some(LocalTimeValue(LocalTime.parse(s, dates)))
      // A value and target pair that no case covers, such as a number to Boolean, gives None and
      // so falls back to target.coerce.
      case _ => None
    }
  }).getOrElse(target.coerce(l))
})

private[conversion] object Metadata {
  /**
   * Each entry's key name becomes a property name and its value the property's value, in entry
   * order.
   */
  def properties(obj: Value[ObjectSeq])(implicit ctx: EvaluationContext): Seq[SchemaProperty] = obj.evaluate.toSeq.map(p => SchemaProperty(StringValue(p.key.value.name), p.value))

  def withSchema(value: Value[_], properties: Seq[SchemaProperty]): Value[_] = value match {
    // An existing SchemaValue is unwrapped first, so its old schema is replaced rather than nested
    // inside the new one.
    case s: SchemaValue => new SchemaValue(s.inner, Schema(properties: _*))
    case v => new SchemaValue(v, Schema(properties: _*))
  }
}

/**
 * Sets a value's schema.
 */
class MetadataInjectorFunctionValue(override val location: WeaveLocation)
  extends BinaryOperator(AnyType, ObjectType)((l, r) => implicit ctx => Metadata.withSchema(l, Metadata.properties(r)))

/**
 * Adds properties to a value's schema, replacing those of the same name.
 */
class MetadataAdditionFunctionValue(override val location: WeaveLocation) extends BinaryOperator(AnyType, ObjectType)((l, r) => implicit ctx => {
  val added = Metadata.properties(r)
  // Existing properties whose name is added again are dropped, and the new ones are appended. For
  // example, a schema with a and b, plus b, gives a followed by the new b.
  Metadata.withSchema(l, l.valueType.schema.map(_.properties).getOrElse(Nil).filterNot(p => added.exists(_.name == p.name)) ++ added)
})
