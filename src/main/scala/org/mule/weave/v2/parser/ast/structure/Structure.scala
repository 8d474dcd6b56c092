/*
 * AST nodes for values. Literal nodes keep their source text in literalValue, and compound nodes
 * nest other nodes: ranges, arrays, objects, attributes, interpolated strings, keys and key-value
 * pairs. DocumentNode is the root of a script, holding a header of directives and the body
 * expression.
 */
package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.{ AstNode, LiteralValueAstNode }
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.{ UnknownLocation, WeaveLocation }

/**
 * The only literal node that stores its text under another name; literalValue forwards value.
 */
case class StringNode(value: String, loc: WeaveLocation) extends LiteralValueAstNode {
  override def literalValue: String = value
}
/** Keeps the number's source text. */
case class NumberNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class BooleanNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class NullNode(loc: WeaveLocation) extends AstNode
case class DateTimeNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class TimeNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class LocalDateTimeNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class LocalTimeNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class TimeZoneNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class PeriodNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class UriNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
case class RegexNode(literalValue: String, loc: WeaveLocation) extends LiteralValueAstNode
/**
 * format is optional; when present it is one of the three LocalDateFormat objects below.
 */
case class LocalDateNode(literalValue: String, format: Option[LocalDateFormat], loc: WeaveLocation) extends LiteralValueAstNode

/**
 * Sealed, so a match over it is checked against exactly these three cases.
 */
sealed trait LocalDateFormat
case object FromWeekLocalDateFormat extends LocalDateFormat
case object FromOrdinalLocalDateFormat extends LocalDateFormat
case object FromUnknownLocalDateFormat extends LocalDateFormat

/**
 * start and end are any expressions, not only number literals.
 */
case class RangeNode(start: AstNode, end: AstNode, loc: WeaveLocation) extends AstNode
case class ArrayNode(elements: Seq[AstNode], loc: WeaveLocation) extends AstNode
/** Elements are KeyValuePairNodes or expressions whose object is mixed in. */
case class ObjectNode(elements: Seq[AstNode], loc: WeaveLocation) extends AstNode
case class AttributesNode(attrs: Seq[AstNode], loc: WeaveLocation) extends AstNode
/** StringNodes for the literal text, other nodes for the interpolated expressions. */
case class StringInterpolationNode(elements: Seq[AstNode], loc: WeaveLocation) extends AstNode
/**
 * loc is in a second parameter list, so pairs with equal key, value and cond are equal wherever
 * they appear, and loc is not among the product fields.
 */
case class KeyValuePairNode(key: AstNode, value: AstNode, cond: Option[AstNode])(val loc: WeaveLocation) extends AstNode
case class NameValuePairNode(key: AstNode, value: AstNode, cond: Option[AstNode])(val loc: WeaveLocation) extends AstNode
/**
 * ns and attr are optional, and children() yields keyName, then ns and attr only when they are
 * present.
 */
case class KeyNode(keyName: AstNode, ns: Option[AstNode], attr: Option[AstNode], loc: WeaveLocation) extends AstNode
case class NameNode(keyName: AstNode, ns: Option[AstNode], loc: WeaveLocation) extends AstNode
case class NamespaceNode(prefix: NameIdentifier, loc: WeaveLocation) extends AstNode
/** An array element added only when cond holds. */
case class ConditionalNode(value: AstNode, cond: AstNode, loc: WeaveLocation) extends AstNode
case class HeaderNode(directives: Seq[AstNode], loc: WeaveLocation = UnknownLocation) extends AstNode
case class DocumentNode(header: HeaderNode, root: AstNode, loc: WeaveLocation = UnknownLocation) extends AstNode
