/*
 * Comparison operators over any two values. EqOperator and NotEqOperator use Value.equal,
 * SimilarOperator uses isSimilarTo, and IsOperator evaluates its right operand to a type and asks
 * whether that type accepts the left value.
 */
package org.mule.weave.v2.runtime.core.operator.equality

import org.mule.weave.v2.model.types.{ AnyType, TypeType }
import org.mule.weave.v2.model.values.{ BooleanValue, Value }
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.runtime.core.operator.BinaryOperator

class EqOperator(override val location: WeaveLocation) extends BinaryOperator(AnyType, AnyType)((l, r) => implicit ctx => BooleanValue(Value.equal(l, r)))
class NotEqOperator(override val location: WeaveLocation) extends BinaryOperator(AnyType, AnyType)((l, r) => implicit ctx => BooleanValue(!Value.equal(l, r)))
class SimilarOperator(override val location: WeaveLocation) extends BinaryOperator(AnyType, AnyType)((l, r) => implicit ctx => BooleanValue(l.isSimilarTo(r)))
class IsOperator(override val location: WeaveLocation) extends BinaryOperator(AnyType, TypeType)((l, r) => implicit ctx => BooleanValue(r.evaluate.accepts(l)))
