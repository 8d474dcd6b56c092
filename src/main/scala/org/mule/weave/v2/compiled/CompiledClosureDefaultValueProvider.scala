package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{Value, ValueProvider}

/**
 * Default value provider that defers to the parent dispatcher to compute
 * the default value of the parameter at the given index.
 */
class CompiledClosureDefaultValueProvider(parent: CompiledDefaultDispatcher, idx: Int) extends ValueProvider {
  /**
   * Recomputed by the parent on every value() call. idx must be a parameter index the parent's
   * computeDefault accepts.
   */
  override def value()(implicit ctx: EvaluationContext): Value[_] = parent.computeDefault(idx, ctx)
}
