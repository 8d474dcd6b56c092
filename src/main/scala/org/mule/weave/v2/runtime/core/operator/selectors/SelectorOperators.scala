/*
 * Implements the selector operators: by key name, by index, by range, by date part, by attribute,
 * schema, namespace, descendants and filter condition. `Selection` holds the shared helpers, and
 * each operator class is a `BinaryOperator` or `UnaryOperator` whose function joins a few of them,
 * so name matching, negative-index handling and the null fallback behave the same everywhere. A
 * failed lookup yields `NullValue` rather than throwing, and every selector on a null left side
 * gives null. The objects at the end return arrays of overloads, each carrying its location
 * through `Located`.
 */
package org.mule.weave.v2.runtime.core.operator.selectors

import java.time.Duration
import java.time.Period
import java.time.temporal.{ ChronoField, IsoFields, TemporalAccessor, TemporalField, TemporalQueries }

import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ ArraySeq, KeyValuePair, ObjectSeq, QualifiedName }
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.helper.{ AttributeHelper, AttributedValue }
import org.mule.weave.v2.parser.location.{ Location, WeaveLocation }
import org.mule.weave.v2.runtime.core.operator.{ BinaryOperator, UnaryOperator }

/**
 * Holds the helpers that the operators below share; each one works lazily on iterators where it
 * can, so a first-match lookup stops early.
 */
private[operator] object Selection {

  /**
   * A name with a namespace matches that namespace only; one without matches any.
   */
  def matches(key: QualifiedName, name: QualifiedName): Boolean = key.name == name.name && name.namespace.forall(ns => key.namespace.exists(_.uri == ns.uri))

  /**
   * A value keeps the attributes and the namespace of the key it is selected under.
   */
  def selected(pair: KeyValuePair): Value[_] =
    // A key with neither attributes nor a namespace yields the bare value; otherwise the value is
    // wrapped, so the namespace selector can later read the key's namespace from it.
    if (pair.key.attributes.isEmpty && pair.key.value.namespace.isEmpty) pair.value else new AttributedValue(pair.value, pair.key.attributes, pair.key.value.namespace)

  def all(obj: Value[ObjectSeq], name: QualifiedName)(implicit ctx: EvaluationContext): Iterator[Value[_]] =
    // Keeps only the pairs whose key matches, in the object's order, and converts each one through
    // `selected`.
    obj.evaluate.toIterator.filter(p => matches(p.key.value, name)).map(selected)

  /**
   * Because `all` is an iterator, only the pairs up to the first match are examined.
   */
  def first(obj: Value[ObjectSeq], name: QualifiedName)(implicit ctx: EvaluationContext): Option[Value[_]] = all(obj, name).toStream.headOption

  def objects(array: Value[ArraySeq])(implicit ctx: EvaluationContext): Iterator[Value[ObjectSeq]] =
    // Elements that are not objects are skipped rather than rejected, so selecting `a` over
    // `[{a:1}, 2, {a:3}]` gives `[1, 3]`.
    array.evaluate.toIterator.filter(ObjectType.accepts(_)).map(ObjectType.coerce(_))

  /**
   * An absent result becomes the runtime null value.
   */
  def orNull(value: Option[Value[_]]): Value[_] = value.getOrElse(NullValue)

  /**
   * A negative index counts from the end.
   */
  def index(size: Int, i: BigDecimal): Option[Int] = Some(if (i < 0) size + i.toInt else i.toInt).filter(n => n >= 0 && n < size)

  /**
   * Both ends included; a range whose start is after its end gives the elements in reverse.
   */
  def slice[T](seq: IndexedSeq[T], range: Range): Option[IndexedSeq[T]] = for (a <- index(seq.size, range.start); b <- index(seq.size, range.end))
    yield if (a <= b) seq.slice(a, b + 1) else seq.slice(b, a + 1).reverse

  /**
   * A key value keeps its namespace; any other selector is coerced to a string with no namespace,
   * which `matches` lets match a key in any namespace.
   */
  def name(key: Value[_])(implicit ctx: EvaluationContext): QualifiedName = key match {
    case k: KeyValue => k.value
    case s => QualifiedName(StringType.coerce(s).evaluate, None)
  }

  /**
   * Every value nested in one, in document order, the value itself first.
   */
  def descendants(value: Value[_])(implicit ctx: EvaluationContext): Iterator[Value[_]] = Iterator(value) ++ children(value).flatMap(descendants)

  /**
   * An object's children are its pair values and an array's are its elements; every other value is
   * a leaf with none.
   */
  def children(value: Value[_])(implicit ctx: EvaluationContext): Iterator[Value[_]] =
    if (ObjectType.accepts(value)) ObjectType.coerce(value).evaluate.toIterator.map(_.value)
    else if (ArrayType.accepts(value)) ArrayType.coerce(value).evaluate.toIterator
    else Iterator.empty

  /**
   * A condition result that does not coerce to a Boolean counts as false, so that element is
   * dropped instead of raising an error.
   */
  def keep(fn: FunctionValue, value: Value[_])(implicit ctx: EvaluationContext): Boolean = BooleanType.coerceMaybe(fn.call(value), ctx).exists(_.evaluate)

  /**
   * Builds an object from plain names, with no namespace or attributes on the keys.
   */
  def objectOf(pairs: Seq[(String, Value[_])]): ObjectValue = ObjectValue(pairs.map(p => KeyValuePair(KeyValue(QualifiedName(p._1, None)), p._2)))
}

