package org.mule.weave.v2.parser

import org.mule.weave.v2.grammar._
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.conditional.{ DefaultNode, IfNode }
import org.mule.weave.v2.parser.ast.functions._
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.logical.{ AndNode, OrNode }
import org.mule.weave.v2.parser.ast.operators.{ BinaryOpNode, UnaryOpNode }
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.selectors.{ ExistsSelectorNode, NullSafeNode }
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.structure.schema.{ SchemaNode, SchemaPropertyNode }
import org.mule.weave.v2.parser.ast.types.{ KeyValueTypeNode, ObjectTypeNode, TypeReferenceNode, WeaveTypeNode }
import org.mule.weave.v2.parser.ast.variables.{ NameIdentifier, VariableReferenceNode }
import org.mule.weave.v2.parser.location.{ SourcePosition, WeaveLocation }
import org.mule.weave.v2.parser.phase._
import org.mule.weave.v2.scope.ScopesNavigator

import scala.collection.mutable.ArrayBuffer
import scala.util.matching.Regex

case class SafeStringBasedParserInput(text: String)

object MappingParser {

  // Type checking is a plain stand-in: this phase parses and resolves scopes, it infers no types.
  val typeCheckPhase: CompilationPhase[ParsingContentInput, ParsingResult[DocumentNode]] = new CompilationPhase[ParsingContentInput, ParsingResult[DocumentNode]] {
    override def call(source: ParsingContentInput, context: ParsingContext): PhaseResult[_ <: ParsingResult[DocumentNode]] = {
      val parser = new WeaveParser(source.input.text, context.nameIdentifier)
      try {
        val document = parser.document()
        SuccessResult(ParsingResult(source, document, new ScopesNavigator(document)), context)
      } catch {
        case e: ParseError =>
          context.messageCollector.addErrorMessage(Message(e.getMessage), parser.locationAt(e.index))
          FailureResult(context)
      }
    }
  }
}

class ParseError(message: String, val index: Int) extends RuntimeException(message, null, false, false)

/** A recursive-descent parser of one script; whitespace and comments are skipped before each token. */
class WeaveParser(text: String, resourceName: NameIdentifier) {
  private var pos = 0
  private var lastEnd = 0
  private val lineStarts: Array[Int] = (0 +: text.indices.filter(text(_) == '\n').map(_ + 1)).toArray

  private val Keywords = Set("and", "or", "not", "default", "is", "as", "to", "match", "matches", "case", "else", "if", "using", "true", "false", "null")
  private val Directives = Set("input", "output", "var", "fun", "type", "ns", "import")
  private val Ops = Seq("---", "->", "==", "!=", "~=", "<=", ">=", "<<", ">>", "<~", "<+", "<", ">", "+", "-", "*", "/", "=")
  private val Mime = """[^\s/]+/\S+""".r
  private val NumberLit = """\d+(\.\d+)?([eE][+-]?\d+)?""".r
  private val (d, t) = ("""\d{4}-\d{2}-\d{2}""", """\d{2}:\d{2}(:\d{2}(\.\d+)?)?""")
  private val z = """(Z|[+-]\d{2}:\d{2}(\[[\w/+\-]+\])?|\[[\w/+\-]+\]|\s*[A-Za-z_]+(/[A-Za-z_\-+0-9]+)+)"""
  private val (localDate, weekDate, ordinalDate) = (d.r, """\d{4}-W\d{2}-\d""".r, """\d{4}-\d{3}""".r)
  private val (dateTime, localDateTime, time, localTime) = (s"${d}T$t$z".r, s"${d}T$t".r, s"$t$z".r, t.r)
  private val period = """-?P(?=\d|T\d)(\d+[YMWD])*(T(\d+(\.\d+)?[HMS])+)?""".r
  private val zone = """Z|[+-]\d{2}:\d{2}|[A-Za-z_]+(/[A-Za-z_\-+0-9]+)*""".r

  def locationAt(index: Int): WeaveLocation = WeaveLocation(position(index), position(index), resourceName)

  private def position(index: Int): SourcePosition = {
    val i = java.util.Arrays.binarySearch(lineStarts, index)
    val line = if (i >= 0) i else -i - 2
    SourcePosition(index, line + 1, index - lineStarts(line) + 1, text)
  }

