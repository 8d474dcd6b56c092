/*
 * Supplies UnknownLocation wherever a value or error has no source position.
 */
package org.mule.weave.v2.model.capabilities

import org.mule.weave.v2.parser.location.{Location, LocationCapable, UnknownLocation}

object UnknownLocationCapable extends LocationCapable {
  override def location(): Location = UnknownLocation
}
