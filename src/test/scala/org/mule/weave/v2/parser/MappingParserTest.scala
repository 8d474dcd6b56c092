/*
 * Parses small scripts through the type-check phase and asserts on the resulting syntax tree,
 * scope and error messages. Each test goes through `run`, which returns the phase result. `parse`
 * takes its tree, and `shape` turns that tree into location-free text so whole expressions can be
 * compared as one string. The tests cover header directives, literal kinds, operator precedence,
 * selector chains, objects, lambdas and `match`, syntax errors, and variable dependencies.
 */
package org.mule.weave.v2.parser

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.compiled.utils.CompilerHelper
import org.mule.weave.v2.parser.ast.{ AstNode, AstNodeHelper }
import org.mule.weave.v2.parser.ast.functions.{ FunctionNode, UsingNode }
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.types.TypeReferenceNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase._
import org.mule.weave.v2.sdk.WeaveResource

class MappingParserTest {

  /**
   * Each call gets a fresh `ParsingContext` and `MessageCollector`, so messages never carry over
   * between scripts; the result is either a success or a `FailureResult`.
   */
  private def run(script: String) = {
    val context = ParsingContext(NameIdentifier("test"), new MessageCollector)
    MappingParser.typeCheckPhase.call(ParsingContentInput(WeaveResource("test", script), NameIdentifier("test"), SafeStringBasedParserInput(script)), context)
  }

  private def parse(script: String): DocumentNode = run(script).getResult().astNode

  /** The tree as text: node names and operator names, without locations. */
  private def shape(script: String): String = parse(script).root.toString.replaceAll(",test:\\d+:\\d+", "")

  @Test
  def headerDirectivesAndLiterals(): Unit = {
    val doc = parse("%dw 2.0\ninput payload application/json indent=false n=2 s=\"x\" z=null\noutput application/java\nvar v = 1\n" +
      "fun f(a, b: Number = 2) = a\ntype T = String {format: \"x\"}\nns p http://e.com\nimport m\n---\n" +
      "[\"s\", 'q$(v)', 1.5, true, null, |2020-01-02|, |2020-W01-1|, |2020-032|, |2020-01-01T10:00:00Z|, |2020-01-01T10:00|, |10:00:00+01:00|, |10:00|, |Z|, |America/New_York|, |P1D|, /a\\/b/]")
    // `productPrefix` is the case class name, so this checks the kind of each directive in source
    // order.
    val kinds = doc.header.directives.map(_.productPrefix)
    assertEquals(Seq("VersionDirective", "InputDirective", "OutputDirective", "VarDirective", "FunctionDirectiveNode", "TypeDirective", "NamespaceDirective", "ImportDirective"), kinds)
    val input = doc.header.directives(1).asInstanceOf[InputDirective]
    assertEquals(Some("application/json"), input.mime)
    // Option values keep their source order and map to literal node kinds, e.g. `indent=false`
    // gives `BooleanNode` and `z=null` gives `NullNode`.
    assertEquals(Seq("indent" -> "BooleanNode", "n" -> "NumberNode", "s" -> "StringNode", "z" -> "NullNode"), input.options.get.map(o => o.name.value -> o.value.productPrefix))
    // This pattern binding throws `MatchError` unless the sixth directive is a `String` reference
    // with a schema; `{format: "x"}` gives one property.
    val TypeDirective(_, TypeReferenceNode(NameIdentifier("String"), Some(schema), _), _) = doc.header.directives(5)
    assertEquals(1, schema.properties.size)
    val elements = doc.root.asInstanceOf[ArrayNode].elements
    assertEquals(Seq("StringNode", "StringInterpolationNode", "NumberNode", "BooleanNode", "NullNode", "LocalDateNode", "LocalDateNode", "LocalDateNode", "DateTimeNode",
      "LocalDateTimeNode", "TimeNode", "LocalTimeNode", "TimeZoneNode", "TimeZoneNode", "PeriodNode", "RegexNode"), elements.map(_.productPrefix))
    // Elements 5 to 7 are the three date literals: a plain calendar date has no format, while the
    // week form `2020-W01-1` and the ordinal form `2020-032` each record theirs.
    assertEquals(Seq(None, Some(FromWeekLocalDateFormat), Some(FromOrdinalLocalDateFormat)), elements.slice(5, 8).map(_.asInstanceOf[LocalDateNode].format))
    // The Scala text `\\/` is the script's `\/`, and the literal value drops the escape, leaving
    // `a/b`.
    assertEquals("a/b", elements.last.asInstanceOf[RegexNode].literalValue)
    // The interpolated string's source span includes its quotes.
    assertEquals("'q$(v)'", elements(1).location().source())
  }

  @Test
  def precedence(): Unit = {
    // Reading outward from the innermost node gives the binding order: unary minus, then `as`,
    // `*`, `+`, `<` (whose right side takes the `1 to 2` range), `==`, `not`, `and`, `or`, and
    // finally `default`.
    assertEquals("DefaultNode(VariableReferenceNode(NameIdentifier(x)),OrNode(NumberNode(1),AndNode(VariableReferenceNode(NameIdentifier(a)),UnaryOpNode(not," +
      "BinaryOpNode(==,NumberNode(3),BinaryOpNode(<,BinaryOpNode(+,NumberNode(4),BinaryOpNode(*,NumberNode(5),BinaryOpNode(as,UnaryOpNode(-,NumberNode(6)),TypeReferenceNode(NameIdentifier(String),None)))),RangeNode(NumberNode(1),NumberNode(2))))))))",
      shape("x default 1 or a and not 3 == 4 + 5 * -6 as String < 1 to 2"))
  }

