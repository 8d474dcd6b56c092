/*
 * Mirrors the argument exception, but reports an unsupported result media type, again as an
 * unchecked execution error carrying its location.
 */
package org.mule.weave.v2.runtime.core.exception

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class UnsupportedJavaBasedDataWeaveFunctionMediaTypeResultException(mediaType: String, val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = s"Unsupported result mediaType: $mediaType"
}
