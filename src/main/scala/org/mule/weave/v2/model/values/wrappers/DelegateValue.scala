/*
 * Forwards evaluation, type lookup and materialization to the value an implementer returns from
 * value; every forwarded call asks value again.
 */
package org.mule.weave.v2.model.values.wrappers

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value

/**
 * A value that stands for another one, got when first needed.
 */
trait DelegateValue extends Value[Any] {

  /**
   * Nothing here caches the delegate, so each forwarded operation calls this anew.
   */
  def value(implicit ctx: EvaluationContext): Value[Any]

  override def evaluate(implicit ctx: EvaluationContext): Any = value.evaluate

  override def valueType(implicit ctx: EvaluationContext): Type = value.valueType

  override def materialize(implicit ctx: EvaluationContext): Value[Any] = value.materialize
}
