/*
 * Supplies the entry points that generated code calls to build runtime values: literals, keys,
 * attributes, arrays, objects, schemas and functions. Fixed content comes from the static and
 * varargs methods. Content that depends on conditions or spreads is gathered in the Dynamic
 * builders through chained `add` calls and combined only when the value is evaluated. Functions
 * wrap a generated body in `CompiledFunctionValue` together with its parameter list.
 */
package org.mule.weave.v2.runtime.utils

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.function.Supplier

import org.mule.weave.v2.compiled.{ CompiledCollections, CompiledControlFlow }
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.{ Schema, SchemaProperty }
import org.mule.weave.v2.model.structure.{ ArraySeq, KeyValuePair, NameValuePair, Namespace, ObjectSeq, QualifiedName }
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._

import scala.annotation.varargs
import scala.collection.mutable.ArrayBuffer

/**
 * What generated code calls to build values; Java sees the companion's methods as statics.
 */
class ValuesFactory

/**
 * Holds the factory methods, which Java reaches as statics of `ValuesFactory`.
 */
object ValuesFactory {

  /**
   * The literal text is parsed as a `BigDecimal`, so malformed text throws
   * `NumberFormatException`.
   */
  def number(value: String): Value[_] = NumberValue(BigDecimal(value))

  def string(value: String): Value[_] = StringValue(value)

  /**
   * All three Boolean factories go through the same boxing call.
   */
  def booleanTrue(): Value[_] = CompiledControlFlow.boxBoolean(true)

  def booleanFalse(): Value[_] = CompiledControlFlow.boxBoolean(false)

  def bool(value: Boolean): Value[_] = CompiledControlFlow.boxBoolean(value)

  /**
   * The leading underscore is there because `null` is a keyword.
   */
  def _null(): Value[_] = NullValue

  /**
   * Both ends included; a range whose end is below its start counts down.
   */
  def range(from: Int, to: Int): Value[_] = RangeValue(from to to by (if (from <= to) 1 else -1))

  /**
   * The pattern compiles on each call, and invalid regex text throws at this point.
   */
  def regex(value: String): Value[_] = RegexValue(value.r)

  def dateTime(value: String): Value[_] = DateTimeType.parse(value)

  def localDateTime(value: String): Value[_] = LocalDateTimeType.parse(value)

  def time(value: String): Value[_] = TimeType.parse(value)

  def localTime(value: String): Value[_] = LocalTimeType.parse(value)

  def localDate(value: String): Value[_] = LocalDateType.parse(value)

  /**
   * Parses the ISO week-date form: year, week of the year and day of the week.
   */
  def localWeekDate(value: String): Value[_] = LocalDateValue(LocalDate.parse(value, DateTimeFormatter.ISO_WEEK_DATE))

  /**
   * Parses the ISO ordinal form: year and day of the year.
   */
  def localOrdinalDate(value: String): Value[_] = LocalDateValue(LocalDate.parse(value, DateTimeFormatter.ISO_ORDINAL_DATE))

  def timeZone(value: String): Value[_] = TimeZoneType.parse(value)

  def period(value: String): Value[_] = PeriodType.parse(value)

  /**
   * A URI literal is kept as a plain string value.
   */
  def uri(value: String): Value[_] = StringValue(value)

  @varargs
  def staticArray(values: Value[_]*): Value[_] = CompiledCollections.arrayOf(values.toArray)

  def dynamicArray(): DynamicArray = new DynamicArray

  @varargs
  def staticObject(pairs: KeyValuePair*): Value[_] = ObjectValue(pairs)

  def dynamicObject(): DynamicObject = new DynamicObject

  /**
   * The key must already be a key value; any other value fails the cast.
   */
  def keyValuePair(key: Value[_], value: Value[_]): KeyValuePair = KeyValuePair(key.asInstanceOf[KeyValue], value)

  def key(name: QualifiedName): Value[_] = KeyValue(name)

