/*
 * Builds a tree of timing statistics while nodes execute. Each pre-execution call moves into a
 * child record for the node and starts its clock. Each post-execution call, whether the node
 * returned or threw, stops the clock and climbs back to the parent. The first node seen becomes
 * the root, which is exposed through result.
 */
package org.mule.weave.v2.interpreted.profiler

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.listener.WeaveExecutionListener
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.values.Value

class HotspotListener extends WeaveExecutionListener {

  private var current: NodeStatistics = _
  var result: NodeStatistics = _

  override def preExecution(node: ValueNode[_])(implicit ctx: ExecutionContext): Unit = {
    if (current == null) {
      current = new NodeStatistics(node, None)
      result = current
    } else if (current.node != node) {
      current = current.getChild(node)
    }
    current.startExecution()
  }

  override def postExecution(node: ValueNode[_], result: Value[_])(implicit ctx: ExecutionContext): Unit = {
    current.endExecution()
    if (current.parent.isDefined) {
      current = current.parent.get
    }
  }

  override def postExecution(node: ValueNode[_], e: Exception)(implicit ctx: ExecutionContext): Unit = {
    current.endExecution()
    if (current.parent.isDefined) {
      current = current.parent.get
    }
  }
}
