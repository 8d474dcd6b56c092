/*
 * Unit tests for CompiledOperatorDispatch that call executeBinary and executeUnary by operator
 * name on hand-built values and compare the results as plain Scala data. The small builders make
 * numbers, strings, keys, objects, arrays and dates. plain turns arrays into lists and objects
 * into key-name pairs so assertEquals can compare them, and intercept captures the type-mismatch
 * exception so its reported types and signatures can be checked. The tests cover arithmetic with
 * coercion and dates, equality and comparison, conversion with format schemas, and the selector
 * operators.
 */
package org.mule.weave.v2.compiled

import java.time.{ LocalDate, Period, ZonedDateTime }

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.compiled.CompiledOperatorDispatch.{ executeBinary, executeUnary }
import org.mule.weave.v2.core.exception.{ UnexpectedFunctionCallTypesException, UserException }
import org.mule.weave.v2.model.{ DefaultEvaluationContext, EvaluationContext }
import org.mule.weave.v2.model.structure.{ ArraySeq, KeyValuePair, Namespace, NameValuePair, ObjectSeq, QualifiedName }
import org.mule.weave.v2.model.structure.schema.{ Schema, SchemaProperty }
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._

class CompiledOperatorDispatchTest {

  private implicit val ctx: EvaluationContext = DefaultEvaluationContext()

  private def n(i: Int) = NumberValue(i)
  private def s(v: String) = StringValue(v)
  private def k(name: String, ns: Option[Namespace] = None, attrs: Option[AttributesValue] = None) = KeyValue(QualifiedName(name, ns), attrs)
  private def obj(pairs: (KeyValue, Value[_])*) = ObjectValue(pairs.map(p => KeyValuePair(p._1, p._2)))
  private def arr(vs: Value[_]*) = ArrayValue(vs)
  private def date(d: String) = LocalDateValue(LocalDate.parse(d))

  /** Plain Scala data for comparing results. */
  private def plain(v: Value[_]): Any = v.evaluate match {
    // Arrays and objects recurse so nested values compare structurally; object keys become their
    // name strings, dropping namespaces and attributes, and duplicate keys stay as separate pairs
    // in order, while anything else is the evaluated raw value, e.g. a BigDecimal for a
    // NumberValue.
    case a: ArraySeq => a.toSeq.map(plain).toList
    case o: ObjectSeq => o.toSeq.map(p => p.key.value.toString -> plain(p.value)).toList
    case x => x
  }

  /**
   * Goes through the same dispatch that compiled code uses, passing ctx explicitly, then flattens
   * the result with plain.
   */
  private def bin(op: String, l: Value[_], r: Value[_]): Any = plain(executeBinary(op, l, r, ctx))

  private def un(op: String, v: Value[_]): Any = plain(executeUnary(op, v, ctx))

  @Test
  def math(): Unit = {
    assertEquals(BigDecimal(5), bin("+", s("2"), n(3)))
    // The expected quotient carries 34 significant digits, so 1 / 3 must give 0. followed by 34
    // threes.
    assertEquals(BigDecimal("0.3333333333333333333333333333333333"), bin("/", n(1), n(3)))
    // Adding one month to 2020-01-31 clamps to the last day of February in a leap year,
    // 2020-02-29, with the period on the left.
    assertEquals(LocalDate.parse("2020-02-29"), bin("+", PeriodValue(Period.ofMonths(1)), date("2020-01-31")))
    assertEquals(Period.ofMonths(2), bin("-", date("2020-03-01"), date("2020-01-01")))
    // >> with a zone ID string moves the instant into that zone: midnight UTC on 2020-01-02 is
    // 19:00 on 2020-01-01 at -05:00.
    assertEquals(ZonedDateTime.parse("2020-01-01T19:00-05:00[America/New_York]"),
      bin(">>", DateTimeValue(ZonedDateTime.parse("2020-01-02T00:00Z")), s("America/New_York")))
    // << appends its right operand as one element, so [1] << [2] nests to [1, [2]]; a number >> an
    // array prepends it, giving [0, 1].
    assertEquals(List(BigDecimal(1), List(BigDecimal(2))), bin("<<", arr(n(1)), arr(n(2))))
    assertEquals(List(BigDecimal(0), BigDecimal(1)), bin(">>", n(0), arr(n(1))))
    // Subtracting from an array drops every equal element, so [1, 2, 1] - 1 is [2]; subtracting a
    // string from an object drops every pair with that key name, here both a pairs.
    assertEquals(List(BigDecimal(2)), bin("-", arr(n(1), n(2), n(1)), n(1)))
    assertEquals(List("b" -> BigDecimal(2)), bin("-", obj(k("a") -> n(1), k("b") -> n(2), k("a") -> n(3)), s("a")))
    assertEquals(BigDecimal(-4), un("-", n(4)))
    // Dividing by zero must raise a UserException whose message names the division by zero.
    try { executeBinary("/", n(1), n(0), ctx); fail() } catch { case e: UserException => assertTrue(e.getMessage.contains("Division by zero")) }
  }

