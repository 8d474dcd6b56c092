package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ NameValuePair, Namespace, QualifiedName }
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.parser.location.{ Location, LocationCapable, UnknownLocation }

/**
 * A value of the language; T is what it evaluates to.
 */
trait Value[+T] extends LocationCapable {

  def evaluate(implicit ctx: EvaluationContext): T

  def valueType(implicit ctx: EvaluationContext): Type

  def materialize(implicit ctx: EvaluationContext): Value[T] = this

  override def location(): Location = UnknownLocation

  /**
   * Equal, or equal once the other value is coerced to this value's type or the other way round.
   */
  def isSimilarTo(other: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    Value.equal(this, other) ||
      valueType.coerceMaybe(other, ctx).exists(Value.equal(this, _)) ||
      other.valueType.coerceMaybe(this, ctx).exists(Value.equal(other, _))
  }
}

object Value {

  /**
   * Numbers by value, arrays element by element, objects pair by pair in any order, the rest by
   * what they evaluate to; values of different types are never equal.
   */
  def equal(left: Value[_], right: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    val leftType = left.valueType.baseType
    if (leftType != right.valueType.baseType) {
      false
    } else leftType match {
      case NumberType => NumberType.coerce(left).evaluate.compare(NumberType.coerce(right).evaluate) == 0
      case ArrayType =>
        val l = ArrayType.coerce(left).evaluate.toSeq
        val r = ArrayType.coerce(right).evaluate.toSeq
        l.size == r.size && l.zip(r).forall(p => equal(p._1, p._2))
      case ObjectType =>
        val l = ObjectType.coerce(left).evaluate.toSeq
        val r = ObjectType.coerce(right).evaluate.toSeq
        l.size == r.size && l.forall(lp => r.exists(rp => lp.key.evaluate == rp.key.evaluate && equal(lp.value, rp.value)))
      case _ => left.evaluate == right.evaluate
    }
  }
}

/**
 * A value that holds what it evaluates to.
 */
abstract class SimpleValue[T](tpe: Type) extends Value[T] {
  def value: T

  override def evaluate(implicit ctx: EvaluationContext): T = value

  override def valueType(implicit ctx: EvaluationContext): Type = tpe
}

object NullValue extends SimpleValue[Null](NullType) {
  override def value: Null = null
}

case class BooleanValue(value: Boolean) extends SimpleValue[Boolean](BooleanType)

case class NumberValue(value: BigDecimal) extends SimpleValue[BigDecimal](NumberType)

case class StringValue(value: String) extends SimpleValue[String](StringType)

case class RangeValue(value: Range) extends SimpleValue[Range](RangeType)

case class RegexValue(value: scala.util.matching.Regex) extends SimpleValue[scala.util.matching.Regex](RegexType)

case class DateTimeValue(value: java.time.ZonedDateTime) extends SimpleValue[java.time.ZonedDateTime](DateTimeType)

case class LocalDateTimeValue(value: java.time.LocalDateTime) extends SimpleValue[java.time.LocalDateTime](LocalDateTimeType)

case class LocalDateValue(value: java.time.LocalDate) extends SimpleValue[java.time.LocalDate](LocalDateType)

case class TimeValue(value: java.time.OffsetTime) extends SimpleValue[java.time.OffsetTime](TimeType)

case class LocalTimeValue(value: java.time.LocalTime) extends SimpleValue[java.time.LocalTime](LocalTimeType)

case class TimeZoneValue(value: java.time.ZoneId) extends SimpleValue[java.time.ZoneId](TimeZoneType)

/**
 * A java.time.Period for date parts, a java.time.Duration for time parts.
 */
case class PeriodValue(value: java.time.temporal.TemporalAmount) extends SimpleValue[java.time.temporal.TemporalAmount](PeriodType)

case class BinaryValue(value: Array[Byte]) extends SimpleValue[Array[Byte]](BinaryType)

case class NamespaceValue(value: Namespace) extends SimpleValue[Namespace](NamespaceType)

case class TypeValue(value: Type) extends SimpleValue[Type](TypeType)

/**
 * An object key, or an attribute name: a qualified name and, for a key, its attributes.
 */
case class KeyValue(value: QualifiedName, attributes: Option[Value[Seq[NameValuePair]]] = None)
  extends SimpleValue[QualifiedName](KeyType)

case class AttributesValue(value: Seq[NameValuePair]) extends SimpleValue[Seq[NameValuePair]](AttributesType)

/**
 * A value that carries a schema of its own (set with <~ or <+).
 */
class SchemaValue(val inner: Value[_], val schemaValue: Schema) extends wrappers.DelegateValue {
  override def value(implicit ctx: EvaluationContext): Value[Any] = inner

  override def valueType(implicit ctx: EvaluationContext): Type = inner.valueType.withSchema(Some(schemaValue))
}

trait ValueProvider {
  def value()(implicit ctx: EvaluationContext): Value[_]
}