import Selection._

/**
 * Yields the first matching pair's value only, so for `{a:1, a:2}` selecting `a` gives 1; when
 * nothing matches it gives null.
 */
private[selectors] abstract class ObjectValueSelector[B <: Type](rightType: B) extends BinaryOperator(ObjectType, rightType)((l, r) => implicit ctx => orNull(first(l, name(r))))
/**
 * Takes at most one value from each object element; objects lacking the key add nothing, so the
 * result can be shorter than the array.
 */
private[selectors] abstract class ArrayValueSelector[B <: Type](rightType: B)
  extends BinaryOperator(ArrayType, rightType)((l, r) => implicit ctx => ArrayValue(objects(l).flatMap(first(_, name(r))).toVector))

class ObjectNameValueSelectorOperator(override val location: WeaveLocation, strict: Boolean) extends ObjectValueSelector(NameType)
/**
 * A string selector carries no namespace, so it matches the key whatever namespace the key has.
 */
class ObjectStringValueSelectorOperator(override val location: WeaveLocation, strict: Boolean) extends ObjectValueSelector(StringType)
class ArrayNameValueSelectorOperator(override val location: WeaveLocation, strict: Boolean) extends ArrayValueSelector(NameType)
class ArrayStringValueSelectorOperator(override val location: WeaveLocation, strict: Boolean) extends ArrayValueSelector(StringType)

/**
 * Returns every matching value, not just the first: `{a:1, b:2, a:3}` gives `[1, 3]` for `a` and
 * null for `c`, because an empty result becomes null rather than `[]`.
 */
class KeyMultiValueSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(ObjectType, NameType)((l, r) => implicit ctx => Some(all(l, r.value).toVector).filter(_.nonEmpty).fold[Value[_]](NullValue)(ArrayValue(_)))
/**
 * Lets callers build the operator without `new`.
 */
object KeyMultiValueSelectorOperator {
  def apply(location: WeaveLocation): KeyMultiValueSelectorOperator = new KeyMultiValueSelectorOperator(location)
}

/**
 * Collects all matches from each object element, in array order and then in key order, flattened
 * into one array; null when none match.
 */
class ArrayMultiValueSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(ArrayType, NameType)((l, r) => implicit ctx => Some(objects(l).flatMap(all(_, r.value)).toVector).filter(_.nonEmpty).fold[Value[_]](NullValue)(ArrayValue(_)))
/**
 * Lets callers build the operator without `new`.
 */
object ArrayMultiValueSelectorOperator {
  def apply(location: WeaveLocation): ArrayMultiValueSelectorOperator = new ArrayMultiValueSelectorOperator(location)
}

/**
 * The parts of a date, a time or a period, by name; a part the value lacks is null.
 */
private[selectors] abstract class TemporalPartSelector(t: Type) extends BinaryOperator[Type, NameType.type](t, NameType)((l, r) => implicit ctx => {
  /**
   * Maps part names to `java.time` fields for date and time values; periods and durations use
   * their own names in the cases below.
   */
  val fields = Map[String, TemporalField]("year" -> ChronoField.YEAR, "month" -> ChronoField.MONTH_OF_YEAR, "day" -> ChronoField.DAY_OF_MONTH,
    "hour" -> ChronoField.HOUR_OF_DAY, "minutes" -> ChronoField.MINUTE_OF_HOUR, "seconds" -> ChronoField.SECOND_OF_MINUTE,
    "milliseconds" -> ChronoField.MILLI_OF_SECOND, "nanoseconds" -> ChronoField.NANO_OF_SECOND, "dayOfWeek" -> ChronoField.DAY_OF_WEEK,
    "dayOfYear" -> ChronoField.DAY_OF_YEAR, "quarter" -> IsoFields.QUARTER_OF_YEAR, "offsetSeconds" -> ChronoField.OFFSET_SECONDS)
  val part = r.value.name
  // The cases are tried in order, so `timezone` is handled before the general field lookup; any
  // unknown name falls through to `None` and then null.
  orNull(l.evaluate match {
    // A period has only years, months and days; any other name gives null.
    case p: Period => Map("years" -> p.getYears, "months" -> p.getMonths, "days" -> p.getDays).get(part).map(NumberValue(_))
    // Uses the per-unit parts, so a duration of 90 minutes gives 1 for `hours` and 30 for
    // `minutes`, not 90.
    case d: Duration => Map[String, Long]("days" -> d.toDaysPart, "hours" -> d.toHoursPart, "minutes" -> d.toMinutesPart, "seconds" -> d.toSecondsPart,
      "milliseconds" -> d.toMillisPart, "nanoseconds" -> d.toNanosPart).get(part).map(NumberValue(_))
    // The zone query returns null on values without a zone, such as a local date-time, and
    // `Option` turns that into a null result.
    case t: TemporalAccessor if part == "timezone" => Option(t.query(TemporalQueries.zone())).map(TimeZoneValue)
    // The `isSupported` filter makes an unsupported part give null rather than throwing: `hour` on
    // a date-only value is null.
    case t: TemporalAccessor => fields.get(part).filter(t.isSupported).map(f => NumberValue(t.getLong(f)))
  })
})

