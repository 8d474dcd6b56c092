package org.mule.weave.v2.runtime.core.operator.logical

import org.mule.weave.v2.model.types.BooleanType
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.runtime.core.operator.UnaryOperator

/**
 * The operand must be a Boolean, and the result is its opposite as a BooleanValue.
 */
class NotOperator(override val location: WeaveLocation) extends UnaryOperator(BooleanType)(v => implicit ctx => BooleanValue(!v.evaluate))