  /**
   * The cast checks only that the argument is a `Value`; both `staticAttrs` and `dynamicAttrs`
   * produce one that fits.
   */
  def key(name: QualifiedName, attributes: Value[_]): Value[_] = KeyValue(name, Some(attributes.asInstanceOf[Value[Seq[NameValuePair]]]))

  def qName(name: String): QualifiedName = QualifiedName(name, None)

  def qName(name: String, namespace: Namespace): QualifiedName = QualifiedName(name, Some(namespace))

  def namespace(prefix: String, uri: String): Namespace = Namespace(prefix, uri)

  @varargs
  def staticAttrs(attributes: NameValuePair*): Value[_] = AttributesValue(attributes)

  def dynamicAttrs(): DynamicAttributes = new DynamicAttributes

  def attr(name: Value[_], value: Value[_]): NameValuePair = NameValuePair(name.asInstanceOf[KeyValue], value)

  /**
   * Copies the given type with this schema attached; the argument must be a `TypeValue`.
   */
  def `type`(typeValue: Value[_], schema: Schema): TypeValue = TypeValue(typeValue.asInstanceOf[TypeValue].value.withSchema(Some(schema)))

  /**
   * Properties keep the order in which the builder added them.
   */
  def schema(builder: SchemaBuilder): Schema = Schema(builder.properties: _*)

  def function0(fn: WeaveFunction0): Value[_] = new CompiledFunctionValue(Seq(), (_, ctx) => fn.call(ctx))

  /**
   * Arguments are passed on by position, so `a(0)` is the first declared parameter; the
   * fixed-arity forms below do the same.
   */
  def function1(fn: WeaveFunction1, p1: FunctionParameter): Value[_] = new CompiledFunctionValue(Seq(p1), (a, ctx) => fn.call(ctx, a(0)))

  def function2(fn: WeaveFunction2, p1: FunctionParameter, p2: FunctionParameter): Value[_] = {
    new CompiledFunctionValue(Seq(p1, p2), (a, ctx) => fn.call(ctx, a(0), a(1)))
  }

  def function3(fn: WeaveFunction3, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter): Value[_] = {
    new CompiledFunctionValue(Seq(p1, p2, p3), (a, ctx) => fn.call(ctx, a(0), a(1), a(2)))
  }

  def function4(fn: WeaveFunction4, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter): Value[_] = {
    new CompiledFunctionValue(Seq(p1, p2, p3, p4), (a, ctx) => fn.call(ctx, a(0), a(1), a(2), a(3)))
  }

  /**
   * Unlike the fixed-arity forms, this body receives only the argument array and not the context.
   */
  def function(fn: WeaveFunction, params: Array[FunctionParameter]): Value[_] = new CompiledFunctionValue(params.toSeq, (a, _) => fn.call(a))

  def functionParameter(name: String): FunctionParameter = new FunctionParameter(name)

  def functionParameter(name: String, wtype: TypeValue): FunctionParameter = new FunctionParameter(name, wtype.value)

  /**
   * Without a given type the parameter takes `AnyType`; the supplier is wrapped in a thunk and
   * does not run here.
   */
  def functionParameter(name: String, defaultValue: Supplier[Value[_]]): FunctionParameter = {
    new FunctionParameter(name, AnyType, Some(() => defaultValue.get()))
  }

  def functionParameter(name: String, wtype: TypeValue, defaultValue: Supplier[Value[_]]): FunctionParameter = {
    new FunctionParameter(name, wtype.value, Some(() => defaultValue.get()))
  }
}

/**
 * A function that a script defines; the generated body gets the checked arguments.
 */
class CompiledFunctionValue(val parameters: Seq[FunctionParameter], body: (Array[Value[_]], EvaluationContext) => Value[_]) extends FunctionValue {
  /**
   * Hands the arguments and the context straight to the generated body.
   */
  override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = body(args, ctx)
}

/**
 * An array with conditional elements, built by generated code as it runs.
 */
class DynamicArray extends ArrayValue {
  /**
   * The buffer grows in the order that `add` is called.
   */
  private val elements = ArrayBuffer[Value[_]]()

