package org.mule.weave.v2.parser.ast.module

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.{ UnknownLocation, WeaveLocation }

/** A module: its directives are its elements. */
case class ModuleNode(name: NameIdentifier, elements: Seq[AstNode], loc: WeaveLocation = UnknownLocation) extends AstNode
