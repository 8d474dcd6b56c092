/*
 * Wraps function invocations at compiled call sites so that an ExecutionException raised by the
 * callee gains a stacktrace entry naming the call site's resource, line and column before it
 * propagates. The fixed-arity variants pass their arguments straight to the function, while callN
 * passes an argument array. All of them share the same catch, append and rethrow shape and the
 * private buildLoc helper. Exceptions of any other type pass through unchanged.
 */
package org.mule.weave.v2.compiled

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{FunctionValue, Value}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.{NoSourcePosition, WeaveLocation}

/**
 * Call-site helpers. Each method invokes the supplied [[FunctionValue]] and,
 * on an [[ExecutionException]], appends a stacktrace element built from the
 * (line, column) coordinates of the call site.
 */
object CompiledCallSite {

  def call0(fn: FunctionValue, line: Int, column: Int, resourceName: String, fnName: String, ctx: EvaluationContext): Value[_] = {
    try {
      fn.call()(ctx)
    } catch {
      case e: ExecutionException =>
        // The same exception object is mutated and rethrown, so each enclosing call site adds its
        // own entry as the exception unwinds, building the trace from innermost call to outermost.
        e.addCallToStacktrace(buildLoc(line, column, resourceName), fnName)
        throw e
    }
  }

  def call1(fn: FunctionValue, a0: Value[_], line: Int, column: Int, resourceName: String, fnName: String, ctx: EvaluationContext): Value[_] = {
    try {
      fn.call(a0)(ctx)
    } catch {
      case e: ExecutionException =>
        e.addCallToStacktrace(buildLoc(line, column, resourceName), fnName)
        throw e
    }
  }

  def call2(fn: FunctionValue, a0: Value[_], a1: Value[_], line: Int, column: Int, resourceName: String, fnName: String, ctx: EvaluationContext): Value[_] = {
    try {
      fn.call(a0, a1)(ctx)
    } catch {
      case e: ExecutionException =>
        e.addCallToStacktrace(buildLoc(line, column, resourceName), fnName)
        throw e
    }
  }

  def call3(fn: FunctionValue, a0: Value[_], a1: Value[_], a2: Value[_], line: Int, column: Int, resourceName: String, fnName: String, ctx: EvaluationContext): Value[_] = {
    try {
      fn.call(a0, a1, a2)(ctx)
    } catch {
      case e: ExecutionException =>
        e.addCallToStacktrace(buildLoc(line, column, resourceName), fnName)
        throw e
    }
  }

  def call4(fn: FunctionValue, a0: Value[_], a1: Value[_], a2: Value[_], a3: Value[_], line: Int, column: Int, resourceName: String, fnName: String, ctx: EvaluationContext): Value[_] = {
    try {
      fn.call(a0, a1, a2, a3)(ctx)
    } catch {
      case e: ExecutionException =>
        e.addCallToStacktrace(buildLoc(line, column, resourceName), fnName)
        throw e
    }
  }

  /**
   * Takes the arguments as an array for counts not covered by the fixed-arity variants, handing
   * the array to fn.call as it is.
   */
  def callN(fn: FunctionValue, args: Array[Value[_]], line: Int, column: Int, resourceName: String, fnName: String, ctx: EvaluationContext): Value[_] = {
    try {
      fn.call(args)(ctx)
    } catch {
      case e: ExecutionException =>
        e.addCallToStacktrace(buildLoc(line, column, resourceName), fnName)
        throw e
    }
  }

  private def buildLoc(line: Int, column: Int, resourceName: String): WeaveLocation = {
    val pos = NoSourcePosition(0, line, column)
    WeaveLocation(pos, pos, NameIdentifier(resourceName))
  }
}
