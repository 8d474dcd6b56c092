/*
 * Collects error and warning messages, each paired with its location, in the order they are added;
 * hasErrors looks only at the errors, so warnings never make a collector fail.
 */
package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.location.Location

import scala.collection.mutable.ArrayBuffer

case class Message(message: String)

class MessageCollector {
  private val errors = ArrayBuffer[(Location, Message)]()
  private val warnings = ArrayBuffer[(Location, Message)]()

  def addErrorMessage(message: Message, location: Location): Unit = errors += ((location, message))

  def addWarningMessage(message: Message, location: Location): Unit = warnings += ((location, message))

  /**
   * toList makes a new immutable List, so a Seq already returned does not change when more
   * messages are added later.
   */
  def errorMessages: Seq[(Location, Message)] = errors.toList

  def warningMessages: Seq[(Location, Message)] = warnings.toList

  def hasErrors: Boolean = errors.nonEmpty
}
