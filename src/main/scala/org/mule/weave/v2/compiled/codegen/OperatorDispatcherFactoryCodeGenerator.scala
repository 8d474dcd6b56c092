/*
 * Emits static calls on the compiled operator dispatcher, so generated code picks a binary, unary
 * or ternary operator at run time by its identifier string.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel.IJExpression
import com.helger.jcodemodel.JCodeModel
import com.helger.jcodemodel.JDirectClass
import com.helger.jcodemodel.JInvocation
import org.mule.weave.v2.compiled.CompiledOperatorDispatch

/**
 * The operands are passed as expressions, while opIdentifier is emitted as a Java string literal.
 */
class OperatorDispatcherFactoryCodeGenerator(cm: JCodeModel) {

  // Module class name without its trailing '$'
  val OperatorDispatcher: JDirectClass = cm.directClass(CompiledOperatorDispatch.getClass.getName.substring(0, CompiledOperatorDispatch.getClass.getName.length - 1))

  /**
   * The argument order is fixed as identifier, left operand, right operand, context, e.g.
   * executeBinary(op, lhs, rhs, ctx).
   */
  def binaryOp(opIdentifier: String, lhs: IJExpression, rhs: IJExpression, ctx: IJExpression): JInvocation = {
    OperatorDispatcher.staticInvoke("executeBinary").arg(opIdentifier).arg(lhs).arg(rhs).arg(ctx)
  }

  def unaryOp(opIdentifier: String, operand: IJExpression, ctx: IJExpression): JInvocation = {
    OperatorDispatcher.staticInvoke("executeUnary").arg(opIdentifier).arg(operand).arg(ctx)
  }

  /**
   * Unlike the other two, the ternary form takes one expression holding its operands ahead of the
   * identifier, and it passes no context.
   */
  def ternaryOp(ternaryOperatorSeq: IJExpression, opIdentifier: String): JInvocation = {
    OperatorDispatcher.staticInvoke("ternaryOp").arg(ternaryOperatorSeq).arg(opIdentifier)
  }
}
