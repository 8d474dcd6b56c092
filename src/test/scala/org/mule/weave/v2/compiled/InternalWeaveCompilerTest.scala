/*
 * End-to-end tests that compile DataWeave scripts with InternalWeaveCompiler and run them, mostly
 * by writing the result with the Java writer and comparing its printed form. compile wraps a
 * script as a resource named test under the name Script. run executes the result with the given
 * readers and a default context unless one is passed. The tests cover header directives,
 * expression forms, match cases, named inputs, compile failures, module fields reached by
 * reflection, and inputs parsed from script text.
 */
package org.mule.weave.v2.compiled

import java.io.ByteArrayInputStream

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.interpreted.module.WeaveReader
import org.mule.weave.v2.model.values.{ FunctionValue, NumberValue, StringValue, Value }
import org.mule.weave.v2.model.{ DefaultEvaluationContext, EvaluationContext }
import org.mule.weave.v2.module.pojo.JavaDataFormat
import org.mule.weave.v2.module.reader.{ InvalidOptionException, Reader }
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.runtime.exception.CompilationExecutionException
import org.mule.weave.v2.scope.ScopesNavigator
import org.mule.weave.v2.sdk.WeaveResource

class InternalWeaveCompilerTest {

  private def compile(script: String) = {
    val name = NameIdentifier("Script")
    InternalWeaveCompiler.compileMapping(WeaveResource("test", script), name, ParsingContext(name, new MessageCollector()))
  }

  /**
   * The script's result written with JavaWriter, as Java prints it.
   */
  private def run(script: String, readers: Map[String, Reader] = Map())(implicit ctx: EvaluationContext = DefaultEvaluationContext()): String = {
    // _1 keeps the written value and drops the charset, and String.valueOf prints Java maps and
    // lists in the key=value form that the expected strings follow.
    String.valueOf(compile(script).getResult().executable.write(JavaDataFormat.writer(None), readers, Map(), ctx)._1)
  }

  @Test
  def headerDirectives(): Unit = {
    // double("3") coerces the string, giving 3 * 2 = 6; greet uses its default greeting when given
    // one argument; 3 as Money formats to 3.00; notShop is null because an unqualified key does
    // not match shop#item.
    val result = run(
      """%dw 2.0
        |output application/java
        |var rate = 2
        |fun double(n: Number) = n * rate
        |fun greet(name, greeting = "Hello") = "$(greeting) $(name)!"
        |fun five(a, b, c, d, int) = a + b + c + d + int
        |type Money = String {format: "#.00"}
        |type T = String
        |ns shop http://shop.example
        |---
        |{ doubled: double("3"), greetings: [greet("Ada"), greet("Ada", "Hi")], sum: five(1, 2, 3, 4, 5),
        |  money: 3 as Money, isT: "x" is T, asNum: "12" as Number, typed: ((a: Number) -> a + 1)("4"),
        |  ns: {shop#item: 5}.shop#item, notShop: {item: 5}.shop#item }""".stripMargin)
    assertEquals("{doubled=6, greetings=[Hello Ada!, Hi Ada!], sum=15, money=3.00, isT=true, asNum=12, typed=5, ns=5, notShop=null}", result)
  }

