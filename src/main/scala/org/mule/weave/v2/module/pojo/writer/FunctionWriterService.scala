package org.mule.weave.v2.module.pojo.writer

import java.util.concurrent.atomic.AtomicInteger

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
 * Writes function values for the Java writer; counts the functions handed out that keep the context open.
 */
trait FunctionWriterService {
  val functionsBeforeClose = new AtomicInteger()

  def write(value: Value[_], writer: JavaWriter)(implicit ctx: EvaluationContext): Unit
}
