/*
 * Emits calls to the runtime function invoker's static call method, with the function first, then
 * its arguments, then the context.
 */
package org.mule.weave.v2.compiled.codegen

import com.helger.jcodemodel.IJExpression
import com.helger.jcodemodel.JCodeModel
import com.helger.jcodemodel.JDirectClass
import com.helger.jcodemodel.JExpr
import com.helger.jcodemodel.JInvocation
import org.mule.weave.v2.model.values.FunctionConstants
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.runtime.FunctionInvoker

class FunctionInvokerCodeGenerator(cm: JCodeModel) {

  val functionInvoker: JDirectClass = {
    // Module class name without its trailing '$'
    val className = FunctionInvoker.getClass.getName
    cm.directClass(className.substring(0, className.length() - 1))
  }

  def call(function: IJExpression, args: Seq[IJExpression], ctx: IJExpression): JInvocation = {
    val invoke: JInvocation = functionInvoker.staticInvoke("call")
    invoke.arg(function)

    // Above the fixed-arity limit, the arguments are packed into a Value array, giving call(f, new
    // Value[]{a, b, ...}, ctx). At or below the limit, each argument is passed on its own, e.g.
    // call(f, a, b, ctx), and an empty args gives call(f, ctx).
    if (args.length > FunctionConstants.MAX_PARAMS) {
      val newArray = JExpr.newArray(cm.directClass(classOf[Value[_]].getName))
      args.foreach(arg => {
        newArray.add(arg)
      })
      invoke.arg(newArray)
    } else {
      args.foreach(arg => {
        invoke.arg(arg)
      })
    }

    invoke.arg(ctx)
    invoke
  }
}