  @Test
  def noCandidateListsParameterTypes(): Unit = {
    // Boolean minus Number matches no overload, so the exception reports the actual types and
    // lists every accepted parameter pair of -, one per line, 19 in all.
    val e = intercept(bin("-", BooleanValue(true), n(1)))
    assertEquals(Seq(BooleanType, NumberType), e.actualTypes)
    assertTrue(e.getMessage, e.getMessage.contains("(Number, Number)\n  (Object, Key)\n  (Object, String)\n  (Array, Any)"))
    assertEquals(19, e.expectedTypes.size)
  }

  @Test
  def equalityRelationalLogical(): Unit = {
    // Equality is deep across arrays and objects and compares numbers by value, so 1.0 equals 1;
    // != does not coerce the string to a number, while ~= does.
    assertEquals(true, bin("==", arr(n(1), obj(k("a") -> NumberValue(BigDecimal("1.0")))), arr(n(1), obj(k("a") -> n(1)))))
    assertEquals(true, bin("!=", n(1), s("1")))
    assertEquals(true, bin("~=", s("1"), n(1)))
    // is checks the value's own type without coercion, so a number is not a String.
    assertEquals(false, bin("is", n(1), TypeValue(StringType)))
    // With a number on the left the string is read as a number, so 2 < "10" is true, which a text
    // comparison would not give.
    assertEquals(true, bin("<", n(2), s("10")))
    assertEquals(true, bin(">=", date("2020-01-01"), date("2019-12-31")))
    // An object compared with a number has no overload; the message lists the accepted pairs,
    // among them (Date, Date).
    assertTrue(intercept(bin("<", obj(), n(1))).getMessage.contains("(Date, Date)"))
    // not coerces the string "false" to a boolean before negating it.
    assertEquals(true, un("not", s("false")))
  }

  @Test
  def conversion(): Unit = {
    // Builds a type whose schema carries a format property, the form that as reads its pattern
    // from.
    def format(t: Type, f: String) = TypeValue(t.withSchema(Some(Schema(SchemaProperty(s("format"), s(f))))))
    // With pattern 000.00 the string 012.50 parses to 12.5, and a date formats as dd.MM.yyyy to
    // 05.01.2020.
    assertEquals(BigDecimal("12.5"), bin("as", s("012.50"), format(NumberType, "000.00")))
    assertEquals("05.01.2020", bin("as", date("2020-01-05"), format(StringType, "dd.MM.yyyy")))
    assertEquals(LocalDate.parse("2020-01-05"), bin("as", s("2020/01/05"), format(LocalDateType, "yyyy/MM/dd")))
    // <~ attaches the object as a schema on the number 1; <+ then merges properties, replacing x
    // with 2 and adding y while format stays, and the underlying value remains 1.
    val withSchema = executeBinary("<~", n(1), obj(k("format") -> s("#"), k("x") -> n(1)), ctx)
    val added = executeBinary("<+", withSchema, obj(k("x") -> n(2), k("y") -> n(3)), ctx)
    // The schema selectors read the merged properties back, with the replaced x still in second
    // place.
    assertEquals(List("format" -> "#", "x" -> BigDecimal(2), "y" -> BigDecimal(3)), un("All Schema Selector (.^)", added))
    assertEquals("#", bin("Schema Value Selector (.^)", added, k("format")))
    assertEquals(BigDecimal(1), plain(added))
  }

