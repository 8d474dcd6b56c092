/*
 * Turns an evaluated value into plain Java objects: narrowed numbers, ArrayLists,
 * insertion-ordered maps, and strings for keys and namespaces. The output lives in one mutable
 * field that writeValue sets and result reads. A function is handed to a FunctionWriterService
 * found in the context, which calls write back to set that field.
 */
package org.mule.weave.v2.module.pojo.writer

import org.mule.weave.v2.core.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ ArraySeq, Namespace, ObjectSeq, QualifiedName }
import org.mule.weave.v2.model.values.{ FunctionValue, Value }
import org.mule.weave.v2.module.pojo.writer.entry.SimpleEntry
import org.mule.weave.v2.module.reader.InvalidOptionException
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.location.Location

/**
 * Writes a value as plain Java objects; a function goes through the registered FunctionWriterService.
 */
class JavaWriter extends Writer {

  private var written: Any = _

  /**
   * This writer takes no options; any option name fails at its location.
   */
  override def setOption(location: Location, name: String, value: Any): Unit = throw new InvalidOptionException(location, name)

  override def writeValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = written = toJava(value)

  /**
   * Called back by the FunctionWriterService with what stands for the function.
   */
  def write(entry: SimpleEntry[_]): Unit = written = entry.value

  override def result: Any = written

  private def toJava(value: Value[_])(implicit ctx: EvaluationContext): Any = value.evaluate match {
    case _: FunctionValue =>
      val service = ctx.serviceManager.lookupCustomService(classOf[FunctionWriterService])
      service.getOrElse(throw new UnsupportedTypeCoercionException(value.location(), "Function", "Java")).write(value, this)
      // Returns what the service stored through write, so writeValue reassigns that same object.
      written
    case n: BigDecimal =>
      // Smallest fitting type: 5 gives Integer, 3000000000 gives Long, 10^20 gives BigInteger. A
      // fraction becomes a Double only if the double is exact in decimal, as with 1.5; otherwise
      // it stays a BigDecimal.
      if (n.isWhole) {
        if (n.isValidInt) n.toInt else if (n.isValidLong) n.toLong else n.toBigInt.bigInteger
      } else if (n.isDecimalDouble) n.toDouble else n.bigDecimal
    case a: ArraySeq => list(a.toIterator.map(toJava))
    // Range elements are added unconverted, as Scala Ints.
    case r: Range => list(r.iterator)
    case o: ObjectSeq =>
      val map = new java.util.LinkedHashMap[String, Any]()
      // Only the key's local name is used; a repeated name overwrites the earlier value but keeps
      // the first position.
      o.toIterator.foreach(kv => map.put(kv.key.evaluate.name, toJava(kv.value)))
      map
    case q: QualifiedName => q.name
    case ns: Namespace => ns.uri
    // These types pass through unchanged.
    case v @ (null | _: String | _: Boolean | _: Array[Byte] | _: java.time.temporal.TemporalAccessor | _: java.time.temporal.TemporalAmount | _: java.time.ZoneId) => v
    case _ => throw new UnsupportedTypeCoercionException(value.location(), value.valueType.name, "Java")
  }

  private def list(values: Iterator[Any]): java.util.List[Any] = {
    val list = new java.util.ArrayList[Any]()
    values.foreach(list.add)
    list
  }
}
