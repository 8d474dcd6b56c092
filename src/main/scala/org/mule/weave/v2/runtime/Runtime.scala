/*
 * Entry points for compiling and running scripts, and helpers that generated code calls at run
 * time. WeaveCompiler.compile hands a resource to InternalWeaveCompiler under the context's name,
 * and the result pairs the AST with an ExecutableWeave. FunctionInvoker coerces any value to a
 * function before calling it. ExpressionEvaluator takes its operands as Suppliers, so null-safe
 * selection, existence checks and defaults decide whether and when each one is computed.
 */
package org.mule.weave.v2.runtime

import java.nio.charset.Charset
import java.util.function.Supplier

import org.mule.weave.v2.compiled.{ CompiledControlFlow, InternalWeaveCompiler }
import org.mule.weave.v2.core.exception.UnexpectedFunctionCallTypesException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{ FunctionType, NullType }
import org.mule.weave.v2.model.values.{ BooleanValue, NullValue, Value }
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.phase.{ ParsingContext, PhaseResult }
import org.mule.weave.v2.sdk.WeaveResource

/**
 * A compiled script, ready to run on its inputs.
 */
trait ExecutableWeave {

  def execute(readers: Map[String, Reader], values: Map[String, Value[_]], ctx: EvaluationContext): Value[_]

  def write(writer: Writer, readers: Map[String, Reader], values: Map[String, Value[_]], ctx: EvaluationContext): (Any, Charset)

  /**
   * Runs with empty reader and value maps and the implicit context.
   */
  def execute()(implicit ctx: EvaluationContext): Value[_] = execute(Map[String, Reader](), Map[String, Value[_]](), ctx)
}

case class CompilationResult(astDocument: DocumentNode, executable: ExecutableWeave)

object WeaveCompiler {
  def compile(resource: WeaveResource, context: ParsingContext): PhaseResult[_ <: CompilationResult] = {
    // The context's own nameIdentifier names the compiled resource, and the same context collects
    // its messages.
    InternalWeaveCompiler.compileMapping(resource, context.nameIdentifier, context)
  }
}

/**
 * Calls a function value from generated code; the arguments are checked by the function.
 */
object FunctionInvoker {

  /**
   * Every overload first coerces fn with FunctionType, so fn may be any value. The fixed overloads
   * cover zero to four arguments, and the array overload takes any count.
   */
  def call(fn: Value[_], ctx: EvaluationContext): Value[_] = FunctionType.coerce(fn)(ctx).call()(ctx)

  def call(fn: Value[_], a1: Value[_], ctx: EvaluationContext): Value[_] = FunctionType.coerce(fn)(ctx).call(a1)(ctx)

  def call(fn: Value[_], a1: Value[_], a2: Value[_], ctx: EvaluationContext): Value[_] = FunctionType.coerce(fn)(ctx).call(a1, a2)(ctx)

  def call(fn: Value[_], a1: Value[_], a2: Value[_], a3: Value[_], ctx: EvaluationContext): Value[_] = FunctionType.coerce(fn)(ctx).call(a1, a2, a3)(ctx)

  def call(fn: Value[_], a1: Value[_], a2: Value[_], a3: Value[_], a4: Value[_], ctx: EvaluationContext): Value[_] = {
    FunctionType.coerce(fn)(ctx).call(a1, a2, a3, a4)(ctx)
  }

  def call(fn: Value[_], args: Array[Value[_]], ctx: EvaluationContext): Value[_] = FunctionType.coerce(fn)(ctx).call(args)(ctx)
}

/**
 * Selection and default as generated code runs them: each operand is computed only when needed.
 */
object ExpressionEvaluator {

  /**
   * A selection that meets null gives null.
   */
  def nullSafe(expression: Supplier[Value[_]], ctx: EvaluationContext): Value[_] = {
    try {
      expression.get()
    } catch {
      // Only a call-type error whose actual types include null becomes NullValue. Any other
      // exception, or one caused by other types, propagates unchanged.
      case e: UnexpectedFunctionCallTypesException if e.actualTypes.contains(NullType) => NullValue
    }
  }

  def exists(expression: Supplier[Value[_]], ctx: EvaluationContext): Value[_] = {
    val found = try {
      // The result is true when the expression gives a non-null value. An error that
      // shouldFallbackOnDefault accepts counts as absent, and any other error propagates.
      !CompiledControlFlow.isNull(expression.get(), ctx)
    } catch {
      case t: Throwable if CompiledControlFlow.shouldFallbackOnDefault(t, ctx) => false
    }
    BooleanValue(found)
  }

  def defaultTo(expression: Supplier[Value[_]], defaultValue: Supplier[Value[_]], ctx: EvaluationContext): Value[_] = {
    val value = try {
      expression.get()
    } catch {
      // An accepted error is treated as null, so it also falls through to the default.
      case t: Throwable if CompiledControlFlow.shouldFallbackOnDefault(t, ctx) => NullValue
    }
    // defaultValue is computed only here, when the first value is null. A null or failing lookup
    // gives the default, and any other value is returned unchanged.
    if (CompiledControlFlow.isNull(value, ctx)) defaultValue.get() else value
  }
}
