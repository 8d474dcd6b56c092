/*
 * Command-line runner that compiles the script file named by the first argument and prints each
 * compile message with its location, exiting with status 1. Otherwise it binds every further
 * name=file argument as an input read from a script file and prints what the Java writer produced.
 */
package org.mule.weave.v2

import java.io.File

import org.mule.weave.v2.compiled.InternalWeaveCompiler
import org.mule.weave.v2.interpreted.module.WeaveReader
import org.mule.weave.v2.model.{ DefaultEvaluationContext, EvaluationContext }
import org.mule.weave.v2.module.pojo.JavaDataFormat
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResourceFactory

/**
 * Runs a script file: `Example script.weave [name=input.weave ...]`. Each input is a script read as
 * data; the result is printed as the Java objects JavaWriter gives, or the compile messages.
 */
object Example {

  def main(args: Array[String]): Unit = {
    val name = NameIdentifier("Example")
    val context = ParsingContext(name, new MessageCollector())
    val result = InternalWeaveCompiler.compileMapping(WeaveResourceFactory.fromFile(new File(args(0))), name, context)
    // An empty result with no errors exits too, so getResult below is reached only when a compiled
    // mapping exists.
    if (result.hasErrors || result.isEmpty) {
      result.errorMessages().foreach { case (location, message) => println(s"${location.locationString}: ${message.message}") }
      sys.exit(1)
    }
    implicit val ctx: EvaluationContext = DefaultEvaluationContext()
    val readers: Map[String, Reader] = args.tail.map(arg => {
      // Splitting with limit 2 keeps any later '=' inside the file path; an argument with no '='
      // makes this pattern throw a MatchError.
      val Array(input, file) = arg.split("=", 2)
      input -> WeaveReader(new File(file), "UTF-8")
    }).toMap
    val (value, charset) = result.getResult().executable.write(JavaDataFormat.writer(None), readers, Map(), ctx)
    println(value)
  }
}
