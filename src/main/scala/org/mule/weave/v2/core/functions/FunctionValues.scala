/*
 * Gives built-in functions with zero, one, two, four or five parameters a typed entry point. Each
 * trait declares its parameter types as abstract Type vals and builds the parameters list from
 * them. It then maps the argument array that doCall receives onto a typed doExecute by position,
 * casting each argument to the member type V of its declared Type. The Base traits stop at an
 * untyped call(.., ctx), so a subclass can implement that instead of doExecute.
 */
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{ FunctionParameter, FunctionValue, Value }

/**
 * Built-in functions of fixed arity. A call through FunctionValue.call checks and coerces the
 * arguments first; the call(.., ctx) forms take arguments that the caller already checked.
 */
trait EmptyFunctionValue extends FunctionValue {
  override def parameters: Seq[FunctionParameter] = Seq()

  def doExecute()(implicit ctx: EvaluationContext): Value[_]

  /**
   * The array is ignored. Because parameters is empty, FunctionValue.call rejects any argument
   * before this runs.
   */
  override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = doExecute()
}

trait BaseUnaryFunctionValue extends FunctionValue {
  /**
   * This is a val so that its member type R.V can type doExecute's parameter; the subclass must
   * define it.
   */
  val R: Type

  def parameterTypes: Seq[Type] = Seq(R)

  override def parameters: Seq[FunctionParameter] = Seq(new FunctionParameter("value", R))

  def call(value: Value[_], ctx: EvaluationContext): Value[_]

  override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = call(args(0), ctx)
}

trait UnaryFunctionValue extends BaseUnaryFunctionValue {
  def doExecute(value: R.V)(implicit ctx: EvaluationContext): Value[_]

  /**
   * V is an abstract type member, so this cast is not checked at runtime. It relies on
   * FunctionValue.call having already checked or coerced the argument against R.
   */
  override def call(value: Value[_], ctx: EvaluationContext): Value[_] = doExecute(value.asInstanceOf[R.V])(ctx)
}

trait BaseBinaryFunctionValue extends FunctionValue {
  val L: Type
  val R: Type

  def parameterTypes: Seq[Type] = Seq(L, R)

  override def parameters: Seq[FunctionParameter] = Seq(new FunctionParameter("leftValue", L), new FunctionParameter("rightValue", R))

  def call(leftValue: Value[_], rightValue: Value[_], ctx: EvaluationContext): Value[_]

  /**
   * args(0) and args(1) must both be present. FunctionValue.call fills them from the parameters,
   * using defaults where arguments are left out.
   */
  override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = call(args(0), args(1), ctx)
}

trait BinaryFunctionValue extends BaseBinaryFunctionValue {
  def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]

  /**
   * As in the unary case, both casts go unchecked at runtime.
   */
  override def call(leftValue: Value[_], rightValue: Value[_], ctx: EvaluationContext): Value[_] = {
    doExecute(leftValue.asInstanceOf[L.V], rightValue.asInstanceOf[R.V])(ctx)
  }
}

trait QuaternaryFunctionValue extends FunctionValue {
  val First: Type
  val Second: Type
  val Third: Type
  val Fourth: Type

  /**
   * Parameter names are positional, p0 to p3; for example, Third becomes p2.
   */
  override def parameters: Seq[FunctionParameter] = Seq(First, Second, Third, Fourth).zipWithIndex.map(t => new FunctionParameter("p" + t._2, t._1))

  def doExecute(first: First.V, second: Second.V, third: Third.V, fourth: Fourth.V)(implicit ctx: EvaluationContext): Value[_]

  override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    // Arguments are matched by index, and ctx is passed implicitly.
    doExecute(args(0).asInstanceOf[First.V], args(1).asInstanceOf[Second.V], args(2).asInstanceOf[Third.V], args(3).asInstanceOf[Fourth.V])
  }
}

trait QuinaryFunctionValue extends FunctionValue {
  val First: Type
  val Second: Type
  val Third: Type
  val Fourth: Type
  val Fifth: Type

  /**
   * Parameter names run from p0 to p4 in declaration order.
   */
  override def parameters: Seq[FunctionParameter] = Seq(First, Second, Third, Fourth, Fifth).zipWithIndex.map(t => new FunctionParameter("p" + t._2, t._1))

  def doExecute(first: First.V, second: Second.V, third: Third.V, fourth: Fourth.V, fifth: Fifth.V)(implicit ctx: EvaluationContext): Value[_]

  override protected def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    doExecute(args(0).asInstanceOf[First.V], args(1).asInstanceOf[Second.V], args(2).asInstanceOf[Third.V], args(3).asInstanceOf[Fourth.V], args(4).asInstanceOf[Fifth.V])
  }
}
