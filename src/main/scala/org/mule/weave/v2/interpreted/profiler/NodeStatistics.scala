/*
 * Accumulates the execution count and wall-clock milliseconds for one node, keeping one child
 * record per distinct child node.
 */
package org.mule.weave.v2.interpreted.profiler

import org.mule.weave.v2.interpreted.node.ValueNode

import scala.collection.mutable

class NodeStatistics(val node: ValueNode[_], var parent: Option[NodeStatistics], var executionCount: Int = 0, var time: Long = 0) {

  private val statisticsByNode = mutable.Map[ValueNode[_], NodeStatistics]()
  var children: Seq[NodeStatistics] = Seq.empty
  private var startTime: Long = 0

  def startExecution(): Unit = {
    startTime = System.currentTimeMillis()
  }

  def endExecution(): Unit = {
    executionCount += 1
    time += (System.currentTimeMillis() - startTime)
  }

  def getChild(node: ValueNode[_]): NodeStatistics = {
    // A repeated child node reuses its record, so its counts and times add up instead of adding a
    // duplicate to children.
    statisticsByNode.getOrElseUpdate(node, {
      val statistics = new NodeStatistics(node, Some(this))
      children :+= statistics
      statistics
    })
  }

  /**
   * Subtracts the children's accumulated time; a 50 ms total with children of 20 and 10 ms gives
   * 20 ms.
   */
  def selfTime(): Long = {
    val totalChildrenTime = children.map(_.time).sum
    time - totalChildrenTime
  }
}