  private def loc(start: Int): WeaveLocation = WeaveLocation(position(start), position(math.max(start, lastEnd)), resourceName)

  // ---- scanning
  private def eof: Boolean = pos >= text.length
  private def ch(offset: Int = 0): Char = if (pos + offset < text.length) text(pos + offset) else '\u0000'
  private def isIdStart(c: Char) = c.isLetter || c == '_' || c == '$'
  private def isIdPart(c: Char) = c.isLetterOrDigit || c == '_' || c == '$'

  private def ws(): Unit = {
    var more = true
    while (more) {
      if (!eof && ch().isWhitespace) pos += 1
      else if (text.startsWith("//", pos)) while (!eof && ch() != '\n') pos += 1
      else if (text.startsWith("/*", pos)) { val e = text.indexOf("*/", pos + 2); pos = if (e < 0) text.length else e + 2 }
      else more = false
    }
  }

  private def start(): Int = { ws(); pos }
  private def advance(n: Int): Unit = { pos += n; lastEnd = pos }
  private def peek(s: String): Boolean = { ws(); text.startsWith(s, pos) }
  private def accept(s: String): Boolean = peek(s) && { advance(s.length); true }
  private def expect(s: String): Unit = if (!accept(s)) fail(s"'$s'")
  private def peekOp(): String = { ws(); Ops.find(text.startsWith(_, pos)).getOrElse("") }
  private def expectOp(op: String): Unit = if (peekOp() == op) advance(op.length) else fail(s"'$op'")

  private def wordAt(i: Int): String =
    if (i < text.length && isIdStart(text(i))) { var j = i + 1; while (j < text.length && isIdPart(text(j))) j += 1; text.substring(i, j) } else ""
  private def peekWord(): String = { ws(); wordAt(pos) }
  private def acceptWord(w: String): Boolean = peekWord() == w && { advance(w.length); true }
  private def word(what: String): String = { val w = peekWord(); if (w.isEmpty) fail(what); advance(w.length); w }
  private def identifier(what: String = "a name"): NameIdentifier = {
    val w = peekWord()
    if (w.isEmpty || Keywords(w)) fail(what)
    advance(w.length)
    NameIdentifier(w)
  }

  private def matchAt(regex: Regex): Option[String] = {
    ws()
    val m = regex.pattern.matcher(text).region(pos, text.length)
    if (m.lookingAt()) { advance(m.end - pos); Some(m.group) } else None
  }

  private def fail(expected: String): Nothing = {
    ws()
    val found = if (eof) "the end of the script" else "'" + Seq(wordAt(pos), Ops.find(text.startsWith(_, pos)).getOrElse(""), ch().toString).find(_.nonEmpty).get + "'"
    throw new ParseError(s"Expected $expected but found $found", pos)
  }

  private def attempt[T](body: => T): Option[T] = {
    val (p, e) = (pos, lastEnd)
    try Some(body) catch { case _: ParseError => pos = p; lastEnd = e; None }
  }

  private def commaList[T](close: String)(item: => T): Seq[T] = {
    val items = ArrayBuffer[T]()
    if (!accept(close)) {
      do items += item while (accept(","))
      if (!accept(close)) fail(s"',' or '$close'")
    }
    items
  }

  // ---- document and header
  def document(): DocumentNode = {
    val s = start()
    val directives = ArrayBuffer[AstNode]()
    var d = directive()
    while (d.isDefined) { directives += d.get; d = directive() }
    val header = HeaderNode(directives, loc(s))
    if (directives.nonEmpty || peek("---")) expect("---")
    val root = expr()
    ws()
    if (!eof) fail("an operator or the end of the script")
    DocumentNode(header, root, loc(s))
  }