/**
 * Every date and time selector shares the same lookup and differs only in the left type it
 * accepts.
 */
class LocalDateValueSelectorOperator(override val location: WeaveLocation) extends TemporalPartSelector(LocalDateType)
class DateTimeValueSelectorOperator(override val location: WeaveLocation) extends TemporalPartSelector(DateTimeType)
class LocalDateTimeValueSelectorOperator(override val location: WeaveLocation) extends TemporalPartSelector(LocalDateTimeType)
class TimeValueSelectorOperator(override val location: WeaveLocation) extends TemporalPartSelector(TimeType)
class LocalTimeValueSelectorOperator(override val location: WeaveLocation) extends TemporalPartSelector(LocalTimeType)
class PeriodValueSelectorOperator(override val location: WeaveLocation) extends TemporalPartSelector(PeriodType)

/**
 * Every selection on null gives null, whatever the right side is.
 */
private[selectors] abstract class NullSelector(r: Type) extends BinaryOperator[Type, Type](NullType, r)((_, _) => _ => NullValue)
class NullNameValueSelectorOperator(override val location: WeaveLocation) extends NullSelector(AnyType)
class NullMultiValueSelectorOperator(override val location: WeaveLocation) extends NullSelector(AnyType)
class NullIndexSelectorOperator(override val location: WeaveLocation) extends NullSelector(AnyType)
/**
 * Only the range form restricts its right side, to a range.
 */
class NullRangeSelectorOperator(override val location: WeaveLocation) extends NullSelector(RangeType)

/**
 * Uses `index`, which truncates the number and counts from the end when it is negative. For 3
 * pairs, -1 gives position 2, while 3 and -4 give null. The pair's value keeps its key's namespace
 * and attributes through `selected`.
 */
class ObjectIndexSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(ObjectType, NumberType)((l, r) => implicit ctx => orNull(index(l.evaluate.size, r.evaluate).map(i => selected(l.evaluate.toSeq(i)))))
/**
 * For example, `[10, 20, 30]` at index -1 gives 30, and at index 5 gives null.
 */
class ArrayIndexSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(ArrayType, NumberType)((l, r) => implicit ctx => orNull(index(l.evaluate.size, r.evaluate).map(l.evaluate.toSeq)))
/**
 * Yields a one-character string; `charAt` indexes UTF-16 code units, so a character outside the
 * basic plane occupies two positions.
 */
class StringIndexSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(StringType, NumberType)((l, r) => implicit ctx => orNull(index(l.evaluate.length, r.evaluate).map(i => StringValue(l.evaluate.charAt(i).toString))))
/**
 * Masks the signed byte to 0 to 255, so the byte -1 reads as 255.
 */
class BinaryIndexSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(BinaryType, NumberType)((l, r) => implicit ctx => orNull(index(l.evaluate.length, r.evaluate).map(i => NumberValue(l.evaluate.apply(i) & 0xff))))

/**
 * Both ends are included and a start past the end reverses the slice: `[10,20,30,40]` with range 1
 * to 2 gives `[20,30]` and with 3 to 1 gives `[40,30,20]`. An end outside the array makes the
 * whole result null rather than clipping it.
 */
class ArrayRangeSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(ArrayType, RangeType)((l, r) => implicit ctx => orNull(slice(l.evaluate.toSeq, r.evaluate).map(ArrayValue(_))))
/**
 * Slices the string's characters the same way, so a start past the end reverses the text.
 */
class StringRangeSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(StringType, RangeType)((l, r) => implicit ctx => orNull(slice(l.evaluate, r.evaluate).map(s => StringValue(s.mkString))))
/**
 * Slices bytes with the same both-ends-included and out-of-range-gives-null rules.
 */
class BinaryRangeSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(BinaryType, RangeType)((l, r) => implicit ctx => orNull(slice(l.evaluate.toIndexedSeq, r.evaluate).map(b => BinaryValue(b.toArray))))

/**
 * Gives the first attribute whose name matches; null when the value has no attributes or none
 * match.
 */
class AttributeValueSelectorOperator(override val location: WeaveLocation, strict: Boolean)
  extends BinaryOperator(AnyType, NameType)((l, r) => implicit ctx => orNull(AttributeHelper.attributesAsObject(l).flatMap(first(_, r.value))))
/**
 * Gives all attributes as one object, or null when the value has none.
 */
class AllAttributesSelectorOperator(override val location: WeaveLocation)
  extends UnaryOperator(AnyType)(v => implicit ctx => orNull(AttributeHelper.attributesAsObject(v)))

/**
 * Looks up one schema property by its plain name; null when the type has no schema or no such
 * property.
 */
class SchemaValueSelectorOperator(override val location: WeaveLocation)
  extends BinaryOperator(AnyType, NameType)((l, r) => implicit ctx => orNull(l.valueType.schema.flatMap(_.valueOf(r.value.name))))
/**
 * Turns the whole schema into an object from property name to value, in the schema's order.
 */
class AllSchemaSelectorOperator(override val location: WeaveLocation)
  extends UnaryOperator(AnyType)(v => implicit ctx => orNull(v.valueType.schema.map(s => objectOf(s.properties.map(p => p.name.value -> p.value)))))

/**
 * A value selected under a namespaced key yields that key's namespace; otherwise only a key value
 * yields one.
 */
class NamespaceSelectorOperator(override val location: WeaveLocation)
  extends UnaryOperator(AnyType)(v => implicit ctx => orNull((v match {
    case attributed: AttributedValue => attributed.namespace
    // The `accepts` filter drops values that merely coerce to a key, so they give null instead of
    // a namespace.
    case _ => KeyType.coerceMaybe(v, ctx).filter(_ => KeyType.accepts(v)).flatMap(_.value.namespace)
  }).map(NamespaceValue)))

/**
 * The array itself is left out; each element comes first, then its own descendants, so `[[1]]`
 * gives `[[1], 1]`.
 */
class ArrayDescendantsSelectorOperator(strict: Boolean, override val location: WeaveLocation)
  extends UnaryOperator(ArrayType)(v => implicit ctx => ArrayValue(children(v).flatMap(descendants).toVector))
/**
 * Unlike the array form, the object itself comes first: `{a:{b:1}}` gives `[{a:{b:1}}, {b:1}, 1]`.
 */
class ObjectDescendantsSelectorOperator(strict: Boolean, override val location: WeaveLocation)
  extends UnaryOperator(ObjectType)(v => implicit ctx => ArrayValue(descendants(v).toVector))

/**
 * The pairs of an object under one key, as an object.
 */
object ObjectKeyValueSelector {
  /**
   * Keeps whole pairs with their keys, so `{a:1, b:2, a:3}` with `a` gives `{a:1, a:3}`; a null
   * left side gives null.
   */
  def value(location: WeaveLocation): Array[BinaryFunctionValue] = Array(
    new Located(location, ObjectType, NameType)((l, r) => implicit ctx => ObjectValue(l.evaluate.toSeq.filter(p => matches(p.key.value, r.value)))),
    new Located(location, NullType, AnyType)((_, _) => _ => NullValue))
}

/**
 * The elements of an array, or the pairs of an object, whose value the condition holds for.
 */
object FilterSelectorOperator {
  /**
   * The first overload keeps array elements and the second keeps object pairs by their values;
   * conditions that are not Booleans drop the item.
   */
  def value(location: WeaveLocation): Array[BinaryFunctionValue] = Array(
    new Located(location, ArrayType, FunctionType)((l, r) => implicit ctx => ArrayValue(l.evaluate.toSeq.filter(keep(r, _)))),
    new Located(location, ObjectType, FunctionType)((l, r) => implicit ctx => ObjectValue(l.evaluate.toSeq.filter(p => keep(r, p.value)))),
    new Located(location, NullType, AnyType)((_, _) => _ => NullValue))
}

/**
 * Lets an overload built inside a function receive its location as a constructor argument instead
 * of overriding it in a subclass.
 */
private[selectors] class Located[A <: Type, B <: Type](loc: WeaveLocation, l: A, r: B)(f: (A#V, B#V) => EvaluationContext => Value[_]) extends BinaryOperator(l, r)(f) {
  override def location(): Location = loc
}
