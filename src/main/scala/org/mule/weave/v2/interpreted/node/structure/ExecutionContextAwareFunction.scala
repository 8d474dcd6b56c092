/*
 * Wraps an interpreted function body, together with the frame it was defined in, as a callable
 * FunctionValue. Parameter descriptors come from the parameter nodes: each declared type is
 * evaluated in the defining frame, and defaults are deferred as value providers. A call binds each
 * argument to its parameter's slot in a child of the defining frame. It then runs the body there
 * under the caller's ExecutionContext when one is passed, otherwise under the context captured at
 * creation.
 */
package org.mule.weave.v2.interpreted.node.structure

import org.mule.weave.v2.interpreted.{ExecutionContext, Frame}
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{FunctionParameter, FunctionValue, Value, ValueProvider}
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

import scala.collection.mutable.ArrayBuffer

class ExecutionContextAwareFunction(params: Array[FunctionParameterNode],
                                    body: ValueNode[_],
                                    val functionName: Option[String],
                                    functionContextFrame: Frame,
                                    evalContext: ExecutionContext,
                                    locationCapable: LocationCapable)
  extends FunctionValue {

  name = functionName

  override def location(): Location = locationCapable.location()

  /**
    * The parameters of the function
    */
  override val parameters: Array[FunctionParameter] = functionParameters

  /**
   * Because parameters reads this lazy val during construction, every type node runs when the
   * function value is created; default-value nodes run only when their provider is asked.
   */
  lazy val functionParameters: Array[FunctionParameter] = {
    val result: Array[FunctionParameter] = new Array(params.size)
    var i: Int = 0
    while (i < params.length) {
      val param = params(i)
      val executionContext = ExecutionContext(functionContextFrame, evalContext)
      result(i) = FunctionParameter(param.variable.name, param.wtype.execute(executionContext).evaluate(executionContext),
        param.defaultValue.map((node) => {
          ValueProvider(() => {
            node.execute(executionContext)
          })
        }))
      i = i + 1
    }
    result
  }

  val indexedParameters: Seq[(FunctionParameterNode, Int)] = params.zipWithIndex

  override def call(args: Value[_]*)(implicit ctx: EvaluationContext): Value[_] = {
    //Here we should decide if the context is the same as the created one or not to decide if we create a new Execution context frame.
    val currentExecutionContext = ctx match {
      case execContext: ExecutionContext => execContext
      case _ => evalContext
    }
    val argsWithSlot = new ArrayBuffer[(Int, Value[_])](args.size)
    var i = 0
    while (i < params.length) {
      val parameter = params(i)
      val value = args(i)
      // Arguments for parameters flagged materialize are materialized with the caller's context
      // before binding; other arguments are bound as passed.
      val parameterValue = if (parameter.materialize) value.materialize(ctx) else value
      argsWithSlot += (parameter.variable.slot -> parameterValue)
      i = i + 1
    }
    //push params into a new ctx
    val functionBodyFrame = functionContextFrame.child(argsWithSlot, locationCapable, Some(label))
    currentExecutionContext.runInFrame(functionBodyFrame) { () =>
      body.execute(currentExecutionContext)
    }
  }
}
