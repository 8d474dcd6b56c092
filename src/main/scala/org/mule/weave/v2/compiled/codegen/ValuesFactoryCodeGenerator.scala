/*
 * Emits static calls on the runtime values factory that build values in generated code: scalars
 * from literals or expressions, keys, names, attributes, objects, arrays and functions. Objects,
 * attributes and arrays with fixed content become one call that has an argument per element. The
 * three builder classes instead grow a call chain one step at a time. Every method only builds an
 * expression, and nothing runs until the generated code does.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel._
import org.mule.weave.v2.model.values.FunctionConstants
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.runtime.utils.ValuesFactory

class ValuesFactoryCodeGenerator(cm: JCodeModel) {

  val ValueFactory: JDirectClass = cm.directClass(classOf[ValuesFactory].getName)

  /**
   * Each field becomes one more argument, in order, so fields a, b give staticObject(a, b) and an
   * empty sequence gives staticObject().
   */
  def staticObject(fields: Seq[IJExpression]): JInvocation = {
    var result = ValueFactory.staticInvoke("staticObject")
    fields.foreach(field => result = result.arg(field))
    result
  }

  /**
   * Returns a builder whose expression starts as dynamicObject(); calls on the builder then append
   * chained calls to it.
   */
  def dynamicObject() = new DynamicObjectBuilder(ValueFactory.staticInvoke("dynamicObject"))

  def keyValuePair(key: IJExpression, value: IJExpression): JInvocation = ValueFactory.staticInvoke("keyValuePair").arg(key).arg(value)

  /**
   * This emits the same factory name as key below, so overload resolution in the generated Java
   * picks the variant from the argument's type.
   */
  def keyString(str: IJExpression):JInvocation = ValueFactory.staticInvoke("key").arg(str)

  def key(qname: IJExpression) = ValueFactory.staticInvoke("key").arg(qname)

  def key(qname: IJExpression, attr: IJExpression) = ValueFactory.staticInvoke("key").arg(qname).arg(attr)

  def staticAttrs(attrs: Seq[IJExpression]): JInvocation = {
    var result = ValueFactory.staticInvoke("staticAttrs")
    attrs.foreach(attr => result = result.arg(attr))
    result
  }

  def dynamicAttrs(): DynamicAttrsBuilder = new DynamicAttrsBuilder(ValueFactory.staticInvoke("dynamicAttrs"))

  def attrName(name: IJExpression): JInvocation = ValueFactory.staticInvoke("attrName").arg(name)

  def attr(name: IJExpression, ns: IJExpression): JInvocation = ValueFactory.staticInvoke("attr").arg(name).arg(ns)

  /**
   * The name is emitted as a Java string literal, while the namespace is an expression; namespace
   * below emits both prefix and URL as literals.
   */
  def qName(name: String, ns: IJExpression): JInvocation = ValueFactory.staticInvoke("qName").arg(name).arg(ns)

  def qName(name: String): JInvocation = ValueFactory.staticInvoke("qName").arg(name)

  def namespace(prefix: String, url: String): JInvocation = ValueFactory.staticInvoke("namespace").arg(prefix).arg(url)

  def staticArray(elements: Seq[IJExpression]): JInvocation = {
    var result = ValueFactory.staticInvoke("staticArray")
    elements.foreach(element => result = result.arg(element))
    result
  }

  def dynamicArray() = new DynamicArrayBuilder(ValueFactory.staticInvoke("dynamicArray"))

  def string(exp: IJExpression): JInvocation = ValueFactory.staticInvoke("string").arg(exp)

  def string(exp: String): JInvocation = ValueFactory.staticInvoke("string").arg(exp)

  def number(exp: IJExpression): IJExpression = ValueFactory.staticInvoke("number").arg(exp)

  /**
   * The String overload emits the number's text as a string literal rather than as a Java numeric
   * literal.
   */
  def number(exp: String): IJExpression = ValueFactory.staticInvoke("number").arg(exp)

  def booleanTrue(): IJExpression = ValueFactory.staticInvoke("booleanTrue")

  def booleanFalse(): IJExpression = ValueFactory.staticInvoke("booleanFalse")

  def bool(bool: IJExpression): IJExpression = ValueFactory.staticInvoke("bool").arg(bool)

  def range(from: IJExpression, to: IJExpression): IJExpression = ValueFactory.staticInvoke("range").arg(from).arg(to)

  /**
   * Regex and the date, time, zone, period and URI literals below are all passed as their source
   * text in a string literal.
   */
  def regex(regex: String): IJExpression = ValueFactory.staticInvoke("regex").arg(regex)

  def dateTime(dateTime: String): IJExpression = ValueFactory.staticInvoke("dateTime").arg(dateTime)

  def localDateTime(localDateTime: String): IJExpression = ValueFactory.staticInvoke("localDateTime").arg(localDateTime)

  def time(time: String): IJExpression = ValueFactory.staticInvoke("time").arg(time)

  /**
   * The underscore names (_null, _trait, _type) avoid Scala keywords on the Scala side; the
   * emitted method names are _null, trait and type.
   */
  def _null(): IJExpression = ValueFactory.staticInvoke("_null")

  def uri(uri: String): IJExpression = ValueFactory.staticInvoke("uri").arg(uri)

  def timeZone(timeZone: String): IJExpression = ValueFactory.staticInvoke("timeZone").arg(timeZone)

  def period(period: String): IJExpression = ValueFactory.staticInvoke("period").arg(period)

  def localDate(localDate: String): IJExpression = ValueFactory.staticInvoke("localDate").arg(localDate)

  def localWeekDate(localWeekDate: String): IJExpression = ValueFactory.staticInvoke("localWeekDate").arg(localWeekDate)

  def localOrdinalDate(localOrdinalDate: String): IJExpression = ValueFactory.staticInvoke("localOrdinalDate").arg(localOrdinalDate)

  def localTime(localTime: String): IJExpression = ValueFactory.staticInvoke("localTime").arg(localTime)

  def _trait(_trait: String): IJExpression = ValueFactory.staticInvoke("trait").arg(_trait)

  def _type(_type: IJExpression, schemaValue: IJExpression) = ValueFactory.staticInvoke("type").arg(_type).arg(schemaValue)

  def _type(_type: IJExpression): IJExpression = ValueFactory.staticInvoke("type").arg(_type)

  def schema(schema: IJExpression) = ValueFactory.staticInvoke("schema").arg(schema)

  /**
   * argsCount picks the factory. Above the limit, the call is function(body, new
   * FunctionParameter[]{...}). Otherwise the count is part of the name, e.g. 2 gives
   * function2(body, p1, p2). The parameters come from params in order, whatever its length.
   */
  def function(argsCount: Int, body: IJExpression, params: Seq[IJExpression]): JInvocation = {
    if (argsCount > FunctionConstants.MAX_PARAMS) {
      // Too many parameters for a fixed-arity factory: pass them as an array
      val function = ValueFactory.staticInvoke("function").arg(body)
      val newArray = JExpr.newArray(cm.directClass(classOf[FunctionParameter].getName))
      params.foreach(param => {
        newArray.add(param)
      })
      function.arg(newArray)
      function
    } else {
      val function = ValueFactory.staticInvoke(s"function$argsCount").arg(body)
      params.foreach(param => function.arg(param))
      function
    }
  }

  /**
   * The call shape follows what is present: ("x"), ("x", t), ("x", t, () -> d), or ("x", () -> d)
   * when only a default exists. The default is wrapped in a lambda, so it is not computed when the
   * parameter is created.
   */
  def functionParameter(name: String, wtype: Option[IJExpression], defaultValue: Option[IJExpression]): JInvocation = {
    val functionParameter = ValueFactory.staticInvoke("functionParameter")
      .arg(name)
    wtype.foreach(t => functionParameter.arg(t))
    defaultValue.foreach(value => {
      val defaultValueLambda = new JLambda()
      defaultValueLambda.body()._return(value)
      functionParameter.arg(defaultValueLambda)
    })
    functionParameter
  }

}

