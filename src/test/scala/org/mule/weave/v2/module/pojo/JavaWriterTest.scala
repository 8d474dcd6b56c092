/*
 * Tests for the Java data format writer: how values map to Java objects, how an unknown option is
 * rejected, and how functions written as Java callables run and close the evaluation context.
 * write uses a fresh writer for each value and returns its result. The last two tests register a
 * closeable on the context and check when it gets closed.
 */
package org.mule.weave.v2.module.pojo

import java.time.LocalDate
import java.util.Arrays.asList

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.compiled.InternalWeaveCompiler
import org.mule.weave.v2.interpreted.module.WeaveReader
import org.mule.weave.v2.model.{ DefaultEvaluationContext, EvaluationContext }
import org.mule.weave.v2.model.structure.{ KeyValuePair, QualifiedName }
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResource

class JavaWriterTest {

  /**
   * Each written function is expected to be a Java Function over an argument list that is also
   * AutoCloseable, and the tests cast to this type.
   */
  type JFn = java.util.function.Function[java.util.List[Any], Any] with AutoCloseable

  private def kv(name: String, v: Value[_]) = KeyValuePair(KeyValue(QualifiedName(name, None)), v)

  private def write(v: Value[_])(implicit ctx: EvaluationContext): Any = {
    val writer = JavaDataFormat.writer(None)
    writer.writeValue(v)
    writer.result
  }

  @Test
  def writesValuesAsJavaObjects(): Unit = {
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    // As the expectations show, 42 becomes an Integer, 3000000000 a Long, 10^20 a BigInteger, 1.5
    // and 0.1 Doubles, and the 23-decimal value a BigDecimal.
    val nums = Seq("42", "3000000000", "100000000000000000000", "1.5", "0.1", "0.12345678901234567890123").map(n => NumberValue(BigDecimal(n)): Value[_])
    val obj = ObjectValue(Seq(kv("z", StringValue("s")), kv("a", ArrayValue(nums)), kv("n", NullValue), kv("b", BooleanValue(true)),
      kv("d", LocalDateValue(LocalDate.of(2020, 1, 2))), kv("r", RangeValue(1 to 3)), kv("w", new SchemaValue(StringValue("x"), Schema()))))
    val result = write(obj).asInstanceOf[java.util.LinkedHashMap[String, Any]]
    // The result is a LinkedHashMap that keeps the object's key order, so z stays ahead of a.
    assertEquals(asList("z", "a", "n", "b", "d", "r", "w"), new java.util.ArrayList(result.keySet()))
    assertEquals(asList(42, 3000000000L, new java.math.BigInteger("100000000000000000000"), 1.5, 0.1, new java.math.BigDecimal("0.12345678901234567890123")), result.get("a"))
    // A range becomes the list of its numbers, and a schema-wrapped value becomes its plain value.
    assertEquals(Seq("s", null, true, LocalDate.of(2020, 1, 2), asList(1, 2, 3), "x"), Seq("z", "n", "b", "d", "r", "w").map(result.get))
    assertArrayEquals(Array[Byte](1, 2), write(BinaryValue(Array[Byte](1, 2))).asInstanceOf[Array[Byte]])
    // indent is not a Java writer option; the error names it and the unknown location passed in.
    try { JavaDataFormat.writer(None).setOption(UnknownLocation, "indent", true); fail() } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("indent") && e.getMessage.contains("Unknown location"))
    }
  }

  @Test
  def functionRunsFromJavaAndLastCloseClosesTheContext(): Unit = {
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    // closed counts close calls, so the test can check that the context closes once and only after
    // the last function.
    var closed = 0
    ctx.registerCloseable(new AutoCloseable { def close(): Unit = closed += 1 })
    val fn = new FunctionValue {
      def parameters = Seq(new FunctionParameter("a", NumberType), new FunctionParameter("b"))
      protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] =
        // Returns [a + 1, b]; a is coerced with NumberType, so a Java Integer argument works.
        ArrayValue(Seq(NumberValue(NumberType.coerce(args(0)).evaluate + 1), args(1)))
    }
    val result = write(ObjectValue(Seq(kv("f", fn), kv("g", fn)))).asInstanceOf[java.util.Map[String, Any]]
    val (f, g) = (result.get("f").asInstanceOf[JFn], result.get("g").asInstanceOf[JFn])
    val map = new java.util.LinkedHashMap[String, Any](); map.put("k", asList("v"))
    // Java arguments are read into values and the result is written back, so 2 becomes 3 and the
    // map holding a list comes back equal.
    assertEquals(asList(3, map), f.apply(asList(2, map)))
    // Writing functions leaves the context open after writing, so shouldCloseAfterExecution is
    // false.
    assertFalse(ctx.shouldCloseAfterExecution)
    // Closing f alone leaves the count at 0 while g is still open; closing g then closes the
    // context once.
    f.close()
    assertEquals(0, closed)
    g.close()
    assertEquals(1, closed)
  }

  @Test
  def compiledScriptWritesAFunctionThatReadsItsInputLater(): Unit = {
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    var closed = false
    ctx.registerCloseable(new AutoCloseable { def close(): Unit = closed = true })
    val name = NameIdentifier("FnScript")
    // The result is a lambda that reads payload only when Java calls it, after write has already
    // returned.
    val script = "%dw 2.0\ninput payload application/dw\noutput application/java\n---\n(x) -> payload.a + x"
    val compiled = InternalWeaveCompiler.compileMapping(WeaveResource("fn.weave", script), name, ParsingContext(name, new MessageCollector())).getResult()
    val (fn, charset) = compiled.executable.write(JavaDataFormat.writer(None), Map("payload" -> WeaveReader("{a: 40}")), Map(), ctx)
    // With no encoding set in the script, the returned charset is the platform default.
    assertEquals(java.nio.charset.Charset.defaultCharset(), charset)
    // payload.a is 40, and adding the argument 2 gives 42; the registered closeable stays open
    // until the function is closed.
    assertEquals(42, fn.asInstanceOf[JFn].apply(asList(2)))
    assertFalse(closed)
    fn.asInstanceOf[JFn].close()
    assertTrue(closed)
  }
}
