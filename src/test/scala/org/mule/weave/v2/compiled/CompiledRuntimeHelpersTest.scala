/*
 * Unit tests for the static helpers that compiled scripts call at run time. They cover when the
 * default operator falls back, condition coercion and null checks, pattern-match helpers, how a
 * call site frames errors, and collection and type builders, plus a few runtime function values
 * and exception messages. Each test builds values directly and passes the shared
 * DefaultEvaluationContext to the helper explicitly.
 */
package org.mule.weave.v2.compiled

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.core.exception._
import org.mule.weave.v2.core.functions.UnaryFunctionValue
import org.mule.weave.v2.model.{ DefaultEvaluationContext, EvaluationContext }
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.types.{ NullType, NumberType, ObjectType, StringType }
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location._
import org.mule.weave.v2.interpreted.listener.MaxTimeExecutionException
import org.mule.weave.v2.runtime.core.exception.UnsupportedJavaBasedDataWeaveFunctionMediaTypeResultException
import org.mule.weave.v2.runtime.core.functions.collections.OnNullFunctionValue
import org.mule.weave.v2.runtime.core.functions.runtime.LocationStringFunctionValue

class CompiledRuntimeHelpersTest {

  implicit val ctx: EvaluationContext = DefaultEvaluationContext()

  private def numbers(values: Int*): ArrayValue = ArrayValue(values.map(v => NumberValue(v): Value[_]))

  @Test
  def defaultFallsBackOnTheErrorsTheSettingAllows(): Unit = {
    val loc = UnknownLocation
    // These four exception kinds fall back to the default only while exception handling on default
    // stays enabled; the disabled context below turns all four off.
    val switchable = Seq(new UserException(loc, "m"), new InvalidBase64ContentException(loc, "m"), new UnknownAlgorithmException(loc, "m"), new IllegalHMACArgumentException(loc, "m"))
    assertTrue(switchable.forall(CompiledControlFlow.shouldFallbackOnDefault(_, ctx)))
    // A failed coercion falls back even when the setting is disabled, as the last check shows.
    assertTrue(CompiledControlFlow.shouldFallbackOnDefault(new UnsupportedTypeCoercionException(loc, "Array", "Number"), ctx))
    // A type mismatch falls back when an argument is null, as in null + 1, but not for a mismatch
    // on a single non-null string.
    assertTrue(CompiledControlFlow.shouldFallbackOnDefault(new UnexpectedFunctionCallTypesException(loc, "+", List(NullValue, NumberValue(1)), Seq(Seq(NumberType, NumberType))), ctx))
    assertFalse(CompiledControlFlow.shouldFallbackOnDefault(new UnexpectedFunctionCallTypesException(loc, "+", List(StringValue("a")), Seq(Seq(NumberType))), ctx))
    // An unrelated RuntimeException does not fall back.
    assertFalse(CompiledControlFlow.shouldFallbackOnDefault(new RuntimeException("other"), ctx))

    val disabled = DefaultEvaluationContext()
    // The setting is changed on a fresh context so ctx keeps the default behavior for the other
    // tests.
    disabled.serviceManager.settingsService.execution.disableExceptionHandlingOnDefaultOperator = true
    assertFalse(switchable.exists(CompiledControlFlow.shouldFallbackOnDefault(_, disabled)))
    assertTrue(CompiledControlFlow.shouldFallbackOnDefault(new UnsupportedTypeCoercionException(loc, "Array", "Number"), disabled))
  }

  @Test
  def conditionsAndNulls(): Unit = {
    // The strings true and false coerce to booleans, but a number does not and raises a coercion
    // error that names Boolean.
    assertTrue(CompiledControlFlow.coerceToBoolean(StringValue("true"), ctx))
    assertFalse(CompiledControlFlow.evalIfCondition(StringValue("false"), ctx))
    assertTrue(CompiledControlFlow.isNull(NullValue, ctx))
    // An empty string is not null.
    assertFalse(CompiledControlFlow.isNull(StringValue(""), ctx))
    try {
      CompiledControlFlow.coerceToBoolean(NumberValue(1), ctx)
      fail("a number is no condition")
    } catch {
      case e: UnsupportedTypeCoercionException => assertTrue(e.getMessage.contains("Boolean"))
    }
  }

  @Test
  def patternMatchHelpers(): Unit = {
    // The destructuring expects exactly two elements, the head 1 and the remaining array [2, 3].
    val Array(head, tail) = CompiledPatternMatch.decomposeArray(numbers(1, 2, 3), ctx)
    assertTrue(Value.equal(head, NumberValue(1)))
    assertTrue(Value.equal(tail, numbers(2, 3)))
    // A one-element array still matches the head-tail pattern.
    assertTrue(CompiledPatternMatch.matchesArrayHeadTail(numbers(1), ctx))
    assertTrue(CompiledPatternMatch.matchesEmptyArray(numbers(), ctx))
    // matchesEmptyArray rejects a non-array, even an empty string.
    assertFalse(CompiledPatternMatch.matchesEmptyArray(StringValue(""), ctx))
    // Literal matching coerces, so the string "1" matches the number 1.
    assertTrue(CompiledPatternMatch.matchesLiteral(StringValue("1"), NumberValue(1), ctx))
    assertTrue(CompiledPatternMatch.matchesType(NullValue, TypeValue(NullType), ctx))
    // noMatchFound raises an ExecutionException whose message names the unmatched value.
    try {
      CompiledPatternMatch.noMatchFound(StringValue("x"), ctx)
    } catch {
      case e: ExecutionException => assertTrue(e.getMessage.contains("Unable to match x"))
    }
  }

