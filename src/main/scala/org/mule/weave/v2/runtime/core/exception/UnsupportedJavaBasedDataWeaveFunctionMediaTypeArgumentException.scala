/*
 * Signals an unsupported argument media type as an unchecked execution error, keeping the source
 * location for error reporting.
 */
package org.mule.weave.v2.runtime.core.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class UnsupportedJavaBasedDataWeaveFunctionMediaTypeArgumentException(mediaType: String, val location: Location) extends RuntimeException with ExecutionException {
  /**
   * The message includes the rejected media type text unchanged.
   */
  override def message: String = s"Unsupported argument mediaType: $mediaType"
}
