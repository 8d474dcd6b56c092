/*
 * AST nodes for operator applications: the identifier picks the operator, with one operand for
 * unary and two for binary.
 */
package org.mule.weave.v2.parser.ast.operators

import org.mule.weave.v2.grammar.{ BinaryOpIdentifier, UnaryOpIdentifier }
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation

case class BinaryOpNode(opId: BinaryOpIdentifier, lhs: AstNode, rhs: AstNode, loc: WeaveLocation) extends AstNode
case class UnaryOpNode(opId: UnaryOpIdentifier, rhs: AstNode, loc: WeaveLocation) extends AstNode
