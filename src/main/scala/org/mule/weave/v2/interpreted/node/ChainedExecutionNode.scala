/*
 * Evaluates nodes left to right, folding each result into the running value with the operator at
 * the preceding index.
 */
package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.model.values.{NullValue, Value}

/**
 * Represents a set of consecutive execution nodes
 */
class ChainedExecutionNode(val operations: Array[BinaryOperatorExecutor], val nodes: Array[ValueNode[Any]]) extends ValueNode[Any] {

  override def productElement(n: Int): Any = nodes(n)

  override def productArity: Int = nodes.length

  override protected def doExecute(implicit ctx: ExecutionContext): Value[Any] = {
    var leftValue: Value[_] = NullValue
    var rightValue: Value[_] = NullValue
    var i = 0
    while (i < nodes.length) {
      if (i == 0) {
        leftValue = nodes(0).execute
      } else {
        rightValue = nodes(i).execute
        // operations(i - 1) pairs with nodes(i), so operations needs nodes.length - 1 entries; for
        // nodes a, b, c the result is (a op0 b) op1 c, and an empty nodes array yields NullValue.
        leftValue = operations(i - 1).executeOp(leftValue, rightValue)
      }
      i += 1
    }
    leftValue
  }
}
