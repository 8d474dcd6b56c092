/*
 * Defines the errors a script can raise while it runs. Each one mixes ExecutionException into
 * RuntimeException and supplies a message and a location, and getMessage joins these with any call
 * frames added through addCallToStacktrace. A failed selection is raised as
 * InvalidSelectionException, which takes its location and message from an InvalidSelectionReason.
 */
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.model.DefaultEvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.{ Location, LocationCapable }

import scala.collection.mutable.ArrayBuffer

/**
 * An error while a script runs: its message, where it happened, and the calls it went through.
 */
trait ExecutionException extends Exception {

  def message: String

  def location: Location

  /**
   * Frames are kept in the order they were added, and each one becomes a line of the form "  at
   * name (location)" after the location line.
   */
  private val callStack = ArrayBuffer[(Location, String)]()

  def addCallToStacktrace(location: Location, functionName: String): Unit = callStack += ((location, functionName))

  /**
   * Example: message "Boom" at location L with one recorded frame (L2, "f") gives "Boom", a blank
   * line, "Location: L", then "  at f (L2)".
   */
  override def getMessage: String = {
    (s"$message\n\nLocation: ${location.locationString}" +: callStack.map { case (loc, fn) => s"  at $fn (${loc.locationString})" }).mkString("\n")
  }
}

class UnexpectedFunctionCallTypesException(val location: Location, val functionName: String, val arguments: List[Value[_]], val expectedTypes: Seq[Seq[Type]])
  extends RuntimeException with ExecutionException {

  /**
   * The types are computed once, on first use, with a fresh DefaultEvaluationContext, because the
   * exception keeps no context of its own.
   */
  lazy val actualTypes: Seq[Type] = {
    val ctx = DefaultEvaluationContext()
    arguments.map(_.valueType(ctx))
  }

  override def message: String = {
    // Each accepted signature becomes one parenthesised list of type names on its own indented
    // line. For example, Seq(Seq(NumberType, StringType)) gives "(Number, String)".
    val expected = expectedTypes.map(_.map(_.name).mkString("(", ", ", ")")).mkString("\n  ")
    s"You called the function '$functionName' with these arguments: ${actualTypes.map(_.name).mkString("(", ", ", ")")}\nbut it expects one of:\n  $expected"
  }
}

class UnsupportedTypeCoercionException(val location: Location, val sourceType: String, val targetType: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Cannot coerce $sourceType to $targetType"
}

class UserException(val location: Location, val message: String) extends RuntimeException with ExecutionException

class InvalidBase64ContentException(val location: Location, val message: String) extends RuntimeException with ExecutionException

class UnknownAlgorithmException(val location: Location, val message: String) extends RuntimeException with ExecutionException

class IllegalHMACArgumentException(val location: Location, val message: String) extends RuntimeException with ExecutionException

/**
 * Why a selection failed.
 */
trait InvalidSelectionReason {
  def location: Location

  def message: String
}

class StrictSelectionOverNullSelection(selector: LocationCapable) extends InvalidSelectionReason {
  /**
   * The location is read from the selector on each call rather than stored.
   */
  override def location: Location = selector.location()

  override def message: String = "Cannot select over Null"
}

case class InvalidSelectionException(reason: InvalidSelectionReason) extends RuntimeException with ExecutionException {
  override def location: Location = reason.location

  override def message: String = reason.message
}
