/*
 * Defines the writing side. A Writer must implement option handling, writeValue and result. The
 * hooks for document start, namespace definitions, document end and close default to doing
 * nothing.
 */
package org.mule.weave.v2.module.writer

import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.ast.header.directives.NamespaceDirective
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.location.Location

/**
 * Writes a script's result in an output format; result is what was written.
 */
trait Writer {

  def setOption(location: Location, name: String, value: Any): Unit

  def startDocument(document: DocumentNode): Unit = {}

  def defineNamespace(directive: NamespaceDirective, prefix: String, uri: String): Unit = {}

  def writeValue(value: Value[_])(implicit ctx: EvaluationContext): Unit

  def endDocument(document: DocumentNode): Unit = {}

  def close(): Unit = {}

  /**
   * Holds the output once writeValue has run.
   */
  def result: Any
}

/**
 * Marks writers whose output charset can be read.
 */
trait ConfigurableEncoding {
  def charset: Charset
}
