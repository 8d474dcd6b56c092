/*
 * Assigns new values to several frame slots as a single step and always yields VoidValue.
 */
package org.mule.weave.v2.interpreted.node.expressions

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.interpreted.node.structure.header.directives.VarDirective
import org.mule.weave.v2.model.values.{Value, VoidValue}

class UpdateVariablesNode(val expressions: Seq[VarDirective]) extends ValueNode[Any] with Product {

  override def productArity: Int = expressions.size

  override def productElement(n: Int): VarDirective = expressions(n)

  // Evaluates every expression first, then assigns the results to their slots
  override protected def doExecute(implicit ctx: ExecutionContext): Value[Any] = {
    // Because all results are collected before any slot changes, swaps work: with x = y and y = x,
    // both literals read the old values and the two variables exchange contents.
    val iterator = expressions.map { vard => {
      if (vard.materialize) {
        (vard.variable, vard.literal.execute.materialize)
      } else {
        (vard.variable, vard.literal.execute)
      }
    }
    }.toIterator

    while (iterator.hasNext) {
      val variable = iterator.next()
      ctx.setVariable(variable._1.slot, variable._2)
    }
    // WhileNode treats this VoidValue as a request to run its block again.
    VoidValue
  }
}
