package org.mule.weave.v2.model.values

import org.mule.weave.v2.core.exception.UnexpectedFunctionCallTypesException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{ AnyType, FunctionType, Type }

/**
 * A function: it checks its arguments against its parameters, coercing where it can, then runs.
 */
trait FunctionValue extends Value[FunctionValue] {

  def name: String = "anonymous"

  def parameters: Seq[FunctionParameter]

  protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_]

  def call(args: Value[_]*)(implicit ctx: EvaluationContext): Value[_] = call(args.toArray)

  def call(args: Iterable[Value[_]])(implicit ctx: EvaluationContext): Value[_] = call(args.toArray)

  def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val params = parameters
    lazy val failure = new UnexpectedFunctionCallTypesException(location(), name, args.toList, Seq(params.map(_.wtype)))
    if (args.length > params.length) throw failure
    val checked = params.zipWithIndex.map {
      case (param, i) =>
        val arg = if (i < args.length) args(i) else param.defaultValue.map(_()).getOrElse(throw failure)
        if (param.wtype.accepts(arg)) arg else param.wtype.coerceMaybe(arg, ctx).getOrElse(throw failure)
    }
    doCall(checked.toArray)
  }

  override def evaluate(implicit ctx: EvaluationContext): FunctionValue = this

  override def valueType(implicit ctx: EvaluationContext): Type = FunctionType
}

/**
 * A parameter of a function value; a default value is computed on each call that leaves it out.
 */
class FunctionParameter(val name: String, val wtype: Type = AnyType, val defaultValue: Option[() => Value[_]] = None)

object FunctionConstants {
  /**
   * Functions with up to this many parameters get a fixed-arity WeaveFunctionN.
   */
  val MAX_PARAMS: Int = 4
}

/**
 * The bodies of compiled functions: the generated code implements call.
 */
trait WeaveFunction {
  def call(params: Array[Value[_]]): Value[_]
}

trait WeaveFunction0 {
  def call(ctx: EvaluationContext): Value[_]
}

trait WeaveFunction1 {
  def call(ctx: EvaluationContext, p1: Value[_]): Value[_]
}

trait WeaveFunction2 {
  def call(ctx: EvaluationContext, p1: Value[_], p2: Value[_]): Value[_]
}

trait WeaveFunction3 {
  def call(ctx: EvaluationContext, p1: Value[_], p2: Value[_], p3: Value[_]): Value[_]
}

trait WeaveFunction4 {
  def call(ctx: EvaluationContext, p1: Value[_], p2: Value[_], p3: Value[_], p4: Value[_]): Value[_]
}