  private def directive(): Option[AstNode] = {
    val s = start()
    if (accept("%dw")) return Some(VersionDirective(matchAt("""\d+(\.\d+)*""".r).getOrElse(fail("a version")), loc(s)))
    val w = wordAt(pos)
    if (!Directives(w) || !text.lift(pos + w.length).exists(_.isWhitespace)) return None
    advance(w.length)
    Some(w match {
      case "input" =>
        val name = identifier()
        val mime = matchAt(Mime)
        InputDirective(name, mime, options())(loc(s))
      case "output" =>
        val mime = matchAt(Mime).getOrElse(fail("a mime type"))
        OutputDirective(mime, options())(loc(s))
      case "var" =>
        val name = identifier()
        expectOp("=")
        VarDirective(name, expr(), loc(s))
      case "fun" =>
        val name = identifier()
        val fs = start()
        expect("(")
        val ps = params(")")
        expectOp("=")
        FunctionDirectiveNode(name, FunctionNode(ps, expr(), loc(fs)), loc(s))
      case "type" =>
        val name = identifier()
        expectOp("=")
        TypeDirective(name, typeExpr(), loc(s))
      case "ns" =>
        val prefix = identifier()
        val us = start()
        NamespaceDirective(prefix, UriNode(matchAt("""\S+""".r).getOrElse(fail("a uri")), loc(us)), loc(s))
      case "import" =>
        val names = if (accept("*")) Seq("*") else { val b = ArrayBuffer(qualifiedName()); while (accept(",")) b += qualifiedName(); b }
        val module = if (acceptWord("from")) qualifiedName() else names.head
        ImportDirective(NameIdentifier(module), loc(s))
    })
  }

  private def qualifiedName(): String = {
    var n = word("a name")
    while (text.startsWith("::", pos)) { advance(2); n += "::" + word("a name") }
    n
  }

  private def options(): Option[Seq[DirectiveOption]] = {
    val opts = ArrayBuffer[DirectiveOption]()
    def isOption = { val w = peekWord(); var i = pos + w.length; while (i < text.length && text(i).isWhitespace) i += 1; w.nonEmpty && text.startsWith("=", i) && !text.startsWith("==", i) }
    while (isOption) {
      val s = start()
      val name = OptionName(word("an option"), loc(s))
      expectOp("=")
      opts += DirectiveOption(name, literal("a number, string, boolean or null"), loc(s))
    }
    if (opts.isEmpty) None else Some(opts)
  }

  private def params(close: String): FunctionParameters = {
    val s = start()
    val paramList = commaList(close) {
      val ps = start()
      val name = identifier("a parameter name")
      val wtype = if (accept(":")) Some(typeExpr()) else None
      val default = if (peekOp() == "=") { advance(1); Some(expr()) } else None
      FunctionParameter(name, default, wtype, loc(ps))
    }
    FunctionParameters(paramList, loc(s))
  }

  // ---- types
  private def typeExpr(): WeaveTypeNode = {
    val s = start()
    if (accept("{")) {
      val props = commaList("}") {
        val ks = start()
        val key = keyName()._1
        expect(":")
        KeyValueTypeNode(key, typeExpr(), loc(ks))
      }
      ObjectTypeNode(props, schema(), loc(s))
    } else TypeReferenceNode(identifier("a type"), schema(), loc(s))
  }

  private def schema(): Option[SchemaNode] = if (!peek("{")) None else {
    val s = start()
    advance(1)
    val props = commaList("}") {
      val ps = start()
      val name = keyName()._1
      expect(":")
      SchemaPropertyNode(name, expr(), loc(ps))
    }
    Some(SchemaNode(props, loc(s)))
  }

  // ---- expressions, lowest precedence first
  def expr(): AstNode = {
    val s = start()
    var l = orExpr()
    while (acceptWord("default")) l = DefaultNode(l, orExpr(), loc(s))
    l
  }

  private def orExpr(): AstNode = {
    val s = start()
    var l = andExpr()
    while (acceptWord("or")) l = OrNode(l, andExpr(), loc(s))
    l
  }

  private def andExpr(): AstNode = {
    val s = start()
    var l = notExpr()
    while (acceptWord("and")) l = AndNode(l, notExpr(), loc(s))
    l
  }

  private def notExpr(): AstNode = {
    val s = start()
    if (acceptWord("not")) UnaryOpNode(NotOpId, notExpr(), loc(s)) else equality()
  }

  private def binary(ops: Map[String, BinaryOpIdentifier], next: () => AstNode, special: (AstNode, Int) => Option[AstNode]): AstNode = {
    val s = start()
    var l = next()
    var more = true
    while (more) {
      val op = peekOp()
      if (ops.contains(op)) { advance(op.length); l = BinaryOpNode(ops(op), l, next(), loc(s)) }
      else special(l, s) match { case Some(n) => l = n case None => more = false }
    }
    l
  }

  private val none = (_: AstNode, _: Int) => None

