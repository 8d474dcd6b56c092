/*
 * Turns a parsed document into something executable: the phase compiles the AST with
 * WeaveToJavaCompiler and wraps the generated class in CompiledExecutableWeave. At run time each
 * Reader becomes a lazily read CompiledReaderValue. The readers are merged with the plain values
 * into a java.util.Map and passed, with the EvaluationContext, to the class's constructor. The
 * resulting DWMapping's execute gives the result. write configures the Writer before executing and
 * closes writer and context only afterwards.
 */
package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.module.reader.AutoPersistedOutputStream
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.writer.ConfigurableEncoding
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.ast.header.directives.DirectiveOption
import org.mule.weave.v2.parser.ast.header.directives.InputDirective
import org.mule.weave.v2.parser.ast.header.directives.NamespaceDirective
import org.mule.weave.v2.parser.ast.header.directives.OutputDirective
import org.mule.weave.v2.parser.ast.structure.BooleanNode
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.structure.NullNode
import org.mule.weave.v2.parser.ast.structure.NumberNode
import org.mule.weave.v2.parser.ast.structure.StringNode
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.phase.AstNodeResultAware
import org.mule.weave.v2.parser.phase.CompilationPhase
import org.mule.weave.v2.parser.phase.FailureResult
import org.mule.weave.v2.parser.phase.ParsingContentAware
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.parser.phase.PhaseResult
import org.mule.weave.v2.parser.phase.ScopeNavigatorResultAware
import org.mule.weave.v2.parser.phase.SuccessResult
import org.mule.weave.v2.runtime.CompilationResult
import org.mule.weave.v2.runtime.ExecutableWeave
import spire.math.Number

import java.nio.charset.Charset
import scala.collection.JavaConversions.mapAsJavaMap

object WeaveCompilerPhase extends CompilationPhase[AstNodeResultAware[DocumentNode] with ParsingContentAware with ScopeNavigatorResultAware, CompilationResult] {

  override def call(source: AstNodeResultAware[DocumentNode] with ParsingContentAware with ScopeNavigatorResultAware, context: ParsingContext): PhaseResult[_ <: CompilationResult] = {
    val astNode = source.astNode

    // Some holds the generated class; None makes the phase fail.
    val executableWeave = new WeaveToJavaCompiler(source.scope).compile(source.input.nameIdentifier.localName.name, astNode, context.messageCollector)
    executableWeave match {
      case Some(x) => SuccessResult(CompilationResult(source.astNode, new CompiledExecutableWeave(x, source.astNode)), context)
      case None => FailureResult(context)
    }
  }
}

class CompiledExecutableWeave(delegate: Class[_], val astDocument: DocumentNode) extends ExecutableWeave {

  /**
   * Looked up once per instance, so the generated class needs a public constructor taking the
   * input map and the evaluation context, or getConstructor throws here.
   */
  private val constructor = delegate.getConstructor(classOf[java.util.Map[_, _]], classOf[EvaluationContext])

  /**
   * Picks the narrowest Java type: "3" becomes Int, "3000000000" Long, a larger whole number
   * BigInt, "1.5" Double, and a fraction outside Double's range BigDecimal. Only number, string,
   * boolean and null literals are matched.
   */
  private def toJavaValue(opt: DirectiveOption): Any = {
    opt.value match {
      case node: NumberNode => {
        Number(node.literalValue) match {
          case num if num.isWhole => if (num.canBeInt) num.toInt else if (num.canBeLong) num.toLong else num.toBigInt
          case num => if (num.withinDouble) num.toDouble else num.toBigDecimal
        }
      }
      case node: StringNode => node.value
      case node: BooleanNode => node.literalValue.toBoolean
      case _: NullNode => null
    }
  }

