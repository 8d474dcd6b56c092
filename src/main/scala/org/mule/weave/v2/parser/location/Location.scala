package org.mule.weave.v2.parser.location

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
 * Where something comes from, as text a user can read.
 */
trait Location {
  def locationString: String
}

object Location {
  def apply(name: String): Location = NamedLocation(name)
}

case class NamedLocation(locationString: String) extends Location

trait LocationCapable {
  def location(): Location
}

/**
 * A point in a resource. index is the offset in the text; line and column start at 1.
 */
trait Position {
  def index: Int
  def line: Int
  def column: Int
  def text: Option[String] = None
}

/**
 * A position in a text that is at hand, so a location between two of them has a source.
 */
case class SourcePosition(index: Int, line: Int, column: Int, content: String) extends Position {
  override def text: Option[String] = Some(content)
}

case class NoSourcePosition(index: Int, line: Int, column: Int) extends Position

class WeaveLocation(val startPosition: Position, val endPosition: Position, val resourceName: NameIdentifier) extends Location {

  /**
   * The text between the two positions, or "" when the start position holds no source.
   */
  val source: () => String = () => startPosition.text.map(t => t.substring(math.min(startPosition.index, t.length), math.min(endPosition.index, t.length))).getOrElse("")

  override def locationString: String = s"${resourceName.name}:${startPosition.line}:${startPosition.column}"

  override def toString: String = locationString
}

object WeaveLocation {
  def apply(startPosition: Position, endPosition: Position, resourceName: NameIdentifier): WeaveLocation = new WeaveLocation(startPosition, endPosition, resourceName)
}

object UnknownLocation extends WeaveLocation(NoSourcePosition(0, -1, -1), NoSourcePosition(0, -1, -1), NameIdentifier("Unknown")) {
  override def locationString: String = "Unknown location"
}
