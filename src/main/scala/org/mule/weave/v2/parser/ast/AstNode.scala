package org.mule.weave.v2.parser.ast

import org.mule.weave.v2.parser.location.{ LocationCapable, WeaveLocation }

trait AstNode extends LocationCapable with Product {
  def loc: WeaveLocation

  def location(): WeaveLocation = loc

  /** The nodes held by this node's fields, directly or inside an Option or a Seq, in field order. */
  def children(): Seq[AstNode] = productIterator.flatMap(AstNode.nodesIn).toList
}

object AstNode {
  private def nodesIn(x: Any): Iterator[AstNode] = x match {
    case n: AstNode => Iterator(n)
    case o: Option[_] => o.iterator.flatMap(nodesIn)
    case s: Seq[_] => s.iterator.flatMap(nodesIn)
    case _ => Iterator()
  }
}

/** A node whose value is a piece of literal text. */
trait LiteralValueAstNode extends AstNode {
  def literalValue: String
}

object AstNodeHelper {
  /** Every node below node (node itself excluded) that is an instance of clazz, in depth-first order. */
  def collectChildrenWith[T](node: AstNode, clazz: Class[T]): Seq[T] =
    node.children().flatMap(child => (if (clazz.isInstance(child)) Seq(clazz.cast(child)) else Seq()) ++ collectChildrenWith(child, clazz))
}
