/*
 * Array and object values that hold an ArraySeq or ObjectSeq that has already been built. The
 * companion objects turn arrays, sequences and iterators into these wrappers. Array values keep a
 * source of their location, while object values use the unknown location that Value gives by
 * default.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{ ArraySeq, KeyValuePair, ObjectSeq }
import org.mule.weave.v2.model.types.{ ArrayType, ObjectType, Type }
import org.mule.weave.v2.parser.location.{ Location, LocationCapable }

trait ArrayValue extends Value[ArraySeq] {
  override def valueType(implicit ctx: EvaluationContext): Type = ArrayType
}

class DefaultArrayValue(seq: ArraySeq, locationCapable: LocationCapable) extends ArrayValue {
  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq

  /**
   * The location is asked for on each call, from the source given at construction.
   */
  override def location(): Location = locationCapable.location()
}

object ArrayValue {
  /**
   * Arrays and sequences built this way get no source position.
   */
  def apply(values: Array[Value[_]]): ArrayValue = apply(ArraySeq(values.toSeq), UnknownLocationCapable)

  def apply(values: Seq[Value[_]]): ArrayValue = apply(ArraySeq(values), UnknownLocationCapable)

  /**
   * ArraySeq drains the iterator immediately.
   */
  def apply(values: Iterator[Value[_]], locationCapable: LocationCapable): ArrayValue = apply(ArraySeq(values), locationCapable)

  def apply(seq: ArraySeq, locationCapable: LocationCapable): ArrayValue = new DefaultArrayValue(seq, locationCapable)
}

trait ObjectValue extends Value[ObjectSeq] {
  override def valueType(implicit ctx: EvaluationContext): Type = ObjectType
}

class DefaultObjectValue(seq: ObjectSeq) extends ObjectValue {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = seq
}

object ObjectValue {
  def apply(pairs: Array[KeyValuePair]): ObjectValue = apply(pairs.toSeq)

  def apply(pairs: Seq[KeyValuePair]): ObjectValue = new DefaultObjectValue(new ObjectSeq(pairs.toIndexedSeq))

  /**
   * A single shared object value with no pairs.
   */
  val empty: ObjectValue = apply(Seq[KeyValuePair]())
}
