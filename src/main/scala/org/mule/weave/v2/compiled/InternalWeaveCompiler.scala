/*
 * Compiles a mapping resource in one call: the parser's type-check phase is chained with the
 * compiler phase, and that chain runs on a parsing input built from the resource, its name
 * identifier and its content. The phase result is returned unchanged, under the caller's parsing
 * context.
 */
package org.mule.weave.v2.compiled

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.{MappingParser, SafeStringBasedParserInput}
import org.mule.weave.v2.parser.phase.{CompilationPhase, ParsingContentInput, ParsingContext, PhaseResult}
import org.mule.weave.v2.runtime.CompilationResult
import org.mule.weave.v2.sdk.WeaveResource

object InternalWeaveCompiler {

  def compileMapping(input: WeaveResource, nameIdentifier: NameIdentifier, parsingContext: ParsingContext): PhaseResult[_ <: CompilationResult] = {
    val compilationPhase: CompilationPhase[ParsingContentInput, CompilationResult] = MappingParser.typeCheckPhase chainWith WeaveCompilerPhase
    compilationPhase.call(new ParsingContentInput(input, nameIdentifier, SafeStringBasedParserInput(input.content)), parsingContext)
  }


}