  @Test
  def expressions(): Unit = {
    // Conditional elements and pairs are dropped when their condition is false, and the
    // parenthesized object inside obj is spread into its parent, adding d.
    val result = run(
      """ns h http://h.example/
        |---
        |{ cond: [1, (2) if false, (3) if true], obj: {a: 1, (b: 2) if false, (c: 3) if true, ({d: 4})},
        |  attrs: [{a @(x: 1, y: "z"): 2}.a.@x, {a @(x: 1): 2}.a.@], interp: "a $(1 + 1) b $(true)",
        |  nullSafe: {a: null}.a.b.c, exists: [{a: 1}.a?, {a: 1}.b?],
        |  defaults: [null default 5, {a: 1}.b default "none", (null + 1) default "fallback", 1 default 2],
        |  using: using (x = 2, y = x + 1) x * y, range: 1 to 3, selectors: [[1, 2, 3, 4][1 to 2], [1, 2, 3, 4][?($ > 2)],
        |  {a: 1}["a"], [1, 2, 3][-1], {a: {b: 1, c: {b: 2}}}..b, [{a: 1}, {a: 2}].a, {a: 1, a: 2}.*a, {a: 1, b: 2}.&a],
        |  ns: [{h#a @(x: 1): 1}.a.#, {h#b: 2}.h#b.#, {c: 3}.c.#, {h#a @(x: 1): 1}.a.@x],
        |  dates: [|2020-01-01| + |P1D|, |2020-01-01T10:00:00Z|.year], logic: [true and not false or false, false and (1 / 0), true or (1 / 0)],
        |  cmp: [1 < 2, "a" > "b", 1 == 1.0, "1" ~= 1, [1] != [2]], arith: [10 / 4, 2 * 3, 7 - 10, -5, [1] + 2, 0 >> [1], {a: 1, b: 2} - "a"],
        |  iff: if (2 > 1) "big" else "small", schema: ("x" <~ {format: "q"}).^format }""".stripMargin)
    // Traced from the expectation: false and (1 / 0) and true or (1 / 0) short-circuit without
    // raising; (null + 1) default "fallback" catches the type error; 10 / 4 is 2.5; ..b collects 1
    // and 2; and .# on an unqualified key gives null.
    assertEquals("{cond=[1, 3], obj={a=1, c=3, d=4}, attrs=[1, {x=1}], interp=a 2 b true, nullSafe=null, exists=[true, false], " +
      "defaults=[5, none, fallback, 1], using=6, range=[1, 2, 3], selectors=[[2, 3], [3, 4], 1, 3, [1, 2], [1, 2], [1, 2], {a=1}], " +
      "ns=[http://h.example/, http://h.example/, null, 1], " +
      "dates=[2020-01-02, 2020], logic=[true, false, true], cmp=[true, false, true, true, true], arith=[2.5, 6, -3, -5, [1, 2], [0, 1], {b=2}], " +
      "iff=big, schema=q}", result)
  }

  @Test
  def matchCases(): Unit = {
    // classify tries cases in order: 1 hits the literal, "3-4" the regex whose second group is 4,
    // "s" the type case, 11 the guard against the header's limit, and true falls to else; the
    // lambdas use parameter names that are Java keywords and capture limit, e.g. 20 > 20 - 10
    // gives gt and (2 + 1) * 10 gives 30.
    val script =
      """var limit = 10
        |fun classify(v) = v match {
        |  case 1 -> "one"
        |  case x matches /(\d+)-(\d+)/ -> x[2]
        |  case s is String -> "string $(s)"
        |  case n if (n is Number) and n > limit -> "big"
        |  else -> "other"
        |}
        |fun apply(f, x) = f(x)
        |---
        |{ cases: [classify(1), classify("3-4"), classify("s"), classify(11), classify(true)],
        |  captured: apply((char) -> char match { case n if n > char - limit -> "gt" else -> "le" }, 20),
        |  usingInLambda: apply((new) -> using (class = new + 1) class * limit, 2),
        |  noDefault: 2 match { case 2 -> "two" } }""".stripMargin
    assertEquals("{cases=[one, 4, string s, big, other], captured=gt, usingInLambda=30, noDefault=two}", run(script))
    // A match with no else and no matching case raises a RuntimeException whose message is exactly
    // Pattern with no default.
    try {
      run("---\n3 match { case 2 -> \"two\" }")
      fail("nothing matches")
    } catch {
      case e: RuntimeException => assertEquals("Pattern with no default.", e.getMessage)
    }
  }

