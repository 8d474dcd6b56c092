/*
 * AST nodes for a schema block: a list of properties, each a string name paired with a value
 * expression.
 */
package org.mule.weave.v2.parser.ast.structure.schema

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.location.WeaveLocation

case class SchemaNode(properties: Seq[SchemaPropertyNode], loc: WeaveLocation) extends AstNode
case class SchemaPropertyNode(name: StringNode, value: AstNode, loc: WeaveLocation) extends AstNode
