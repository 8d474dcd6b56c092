/*
 * A use of a variable by name, with where it appears.
 */
package org.mule.weave.v2.parser.ast.variables

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation

case class VariableReferenceNode(variable: NameIdentifier, loc: WeaveLocation) extends AstNode