  @Test
  def inputsReachTheScriptByName(): Unit = {
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    // Inputs are bound by their declared names: long is parsed by a reader, while vars arrives as
    // a ready value through the second map.
    val executable = compile("%dw 2.0\ninput long application/dw\ninput vars application/java\n---\n{a: long.a, v: vars}").getResult().executable
    val writer = JavaDataFormat.writer(None)
    writer.writeValue(executable.execute(Map("long" -> WeaveReader("{a: 1}")), Map("vars" -> StringValue("x")), ctx))
    assertEquals("{a=1, v=x}", String.valueOf(writer.result))
  }

  @Test
  def javacRejectionEndsInAFailure(): Unit = {
    // A script using an undeclared name yields errors and no value, and the messages include the
    // compiler's cannot find symbol text.
    val result = compile("---\nundeclared + 1")
    assertTrue(result.hasErrors && result.isEmpty)
    assertTrue(result.errorMessages().map(_._2.message).mkString, result.errorMessages().exists(_._2.message.contains("cannot find symbol")))
  }

  @Test
  def moduleFunctionsAreInModuleField(): Unit = {
    // The mapping's header directives are rewrapped as a module named Arith and compiled to a
    // class whose singleton is read from the static MODULE$ field; each function and variable is a
    // public field of it.
    val compiled = compile("fun add(a, b) = a + b\nfun twice(a: Number) = add(a, a)\nvar x = 1 + 2\nfun f(a, b, c, d, e) = a + e\n---\nnull")
    val elements = compiled.getResult().astDocument.header.directives
    val module = ModuleNode(NameIdentifier("Arith"), elements)
    val clazz = new WeaveToJavaCompiler(new ScopesNavigator(module)).compile("Arith", module, new MessageCollector()).get
    val instance = clazz.getField("MODULE$").get(null)
    val twice = clazz.getField("twice").get(instance).asInstanceOf[FunctionValue]
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    // twice coerces "4" and calls add, giving 8; x holds 3; f takes five arguments and returns a +
    // e, 1 + 5 = 6.
    assertTrue(Value.equal(NumberValue(8), twice.call(StringValue("4"))))
    assertTrue(Value.equal(NumberValue(3), clazz.getField("x").get(instance).asInstanceOf[Value[_]]))
    val f = clazz.getField("f").get(instance).asInstanceOf[FunctionValue]
    assertTrue(Value.equal(NumberValue(6), f.call((1 to 5).map(NumberValue(_)): _*)))
  }

  @Test
  def scriptsReadAsData(): Unit = {
    val script = "%dw 2.0\ninput payload application/dw\n---\npayload.a"
    val file = java.io.File.createTempFile("payload", ".weave")
    java.nio.file.Files.write(file.toPath, "{a: 2}".getBytes("UTF-8"))
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    // The same script reads payload from a string, a file and a stream; the stream holds a whole
    // script with a header, and its body becomes payload.
    assertEquals("1", run(script, Map("payload" -> WeaveReader("{a: 1}"))))
    assertEquals("2", run(script, Map("payload" -> WeaveReader(file, "UTF-8"))))
    assertEquals("3", run(script, Map("payload" -> WeaveReader(new ByteArrayInputStream("%dw 2.0\n---\n{a: 3}".getBytes("UTF-8")), "UTF-8"))))
    try {
      run("%dw 2.0\ninput payload application/dw strict=true\n---\npayload", Map("payload" -> WeaveReader("1")))
      fail("the reader takes no options")
    } catch {
      case e: InvalidOptionException => assertTrue(e.getMessage, e.getMessage.contains("strict") && e.getMessage.contains("Script:2:"))
    }
    try {
      // A syntax error inside the input is reported at the input's own name and position,
      // payload:1:5.
      run(script, Map("payload" -> WeaveReader("{a: }")))
      fail("the input has a syntax error")
    } catch {
      case e: CompilationExecutionException => assertTrue(e.getMessage, e.getMessage.contains("payload:1:5"))
    }
  }
}