  private def equality(): AstNode = binary(Map("==" -> EqOpId, "!=" -> NotEqOpId, "~=" -> SimilarOpId), relational, none)

  private def relational(): AstNode = binary(Map("<" -> LessThanOpId, ">" -> GreaterThanOpId, "<=" -> LessOrEqualThanOpId, ">=" -> GreaterOrEqualThanOpId), additive,
    (l, s) => if (acceptWord("is")) Some(BinaryOpNode(IsOpId, l, typeExpr(), loc(s))) else None)

  private def additive(): AstNode = binary(Map("+" -> AdditionOpId, "-" -> SubtractionOpId, ">>" -> RightShiftOpId, "<<" -> LeftShiftOpId, "<~" -> MetadataInjectorOpId, "<+" -> MetadataAdditionOpId),
    multiplicative, (l, s) => if (acceptWord("to")) Some(RangeNode(l, multiplicative(), loc(s))) else None)

  private def multiplicative(): AstNode = binary(Map("*" -> MultiplicationOpId, "/" -> DivisionOpId), asExpr, none)

  private def asExpr(): AstNode = {
    val s = start()
    var l = unary()
    while (acceptWord("as")) l = BinaryOpNode(AsOpId, l, typeExpr(), loc(s))
    l
  }

  private def unary(): AstNode = {
    val s = start()
    if (peekOp() == "-") { advance(1); UnaryOpNode(MinusOpId, unary(), loc(s)) } else postfix()
  }

  /** Selectors, calls and `match`; each run of selectors is wrapped once in a NullSafeNode. */
  private def postfix(): AstNode = {
    val s = start()
    var e = primary()
    var chain = false
    def select(op: BinaryOpIdentifier, rhs: AstNode): Unit = { e = BinaryOpNode(op, e, rhs, loc(s)); chain = true }
    def selectAll(op: UnaryOpIdentifier): Unit = { e = UnaryOpNode(op, e, loc(s)); chain = true }
    def endChain(): Unit = if (chain) { e = NullSafeNode(e, loc(s)); chain = false }
    var more = true
    while (more) {
      if (accept("..")) { e = UnaryOpNode(DescendantsSelectorOpId, e, loc(s)); select(ValueSelectorOpId, nameNode()) }
      else if (accept(".")) {
        if (accept("*@")) select(AttributeMultiValueSelectorOpId, nameNode())
        else if (accept("*")) select(MultiValueSelectorOpId, nameNode())
        else if (accept("@")) { if (isIdStart(ch())) select(AttributeValueSelectorOpId, nameNode()) else selectAll(AllAttributesSelectorOpId) }
        else if (accept("^")) { if (isIdStart(ch())) select(SchemaValueSelectorOpId, nameNode()) else selectAll(AllSchemaSelectorOpId) }
        else if (accept("#")) selectAll(NamespaceSelectorOpId)
        else if (accept("&")) select(ObjectKeyValueSelectorOpId, nameNode())
        else if (peek("\"") || peek("'")) select(ValueSelectorOpId, string())
        else select(ValueSelectorOpId, nameNode())
      } else if (accept("[")) {
        if (accept("?")) {
          val cs = start()
          expect("(")
          val cond = expr()
          expect(")")
          expect("]")
          select(FilterSelectorOpId, FunctionNode(FunctionParameters(Seq(FunctionParameter(NameIdentifier("$")))), cond, loc(cs)))
        } else {
          val index = expr()
          expect("]")
          select(if (index.isInstanceOf[RangeNode]) RangeSelectorOpId else DynamicSelectorOpId, index)
        }
      } else if (accept("?")) { endChain(); e = ExistsSelectorNode(e, loc(s)) }
      else if (peek("(")) {
        endChain()
        val as = start()
        advance(1)
        e = FunctionCallNode(e, FunctionCallParametersNode(commaList(")")(expr()), loc(as)), loc(s))
      } else if (peekWord() == "match") {
        endChain()
        val ms = start()
        advance(5)
        e = patternMatch(e, s, loc(ms))
      } else more = false
    }
    endChain()
    e
  }

  private def nameNode(): NameNode = { val s = start(); val (name, ns) = keyName(); NameNode(name, ns, loc(s)) }