  @Test
  def selectorsAreOneNullSafeChain(): Unit = {
    // Each selector wraps the one before it. `[?($)]` becomes a Filter Selector whose predicate is
    // a lambda with an implicit `$` parameter. One `NullSafeNode` wraps the chain up to the call
    // `()`, and another wraps everything after it.
    assertEquals("NullSafeNode(BinaryOpNode(Value Selector,FunctionCallNode(NullSafeNode(BinaryOpNode(Filter Selector ([?()]),BinaryOpNode(Range Selector," +
      "BinaryOpNode(Dynamic Selector,UnaryOpNode(Namespace Selector (.#),UnaryOpNode(All Attribute Selector (.@),BinaryOpNode(Value Selector,UnaryOpNode(Descendants Selector ..," +
      "BinaryOpNode(Value Selector,VariableReferenceNode(NameIdentifier(a)),NameNode(StringNode(b),Some(NamespaceNode(NameIdentifier(ns)))))),NameNode(StringNode(c),None)))),NumberNode(0))," +
      "RangeNode(NumberNode(1),NumberNode(2))),FunctionNode(FunctionParameters(List(FunctionParameter(NameIdentifier($),None,None,Unknown location)),Unknown location)," +
      "VariableReferenceNode(NameIdentifier($))))),FunctionCallParametersNode(ArrayBuffer())),StringNode(d)))",
      shape("a.ns#b..c.@.#[0][1 to 2][?($)]().\"d\""))
    // A trailing `?` wraps the whole null-safe chain in `ExistsSelectorNode`.
    assertEquals("ExistsSelectorNode(NullSafeNode(BinaryOpNode(.*@,BinaryOpNode(MultiValue Selector (.*),VariableReferenceNode(NameIdentifier(a)),NameNode(StringNode(b),None)),NameNode(StringNode(c),None))))",
      shape("a.*b.*@c?"))
  }

  @Test
  def structuresFunctionsAndMatch(): Unit = {
    // `(o)` spreads a variable, so it stays a bare `VariableReferenceNode` among the key-value
    // pairs.
    val obj = parse("{a @(x: 1, (y: 2) if c): 1, (b: 2) if c, (o), ns#d: [1, (2) if c]}").root.asInstanceOf[ObjectNode]
    // This binds only when key `a` has no namespace, does have attributes, and the pair itself has
    // no condition.
    val KeyValuePairNode(KeyNode(StringNode("a", _), None, Some(AttributesNode(attrs, _)), _), _, None) = obj.elements.head
    assertEquals(Seq(None, Some("VariableReferenceNode")), attrs.map(_.asInstanceOf[NameValuePairNode].cond.map(_.productPrefix)))
    assertTrue(obj.elements(1).asInstanceOf[KeyValuePairNode].cond.isDefined)
    assertEquals("ArrayNode", obj.elements(3).asInstanceOf[KeyValuePairNode].value.productPrefix)
    assertEquals(Seq("KeyValuePairNode", "KeyValuePairNode", "VariableReferenceNode", "KeyValuePairNode"), obj.elements.map(_.productPrefix))
    assertTrue(parse("(a, b: Number = 1) -> if (a) b else using (c = 1) c").root.isInstanceOf[FunctionNode])
    val m = parse("x match { case 1 -> 1 case s is String -> s case r matches /a/ -> r case n if n > 1 -> n else -> 0 }").root.asInstanceOf[PatternMatcherNode]
    // The literal and default patterns bind no name, so their first identifier is `$`.
    assertEquals(Seq("LiteralPatternNode:$", "TypePatternNode:s", "RegexPatternNode:r", "ExpressionPatternNode:n", "DefaultPatternNode:$"),
      m.patterns.patterns.map(p => p.productPrefix + ":" + p.children().collectFirst { case n: NameIdentifier => n.name }.get))
  }

  @Test
  def syntaxErrorFailsWithLineAndColumn(): Unit = {
    val result = run("%dw 2.0\n---\n{\n  a: [1, 2\n}")
    assertTrue(result.isInstanceOf[FailureResult])
    val (location, message) = result.errorMessages().head
    assertEquals("test:5:1", location.locationString)
    assertEquals("Expected ',' or ']' but found '}'", message.message)
  }

  @Test
  def matchAndUsingCaptureOuterVariables(): Unit = {
    val result = run("input payload\nvar k = 1\nfun f(a, b) = a[?($ > k)] match {\n case x is String -> x\n case y if y > k -> using (z = y + b) z + unknown\n else -> payload\n}\n---\nf(1, 2)")
    val navigator = result.getResult().scope
    // Takes the first node of the given class found in the tree (throwing if there is none) and
    // lists its free variables using the result's scope.
    def deps[T <: AstNode](clazz: Class[T]) = CompilerHelper.calculateVariableDependenciesOf(AstNodeHelper.collectChildrenWith(result.getResult().astNode, clazz).head, navigator)
    // Names come in first-use order; `x`, `y` and `z` are bound inside the match, and the
    // undeclared `unknown` is not listed.
    assertEquals(Seq("a", "k", "b", "payload"), deps(classOf[PatternMatcherNode]))
    // `z` is bound by the `using` itself, so only `y` and `b` come from outside.
    assertEquals(Seq("y", "b"), deps(classOf[UsingNode]))
  }
}
