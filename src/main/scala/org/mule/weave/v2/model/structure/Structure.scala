/*
 * Wraps the elements of arrays and the pairs of objects in indexed sequences, and defines the key,
 * name, namespace and attribute types they use.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{ KeyValue, Value }

/**
 * The elements of an array value.
 */
class ArraySeq(val toSeq: IndexedSeq[Value[_]]) {

  def toIterator: Iterator[Value[_]] = toSeq.iterator

  def size: Int = toSeq.size

  def apply(index: Int): Value[_] = toSeq(index)

  def isEmpty(implicit ctx: EvaluationContext): Boolean = toSeq.isEmpty

  /**
   * head throws on an empty array, so check isEmpty first. The tail comes back in a new ArraySeq.
   */
  def headTail(implicit ctx: EvaluationContext): (Value[_], ArraySeq) = (toSeq.head, new ArraySeq(toSeq.tail))
}

object ArraySeq {
  /**
   * The iterator is drained into a Vector immediately, so it must be finite and is used up
   * afterwards.
   */
  def apply(values: Iterator[Value[_]]): ArraySeq = new ArraySeq(values.toVector)

  def apply(values: Seq[Value[_]]): ArraySeq = new ArraySeq(values.toIndexedSeq)
}

/**
 * The pairs of an object value, in order; a key may repeat.
 */
class ObjectSeq(val toSeq: IndexedSeq[KeyValuePair]) {

  def toIterator: Iterator[KeyValuePair] = toSeq.iterator

  def size: Int = toSeq.size
}

case class KeyValuePair(key: KeyValue, value: Value[_])

case class Namespace(prefix: String, uri: String)

case class QualifiedName(name: String, namespace: Option[Namespace]) {
  /**
   * The prefix and name are joined with "#", so prefix ns and name a print as ns#a. Without a
   * namespace, only the name is printed.
   */
  override def toString: String = namespace.map(ns => ns.prefix + "#" + name).getOrElse(name)
}

/**
 * An attribute: its name and value.
 */
case class NameValuePair(name: KeyValue, value: Value[_])