  /** A key: a word or a plain string, with an optional namespace prefix (`ns#name`). */
  private def keyName(): (StringNode, Option[NamespaceNode]) = {
    val s = start()
    if (peek("\"") || peek("'")) string() match {
      case str: StringNode => (str, None)
      case _ => pos = s; fail("a key without interpolation")
    } else {
      val w = word("a name")
      if (text.startsWith("#", pos) && isIdStart(ch(1))) {
        val prefix = NamespaceNode(NameIdentifier(w), loc(s))
        advance(1)
        val ks = pos
        (StringNode(word("a name"), loc(ks)), Some(prefix))
      } else (StringNode(w, loc(s)), None)
    }
  }

  private def patternMatch(lhs: AstNode, s: Int, matchLocation: WeaveLocation): PatternMatcherNode = {
    val cs = start()
    expect("{")
    val cases = ArrayBuffer[AstNode](matchCase())
    while (!accept("}")) cases += matchCase()
    PatternMatcherNode(matchLocation, lhs, PatternExpressionsNode(cases, loc(cs)), loc(s))
  }

  private def matchCase(): AstNode = {
    val s = start()
    def body(): AstNode = { expect("->"); expr() }
    if (acceptWord("else")) DefaultPatternNode(body(), NameIdentifier("$"), loc(s))
    else if (acceptWord("case")) {
      val w = peekWord()
      var i = pos + w.length
      while (i < text.length && text(i).isWhitespace) i += 1
      val name = if (w.nonEmpty && !Keywords(w) && Set("is", "matches", "if")(wordAt(i))) identifier() else NameIdentifier("$")
      if (acceptWord("is")) { val tpe = typeExpr(); TypePatternNode(tpe, name, body(), loc(s)) }
      else if (acceptWord("matches")) { val re = if (peek("/")) regex() else fail("a regex"); RegexPatternNode(re, name, body(), loc(s)) }
      else if (acceptWord("if")) { val cond = expr(); ExpressionPatternNode(cond, name, body(), loc(s)) }
      else { val lit = literal("a literal, 'is', 'matches' or 'if'"); LiteralPatternNode(lit, name, body(), loc(s)) }
    } else fail("'case', 'else' or '}'")
  }

  private def literal(what: String): AstNode = {
    ws()
    if (ch() == '"' || ch() == '\'' || ch() == '|' || ch().isDigit || Set("true", "false", "null")(peekWord())) primary() else fail(what)
  }

  private def primary(): AstNode = {
    val s = start()
    if (eof) fail("an expression")
    ch() match {
      case '(' =>
        attempt { advance(1); val ps = params(")"); expectOp("->"); ps } match {
          case Some(ps) => FunctionNode(ps, expr(), loc(s))
          case None => advance(1); val e = expr(); expect(")"); e
        }
      case '[' =>
        advance(1)
        ArrayNode(commaList("]") {
          val es = start()
          val e = expr()
          if (acceptWord("if")) ConditionalNode(e, expr(), loc(es)) else e
        }, loc(s))
      case '{' => advance(1); ObjectNode(pairs("}", attributes = false), loc(s))
      case '"' | '\'' => string()
      case '|' => dateLiteral()
      case '/' => regex()
      case c if c.isDigit => NumberNode(matchAt(NumberLit).get, loc(s))
      case _ => peekWord() match {
        case "true" | "false" => val w = word(""); BooleanNode(w, loc(s))
        case "null" => advance(4); NullNode(loc(s))
        case "if" =>
          advance(2)
          expect("(")
          val cond = expr()
          expect(")")
          val ifExpr = expr()
          if (!acceptWord("else")) fail("'else'")
          IfNode(cond, ifExpr, expr(), loc(s))
        case "using" =>
          advance(5)
          val as = start()
          expect("(")
          val assignments = commaList(")") {
            val vs = start()
            val name = identifier()
            expectOp("=")
            FunctionParameter(name, Some(expr()), None, loc(vs))
          }
          UsingNode(FunctionParameters(assignments, loc(as)), expr(), loc(s))
        case w if w.nonEmpty && !Keywords(w) => advance(w.length); VariableReferenceNode(NameIdentifier(w), loc(s))
        case _ => fail("an expression")
      }
    }
  }