  def add(value: Value[_]): DynamicArray = { elements += value; this }

  /**
   * The condition is already evaluated by the caller; false leaves the array unchanged.
   */
  def addConditional(value: Value[_], condition: Boolean): DynamicArray = if (condition) add(value) else this

  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = ArraySeq(elements)
}

/**
 * An object with conditional pairs or pairs spread from an expression: `(e)` adds the pairs of an
 * object, or of each object in an array, when the object is evaluated.
 */
class DynamicObject extends ObjectValue {
  /**
   * Each part is a function of the context, so spreads are resolved only when the object is
   * evaluated, not when they are added.
   */
  private val parts = ArrayBuffer[EvaluationContext => Seq[KeyValuePair]]()

  def add(pair: KeyValuePair): DynamicObject = { parts += (_ => Seq(pair)); this }

  def addConditional(pair: KeyValuePair, condition: Boolean): DynamicObject = if (condition) add(pair) else this

  /**
   * The spread is deferred: the value is read through `pairsOf` on each evaluation.
   */
  def addAll(value: Value[_]): DynamicObject = { parts += (ctx => DynamicObject.pairsOf(value)(ctx)); this }

  /**
   * Parts are concatenated in the order they were added, so a spread's pairs land where `addAll`
   * was called, and duplicate keys are kept.
   */
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = new ObjectSeq(parts.flatMap(_(ctx)).toIndexedSeq)
}

object DynamicObject {
  /**
   * An object yields its own pairs; anything else is treated as an array, and each element is
   * expanded recursively, so nested arrays of objects flatten. A value that is neither reaches
   * `ArrayType.coerce`, and its failure is not caught here.
   */
  def pairsOf(value: Value[_])(implicit ctx: EvaluationContext): Seq[KeyValuePair] = ObjectType.coerceMaybe(value, ctx) match {
    case Some(obj) => obj.evaluate.toSeq
    case None => ArrayType.coerce(value).evaluate.toSeq.flatMap(pairsOf)
  }
}

class DynamicAttributes extends Value[Seq[NameValuePair]] {
  private val parts = ArrayBuffer[EvaluationContext => Seq[NameValuePair]]()

  def add(attribute: NameValuePair): DynamicAttributes = { parts += (_ => Seq(attribute)); this }

  def addConditional(attribute: NameValuePair, condition: Boolean): DynamicAttributes = if (condition) add(attribute) else this

  /**
   * Spreads an object's pairs in as attributes, turning each key and value into a name and value.
   */
  def addAll(value: Value[_]): DynamicAttributes = {
    parts += (ctx => DynamicObject.pairsOf(value)(ctx).map(p => NameValuePair(p.key, p.value)))
    this
  }

  /**
   * Attributes keep the order in which they were added, as in `DynamicObject`.
   */
  override def evaluate(implicit ctx: EvaluationContext): Seq[NameValuePair] = parts.flatMap(_(ctx))

  override def valueType(implicit ctx: EvaluationContext): Type = AttributesType
}

/**
 * The schema of a type, as generated code builds it.
 */
class SchemaBuilder {
  /**
   * Public because `ValuesFactory.schema` reads it directly.
   */
  val properties: ArrayBuffer[SchemaProperty] = ArrayBuffer()

  /**
   * Each name is stored as a string value; calling the same `with` method twice appends a second
   * property rather than replacing the first.
   */
  private def withProperty(name: String, value: Value[_]): SchemaBuilder = { properties += SchemaProperty(StringValue(name), value); this }

  def withClass(value: Value[_]): SchemaBuilder = withProperty("class", value)

  def withFormat(value: Value[_]): SchemaBuilder = withProperty("format", value)

  def withLocale(value: Value[_]): SchemaBuilder = withProperty("locale", value)

  def withUnit(value: Value[_]): SchemaBuilder = withProperty("unit", value)
}

class TypesFactory

object TypesFactory {
  /**
   * Each call starts an empty builder.
   */
  def schema(): SchemaBuilder = new SchemaBuilder
}
