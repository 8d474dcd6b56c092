package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair}
import org.mule.weave.v2.model.types.KeyType
import org.mule.weave.v2.model.values.{ArrayValue, ObjectValue, Value}
import org.mule.weave.v2.model.values.coercion.ArrayCoercer

/**
 * Runtime helpers that box already-evaluated element values into the
 * matching value class.
 */
object CompiledCollections {

  def arrayOf(values: Array[Value[_]]): Value[_] = ArrayValue(values)

  /**
   * Build an [[ObjectValue]] from already-evaluated key/value pairs. Keys are
   * passed through [[KeyType.coerce]].
   */
  def objectOf(keys: Array[Value[_]], values: Array[Value[_]], ctx: EvaluationContext): Value[_] = {
    // keys and values are parallel arrays. values must be at least as long as keys, or values(i)
    // throws; extra values are ignored.
    val pairs = new Array[KeyValuePair](keys.length)
    var i = 0
    while (i < keys.length) {
      // Keys are coerced in order, and a key that fails coercion aborts the whole object.
      val coercedKey = KeyType.coerce(keys(i))(ctx)
      pairs(i) = KeyValuePair(coercedKey, values(i))
      i += 1
    }
    ObjectValue(pairs)
  }

  /**
   * Build the array `[head, ...tail]` from a head value and a tail that is
   * coerced to an array.
   */
  def headTailArray(head: Value[_], tail: Value[_], ctx: EvaluationContext): Value[_] = {
    // The tail is coerced to an array first, e.g. head 1 with tail [2, 3] gives [1, 2, 3].
    val tailIter = ArrayCoercer.coerceToArraySeq(tail)(ctx).toIterator
    ArrayValue(ArraySeq(Iterator.single(head) ++ tailIter), UnknownLocationCapable)
  }
}