  /** The elements of an object (KeyValuePairNodes) or of attributes (NameValuePairNodes), up to close. */
  private def pairs(close: String, attributes: Boolean): Seq[AstNode] = commaList(close) {
    val s = start()
    def key(): AstNode = {
      val ks = start()
      val (name, ns) = keyName()
      if (attributes) NameNode(name, ns, loc(ks))
      else {
        val attrs = if (accept("@")) { val as = start(); expect("("); Some(AttributesNode(pairs(")", attributes = true), loc(as))) } else None
        KeyNode(name, ns, attrs, loc(ks))
      }
    }
    def pair(k: AstNode, cond: Option[AstNode], value: AstNode) =
      if (attributes) NameValuePairNode(k, value, cond)(loc(s)) else KeyValuePairNode(k, value, cond)(loc(s))
    if (peek("(")) attempt { advance(1); val k = key(); expect(":"); k } match {
      case Some(k) =>
        val value = expr()
        expect(")")
        val cond = if (acceptWord("if")) Some(expr()) else None
        pair(k, cond, value)
      case None => expr()
    } else {
      val k = key()
      expect(":")
      pair(k, None, expr())
    }
  }

  private def string(): AstNode = {
    val s = start()
    val quote = ch()
    advance(1)
    val parts = ArrayBuffer[AstNode]()
    val sb = new StringBuilder
    var partStart = pos
    def flush(): Unit = if (sb.nonEmpty) { lastEnd = pos; parts += StringNode(sb.toString, loc(partStart)); sb.clear() }
    while (ch() != quote) {
      if (eof) fail(s"closing $quote")
      ch() match {
        case '\\' =>
          val c = ch(1)
          pos += 2
          c match {
            case 'n' => sb += '\n'
            case 't' => sb += '\t'
            case 'r' => sb += '\r'
            case 'b' => sb += '\b'
            case 'f' => sb += '\f'
            case 'u' =>
              if (!text.slice(pos, pos + 4).matches("[0-9a-fA-F]{4}")) fail("four hex digits")
              sb += Integer.parseInt(text.substring(pos, pos + 4), 16).toChar
              pos += 4
            case other => sb += other
          }
        case '$' if ch(1) == '(' =>
          flush()
          advance(2)
          parts += expr()
          expect(")")
          partStart = pos
        case '$' if ch(1).isLetter || ch(1) == '_' =>
          flush()
          val vs = pos
          var end = pos + 2
          while (end < text.length && (text(end).isLetterOrDigit || text(end) == '_')) end += 1
          advance(end - pos)
          parts += VariableReferenceNode(NameIdentifier(text.substring(vs + 1, end)), loc(vs))
          partStart = pos
        case c => sb += c; pos += 1
      }
    }
    if (parts.isEmpty) { advance(1); StringNode(sb.toString, loc(s)) }
    else { flush(); advance(1); StringInterpolationNode(parts, loc(s)) }
  }

  private def regex(): RegexNode = {
    val s = start()
    advance(1)
    val sb = new StringBuilder
    while (ch() != '/') {
      if (eof || ch() == '\n') fail("closing '/'")
      if (ch() == '\\' && ch(1) == '/') { sb += '/'; pos += 2 }
      else if (ch() == '\\') { sb += '\\' += ch(1); pos += 2 }
      else { sb += ch(); pos += 1 }
    }
    advance(1)
    RegexNode(sb.toString, loc(s))
  }

  private def dateLiteral(): AstNode = {
    val s = start()
    val end = text.indexOf('|', pos + 1)
    if (end < 0) { advance(1); fail("closing '|'") }
    val v = text.substring(pos + 1, end)
    advance(end + 1 - pos)
    val l = loc(s)
    v match {
      case localDate(_*) => LocalDateNode(v, None, l)
      case weekDate(_*) => LocalDateNode(v, Some(FromWeekLocalDateFormat), l)
      case ordinalDate(_*) => LocalDateNode(v, Some(FromOrdinalLocalDateFormat), l)
      case dateTime(_*) => DateTimeNode(v, l)
      case localDateTime(_*) => LocalDateTimeNode(v, l)
      case time(_*) => TimeNode(v, l)
      case localTime(_*) => LocalTimeNode(v, l)
      case period(_*) => PeriodNode(v, l)
      case zone(_*) => TimeZoneNode(v, l)
      case _ => pos = s; fail("a date, time, time zone or period literal")
    }
  }
}
