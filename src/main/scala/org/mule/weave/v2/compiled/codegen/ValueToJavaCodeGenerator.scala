/*
 * Emits static calls into the ValueToJavaHelper module from generated Java code. Each method
 * passes the value expression first and the context expression second. Nothing is converted when
 * the code is generated; only the call expression is built.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel.IJExpression
import com.helger.jcodemodel.JCodeModel
import org.mule.weave.v2.runtime.utils.ValueToJavaHelper

/**
 * Transform Value as Java value
 */
class ValueToJavaCodeGenerator(cm: JCodeModel) {

  // Module class name without its trailing '$'
  val ValueToJava = cm.directClass(ValueToJavaHelper.getClass.getName.substring(0, ValueToJavaHelper.getClass.getName.length - 1))

  def toBoolean(value:IJExpression, ctx:IJExpression) = {
    ValueToJava.staticInvoke("toBoolean").arg(value).arg(ctx)
  }

  def toInt(value:IJExpression, ctx:IJExpression) = {
    ValueToJava.staticInvoke("toInt").arg(value).arg(ctx)
  }

  def toString(value:IJExpression, ctx:IJExpression) = {
    ValueToJava.staticInvoke("toString").arg(value).arg(ctx)
  }

}
