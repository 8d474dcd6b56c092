/*
 * Defines the reading side. A Reader turns a named input into a value through doRead and may take
 * options. Its variants either refuse every option or close the SourceProvider they read from when
 * closed. A SourceProvider pairs a stream with its charset and can be built from a file, a stream
 * or a string. FileHelper holds small file utilities.
 */
package org.mule.weave.v2.module.reader

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, File, FileInputStream, InputStream }
import java.nio.charset.{ Charset, StandardCharsets }
import java.nio.file.Files

import org.mule.weave.v2.core.exception.ExecutionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.parser.location.Location

/**
 * Reads an input of a script as a value.
 */
trait Reader {

  def dataFormat: Option[DataFormat[_, _]]

  def setOption(location: Location, name: String, value: Any): Unit

  protected def doRead(name: String): Value[_]

  /**
   * Delegates straight to doRead; the context is not used here.
   */
  def root(name: String)(implicit ctx: EvaluationContext): Value[Any] = doRead(name)

  def close(): Unit = {}
}

/**
 * A reader that takes no options: any option is an error at the option's location.
 */
trait NonConfigurableReader extends Reader {
  override def setOption(location: Location, name: String, value: Any): Unit = throw new InvalidOptionException(location, name)
}

class InvalidOptionException(val location: Location, option: String) extends RuntimeException with ExecutionException {
  override def message: String = s"Invalid option `$option`: no option is taken here"
}

trait SourceProviderAwareReader extends Reader {
  val sourceProvider: SourceProvider

  /**
   * Closing the reader closes its source, and with it any underlying stream.
   */
  override def close(): Unit = sourceProvider.close()
}

/**
 * Where a reader's bytes come from, and their charset.
 */
trait SourceProvider extends AutoCloseable {
  def charset: Charset

  def asInputStream: InputStream

  override def close(): Unit = {}
}

class InputStreamSourceProvider(stream: InputStream, val charset: Charset) extends SourceProvider {
  override def asInputStream: InputStream = stream

  /**
   * Closes the wrapped stream, even when the caller passed it in.
   */
  override def close(): Unit = stream.close()
}

object SourceProvider {
  /**
   * The file is opened at once; a missing file fails here, not at read time.
   */
  def apply(file: File, charset: Charset): SourceProvider = new InputStreamSourceProvider(new FileInputStream(file), charset)

  def apply(stream: InputStream, charset: Charset): SourceProvider = new InputStreamSourceProvider(stream, charset)

  /**
   * The string is encoded as UTF-8 and the charset reported as UTF-8, so the two always agree.
   */
  def apply(content: String): SourceProvider = new InputStreamSourceProvider(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
}

/**
 * Output kept in memory, handed back as a stream over what was written.
 */
class AutoPersistedOutputStream extends ByteArrayOutputStream {
  /**
   * Each call copies the bytes written so far; later writes are not seen by streams already
   * returned.
   */
  def getInputStream(): InputStream = new ByteArrayInputStream(toByteArray)
}

object FileHelper {

  def tmpdir(): String = System.getProperty("java.io.tmpdir")

  /**
   * The file's name without its extension.
   */
  def baseName(file: File): String = file.getName.replaceFirst("\\.[^.]*$", "")

  def deleteDirectory(directory: File): Unit = {
    // listFiles gives null for a non-directory or on an I/O error, hence the Option. Children go
    // first because a non-empty directory cannot be deleted.
    Option(directory.listFiles()).foreach(_.foreach(f => if (f.isDirectory) deleteDirectory(f) else Files.deleteIfExists(f.toPath)))
    Files.deleteIfExists(directory.toPath)
  }
}
