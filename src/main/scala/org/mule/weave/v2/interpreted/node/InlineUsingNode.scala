/*
 * Evaluates an expression with extra local variables bound for that evaluation only, in slots of
 * the active frame. Each slot's outer value is saved before it is overwritten and put back in the
 * finally block, so the bindings disappear even when the expression throws.
 */
package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.node.structure.header.directives.VarDirective
import org.mule.weave.v2.model.values.Value

import scala.collection.mutable.ArrayBuffer

class InlineUsingNode(declarations: Seq[VarDirective], astNode: ValueNode[_]) extends ValueNode[Any] with Product2[Seq[VarDirective], ValueNode[_]] {

  // Binds the declarations only while astNode runs, then restores the previous slot values
  override protected def doExecute(implicit ctx: ExecutionContext): Value[Any] = {
    val previousValues = new ArrayBuffer[(Int, Value[_])](declarations.size)
    val frame = ctx.activeFrame
    try {
      // Declarations are bound one at a time, so each literal can already read the slots set by
      // the declarations before it.
      declarations.toIterator.foreach {
        (directive: VarDirective) =>
          val previousValue = frame.variableAt(directive.variable.slot)
          frame.updateVariable(directive.variable.slot, if (directive.materialize) {
            directive.literal.execute.materialize
          } else {
            directive.literal.execute
          })
          previousValues += (directive.variable.slot -> previousValue)
      }
      astNode.execute
    } finally {
      // Only slots that were actually overwritten are in the list, so if a literal throws partway
      // through, just the earlier slots are restored.
      frame.updateAll(previousValues)
    }
  }

  override def _1: Seq[VarDirective] = declarations

  override def _2: ValueNode[_] = astNode
}
