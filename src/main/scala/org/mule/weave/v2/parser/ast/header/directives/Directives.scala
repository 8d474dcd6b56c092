/*
 * AST nodes for a script's header directives. Input and output carry an optional mime type and
 * name=value options. Import, namespace, and function, type and var declarations each bind a name
 * to a module, URI, function literal, type or value.
 */
package org.mule.weave.v2.parser.ast.header.directives

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.functions.FunctionNode
import org.mule.weave.v2.parser.ast.structure.UriNode
import org.mule.weave.v2.parser.ast.types.WeaveTypeNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.WeaveLocation

/**
 * The name half of a directive option, kept as plain text.
 */
case class OptionName(value: String, loc: WeaveLocation) extends AstNode
/** `name=value`; value is a literal node. */
case class DirectiveOption(name: OptionName, value: AstNode, loc: WeaveLocation) extends AstNode
case class VersionDirective(version: String, loc: WeaveLocation) extends AstNode
/**
 * loc is in a second parameter list, so it is left out of equals, hashCode and the product fields.
 * Two directives that differ only in position compare equal, and children() skips loc.
 */
case class InputDirective(variable: NameIdentifier, mime: Option[String], options: Option[Seq[DirectiveOption]])(val loc: WeaveLocation) extends AstNode
case class OutputDirective(mime: String, options: Option[Seq[DirectiveOption]])(val loc: WeaveLocation) extends AstNode
case class ImportDirective(module: NameIdentifier, loc: WeaveLocation) extends AstNode
case class NamespaceDirective(prefix: NameIdentifier, uri: UriNode, loc: WeaveLocation) extends AstNode
case class FunctionDirectiveNode(variable: NameIdentifier, literal: FunctionNode, loc: WeaveLocation) extends AstNode
case class TypeDirective(variable: NameIdentifier, typeExpression: WeaveTypeNode, loc: WeaveLocation) extends AstNode
case class VarDirective(variable: NameIdentifier, value: AstNode, loc: WeaveLocation) extends AstNode
