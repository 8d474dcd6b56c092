/*
 * Runs a block repeatedly until it yields something other than VoidValue, then returns that value.
 */
package org.mule.weave.v2.interpreted.node.expressions

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.values.{Value, VoidValue}

class WhileNode(block: ValueNode[_]) extends ValueNode[Any] with Product1[ValueNode[_]] {

  // Runs the block again as long as it yields VoidValue
  override protected def doExecute(implicit ctx: ExecutionContext): Value[Any] = {
    var result: Value[Any] = VoidValue
    // eq checks identity with the VoidValue object, so a block that always yields VoidValue loops
    // forever.
    while(result eq VoidValue) {
      result = block.execute
    }
    result
  }

  override def _1: ValueNode[_] = block
}
