/*
 * Names the language's binary and unary operators and selectors as singleton objects. Each object
 * fixes a name string at construction, and toString returns it, so an identifier prints as its
 * symbol or label. Binary and unary identifiers come from separate traits, so the same string can
 * name one of each.
 */
package org.mule.weave.v2.grammar

/** An operator or selector; name is its key in CompiledOperatorDispatch. */
trait BinaryOpIdentifier {
  def name: String
}

trait UnaryOpIdentifier {
  def name: String
}

/**
 * Printing an operator gives its name, for example AdditionOpId prints as "+".
 */
abstract class BinaryOp(val name: String) extends BinaryOpIdentifier {
  override def toString: String = name
}

abstract class UnaryOp(val name: String) extends UnaryOpIdentifier {
  override def toString: String = name
}

/**
 * Arithmetic, comparison, type and metadata operators are named by the symbol written in a script.
 */
object AdditionOpId extends BinaryOp("+")
object SubtractionOpId extends BinaryOp("-")
object DivisionOpId extends BinaryOp("/")
object MultiplicationOpId extends BinaryOp("*")
object RightShiftOpId extends BinaryOp(">>")
object LeftShiftOpId extends BinaryOp("<<")
object EqOpId extends BinaryOp("==")
object NotEqOpId extends BinaryOp("!=")
object GreaterThanOpId extends BinaryOp(">")
object LessThanOpId extends BinaryOp("<")
object GreaterOrEqualThanOpId extends BinaryOp(">=")
object LessOrEqualThanOpId extends BinaryOp("<=")
object IsOpId extends BinaryOp("is")
object SimilarOpId extends BinaryOp("~=")
object AsOpId extends BinaryOp("as")
object MetadataInjectorOpId extends BinaryOp("<~")
object MetadataAdditionOpId extends BinaryOp("<+")
/**
 * Most selectors are named by a readable label, often with their syntax in parentheses.
 * AttributeMultiValueSelectorOpId is the exception and uses its bare symbol.
 */
object AttributeValueSelectorOpId extends BinaryOp("Attribute selector (.@)")
object MultiValueSelectorOpId extends BinaryOp("MultiValue Selector (.*)")
object AttributeMultiValueSelectorOpId extends BinaryOp(".*@")
object ValueSelectorOpId extends BinaryOp("Value Selector")
object SchemaValueSelectorOpId extends BinaryOp("Schema Value Selector (.^)")
object ObjectKeyValueSelectorOpId extends BinaryOp("Object Key Filter (.&)")
object FilterSelectorOpId extends BinaryOp("Filter Selector ([?()])")
object RangeSelectorOpId extends BinaryOp("Range Selector")
object DynamicSelectorOpId extends BinaryOp("Dynamic Selector")

/**
 * This shares the name "-" with SubtractionOpId; only the trait distinguishes negation from
 * subtraction.
 */
object MinusOpId extends UnaryOp("-")
object NotOpId extends UnaryOp("not")
object AllSchemaSelectorOpId extends UnaryOp("All Schema Selector (.^)")
object NamespaceSelectorOpId extends UnaryOp("Namespace Selector (.#)")
object DescendantsSelectorOpId extends UnaryOp("Descendants Selector ..")
object AllAttributesSelectorOpId extends UnaryOp("All Attribute Selector (.@)")
