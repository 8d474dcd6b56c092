package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.types.UnionType
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.TypeValue
import org.mule.weave.v2.model.values.Value

/**
  * Helper object for constructing Type instances from compiled code.
  */
object CompiledTypeHelper {

  /**
    * Builds a UnionType from an array of member types.
    * Generates the TypeValue wrappers and name strings required by the UnionType constructor.
    */
  def unionType(types: Array[Type]): UnionType = {
    // Member values and names are built from the same array, so index i of both refers to the same
    // type. An empty array gives a union with no members.
    val typeValues = types.toSeq.map(TypeValue(_): Value[Type])
    val names = types.toSeq.map(_.name)
    new UnionType(typeValues, names)
  }

  /**
    * Creates a new mutable builder for SchemaProperty entries.
    * Use with addSchemaProperty and withSchema to construct types with inline schemas.
    */
  def newSchemaPropertyBuilder(): scala.collection.mutable.ArrayBuffer[SchemaProperty] =
    new scala.collection.mutable.ArrayBuffer[SchemaProperty]()

  /**
    * Adds a named schema property entry to the builder.
    */
  def addSchemaProperty(builder: scala.collection.mutable.ArrayBuffer[SchemaProperty], name: String, value: Value[_]): Unit =
    // Entries keep the order they were added in. Names are not checked for duplicates here.
    builder += SchemaProperty(StringValue(name), value)

  /**
    * Applies an inline schema to a base type, returning a TypeValue.
    * The builder contains the accumulated schema properties.
    */
  def withSchema(baseType: Type, builder: scala.collection.mutable.ArrayBuffer[SchemaProperty])(implicit ctx: EvaluationContext): TypeValue = {
    // The schema holds whatever the builder contains at this call. An empty builder still gives
    // Some(schema), never None.
    val schema = Schema(builder.toSeq: _*)
    TypeValue(baseType.withSchema(Some(schema)))
  }

}