  @Test
  def callSiteAddsItsFrameToTheError(): Unit = {
    // Its parameter type is String, so the number 5 arrives coerced to "5" and the function then
    // throws, which shows how call sites wrap the error.
    val failing = new UnaryFunctionValue {
      override val R = StringType

      override def doExecute(value: R.V)(implicit ctx: EvaluationContext): Value[_] = throw new UserException(UnknownLocation, "failed on " + value.evaluate)
    }
    try {
      CompiledCallSite.call1(failing, NumberValue(5), 3, 7, "script", "myFunction", ctx)
      fail("the function fails")
    } catch {
      case e: UserException => assertTrue(e.getMessage, e.getMessage.contains("failed on 5") && e.getMessage.contains("at myFunction (script:3:7)"))
    }
    try {
      // Calling the one-parameter function with no argument yields a type error that still carries
      // the frame.
      CompiledCallSite.call0(failing, 1, 1, "script", "myFunction", ctx)
      fail("a missing argument fails")
    } catch {
      case e: UnexpectedFunctionCallTypesException => assertTrue(e.getMessage.contains("myFunction (script:1:1)"))
    }
  }

  @Test
  def collectionsAndTypes(): Unit = {
    // headTailArray prepends the head, so 1 and [2, 3] give [1, 2, 3].
    assertTrue(Value.equal(CompiledCollections.headTailArray(NumberValue(1), numbers(2, 3), ctx), numbers(1, 2, 3)))
    // objectOf pairs the key and value arrays by index, and keys are coerced to Key, so an array
    // key fails with a coercion error naming Key.
    val obj = CompiledCollections.objectOf(Array(StringValue("a")), Array(NumberValue(1)), ctx)
    assertEquals(Seq("a"), ObjectType.coerce(obj).evaluate.toSeq.map(_.key.value.name))
    try {
      CompiledCollections.objectOf(Array(numbers(1)), Array(NumberValue(1)), ctx)
      fail("an array can't be a key")
    } catch {
      case e: UnsupportedTypeCoercionException => assertTrue(e.getMessage.contains("Key"))
    }
    // A union accepts what any member type accepts: null passes and a number does not.
    val union = CompiledTypeHelper.unionType(Array(StringType, NullType))
    assertTrue(union.accepts(NullValue) && !union.accepts(NumberValue(1)))
    // addSchemaProperty fills the builder, withSchema then attaches it, and the format reads back
    // as the same StringValue.
    val withFormat = CompiledTypeHelper.newSchemaPropertyBuilder()
    CompiledTypeHelper.addSchemaProperty(withFormat, "format", StringValue("#.00"))
    assertEquals(Some(StringValue("#.00")), CompiledTypeHelper.withSchema(NumberType, withFormat).value.schema.flatMap(_.valueOf("format")))
  }

  @Test
  def locationStringGivesTheSourceOrTheLocation(): Unit = {
    val text = "x = [1, 2] "
    // The array's location spans the [1, 2] part of the text, so locationString returns that
    // source slice; a value with a bare named location gives the name, and a plain number gives an
    // empty string.
    val located = ArrayValue(ArraySeq(Seq()), new LocationCapable {
      override def location(): Location = WeaveLocation(SourcePosition(3, 1, 4, text), SourcePosition(11, 1, 12, text), NameIdentifier("script"))
    })
    val locationString = new LocationStringFunctionValue()
    assertEquals(StringValue("[1, 2]"), locationString.call(located))
    assertEquals(StringValue("payload"), locationString.call(new StringValue("x") {
      override def location(): Location = Location("payload")
    }))
    assertEquals(StringValue(""), locationString.call(NumberValue(1)))
  }

  @Test
  def functionValuesAndExceptionMessages(): Unit = {
    // onNull keeps a non-null left operand and ignores the right one.
    assertEquals(StringValue("left"), OnNullFunctionValue.call(StringValue("left"), NullValue))
    // The timeout message gives the limit in milliseconds and then the location.
    assertTrue(new MaxTimeExecutionException(500, Location("script")).getMessage.startsWith("Execution took more than 500 ms\n\nLocation: script"))
    assertTrue(new UnsupportedJavaBasedDataWeaveFunctionMediaTypeResultException("text/x", Location("f")).getMessage.contains("Unsupported result mediaType: text/x"))
  }
}
