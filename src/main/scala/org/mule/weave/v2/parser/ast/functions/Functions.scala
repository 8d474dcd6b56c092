/*
 * AST nodes for function literals and calls. A literal holds its parameter list and body, and a
 * call holds the callee expression and an argument-list node. Most locations default to
 * UnknownLocation, so these nodes can be built without source positions.
 */
package org.mule.weave.v2.parser.ast.functions

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.{ UnknownLocation, WeaveLocation }

case class FunctionNode(params: FunctionParameters, body: AstNode, loc: WeaveLocation = UnknownLocation) extends AstNode
case class FunctionParameters(paramList: Seq[FunctionParameter], loc: WeaveLocation = UnknownLocation) extends AstNode
/**
 * defaultValue and wtype are None when the parameter has no default or no declared type, and
 * children() yields them only when they are present.
 */
case class FunctionParameter(variable: NameIdentifier, defaultValue: Option[AstNode] = None, wtype: Option[WeaveTypeNode] = None, loc: WeaveLocation = UnknownLocation) extends AstNode
case class FunctionCallNode(function: AstNode, args: FunctionCallParametersNode, loc: WeaveLocation) extends AstNode
case class FunctionCallParametersNode(args: Seq[AstNode], loc: WeaveLocation = UnknownLocation) extends AstNode
/** `using (a = e, ...) expr`: each assignment is a parameter whose default value is its expression. */
case class UsingNode(assignments: FunctionParameters, expr: AstNode, loc: WeaveLocation) extends AstNode
