/*
 * Emits static calls on the runtime patterns factory. Each pattern kind (regex, type, trait,
 * literal, expression) is built by its own factory call from a single generated expression, and
 * regexMatch emits the call that tests a value against a pattern under the context.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel._
import org.mule.weave.v2.runtime.utils.PatternsFactory

class PatternsFactoryCodeGenerator(cm: JCodeModel) {

  val PatternsFactory: JDirectClass = cm.directClass(classOf[PatternsFactory].getName)

  def createRegexPattern(regex: IJExpression): JInvocation = {
    PatternsFactory.staticInvoke("createRegexPattern").arg(regex)
  }

  def createTypePattern(`type`: IJExpression): JInvocation = {
    PatternsFactory.staticInvoke("createTypePattern").arg(`type`)
  }

  def createTraitPattern(`trait`: IJExpression): JInvocation = {
    PatternsFactory.staticInvoke("createTraitPattern").arg(`trait`)
  }

  def createLiteralPattern(literal: IJExpression): JInvocation = {
    PatternsFactory.staticInvoke("createLiteralPattern").arg(literal)
  }

  def createExpressionPattern(expressionFunction: IJExpression): JInvocation = {
    PatternsFactory.staticInvoke("createExpressionPattern").arg(expressionFunction)
  }

  /**
   * Every method here returns a plain invocation expression, so the pattern argument can be the
   * result of createRegexPattern; the order is value, pattern, context.
   */
  def regexMatch(value: IJExpression, pattern: IJExpression, ctx: IJExpression): JInvocation = {
    PatternsFactory.staticInvoke("regexMatch").arg(value).arg(pattern).arg(ctx)
  }

}
