/*
 * Tests that CompiledValueManager finds a registered function factory by name, returns None for an
 * unknown name, and finds nothing while disabled.
 */
package org.mule.weave.v2.compiled

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.model.{ DefaultEvaluationContext, EvaluationContext }
import org.mule.weave.v2.model.values.{ FunctionValue, StringValue }
import org.mule.weave.v2.module.pojo.reader.JavaValue

class CompiledValueManagerTest {

  @Test
  def findsRegisteredFunctionByName(): Unit = {
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    val fn = CompiledValueManager.getFunctionValueFactory("locationString").get.asInstanceOf[LiteralFunctionValueFactory].create()
    assertEquals(StringValue("input.json"), fn.call(JavaValue("x", () => "input.json")))
    assertEquals(None, CompiledValueManager.getFunctionValueFactory("noSuchFunction"))
  }

  @Test
  def disabledFindsNothing(): Unit = {
    val was = CompiledValueManager.enabled
    // The global flag is restored in finally, so later tests see the earlier state even when the
    // assertion fails.
    CompiledValueManager.setEnabled(false)
    try assertEquals(None, CompiledValueManager.getFunctionValueFactory("locationString"))
    finally CompiledValueManager.setEnabled(was)
  }
}
