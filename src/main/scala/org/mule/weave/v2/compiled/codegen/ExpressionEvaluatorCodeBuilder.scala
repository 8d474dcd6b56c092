/*
 * Builds code-model expressions that call static helpers on the runtime expression evaluator for
 * null-safe access, existence checks and default values. Each method wraps its expression in a
 * no-argument lambda, so the generated call receives code rather than a value and the helper
 * decides whether and when to run it. The context expression is always the last argument.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel.IJExpression
import com.helger.jcodemodel.JCodeModel
import com.helger.jcodemodel.JDirectClass
import com.helger.jcodemodel.JLambda
import org.mule.weave.v2.runtime.ExpressionEvaluator

class ExpressionEvaluatorCodeBuilder(cm: JCodeModel) {

  // Module class name without its trailing '$'
  val defaultEvaluator: JDirectClass = cm.directClass(ExpressionEvaluator.getClass.getName.substring(0, ExpressionEvaluator.getClass.getName.length - 1))

  def nullSafe(expression: IJExpression, ctx: IJExpression): IJExpression = {
    val expressionLambda = new JLambda()
    expressionLambda.body()._return(expression)
    defaultEvaluator.staticInvoke("nullSafe")
      .arg(expressionLambda).arg(ctx)
  }

  def exists(expression: IJExpression, ctx: IJExpression): IJExpression = {

    val expressionLambda = new JLambda()
    expressionLambda.body()._return(expression)

    defaultEvaluator.staticInvoke("exists")
      .arg(expressionLambda).arg(ctx)
  }

  /**
   * Both operands become lambdas, e.g. defaultTo(() -> a, () -> b, ctx), so the fallback can stay
   * unevaluated when it is not needed.
   */
  def default(expression: IJExpression, defaultValue: IJExpression, ctx: IJExpression): IJExpression = {

    val expressionLambda = new JLambda()
    expressionLambda.body()._return(expression)

    val defaultLambda = new JLambda()
    defaultLambda.body()._return(defaultValue)

    defaultEvaluator.staticInvoke("defaultTo")
      .arg(expressionLambda).arg(defaultLambda).arg(ctx)
  }

}
