package org.mule.weave.v2.parser.ast.variables

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.{ UnknownLocation, WeaveLocation }

/**
 * A name; module names use "::" between their parts, and localName is the last part.
 */
case class NameIdentifier(name: String) extends AstNode {
  def localName: NameIdentifier = NameIdentifier(name.split("::").last)

  override def loc: WeaveLocation = UnknownLocation
}
