/*
 * Runs core operators by looking them up through a name string and picking one of several
 * candidate implementations at call time. executeBinary and executeUnary each build the candidate
 * array for a name once, through binaryOperators or unaryOperators, and keep it in a concurrent
 * cache shared by all callers. Each call then makes two ordered passes over the candidates. The
 * first pass uses the arguments as given and needs every parameter to accept them. The second pass
 * materializes the arguments once and lets each parameter either accept or coerce them. If no
 * candidate fits either pass, a call-types exception lists the arguments and every candidate's
 * parameter types.
 */
package org.mule.weave.v2.compiled

import java.util.concurrent.ConcurrentHashMap

import org.mule.weave.v2.core.exception.UnexpectedFunctionCallTypesException
import org.mule.weave.v2.core.functions.{BinaryFunctionValue, UnaryFunctionValue}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.{UnknownLocation, WeaveLocation}
import org.mule.weave.v2.runtime.core.operator.conversion.{AsFunctionValue, MetadataAdditionFunctionValue, MetadataInjectorFunctionValue}
import org.mule.weave.v2.runtime.core.operator.equality.{EqOperator, IsOperator, NotEqOperator, SimilarOperator}
import org.mule.weave.v2.runtime.core.operator.logical.NotOperator
import org.mule.weave.v2.runtime.core.operator.math._
import org.mule.weave.v2.runtime.core.operator.relational._
import org.mule.weave.v2.runtime.core.operator.selectors._

/**
  * Dispatches core operators by name: the candidate implementations are tried
  * first with a strict type match, then with materialized and coerced arguments.
  */
object CompiledOperatorDispatch {

  /**
   * Every operator instance and every thrown call-types exception is built with this, so neither
   * carries a real source position.
   */
  private val location: WeaveLocation = UnknownLocation

  /**
   * Keyed by the operator name string. The arrays are built lazily and then reused across threads.
   * If a name is unknown, the mapping function throws, computeIfAbsent records nothing, and every
   * later call with that name throws again.
   */
  private val binaryCache = new ConcurrentHashMap[String, Array[BinaryFunctionValue]]()
  private val unaryCache  = new ConcurrentHashMap[String, Array[UnaryFunctionValue]]()

  /**
   * Returns the result of the first candidate that fits. Array order is therefore the priority
   * order, and a later candidate only runs when every earlier one is rejected in both passes.
   */
  def executeBinary(opName: String, left: Value[_], right: Value[_], ctx: EvaluationContext): Value[_] = {
    val targets = binaryCache.computeIfAbsent(opName, op => binaryOperators(op))

    // Strict match: check accepts without coercion
    var i = 0
    // A cheap pass with no materialization or coercion. For "-" with arguments the first entry
    // accepts, the loop returns at index 0 and the other eighteen candidates are never checked.
    while (i < targets.length) {
      val fn = targets(i)
      if (fn.L.accepts(left)(ctx) && fn.R.accepts(right)(ctx)) {
        return fn.call(left, right, ctx)
      }
      i += 1
    }

    // Coerced match:
    // materialize once, then check accepts or coerce each param
    val leftM = left.materialize(ctx)
    // Both sides are materialized once before the loop and the same values are offered to every
    // candidate, rather than materializing once per candidate.
    val rightM = right.materialize(ctx)
    i = 0
    while (i < targets.length) {
      val fn = targets(i)
      // An argument the parameter already accepts is passed as is. Otherwise coerceMaybe returns
      // the converted value, or None when this parameter cannot take it.
      val lCoerced = if (fn.L.accepts(leftM)(ctx)) Some(leftM) else fn.L.coerceMaybe(leftM, ctx)
      val rCoerced = if (fn.R.accepts(rightM)(ctx)) Some(rightM) else fn.R.coerceMaybe(rightM, ctx)
      // Both sides must succeed for the same candidate. A candidate whose left side coerces but
      // whose right side does not is skipped, and the next one is tried from scratch.
      if (lCoerced.isDefined && rCoerced.isDefined) {
        return fn.call(lCoerced.get, rCoerced.get, ctx)
      }
      i += 1
    }

    // Reports the arguments as they were passed in, not their materialized or coerced forms.
    throw new UnexpectedFunctionCallTypesException(location, opName, List(left, right),
      targets.toSeq.map(_.parameterTypes))
  }

