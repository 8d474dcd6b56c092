package org.mule.weave.v2.parser.ast.types

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure.schema.SchemaNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.WeaveLocation

trait WeaveTypeNode extends AstNode
/** `{k: T, ...}` in type position. */
case class ObjectTypeNode(properties: Seq[KeyValueTypeNode], asSchema: Option[SchemaNode], loc: WeaveLocation) extends WeaveTypeNode
case class KeyValueTypeNode(key: AstNode, value: WeaveTypeNode, loc: WeaveLocation) extends AstNode
/** A type given by name, e.g. `String {format: "x"}`. */
case class TypeReferenceNode(variable: NameIdentifier, asSchema: Option[SchemaNode], loc: WeaveLocation) extends WeaveTypeNode
