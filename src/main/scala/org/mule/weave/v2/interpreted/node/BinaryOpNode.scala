/*
 * Dispatches a binary operator to one of its overloads for a pair of values, caching the last
 * choice so repeated calls with similar operands skip the search. executeOp first tries the cached
 * exact overload, then the cached coerced overload, and then scans every overload in declaration
 * order. If no overload accepts the values as they are, it materializes them, orders the overloads
 * by parameter type weight and takes the first that fits after coercion, caching it. When coercion
 * fails too, the exception lists each overload's parameter types.
 */
package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.exception.UnexpectedFunctionCallTypesException
import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{FunctionValue, Value, ValuesHelper}
import org.mule.weave.v2.parser.location.LocationCapable

class BinaryOperatorExecutor(val operations: Array[_ <: BinaryFunctionValue], val operationName: String, locationCapable: LocationCapable) {

  /**
   * Starts as the first overload so the first call can match without a scan, which requires
   * operations to be non-empty.
   */
  var cachedOperation: Option[BinaryFunctionValue] = Some(operations(0))
  /**
   * Holds the coerced overload, the left and right value types seen when it was chosen, and the
   * indexes of the parameters that needed coercion.
   */
  var cachedCoercedOperation: Option[(BinaryFunctionValue, Type, Type, Seq[Int])] = None

  def executeOp(leftValue: Value[_], rightValue: Value[_])(implicit ctx: ExecutionContext): Value[Any] = {
    //Look for the cached op
    if (cachedOperation.isDefined) {
      val operation = cachedOperation.get
      if (operation.L.accepts(leftValue) && operation.R.accepts(rightValue)) {
        return operation.call(leftValue, rightValue)
      }
    }
    if (cachedCoercedOperation.isDefined) {
      val coercedOperation = cachedCoercedOperation.get
      // The cached coercion is reused only when both values match the recorded types; a null
      // coercion result falls through to the full search below.
      if (coercedOperation._2.accepts(leftValue) && coercedOperation._3.accepts(rightValue)) {
        //Means that could be a match but with some coercions
        val coerce: Array[Value[_]] = FunctionDispatchingHelper.tryToCoerceOnly(ValuesHelper.array(leftValue, rightValue), coercedOperation._1, coercedOperation._4)
        if (coerce != null) {
          return coercedOperation._1.call(coerce)
        }
      }
    }

    val matchingOp: Option[BinaryFunctionValue] = findMatchingOp(operations, leftValue, rightValue)
    //We should try to match some of the operation signatures by coercing the values properly
    if (!matchingOp.isDefined) {
      // Values are materialized so their concrete types drive both the weight ordering and the
      // coercion attempt.
      val materializedValues: Array[Value[_]] = Array(leftValue.materialize(ctx), rightValue.materialize(ctx))
      val argTypes: Array[Type] = materializedValues.map { value =>
        value.valueType
      }
      val sortedOperators: Array[FunctionValue] = FunctionDispatchingHelper.sortByParameterTypeWeight(operations.asInstanceOf[Array[FunctionValue]], argTypes)
      //there is no overload with that arguments, so we try to find the overload that matches the types by coercing the values
      val functionToCallWithCoercion: Option[(FunctionValue, Array[Value[_]], Seq[Int])] = FunctionDispatchingHelper.findMatchingFunctionWithCoercion(materializedValues, sortedOperators)
      //If there is no match even with coercion, we just throw an exception
      functionToCallWithCoercion match {
        case Some((dispatchFunction, argumentsWithCoercion, paramsToCoerce)) => {
          val binaryOperation: BinaryFunctionValue = dispatchFunction.asInstanceOf[BinaryFunctionValue]
          // The cache stores the original, uncoerced types, so a later call with operands of those
          // types takes the coerced path.
          cachedCoercedOperation = Some((binaryOperation, leftValue.valueType, rightValue.valueType, paramsToCoerce))
          val leftCoercedValue = argumentsWithCoercion(0)
          val rightCoercedValue = argumentsWithCoercion(1)
          return binaryOperation.call(leftCoercedValue, rightCoercedValue)
        }
        case None =>
          val availableSignatures: Seq[Array[Type]] = sortedOperators.map { operation =>
            operation.parameters.map(param => param.wtype)
          }
          throw new UnexpectedFunctionCallTypesException(locationCapable.location(), operationName, materializedValues, availableSignatures)
      }
    } else {
      // An exact match replaces the cached exact overload but leaves any cached coercion
      // untouched.
      cachedOperation = matchingOp
      matchingOp.get.call(leftValue, rightValue)
    }
  }

  /**
   * Declaration order settles overlaps: when two overloads both accept the values, the one listed
   * earlier is returned.
   */
  def findMatchingOp(operations: Array[_ <: BinaryFunctionValue], leftValue: Value[_], rightValue: Value[_])(implicit ctx: ExecutionContext): Option[BinaryFunctionValue] = {
    //Returns the first operation whose parameter types accept both values
    for (operation <- operations) {
      if (operation.L.accepts(leftValue) && operation.R.accepts(rightValue)) {
        return Some(operation)
      }
    }
    None
  }
}
