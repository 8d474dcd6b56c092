/*
 * AST nodes for match expressions. A matcher holds the subject and a list of cases. Each case
 * binds name and gives function as its result. Its pattern is a regex, a type, a literal or a
 * condition, and the default case has no pattern.
 */
package org.mule.weave.v2.parser.ast.patterns

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.{ UnknownLocation, WeaveLocation }

/** `lhs match { cases }`; matchLocation is where the `match` keyword stands. */
case class PatternMatcherNode(matchLocation: WeaveLocation, lhs: AstNode, patterns: PatternExpressionsNode, loc: WeaveLocation) extends AstNode
case class PatternExpressionsNode(patterns: Seq[AstNode], loc: WeaveLocation = UnknownLocation) extends AstNode
case class RegexPatternNode(pattern: AstNode, name: NameIdentifier, function: AstNode, loc: WeaveLocation) extends AstNode
case class TypePatternNode(pattern: AstNode, name: NameIdentifier, function: AstNode, loc: WeaveLocation) extends AstNode
case class LiteralPatternNode(pattern: AstNode, name: NameIdentifier, function: AstNode, loc: WeaveLocation) extends AstNode
/** `case name if pattern -> function` */
case class ExpressionPatternNode(pattern: AstNode, name: NameIdentifier, function: AstNode, loc: WeaveLocation) extends AstNode
/**
 * Unlike the other case nodes, function comes before name here, and there is no pattern to test.
 */
case class DefaultPatternNode(function: AstNode, name: NameIdentifier, loc: WeaveLocation) extends AstNode
