package org.mule.weave.v2.interpreted.profiler

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.listener.WeaveExecutionListener
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.values.Value

class HotspotListener extends WeaveExecutionListener {

  private var root: NodeStatistics = _
  var result: NodeStatistics = _

  /**
   * The first node seen becomes the tree root; a different node moves the cursor into its child
   * entry, reused on repeat visits.
   */
  override def preExecution(node: ValueNode[_])(implicit ctx: ExecutionContext): Unit = {
    if (root == null) {
      root = new NodeStatistics(node, None)
      result = root
    } else if (root.node != node) {
      root = root.getChild(node)
    }
    root.startExecution()
  }

  override def postExecution(node: ValueNode[_], result: Value[_])(implicit ctx: ExecutionContext): Unit = {
    root.endExecution()
    if (root.parent.isDefined) {
      root = root.parent.get
    }
  }

  /**
   * Failed executions are still timed and step back to the parent, keeping the cursor balanced.
   */
  override def postExecution(node: ValueNode[_], e: Exception)(implicit ctx: ExecutionContext): Unit = {
    root.endExecution()
    if (root.parent.isDefined) {
      root = root.parent.get
    }
  }
}
