package org.mule.weave.v2.parser.ast.variables

/**
 * A name; module names use "::" between their parts, and localName is the last part.
 */
case class NameIdentifier(name: String) {
  def localName: NameIdentifier = NameIdentifier(name.split("::").last)
}
