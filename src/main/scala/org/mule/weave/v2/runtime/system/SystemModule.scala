/*
 * Binds each built-in type, wrapped as a `TypeValue`, to the name scripts use for it, so a type
 * reference resolves to a field here. Several names share one type.
 */
package org.mule.weave.v2.runtime.system

import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values.TypeValue

/**
 * The built-in types, by the names scripts use; `object` is the type of `{...}` type expressions.
 */
object SystemModule {
  /**
   * Backquoted because `object` is a Scala keyword; it holds the same type as `Object` below.
   */
  val `object`: TypeValue = TypeValue(ObjectType)
  val Any: TypeValue = TypeValue(AnyType)
  val Null: TypeValue = TypeValue(NullType)
  val Boolean: TypeValue = TypeValue(BooleanType)
  val Number: TypeValue = TypeValue(NumberType)
  val String: TypeValue = TypeValue(StringType)
  val Key: TypeValue = TypeValue(KeyType)
  val Name: TypeValue = TypeValue(NameType)
  val Namespace: TypeValue = TypeValue(NamespaceType)
  val Array: TypeValue = TypeValue(ArrayType)
  val Object: TypeValue = TypeValue(ObjectType)
  val Range: TypeValue = TypeValue(RangeType)
  val Regex: TypeValue = TypeValue(RegexType)
  val DateTime: TypeValue = TypeValue(DateTimeType)
  val LocalDateTime: TypeValue = TypeValue(LocalDateTimeType)
  /**
   * `Date` names the local date type; there is no field with a date type that carries a zone.
   */
  val Date: TypeValue = TypeValue(LocalDateType)
  /**
   * `Time` and `LocalTime` are separate types, and only the second is local.
   */
  val Time: TypeValue = TypeValue(TimeType)
  val LocalTime: TypeValue = TypeValue(LocalTimeType)
  val TimeZone: TypeValue = TypeValue(TimeZoneType)
  val Period: TypeValue = TypeValue(PeriodType)
  val Binary: TypeValue = TypeValue(BinaryType)
  val Function: TypeValue = TypeValue(FunctionType)
  val Type: TypeValue = TypeValue(TypeType)
}
