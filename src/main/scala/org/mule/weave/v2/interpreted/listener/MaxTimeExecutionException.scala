/*
 * Signals that an execution ran past a time limit, carrying the limit in milliseconds and the
 * source location.
 */
package org.mule.weave.v2.interpreted.listener

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class MaxTimeExecutionException(val maxTime: Long, val location: Location) extends Exception with ExecutionException {

  override def message: String = s"Execution took more than ${maxTime} ms"

}
