/*
 * AST nodes for the two conditional expressions: a default over two operands, and an if with a
 * condition and both branches.
 */
package org.mule.weave.v2.parser.ast.conditional

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation

case class DefaultNode(lhs: AstNode, rhs: AstNode, loc: WeaveLocation) extends AstNode
case class IfNode(condition: AstNode, ifExpr: AstNode, elseExpr: AstNode, loc: WeaveLocation) extends AstNode
