/*
 * Defines two runtime errors that report a source location through `ExecutionException`: one for a
 * match value that no case takes, one carrying a caller-supplied message.
 */
package org.mule.weave.v2.runtime.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.Location

class NoMatchFoundException(val location: Location, value: Value[_])(implicit ctx: EvaluationContext) extends RuntimeException with ExecutionException {
  /**
   * Shows the unmatched value as text when it coerces to a string; otherwise only its type's name
   * is shown.
   */
  override val message: String = s"Unable to match ${StringType.coerceMaybe(value, ctx).map(_.evaluate).getOrElse(value.valueType.name)} against any case"
}

class CompilationExecutionException(val location: Location, val message: String) extends RuntimeException with ExecutionException
