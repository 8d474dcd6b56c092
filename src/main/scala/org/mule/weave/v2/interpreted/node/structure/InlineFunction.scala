/*
 * Provides a function value whose body runs in the frame and execution context captured when the
 * function was created. Each call writes the arguments into the parameter slots. The slots'
 * earlier contents are restored afterwards, even if the body throws.
 */
package org.mule.weave.v2.interpreted.node.structure

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.Frame
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.ValueProvider
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.LocationCapable

import scala.collection.mutable.ArrayBuffer

class InlineFunction(params: Seq[FunctionParameterNode], body: ValueNode[_], val functionName: Option[String], contextFrame: Frame, locationCapable: LocationCapable, executionContext: ExecutionContext) extends FunctionValue {

  name = functionName

  lazy val functionParameters: Seq[FunctionParameter] = params.map {
    // Each type node is executed and evaluated to a Type. Each default node is executed once here,
    // and its result is wrapped in a ValueProvider.
    param => FunctionParameter(param.variable.name, param.wtype.execute(executionContext).evaluate(executionContext).asInstanceOf[Type], param.defaultValue.map(node => ValueProvider(node.execute(executionContext))))
  }

  val indexedParameters: Seq[(FunctionParameterNode, Int)] = params.zipWithIndex

  override def location(): Location = locationCapable.location()

  /**
   * Being a strict val, this forces functionParameters at construction, so types and defaults are
   * evaluated when the function is created.
   */
  override val parameters: Seq[FunctionParameter] = functionParameters

  // Binds the arguments into the active frame for the body and restores the previous slot values afterwards
  override def call(args: Value[_]*)(implicit ctx: EvaluationContext): Value[_] = {
    val frame = executionContext.activeFrame
    val previousValues = new ArrayBuffer[(Int, Value[_])](args.length)
    try {
      // The loop runs over params, so args must hold at least that many values. Any extra
      // arguments are ignored.
      for (i <- 0 until params.length) {
        val parameter = params(i)
        val value = args(i)
        val parameterValue = if (parameter.materialize) {
          value.materialize
        } else {
          value
        }
        val slot = parameter.variable.slot
        previousValues += (slot -> frame.variableAt(slot))
        frame.updateVariable(slot, parameterValue)
      }
      body.execute(executionContext)
    } finally {
      frame.updateAll(previousValues)
    }
  }
}
