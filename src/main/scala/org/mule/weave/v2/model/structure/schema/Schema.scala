package org.mule.weave.v2.model.structure.schema

import org.mule.weave.v2.model.values.{ StringValue, Value }

/**
 * The metadata a value or a type carries, such as a format.
 */
trait Schema {
  def properties: Seq[SchemaProperty]

  def valueOf(name: String): Option[Value[_]] = properties.find(_.name.value == name).map(_.value)
}

object Schema {
  def apply(properties: SchemaProperty*): Schema = DefaultSchema(properties)
}

case class DefaultSchema(properties: Seq[SchemaProperty]) extends Schema

case class SchemaProperty(name: StringValue, value: Value[_])
