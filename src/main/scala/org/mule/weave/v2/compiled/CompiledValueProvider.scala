/*
 * Each provider loads a properties descriptor named after itself that maps function names to class
 * names, and turns a name lookup into a factory. FrameAware classes get a factory that builds a
 * new instance per Frame, with an arity taken from the superclass. Other classes are instantiated
 * once per lookup through a no-arg constructor, and that instance is returned by create.
 */
package org.mule.weave.v2.compiled

import java.util.Properties
import org.mule.weave.v2.interpreted.Frame
import org.mule.weave.v2.model.values.FunctionValue

trait CompiledValueProvider {

  def name(): String

  /**
   * name() is called while the trait initializes, before the implementing class's own fields are
   * set; a missing descriptor throws and fails construction.
   */
  val moduleFunctions = {
    val configPath = "META-INF/compiled/" + this.name + "/functions.properties"
    val stream = Option(getClass.getClassLoader.getResourceAsStream(configPath))
      .orElse(Option(Thread.currentThread().getContextClassLoader.getResourceAsStream(configPath)))
      .orElse(throw new RuntimeException(s"could not find descriptor ${configPath}"))

    val p = new Properties()
    try {
      p.load(stream.get)
      println(s"functions loaded for module $name: ${p.keySet()}")
    } finally {
      stream.get.close()
    }
    p
  }

  def getCompiledFunctionFactory(name: String): Option[FunctionValueFactory] = {
    moduleFunctions.getProperty(name) match {
      case className: String =>
        try {
          val clazz = Class.forName(className).asInstanceOf[Class[FunctionValue]]
          // getInterfaces lists only interfaces the class itself declares.
          if (clazz.getInterfaces.contains(classOf[FrameAware])) {
            Some(new FrameAwareFunctionValueFactory(clazz, FrameAwareFunctionValueFactory.arityOf(clazz)))
          } else {
            val functionValue = clazz.getDeclaredConstructor().newInstance()
            Some(new LiteralFunctionValueFactory(functionValue))
          }
        } catch {
          // Load or constructor failures, and arityOf's unknown-superclass exception, are printed
          // and yield None.
          case e: Exception =>
            println(s"Error trying to instantiate class ${className}: ${e}")
            None
        }
      // getProperty returns null for unknown names.
      case null => None
    }
  }

}

class LiteralFunctionValueFactory(functionValue: FunctionValue) extends FunctionValueFactory {
  def create(): FunctionValue = functionValue
}

class FrameAwareFunctionValueFactory(functionValueClass: Class[FunctionValue], val arity: Int) extends FunctionValueFactory {
  def create(frame: Frame): FunctionValue = {
    functionValueClass.getDeclaredConstructor(classOf[Frame]).newInstance(frame)
  }
}

object FrameAwareFunctionValueFactory {
  /**
   * Uses the direct superclass's simple name: extending AbstractBinaryFunctionValue gives 2, and
   * any other name throws.
   */
  def arityOf(clazz: Class[_]): Int = {
    clazz.getSuperclass.getSimpleName match {
      case "AbstractEmptyFunctionValue"      => 0
      case "AbstractUnaryFunctionValue"      => 1
      case "AbstractBinaryFunctionValue"     => 2
      case "AbstractTernaryFunctionValue"    => 3
      case "AbstractQuaternaryFunctionValue" => 4
      case "AbstractQuinaryFunctionValue"    => 5
      case s => throw new RuntimeException(s"Unknown FrameAware superclass: $s")
    }
  }
}

trait FunctionValueFactory
