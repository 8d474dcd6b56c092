/*
 * Compilation runs as phases joined with chainWith, and every phase in a chain gets the same
 * ParsingContext. Its MessageCollector is therefore shared, so an error logged by any phase shows
 * up in every later result. A PhaseResult is either SuccessResult, which carries a value, or
 * FailureResult, which carries none. ParsingResult bundles the parsed input, the AST and its scope
 * navigator for the phases that follow.
 */
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.{ Message, MessageCollector, SafeStringBasedParserInput }
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.scope.ScopesNavigator
import org.mule.weave.v2.sdk.WeaveResource

trait CompilationPhase[I, O] {
  def call(source: I, context: ParsingContext): PhaseResult[_ <: O]

  /** Runs next on this phase's result; a result with errors, or none, ends the chain in a FailureResult. */
  def chainWith[P >: O, Q](next: CompilationPhase[P, Q]): CompilationPhase[I, Q] = {
    // Captured so that the anonymous phase calls this phase and not itself.
    val first = this
    new CompilationPhase[I, Q] {
      override def call(source: I, context: ParsingContext): PhaseResult[_ <: Q] = {
        val result = first.call(source, context)
        // A SuccessResult counts as failed once the shared collector holds any error, even one
        // logged by an earlier phase, so next runs only when no error has been logged at all.
        if (result.hasErrors || result.isEmpty) FailureResult(context) else next.call(result.getResult(), context)
      }
    }
  }
}

trait PhaseResult[T] {
  def hasErrors: Boolean
  def isEmpty: Boolean
  def errorMessages(): Seq[(Location, Message)]
  def getResult(): T
}

case class SuccessResult[T](result: T, context: ParsingContext) extends PhaseResult[T] {
  /**
   * Reads the collector each time it is called, so the answer can change from false to true as
   * later phases log errors.
   */
  override def hasErrors: Boolean = context.messageCollector.hasErrors
  override def isEmpty: Boolean = false
  override def errorMessages(): Seq[(Location, Message)] = context.messageCollector.errorMessages
  override def getResult(): T = result
}

case class FailureResult(context: ParsingContext) extends PhaseResult[Nothing] {
  override def hasErrors: Boolean = true
  override def isEmpty: Boolean = true
  override def errorMessages(): Seq[(Location, Message)] = context.messageCollector.errorMessages
  /**
   * Throws, with every collected error message joined by "; ", so callers check isEmpty or
   * hasErrors before asking for the result.
   */
  override def getResult(): Nothing = throw new NoSuchElementException("A failed phase has no result: " + errorMessages().map(_._2.message).mkString("; "))
}

case class ParsingContentInput(resource: WeaveResource, nameIdentifier: NameIdentifier, input: SafeStringBasedParserInput)

/**
 * Defaults to a module manager with no loaders and to strict mode on.
 */
case class ParsingContext(nameIdentifier: NameIdentifier, messageCollector: MessageCollector,
                          moduleParserManager: ModuleParserManager = ModuleParserManager(ModuleLoaderManager(Seq())), strictMode: Boolean = true)

trait AstNodeResultAware[T] {
  def astNode: T
}

trait ParsingContentAware {
  def input: ParsingContentInput
}

trait ScopeNavigatorResultAware {
  def scope: ScopesNavigator
}

case class ParsingResult[T](input: ParsingContentInput, astNode: T, scope: ScopesNavigator)
  extends AstNodeResultAware[T] with ParsingContentAware with ScopeNavigatorResultAware
