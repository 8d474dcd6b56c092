/*
 * Defines classes directly from compiled bytes and delegates other lookups to the parent.
 */
package org.mule.weave.v2.compiled.utils

class CompilerClassLoader(parent: ClassLoader) extends ClassLoader(parent) {

  def loadCustomClass(name: String, bytecode: Array[Byte]): Class[_] = {
    defineClass(name, bytecode, 0, bytecode.length)
  }

}
