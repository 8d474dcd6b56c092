package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel.IJExpression
import com.helger.jcodemodel.JCodeModel
import com.helger.jcodemodel.JDirectClass
import com.helger.jcodemodel.JInvocation

/**
 * The operator sequence is passed as an expression, while opIdentifier is emitted as a Java string
 * literal.
 */
class OperatorDispatcherFactoryCodeGenerator(cm: JCodeModel) {

  val OperatorDispatcher: JDirectClass = cm.directClass(classOf[Object].getName)

  def binaryOp(binaryOperatorSeq: IJExpression, opIdentifier: String): JInvocation = {
    OperatorDispatcher.staticInvoke("binaryOp").arg(binaryOperatorSeq).arg(opIdentifier)
  }

  def unaryOp(unaryOperatorSeq: IJExpression, opIdentifier: String): JInvocation = {
    OperatorDispatcher.staticInvoke("unaryOp").arg(unaryOperatorSeq).arg(opIdentifier)
  }

  def ternaryOp(ternaryOperatorSeq: IJExpression, opIdentifier: String): JInvocation = {
    OperatorDispatcher.staticInvoke("ternaryOp").arg(ternaryOperatorSeq).arg(opIdentifier)
  }
}
