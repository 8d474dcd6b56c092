package org.mule.weave.v2.module.pojo

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.pojo.writer.JavaWriter

object JavaDataFormat {
  /**
   * The Java writer takes no settings.
   */
  def writer(settings: Option[Any])(implicit ctx: EvaluationContext): JavaWriter = new JavaWriter()
}
