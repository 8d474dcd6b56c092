package org.mule.weave.v2.model.values.helper

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ KeyValuePair, NameValuePair, Namespace }
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.model.values.{ ObjectValue, Value }

/**
 * A value selected under a key that has attributes or a namespace: it keeps them.
 */
class AttributedValue(inner: Value[_], val attributes: Option[Value[Seq[NameValuePair]]], val namespace: Option[Namespace]) extends DelegateValue {
  override def value(implicit ctx: EvaluationContext): Value[Any] = inner
}

object AttributeHelper {

  /**
   * The attributes of a value as an object of name and value, when it has any.
   */
  def attributesAsObject(value: Value[_])(implicit ctx: EvaluationContext): Option[ObjectValue] = value match {
    case attributed: AttributedValue => attributed.attributes.map(attributes => ObjectValue(attributes.evaluate.map(a => KeyValuePair(a.name, a.value))))
    case _ => None
  }
}
