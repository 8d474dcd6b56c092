/*
 * Converts a DataWeave function value into a Java Function when output is written as Java. The
 * writer service marks the evaluation context to stay open, counts the function and hands the
 * writer a wrapper. Each wrapper call turns the Java arguments into values, calls the function and
 * writes the result back as a Java object. Closing a wrapper decrements the shared counter, and
 * the context is closed only when the last wrapper is closed.
 */
package org.mule.weave.v2.runtime.function

import org.mule.weave.v2.model.types.FunctionType
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.{EvaluationContext, ServiceRegistration}
import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.module.pojo.JavaDataFormat
import org.mule.weave.v2.module.pojo.reader.JavaValue
import org.mule.weave.v2.module.pojo.writer.{FunctionWriterService, JavaWriter}
import org.mule.weave.v2.module.pojo.writer.entry.SimpleEntry

class WeaveFunctionWrapper(fn: FunctionValue)(implicit ctx: EvaluationContext) extends java.util.function.Function[java.util.List[Any], Any] with AutoCloseable {

  import scala.collection.JavaConverters._

  override def apply(list: java.util.List[Any]): Any = {
    val args = list.asScala.map { arg =>
      // Java callers give no source position, so every argument gets the same fixed location text.
      JavaValue(arg, () => "Unknown location")
    }
    val value = fn.call(args)(ctx)

    // A new writer is made on every call, so results from different calls share no writer state.
    val writer = JavaDataFormat.writer(None)(ctx)
    writer.writeValue(value)(ctx)
    writer.result
  }

  override def close(): Unit = {
    // The counter lives in the registered service, so every wrapper made in this context shares
    // it.
    val service = ctx.serviceManager.lookupCustomService(classOf[FunctionWriterService]).get
    // For example, if two functions were written the counter is 2: the first close leaves 1, and
    // the second reaches 0 and closes the context.
    if (service.functionsBeforeClose.decrementAndGet() == 0) {
      // Release resources
      ctx.close()
    }
  }
}

class FunctionWriterServiceImpl extends FunctionWriterService {

  override def write(theValue: Value[_], writer: JavaWriter)(implicit ctx: EvaluationContext): Unit = {
    //Prevents other callers from closing the context.
    ctx.closeAfterExecution(false)
    // This increment pairs with the decrement in close, so each written function keeps the context
    // open until its wrapper is closed.
    functionsBeforeClose.incrementAndGet()

    val schemaOption = theValue.valueType(ctx).schema(ctx)
    val fn = FunctionType.coerce(theValue)
    val javaFn = new WeaveFunctionWrapper(fn)(ctx)
    // The entry carries the original value's location and schema along with the Java function.
    writer.write(new SimpleEntry[java.util.function.Function[java.util.List[Any], Any]](javaFn, theValue, schemaOption))
  }
}

class FunctionWriterServiceRegistration extends ServiceRegistration[FunctionWriterService] {
  override def service: Class[FunctionWriterService] = classOf[FunctionWriterService]

  override def implementation: FunctionWriterService = new FunctionWriterServiceImpl()
}