  /**
   * Follows the same two-pass scheme as executeBinary, applied to a single argument held in the R
   * parameter.
   */
  def executeUnary(opName: String, right: Value[_], ctx: EvaluationContext): Value[_] = {
    val targets = unaryCache.computeIfAbsent(opName, op => unaryOperators(op))

    // Strict match
    var i = 0
    while (i < targets.length) {
      val fn = targets(i)
      if (fn.R.accepts(right)(ctx)) {
        return fn.call(right, ctx)
      }
      i += 1
    }

    // Coerced match
    val rightM = right.materialize(ctx)
    i = 0
    while (i < targets.length) {
      val fn = targets(i)
      // The materialized value is reused for every candidate, as in the binary coerced pass.
      val rCoerced = if (fn.R.accepts(rightM)(ctx)) Some(rightM) else fn.R.coerceMaybe(rightM, ctx)
      if (rCoerced.isDefined) {
        return fn.call(rCoerced.get, ctx)
      }
      i += 1
    }

    throw new UnexpectedFunctionCallTypesException(location, opName, List(right),
      targets.toSeq.map(_.parameterTypes))
  }

  /**
   * Maps each operator name to a fresh array of candidates. Because the dispatch returns the first
   * candidate that fits, the order inside each array decides which implementation wins when
   * several could apply.
   */
  private def binaryOperators(opName: String): Array[BinaryFunctionValue] = opName match {
    // Math
    case "+" => Array(
      new NumberAdditionOperator(location),
      new LocalDateAdditionPeriodOperator(location),
      new PeriodAdditionLocalDateOperator(location),
      new LocalDateTimeAdditionPeriodOperator(location),
      new PeriodAdditionLocalDateTimeOperator(location),
      new DateTimeAdditionPeriodOperator(location),
      new TimeAdditionPeriodOperator(location),
      new PeriodAdditionDateTimeOperator(location),
      new PeriodAdditionTimeOperator(location),
      new ArrayAdditionAnyOperator(location),
      new LocalTimeAdditionPeriodOperator(location),
      new PeriodAdditionLocalTimeOperator(location)
    )
    case "-" => Array(
      new NumberSubtractionNumberOperator(location),
      new ObjectSubtractionKeyOperator(location),
      new ObjectSubtractionStringOperator(location),
      new ArraySubtractionOperator(location),
      new LocalDateSubtractionPeriodOperator(location),
      new PeriodSubtractionLocalDateOperator(location),
      new LocalDateSubtractLocalDateOperator(location),
      new LocalDateTimeSubtractionPeriodOperator(location),
      new PeriodSubtractionLocalDateTimeOperator(location),
      new LocalDateTimeSubtractLocalDateTimeOperator(location),
      new DateTimeSubtractionPeriodOperator(location),
      new PeriodSubtractionDateTimeOperator(location),
      new DateTimeSubtractDateTimeOperator(location),
      new TimeSubtractionPeriodOperator(location),
      new PeriodSubtractionTimeOperator(location),
      new TimeSubtractTimeOperator(location),
      new LocalTimeSubtractionPeriodOperator(location),
      new PeriodSubtractionLocalTimeOperator(location),
      new LocalTimeSubtractLocalTimeOperator(location)
    )
    case "/" => Array(new NumberDivisionOperator(location))
    case "*" => Array(new NumberMultiplicationOperator(location))
    // DateTimeRightShiftOperator is listed first, so it is tried before PrependArrayOperator in
    // both passes.
    case ">>" => Array(new DateTimeRightShiftOperator(location), new PrependArrayOperator(location))
    // Uses the same implementation class as one of the "+" candidates, but as the only candidate
    // for this name.
    case "<<" => Array(new ArrayAdditionAnyOperator(location))

    // Equality
    case "==" => Array(new EqOperator(location))
    case "!=" => Array(new NotEqOperator(location))

    // Relational
    case ">" => Array(new GreaterThanOperator(location))
    case "<" => Array(new LessThanOperator(location))
    case ">=" => Array(new GreaterOrEqualThanOperator(location))
    case "<=" => Array(new LessOrEqualThanOperator(location))

    // Type and similarity checks
    case "is" => Array(new IsOperator(location))
    case "~=" => Array(new SimilarOperator(location))

    // Conversion
    case "as" => Array(new AsFunctionValue(location, false))
    case "<~" => Array(new MetadataInjectorFunctionValue(location))
    case "<+" => Array(new MetadataAdditionFunctionValue(location))

    // Selectors
    case "Attribute selector (.@)" => Array(new AttributeValueSelectorOperator(location, false))
    // The Null-typed selector comes last and is reached only if neither the key nor the array
    // variant fits.
    case "MultiValue Selector (.*)" => Array(new KeyMultiValueSelectorOperator(location), new ArrayMultiValueSelectorOperator(location), new NullMultiValueSelectorOperator(location))
    case ".*@" => Array(new AttributeMultiValueSelectorOperator(location))
    case "Value Selector" => Array(new ObjectNameValueSelectorOperator(location, false), new ObjectStringValueSelectorOperator(location, false), new ArrayNameValueSelectorOperator(location, false), new ArrayStringValueSelectorOperator(location, false), new LocalDateValueSelectorOperator(location), new DateTimeValueSelectorOperator(location), new LocalDateTimeValueSelectorOperator(location), new TimeValueSelectorOperator(location), new LocalTimeValueSelectorOperator(location), new PeriodValueSelectorOperator(location), new NullNameValueSelectorOperator(location))
    case "Schema Value Selector (.^)" => Array(new SchemaValueSelectorOperator(location))
    // The candidate array comes from the helper's value method rather than being built inline
    // here, so its contents and order are set there.
    case "Object Key Filter (.&)" => ObjectKeyValueSelector.value(location)
    case "Filter Selector ([?()])" => FilterSelectorOperator.value(location)
    case "Range Selector" => Array(new ArrayRangeSelectorOperator(location), new StringRangeSelectorOperator(location), new NullRangeSelectorOperator(location))
    // This holds nineteen candidates, in a different order from "Value Selector": the string-keyed
    // object selector comes before the name-keyed one. The two Null-typed selectors are listed
    // last.
    case "Dynamic Selector" => Array(new ObjectStringValueSelectorOperator(location, false), new ObjectNameValueSelectorOperator(location, false), new ObjectIndexSelectorOperator(location), new ArrayIndexSelectorOperator(location), new StringIndexSelectorOperator(location), new BinaryIndexSelectorOperator(location), new ArrayStringValueSelectorOperator(location, false), new ArrayNameValueSelectorOperator(location, false), new LocalDateValueSelectorOperator(location), new DateTimeValueSelectorOperator(location), new LocalDateTimeValueSelectorOperator(location), new TimeValueSelectorOperator(location), new LocalTimeValueSelectorOperator(location), new PeriodValueSelectorOperator(location), new ArrayRangeSelectorOperator(location), new BinaryRangeSelectorOperator(location), new StringRangeSelectorOperator(location), new NullIndexSelectorOperator(location), new NullNameValueSelectorOperator(location))

    // Thrown inside the computeIfAbsent mapping function and propagated to the caller of
    // executeBinary. No entry is cached for the name.
    case other => throw new RuntimeException(s"Unknown binary operator: $other")
  }

  private def unaryOperators(opName: String): Array[UnaryFunctionValue] = opName match {
    case "-" => Array(new NumberMinusOperator(location))
    case "not" => Array(new NotOperator(location))

    // Selectors
    case "All Schema Selector (.^)" => Array(new AllSchemaSelectorOperator(location))
    case "Namespace Selector (.#)" => Array(new NamespaceSelectorOperator(location))
    // The array descendants selector is tried before the object one. Both are built with the same
    // false flag.
    case "Descendants Selector .." => Array(new ArrayDescendantsSelectorOperator(false, location), new ObjectDescendantsSelectorOperator(false, location))
    case "All Attribute Selector (.@)" => Array(new AllAttributesSelectorOperator(location))

    // Behaves like the binary default: it propagates out of executeUnary and leaves unaryCache
    // unchanged.
    case other => throw new RuntimeException(s"Unknown unary operator: $other")
  }
}
