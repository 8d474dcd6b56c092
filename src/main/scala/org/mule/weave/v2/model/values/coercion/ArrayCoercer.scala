/*
 * Gives the elements of a value as an ArraySeq. Delegates are unwrapped and ranges are turned into
 * numbers through ArrayType; a value with no array form raises UnsupportedTypeCoercionException at
 * the value's own location.
 */
package org.mule.weave.v2.model.values.coercion

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.LocationCapable

object ArrayCoercer {
  def coerceToArraySeq(value: Value[_], locationCapable: LocationCapable = UnknownLocationCapable)(implicit ctx: EvaluationContext): ArraySeq = {
    ArrayType.coerce(value).evaluate
  }
}
