/*
 * Implements the language's types and how a value is converted into each one. Type.coerceMaybe
 * first unwraps delegate values and returns the value unchanged when accepts holds. Only otherwise
 * does it call the type's doCoerce, turning any exception into None; coerce turns a None into
 * UnsupportedTypeCoercionException. Because accepts compares base types, a schema never affects
 * acceptance, and SchemaType forwards to its base. Union types try their members in order, and
 * several types convert strings by parsing them.
 */
package org.mule.weave.v2.model.types

import java.nio.charset.StandardCharsets
import java.time._
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAmount

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ ArraySeq, Namespace, NameValuePair, ObjectSeq, QualifiedName }
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.wrappers.DelegateValue

import scala.util.Try
import scala.util.matching.Regex

/**
 * A type of the language: which values it accepts, and which others it can coerce into its own.
 */
trait Type {

  type V <: Value[_]

  def name: String

  /**
   * The type without a schema.
   */
  def baseType: Type = this

  /**
   * Base types are compared, so a value whose type carries a schema is still accepted by the plain
   * type, and the reverse also holds.
   */
  def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = value.valueType.baseType == baseType

  def coerce(value: Value[_])(implicit ctx: EvaluationContext): V = {
    // The error names the value's type and this type, and points at the value's location.
    coerceMaybe(value, ctx).getOrElse(throw new UnsupportedTypeCoercionException(value.location(), value.valueType.name, name))
  }

  /**
   * The value itself when accepted (a delegate gives what it stands for), else its coercion, if any.
   */
  def coerceMaybe(value: Value[_], ctx: EvaluationContext): Option[V] = value match {
    // Unwrapping recurses, so a delegate of a delegate reaches the underlying value.
    case delegate: DelegateValue => coerceMaybe(delegate.value(ctx), ctx)
    case _ if accepts(value)(ctx) => Some(value.asInstanceOf[V])
    // If doCoerce throws, for example on unparsable text, the result is None rather than an error.
    // The cast to V is not checked.
    case _ => Try(doCoerce(value)(ctx)).toOption.flatten.map(_.asInstanceOf[V])
  }

  protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = None

  def schema(implicit ctx: EvaluationContext): Option[Schema] = None

  /**
   * The schema is always added to baseType, so giving a SchemaType a schema replaces the old one
   * instead of nesting it. None gives the plain base type.
   */
  def withSchema(schema: Option[Schema]): Type = schema.map(new SchemaType(baseType, _)).getOrElse(baseType)

  override def toString: String = name
}

/**
 * A type that carries a schema; it accepts and coerces as its base type does.
 */
class SchemaType(override val baseType: Type, schemaValue: Schema) extends Type {
  type V = Value[Any]

  override def name: String = baseType.name

  override def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = baseType.accepts(value)

  override def coerceMaybe(value: Value[_], ctx: EvaluationContext): Option[V] = baseType.coerceMaybe(value, ctx)

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = Some(schemaValue)
}

class UnionType(val types: Seq[Value[Type]], val names: Seq[String]) extends Type {
  type V = Value[Any]

  override def name: String = names.mkString(" | ")

  /**
   * Member types are evaluated on every call, and the value is accepted if any member accepts it.
   */
  override def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = types.exists(_.evaluate.accepts(value))

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = {
    // Members are tried in order and the first successful coercion wins. For String | Number, the
    // number 3 is returned unchanged because accepts runs first, while the boolean true fails
    // every accepts and becomes the string "true" through String.
    types.iterator.map(_.evaluate.coerceMaybe(value, ctx)).collectFirst { case Some(v) => v }
  }
}

object AnyType extends Type {
  type V = Value[Any]
  val name = "Any"

  override def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = true
}

object NullType extends Type {
  type V = Value[Null]
  val name = "Null"
}

object BooleanType extends Type {
  type V = Value[Boolean]
  val name = "Boolean"

  /**
   * Only the exact strings "true" and "false" convert; any other value, including "TRUE", gives
   * None.
   */
  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = value.evaluate match {
    case "true" => Some(BooleanValue(true))
    case "false" => Some(BooleanValue(false))
    case _ => None
  }
}

object NumberType extends Type {
  type V = Value[BigDecimal]
  val name = "Number"

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = value.evaluate match {
    // Surrounding whitespace is trimmed first, so " 12.5 " becomes 12.5. Text that BigDecimal
    // cannot parse throws, and coerceMaybe turns that into None.
    case s: String => Some(NumberValue(BigDecimal(s.trim)))
    case _ => None
  }
}