  @Test
  def selectors(): Unit = {
    val ns = Namespace("x", "http://x")
    val attrs = AttributesValue(Seq(NameValuePair(k("id"), n(7))))
    // doc holds duplicate a keys, a namespaced b carrying an id attribute, and under c an array
    // mixing an object and a number, so one fixture serves each selector case.
    val doc = obj(k("a") -> n(1), k("b", Some(ns), Some(attrs)) -> obj(k("a") -> n(2)), k("a") -> n(3), k("c") -> arr(obj(k("a") -> n(4)), n(5)))
    // A single-value selector returns the first match, 1, not the later 3.
    assertEquals(BigDecimal(1), bin("Value Selector", doc, k("a")))
    // A key with a different namespace does not match the namespaced b and gives null, while a
    // plain string name matches b whatever its namespace.
    assertEquals(null, bin("Value Selector", doc, k("b", Some(Namespace("y", "http://y")))))
    assertEquals(List("a" -> BigDecimal(2)), bin("Value Selector", doc, s("b")))
    // Selecting on an array maps over its objects and skips elements without the key, so [{a: 4},
    // 5].a gives [4].
    assertEquals(List(BigDecimal(4)), bin("Value Selector", binValue("Value Selector", doc, k("c")), k("a")))
    assertEquals(List(BigDecimal(1), BigDecimal(3)), bin("MultiValue Selector (.*)", doc, k("a")))
    // The descendants selector followed by .a yields 1, 2 and 4 in document order.
    assertEquals(List(BigDecimal(1), BigDecimal(2), BigDecimal(4)), bin("Value Selector", executeUnary("Descendants Selector ..", doc, ctx), k("a")))
    val b = binValue("Value Selector", doc, k("b"))
    assertEquals(BigDecimal(7), bin("Attribute selector (.@)", b, k("id")))
    assertEquals(List("id" -> BigDecimal(7)), un("All Attribute Selector (.@)", b))
    // .*@ maps the attribute lookup over each array element and gives null for a null input.
    assertEquals(List(BigDecimal(7), BigDecimal(7)), bin(".*@", arr(b, b), k("id")))
    assertEquals(null, bin(".*@", NullValue, k("id")))
    assertEquals(ns, un("Namespace Selector (.#)", k("b", Some(ns))))
    assertEquals(List("a" -> BigDecimal(1), "a" -> BigDecimal(3)), bin("Object Key Filter (.&)", doc, k("a")))
    // Selecting month from a date-time reads that field, 3 for March.
    assertEquals(BigDecimal(3), bin("Value Selector", DateTimeValue(ZonedDateTime.parse("2020-03-02T10:20:30Z")), k("month")))
    // A negative index counts from the end, so -1 picks 3; on an object a numeric index picks the
    // value at that position, here b's object {a: 2}.
    assertEquals(BigDecimal(3), bin("Dynamic Selector", arr(n(1), n(2), n(3)), n(-1)))
    assertEquals(List("a" -> BigDecimal(2)), bin("Dynamic Selector", doc, n(1)))
    // A descending range reverses the string, indices 4 to 0 of hello giving olleh; a null target
    // gives null.
    assertEquals("olleh", bin("Range Selector", s("hello"), RangeValue(4 to 0)))
    assertEquals(null, bin("Range Selector", NullValue, RangeValue(0 to 1)))
    // A one-parameter predicate that itself dispatches >, used as the filter for an array and an
    // object; on the object it is applied to the values, keeping only b.
    val greaterThanOne = new FunctionValue {
      override def parameters = Seq(new FunctionParameter("$"))
      override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext) = executeBinary(">", args(0), n(1), ctx)
    }
    assertEquals(List(BigDecimal(2)), bin("Filter Selector ([?()])", arr(n(1), n(2)), greaterThanOne))
    assertEquals(List("b" -> BigDecimal(2)), bin("Filter Selector ([?()])", obj(k("a") -> n(1), k("b") -> n(2)), greaterThanOne))
  }

  private def binValue(op: String, l: Value[_], r: Value[_]): Value[_] = executeBinary(op, l, r, ctx)

  /**
   * Evaluates f and returns the type-mismatch exception it must throw; normal completion raises an
   * AssertionError, and other exceptions propagate.
   */
  private def intercept(f: => Any): UnexpectedFunctionCallTypesException = try { f; throw new AssertionError("no exception") } catch { case e: UnexpectedFunctionCallTypesException => e }
}