/**
 * Holds a growing call chain. Each add or addConditional replaces expression with a new invocation
 * on the old one, so dynamicArray().add(a).addConditional(b, c) keeps the call order. Read
 * expression only after the last call.
 */
class DynamicArrayBuilder(var expression: JInvocation) {

  def add(value: IJExpression): DynamicArrayBuilder = {
    expression = expression.invoke("add").arg(value)
    this
  }

  /**
   * The condition is passed along with the value into the generated call, so whether the element
   * is kept is decided when the generated code runs.
   */
  def addConditional(value: IJExpression, condition: IJExpression): DynamicArrayBuilder = {
    expression = expression.invoke("addConditional").arg(value).arg(condition)
    this
  }

}

/**
 * Chains in the same way as the array builder, plus addAll, which appends a call carrying one
 * expression rather than a single field.
 */
class DynamicObjectBuilder(var expression: JInvocation) {

  def add(value: IJExpression): DynamicObjectBuilder = {
    expression = expression.invoke("add").arg(value)
    this
  }

  def addConditional(value: IJExpression, condition: IJExpression): DynamicObjectBuilder = {
    expression = expression.invoke("addConditional").arg(value).arg(condition)
    this
  }

  def addAll(value: IJExpression): DynamicObjectBuilder = {
    expression = expression.invoke("addAll").arg(value)
    this
  }

}

/**
 * Mirrors the object builder for attributes, with the chain starting from dynamicAttrs().
 */
class DynamicAttrsBuilder(var expression: JInvocation) {

  def add(value: IJExpression): DynamicAttrsBuilder = {
    expression = expression.invoke("add").arg(value)
    this
  }

  def addConditional(value: IJExpression, condition: IJExpression): DynamicAttrsBuilder = {
    expression = expression.invoke("addConditional").arg(value).arg(condition)
    this
  }

  def addAll(value: IJExpression): DynamicAttrsBuilder = {
    expression = expression.invoke("addAll").arg(value)
    this
  }

}