object StringType extends Type {
  type V = Value[String]
  val name = "String"

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = {
    (value.evaluate match {
      // Plain notation avoids exponents, so 1E+3 becomes "1000".
      case n: BigDecimal => Some(n.bigDecimal.toPlainString)
      case q: QualifiedName => Some(q.name)
      case d: ZonedDateTime => Some(d.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
      case ns: Namespace => Some(ns.uri)
      case r: Regex => Some(r.regex)
      // Structured values, types, functions, ranges and null have no string form.
      case _: ArraySeq | _: ObjectSeq | _: FunctionValue | _: Type | _: Range | _: Seq[_] | null => None
      // Bytes are decoded as UTF-8.
      case b: Array[Byte] => Some(new String(b, StandardCharsets.UTF_8))
      // Any other value, such as a Boolean or a local time, is converted with its toString.
      case other => Some(other.toString)
    }).map(StringValue)
  }
}

object KeyType extends Type {
  type V = KeyValue
  val name = "Key"

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = {
    // Any value that can become a string becomes a key with no namespace and no attributes; for
    // example, the number 5 becomes the key 5.
    StringType.coerceMaybe(value, ctx).map(s => KeyValue(QualifiedName(s.evaluate(ctx), None)))
  }
}

/**
 * A selector's name: a key (its attributes aside) or a string.
 */
object NameType extends Type {
  type V = KeyValue
  val name = "Name"

  /**
   * Accepts and coerces exactly as Key does; only the name differs.
   */
  override def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = KeyType.accepts(value)

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = KeyType.coerceMaybe(value, ctx)
}

object AttributesType extends Type {
  type V = Value[Seq[NameValuePair]]
  val name = "Attributes"
}

object NamespaceType extends Type {
  type V = Value[Namespace]
  val name = "Namespace"
}

object ArrayType extends Type {
  type V = Value[ArraySeq]
  val name = "Array"

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = value.evaluate match {
    // Each integer in the range becomes a number element, so a Range of 1, 2 and 3 gives an array
    // of three numbers.
    case r: Range => Some(ArrayValue(r.map(i => NumberValue(i): Value[_])))
    case _ => None
  }
}

object ObjectType extends Type {
  type V = Value[ObjectSeq]
  val name = "Object"
}

object RangeType extends Type {
  type V = Value[Range]
  val name = "Range"
}

object RegexType extends Type {
  type V = Value[Regex]
  val name = "Regex"

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = value.evaluate match {
    // The text is compiled as a pattern. An invalid pattern throws, and coerceMaybe turns that
    // into None.
    case s: String => Some(RegexValue(s.r))
    case _ => None
  }
}

/**
 * The date and time types coerce from their ISO text.
 */
abstract class TemporalType[T](val name: String, val parse: String => Value[T]) extends Type {
  type V = Value[T]

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = value.evaluate match {
    // Only strings are parsed, and parse errors surface as None through coerceMaybe.
    case s: String => Some(parse(s))
    case _ => None
  }
}

object DateTimeType extends TemporalType[ZonedDateTime]("DateTime", s => DateTimeValue(ZonedDateTime.parse(s)))

object LocalDateTimeType extends TemporalType[LocalDateTime]("LocalDateTime", s => LocalDateTimeValue(LocalDateTime.parse(s)))

object LocalDateType extends TemporalType[LocalDate]("Date", s => LocalDateValue(LocalDate.parse(s)))

object TimeType extends TemporalType[OffsetTime]("Time", s => TimeValue(OffsetTime.parse(s)))

object LocalTimeType extends TemporalType[LocalTime]("LocalTime", s => LocalTimeValue(LocalTime.parse(s)))

object TimeZoneType extends TemporalType[ZoneId]("TimeZone", s => TimeZoneValue(ZoneId.of(s)))

/**
 * Text containing a T, such as PT2H, parses as a Duration; other text, such as P1D, parses as a
 * Period.
 */
object PeriodType extends TemporalType[TemporalAmount]("Period", s => PeriodValue(if (s.contains("T")) Duration.parse(s) else Period.parse(s)))

object BinaryType extends Type {
  type V = Value[Array[Byte]]
  val name = "Binary"

  override protected def doCoerce(value: Value[_])(implicit ctx: EvaluationContext): Option[Value[_]] = value.evaluate match {
    // Text is encoded as UTF-8 bytes.
    case s: String => Some(BinaryValue(s.getBytes(StandardCharsets.UTF_8)))
    case _ => None
  }
}

object FunctionType extends Type {
  type V = FunctionValue
  val name = "Function"
}

object TypeType extends Type {
  type V = Value[Type]
  val name = "Type"
}
