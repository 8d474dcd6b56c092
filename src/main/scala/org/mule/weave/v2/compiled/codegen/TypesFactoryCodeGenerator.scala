/*
 * Builds JCodeModel expressions that call static methods of TypesFactory from generated Java code.
 * extendsFrom emits one call with the name and type as arguments. schema() starts a SchemaBuilder.
 * Each with* method on the builder wraps the current expression in a chained call and returns the
 * same builder. The caller reads the finished invocation from expression once chaining is done.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel.IJExpression
import com.helger.jcodemodel.JCodeModel
import com.helger.jcodemodel.JInvocation
import org.mule.weave.v2.runtime.utils.TypesFactory

/**
 * Emitter of invocations to TypesFactory
 */
class TypesFactoryCodeGenerator(cm: JCodeModel) {

  val TypesFactory = cm.directClass(classOf[TypesFactory].getName)

  def extendsFrom(name:String, typeValue:IJExpression): JInvocation = {
    TypesFactory.staticInvoke("extendsFrom").arg(name).arg(typeValue)
  }

  def schema():SchemaBuilder = {
    new SchemaBuilder(TypesFactory.staticInvoke("schema"))
  }

}

class SchemaBuilder(var expression:JInvocation) {
  def withClass(value:IJExpression) = {
    this.expression = this.expression.invoke("withClass").arg(value)
    this
  }

  def withFormat(value:IJExpression) = {
    this.expression = this.expression.invoke("withFormat").arg(value)
    this
  }

  def withLocale(value:IJExpression) = {
    this.expression = this.expression.invoke("withLocale").arg(value)
    this
  }

  def withUnit(value:IJExpression) = {
    this.expression = this.expression.invoke("withUnit").arg(value)
    this
  }

}
