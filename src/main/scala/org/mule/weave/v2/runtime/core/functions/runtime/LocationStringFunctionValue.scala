/*
 * Turns any value into a string naming where it came from, wrapped as a StringValue.
 */
package org.mule.weave.v2.runtime.core.functions.runtime

import org.mule.weave.v2.core.functions.UnaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.AnyType
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.WeaveLocation

class LocationStringFunctionValue extends UnaryFunctionValue {

  /**
   * Any argument type is accepted, so every value can be described.
   */
  override val R: Type = AnyType

  override def doExecute(value: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    val location = value.location() match {
      // A WeaveLocation yields its source text, trimmed of surrounding whitespace; any other
      // location falls back to its locationString.
      case weaveLocation: WeaveLocation => weaveLocation.source().trim
      case location => location.locationString
    }
    StringValue(location)
  }

}
