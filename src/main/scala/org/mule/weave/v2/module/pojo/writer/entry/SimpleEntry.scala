package org.mule.weave.v2.module.pojo.writer.entry

import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.parser.location.LocationCapable

/**
 * A Java object to write in place of a value, with that value's location and schema.
 */
class SimpleEntry[T](val value: T, val locationCapable: LocationCapable, val schema: Option[Schema])
