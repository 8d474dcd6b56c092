/*
 * AST nodes for logical and and or, each holding its two operand expressions.
 */
package org.mule.weave.v2.parser.ast.logical

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation

case class AndNode(lhs: AstNode, rhs: AstNode, loc: WeaveLocation) extends AstNode
case class OrNode(lhs: AstNode, rhs: AstNode, loc: WeaveLocation) extends AstNode
