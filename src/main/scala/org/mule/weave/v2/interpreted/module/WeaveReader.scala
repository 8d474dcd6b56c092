/*
 * Reads a DataWeave script as a data source: the script text is compiled, run, and its
 * materialized result is the value read. The companion object builds readers from a file, stream,
 * string or source provider, and creates an empty module loader manager unless the caller passes
 * one. doRead parses in non-strict mode with a fresh message collector and throws on the first
 * compile error. It then runs the script in a new evaluation context that carries over only the
 * caller's logging service.
 */
package org.mule.weave.v2.interpreted.module

import java.io.{File, InputStream}
import java.nio.charset.Charset

import org.mule.weave.v2.model.{DefaultEvaluationContext, EvaluationContext, ServiceManager}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.reader.{NonConfigurableReader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoaderManager, ModuleParserManager, ParsingContext}
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.runtime.exception.CompilationExecutionException
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResourceFactory}

class WeaveReader(override val sourceProvider: SourceProvider,
                  moduleLoaderManager: ModuleLoaderManager)(implicit ctx: EvaluationContext) extends NonConfigurableReader with SourceProviderAwareReader {
  override def dataFormat: Option[DataFormat[_, _]] = Some(new WeaveDataFormat())

  /**
   * The stream is taken once, when the reader is built, and every doRead call uses that same
   * stream.
   */
  private val inputStream: InputStream = sourceProvider.asInputStream

  override protected def doRead(name: String): Value[_] = {
    // The read name labels the resource and also becomes the module identifier for parsing.
    val resource = WeaveResourceFactory.fromInputStream(name, inputStream)

    //TODO: refactor parsing of stuff
    val identifier = new NameIdentifier(name)
    val messageCollector: MessageCollector = new MessageCollector()
    val moduleParserManager: ModuleParserManager = ModuleParserManager(moduleLoaderManager)
    val context: ParsingContext = new ParsingContext(identifier, messageCollector, moduleParserManager, strictMode = false)

    val compileResult = WeaveCompiler.compile(resource, context)
    // Only the first collected error is reported; its location and message text go into the
    // CompilationExecutionException.
    if (compileResult.hasErrors || compileResult.isEmpty) {
      val (location, message) = compileResult.errorMessages().head
      throw new CompilationExecutionException(location, message.message)
    }
    //TODO: remove this HACK and do a custom context....
    val sm = new ServiceManager(ctx.serviceManager.loggingService)
    val newCtx = DefaultEvaluationContext()(sm)
    val executable = compileResult.getResult().executable
    // The value is materialized in the same new context it was executed in, before doRead returns
    // it.
    executable.execute()(newCtx).materialize(newCtx)
  }
}

object WeaveReader {
  def apply(file: File, encoding: String)(implicit ctx: EvaluationContext): WeaveReader =
    // Charset.forName resolves the encoding name here, so an unknown name fails when the reader is
    // built, not when it reads.
    new WeaveReader(SourceProvider(file, Charset.forName(encoding)), ParsingContextFactory.createModuleLoaderManager(Seq()))

  def apply(stream: InputStream, encoding: String)(implicit ctx: EvaluationContext): WeaveReader =
    new WeaveReader(SourceProvider(stream, Charset.forName(encoding)), ParsingContextFactory.createModuleLoaderManager(Seq()))

  def apply(content: String)(implicit ctx: EvaluationContext): WeaveReader =
    new WeaveReader(SourceProvider(content), ParsingContextFactory.createModuleLoaderManager(Seq()))

  def apply(sourceProvider: SourceProvider)(implicit ctx: EvaluationContext): WeaveReader =
    new WeaveReader(sourceProvider, ParsingContextFactory.createModuleLoaderManager(Seq()))

  def apply(source: SourceProvider, moduleLoaderManager: ModuleLoaderManager)(implicit ctx: EvaluationContext): WeaveReader = {
    new WeaveReader(source, moduleLoaderManager)
  }
}
