/*
 * Compiles one Java source file in memory with the system compiler and loads the resulting
 * classes. compile reads the file and wraps its text in a SourceFile. It then runs a task whose
 * FileManager captures every class the compiler writes in an in-memory ClassFile. Diagnostics
 * reach the MessageCollector through CompilerReportListener. After a successful run, one shared
 * CompilerClassLoader defines all captured classes, and the class named after the file's base name
 * is returned.
 */
package org.mule.weave.v2.compiled.utils

import org.mule.weave.v2.module.reader.FileHelper
import org.mule.weave.v2.parser.{Message, MessageCollector}
import org.mule.weave.v2.parser.location.UnknownLocation

import java.io._
import java.net.URI
import java.util
import java.util.{Collections, Locale}
import javax.tools.JavaFileObject.Kind
import javax.tools._
import scala.collection.JavaConverters._
import scala.io.Source

class JavaCodeCompiler {

  private val CLASSPATH = System.getProperty("java.class.path")
  /**
   * This is null when the runtime provides no system compiler, and then the calls below fail.
   */
  private val compiler = ToolProvider.getSystemJavaCompiler
  private val standardJavaFileManager = compiler.getStandardFileManager(null, null, null)
  /**
   * The loader is shared across calls, so a later compile that produces an already defined class
   * name makes defineClass throw LinkageError.
   */
  private val compilerClassLoader = new CompilerClassLoader(getClass.getClassLoader)

  def compile(javaFile: File, messageCollector: MessageCollector): Option[Class[_]] = {
    val source = Source.fromFile(javaFile)
    val compilationUnits = try Collections.singletonList(new SourceFile(javaFile.toURI, source.mkString)) finally source.close()
    val fileManager = new FileManager(standardJavaFileManager)
    val output = new StringWriter()
    // -g keeps debug info and -proc:none skips annotation processing. The classpath is this JVM's
    // own, so generated code can refer to runtime classes.
    val task = compiler.getTask(output, fileManager, new CompilerReportListener(messageCollector),
      util.Arrays.asList("-g", "-proc:none", "-classpath", CLASSPATH), null, compilationUnits)

    if (task.call()) {
      val classCount = fileManager.output.size()
      if (classCount > 0) {
        val loadedClasses = fileManager.output.asScala.map(fileClass => {
          (fileClass.getName -> compilerClassLoader.loadCustomClass(fileClass.getName, fileClass.outputStream.toByteArray))
        }).toMap[String, Class[_]]
        // Nested or extra classes are defined too, but only the class matching the base name is
        // returned, for example Foo for Foo.java. The result is None when no such class exists.
        loadedClasses.get(FileHelper.baseName(javaFile))
      } else {
        None
      }
    } else {
      None
    }
  }

  private def toUri(path: String) = new URI(null, null, path, null)
}

class SourceFile(val fileUri: URI, val contents: String) extends SimpleJavaFileObject(fileUri, Kind.SOURCE) {
  override def getName = fileUri.getRawSchemeSpecificPart

  /**
   * This accepts any name, so the source compiles whatever public class it declares.
   */
  override def isNameCompatible(simpleName: String, kind: Kind) = true

  @throws[IOException]
  override def getCharContent(ignoreEncodingErrors: Boolean): CharSequence = contents
}

private class ClassFile(val classUri: URI) extends SimpleJavaFileObject(classUri, Kind.CLASS) {
  val outputStream = new ByteArrayOutputStream

  override def getName = classUri.getRawSchemeSpecificPart

  @throws[IOException]
  override def openOutputStream(): OutputStream = outputStream
}

class CompilerReportListener(messageCollector: MessageCollector) extends DiagnosticListener[JavaFileObject] {

  override def report(diagnostic: Diagnostic[_ <: JavaFileObject]): Unit = {
    // Every non-error kind, notes included, becomes a warning, and the position appears only in
    // the message text.
    if (diagnostic.getKind == Diagnostic.Kind.ERROR) {
      messageCollector.addErrorMessage(new Message(s"${diagnostic.getMessage(Locale.getDefault)} at ${diagnostic.getLineNumber}:${diagnostic.getColumnNumber}"), UnknownLocation)
    } else {
      messageCollector.addWarningMessage(new Message(s"${diagnostic.getMessage(Locale.getDefault)} at ${diagnostic.getLineNumber}:${diagnostic.getColumnNumber}"), UnknownLocation)
    }
  }
}

private class FileManager(val target: StandardJavaFileManager) extends ForwardingJavaFileManager[StandardJavaFileManager](target) {
  val output = new util.ArrayList[ClassFile]

  override def getJavaFileForOutput(location: JavaFileManager.Location, className: String, kind: Kind, sibling: FileObject): JavaFileObject = {
    val file = new ClassFile(toUri(className))
    output.add(file)
    file
  }

  private def toUri(path: String) = new URI(null, null, path, null)
}