  /**
   * Converted once at construction and keyed by input variable name; an input without options maps
   * to an empty sequence, and with a repeated name toMap keeps the last directive.
   */
  private val readersConfigurations: Map[String, Seq[(DirectiveOption, Any)]] = astDocument.header.directives.collect {
    case inputDirective: InputDirective =>
      val opts = inputDirective.options.getOrElse(Seq())
      val optsValues = opts.map { (opt) =>
        (opt, toJavaValue(opt))
      }
      (inputDirective.variable.name, optsValues)
  }.toMap

  /**
   * Only the first output directive counts; without one no writer options are set.
   */
  private val writerConfiguration: Seq[(DirectiveOption, Any)] = astDocument.header.directives.collectFirst { case od: OutputDirective => od }.map { od =>
    val opts = od.options.getOrElse(Seq())
    opts.map { (opt) =>
      (opt, toJavaValue(opt))
    }
  }.getOrElse(Seq())

  override def execute(readers: Map[String, Reader], values: Map[String, Value[_]], ctx: EvaluationContext): Value[_] = execute(readers, values, ctx, closeAfter = true)

  /**
   * write passes closeAfter = false so the context stays open until the value is written, because
   * reader roots are read only when accessed.
   */
  private def execute(readers: Map[String, Reader], values: Map[String, Value[_]], ctx: EvaluationContext, closeAfter: Boolean): Value[_] = {
    val configuredReaders = readers.map {
      case (name, reader) =>
        // A reader whose name matches no input directive gets no options.
        val readerValue = new CompiledReaderValue(reader, name, readersConfigurations.getOrElse(name, Seq()))
        ctx.registerCloseable(readerValue)
        (name, readerValue)
    }
    try {
      // In values ++ configuredReaders a reader replaces a plain value of the same name.
      constructor.newInstance(mapAsJavaMap(values ++ configuredReaders), ctx).asInstanceOf[DWMapping].execute()
    } finally {
      if (closeAfter && ctx.shouldCloseAfterExecution) {
        ctx.close()
      }
    }
  }

  override def write(writer: Writer, readers: Map[String, Reader], values: Map[String, Value[_]], ctx: EvaluationContext): (Any, Charset) = {
    try {
      // Options go to the writer first, then the document is started and each namespace directive
      // declared, all before the value is written.
      writerConfiguration.foreach {
        case (opt, value) =>
          writer.setOption(opt.location(), opt.name.value, value)
      }
      writer.startDocument(astDocument)
      astDocument.header.directives.collect {
        case nd: NamespaceDirective => nd
      }.foreach { (nd) =>
        writer.defineNamespace(nd, nd.prefix.name, nd.uri.literalValue)
      }
      // Here the context is closed only in the finally block below, after endDocument.
      writer.writeValue(execute(readers, values, ctx, closeAfter = false))(ctx)
      writer.endDocument(astDocument)
    } finally {
      if (ctx.shouldCloseAfterExecution) {
        writer.close()
        ctx.close()
      }
    }

    // A persisted stream result is handed back as an InputStream; any other result is returned as
    // it is.
    val value = writer.result match {
      case entry: AutoPersistedOutputStream => entry.getInputStream()
      case v => v
    }
    // Writers without a configurable encoding report the JVM default charset.
    val charset = writer match {
      case encoding: ConfigurableEncoding => encoding.charset
      case _ => Charset.defaultCharset()
    }
    (value, charset)
  }

}

/**
 * Defers reading the input until first access and applies its directive options just before that
 * read.
 */
private class CompiledReaderValue(reader: Reader, name: String, options: Seq[(DirectiveOption, Any)]) extends DelegateValue with AutoCloseable {

  var readerRootValue: Value[Any] = _

  override def value(implicit ctx: EvaluationContext): Value[Any] = {
    // null means not yet read; later calls return the cached root without setting the options
    // again.
    if (readerRootValue == null) {
      options.foreach {
        case (opt, value) =>
          reader.setOption(opt.location(), opt.name.value, value)
      }
      readerRootValue = reader.root(name)
    }
    readerRootValue
  }

  override def location(): Location = Location(name)

  override def close(): Unit = {
    reader.close()
  }
}
