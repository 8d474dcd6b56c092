/*
 * Selects attributes by turning them into objects and handing those to key-based selectors. Null
 * input yields null. For an array, each element's attributes are gathered into one array for the
 * array delegate. Any other value has its own attributes object passed to the key delegate.
 */
package org.mule.weave.v2.runtime.core.operator.selectors

import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.helper.AttributeHelper
import org.mule.weave.v2.model.types.{ AnyType, ArrayType, NameType, NullType }
import org.mule.weave.v2.model.values.{ ArrayValue, NullValue, ObjectValue, Value }
import org.mule.weave.v2.parser.location.WeaveLocation

/**
  * Selects all the attribute values with the given name, from a value or from each element of an array
  */
class AttributeMultiValueSelectorOperator(override val location: WeaveLocation) extends BinaryFunctionValue {

  private val delegate = KeyMultiValueSelectorOperator(location)

  private val arrayDelegate = ArrayMultiValueSelectorOperator(location)

  override val L: AnyType.type = AnyType

  override val R: NameType.type = NameType

  override def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    if (NullType.accepts(leftValue)) {
      NullValue
    } else if (ArrayType.accepts(leftValue)) {
      val array = ArrayType.coerce(leftValue).evaluate
      // Elements without attributes add nothing, since flatMap drops the empty Option from
      // attributesAsObject; the iterator is built lazily.
      val attributes = array.toIterator.flatMap(element => {
        AttributeHelper.attributesAsObject(element)
      })
      arrayDelegate.doExecute(ArrayValue(attributes, this), rightValue)
    } else {
      val attrsValue = AttributeHelper.attributesAsObject(leftValue)
      // A value with no attributes is searched as an empty object, so the delegate still runs
      // instead of failing on a missing Option.
      delegate.doExecute(attrsValue.getOrElse(ObjectValue.empty), rightValue)
    }
  }
}
