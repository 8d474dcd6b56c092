package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
 * A compiled dispatcher exposing its declared parameters' default values.
 */
trait CompiledDefaultDispatcher {

  /**
   * Compute the default value for the parameter at the given index.
   */
  def computeDefault(idx: Int, ctx: EvaluationContext): Value[_]
}
