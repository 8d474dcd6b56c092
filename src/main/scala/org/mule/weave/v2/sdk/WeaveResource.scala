/*
 * Wraps script text with the name it came from, reads streams and files into that form as UTF-8,
 * and builds a ModuleLoaderManager from a sequence of loaders.
 */
package org.mule.weave.v2.sdk

import java.io.{ File, FileInputStream, InputStream }

import org.mule.weave.v2.parser.phase.{ ModuleLoader, ModuleLoaderManager }

import scala.io.Source

/** A script's text and where it comes from. */
case class WeaveResource(url: String, content: String)

object WeaveResourceFactory {
  def fromInputStream(name: String, stream: InputStream): WeaveResource =
    // The finally clause closes the stream even when decoding fails, so the caller hands ownership
    // of the stream to this method.
    try WeaveResource(name, Source.fromInputStream(stream, "UTF-8").mkString) finally stream.close()

  def fromFile(file: File): WeaveResource = fromInputStream(file.getPath, new FileInputStream(file))
}

object ParsingContextFactory {
  def createModuleLoaderManager(loaders: Seq[ModuleLoader]): ModuleLoaderManager = ModuleLoaderManager(loaders)
}
