/*
 * Translates a parsed Weave AST, either a document or a module, into Java source with JCodeModel,
 * then compiles that source into a class. compile is the entry point. It declares the class and
 * its constructor, turns header directives into fields through compileHeader, and for documents
 * adds an execute method that returns the compiled root expression. compileExpression dispatches
 * on each node kind and returns a Java expression; as a side effect it may add static constant
 * fields, private helper methods or anonymous function classes to the class. All methods share one
 * code model, its counters and the literal caches, so every name generated by one instance is
 * unique within that model.
 */
package org.mule.weave.v2.compiled

import java.io.File
import java.util.UUID

import com.helger.jcodemodel.JExpr._
import com.helger.jcodemodel._
import org.mule.weave.v2.compiled.codegen._
import org.mule.weave.v2.compiled.utils.{CompilerHelper, JavaCodeCompiler}
import org.mule.weave.v2.grammar.{BinaryOpIdentifier, UnaryOpIdentifier}
import org.mule.weave.v2.model.values.{FunctionConstants, FunctionValue, Value}
import org.mule.weave.v2.model.{DefaultEvaluationContext, EvaluationContext, LoggingService, ServiceManager, SettingsService}
import org.mule.weave.v2.module.reader.FileHelper
import org.mule.weave.v2.parser.MessageCollector
import org.mule.weave.v2.parser.ast._
import org.mule.weave.v2.parser.ast.conditional.{DefaultNode, IfNode}
import org.mule.weave.v2.parser.ast.functions._
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.logical.{AndNode, OrNode}
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.operators.{BinaryOpNode, UnaryOpNode}
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.selectors.{ExistsSelectorNode, NullSafeNode}
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.structure.schema.{SchemaNode, SchemaPropertyNode}
import org.mule.weave.v2.parser.ast.types.{ObjectTypeNode, TypeReferenceNode, WeaveTypeNode}
import org.mule.weave.v2.parser.ast.variables.{NameIdentifier, VariableReferenceNode}
import org.mule.weave.v2.scope.ScopesNavigator

import scala.collection.mutable

import WeaveToJavaCompiler.CONTEXT_VAR

class WeaveToJavaCompiler(scopesNavigator: ScopesNavigator) {

  /**
   * Any name in this set gets an underscore prefix from toJavaValidIdentifier, so a script
   * variable called class becomes _class. The literals true, false and null are included as well.
   */
  val JAVA_KEYWORDS = Set[String]("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
    "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "null", "package", "private", "protected", "public", "return",
    "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while")

  /**
   * The one code model that every generator writes into; compile builds whatever it holds by then
   * into source files.
   */
  private val cm: JCodeModel = new JCodeModel()
  /**
   * Shared by number and string constants so their field names never collide: a first number gives
   * _CONSTANT_NUMBER_VALUE0, and a string after it gives _CONSTANT_STR_VALUE1.
   */
  private val constantCounter = Stream.from(0).iterator
  /**
   * Each counter supplies a growing suffix for one kind of generated helper method, so helpers
   * with the same prefix get distinct names.
   */
  private val usingMethodCounter = Stream.from(0).iterator
  private val matchCounter = Stream.from(0).iterator
  private val dispatcherCounter = Stream.from(0).iterator

  /**
   * These map the literal's source text to the name of its static field, so a literal repeated
   * anywhere in the script reuses one field. Because the key is the text, "1" and "1.0" get
   * separate fields.
   */
  private val numbersCache: mutable.Map[String, String] = mutable.Map()
  private val stringsCache: mutable.Map[String, String] = mutable.Map()

  /**
   * Each of these generators emits calls into runtime factory classes inside the same code model.
   */
  private val ValuesFactory = new ValuesFactoryCodeGenerator(cm)
  private val PatternsFactory = new PatternsFactoryCodeGenerator(cm)
  private val OperatorDispatcherHelper = new OperatorDispatcherFactoryCodeGenerator(cm)
  private val ValueToJava = new ValueToJavaCodeGenerator(cm)
  private val TypesFactory = new TypesFactoryCodeGenerator(cm)
  private val WeaveExpression = new ExpressionEvaluatorCodeBuilder(cm)
  private val FunctionInvoker = new FunctionInvokerCodeGenerator(cm)

  /**
   * A node kind that none of these cases covers fails with a MatchError while compiling. Any
   * fields or methods needed by the returned expression are added to weaveClass before it is
   * returned.
   */
  def compileExpression(weaveClass: JDefinedClass, body: AstNode): IJExpression = {
    body match {
      case StringNode(value, _) => compileStringNode(weaveClass, value)
      case NumberNode(value, _) => compileNumberNode(weaveClass, value)
      case BooleanNode(value, _) => compileBooleanNode(value)
      case NullNode(_) => ValuesFactory._null()
      case DateTimeNode(literalValue, _) => ValuesFactory.dateTime(literalValue)
      case TimeNode(literalValue, _) => ValuesFactory.time(literalValue)
      case LocalDateTimeNode(value, _) => ValuesFactory.localDateTime(value)
      case UriNode(value, _) => ValuesFactory.uri(value)
      case TimeZoneNode(literalValue, _) => ValuesFactory.timeZone(literalValue)
      case PeriodNode(literalValue, _) => ValuesFactory.period(literalValue)
      case RegexNode(literalValue, _) => ValuesFactory.regex(literalValue)
      case LocalDateNode(literalValue, format, _) => compileLocalDateNode(literalValue, format)
      case AndNode(lhs, rhs, _) => compileAndNode(weaveClass, lhs, rhs)
      case OrNode(lhs, rhs, _) => compileOrNode(weaveClass, lhs, rhs)
      case RangeNode(rangeStart, rangeEnd, _) => compileRangeNode(weaveClass, rangeStart, rangeEnd)
      case LocalTimeNode(literalValue, _) => ValuesFactory.localTime(literalValue)
      case ArrayNode(elements, _) => compileArrayNode(weaveClass, elements)
      case ObjectNode(elements, _) => compileObjectNode(weaveClass, elements)
      case KeyValuePairNode(key, value, _) => compileKeyValuePairNode(weaveClass, key, value)
      case KeyNode(keyName, ns, attr, _) => compileKeyNode(weaveClass, keyName, ns, attr)
      case AttributesNode(attrs, _) => compileAttributesNode(weaveClass, attrs)
      case NameNode(keyName, ns, _) => compileNameNode(weaveClass, keyName, ns)
      case NameValuePairNode(key, value, _) => compileNameValuePairNode(weaveClass, key, value)
      // This refers to the public field that compileHeader declares for a namespace directive with
      // the same prefix.
      case NamespaceNode(prefix, _) => JExpr.ref(toJavaValidIdentifier(prefix.name))
      case snode: WeaveTypeNode => compileWeaveTypeNode(weaveClass, snode)
      case SchemaNode(properties, _) => compileSchemaNode(weaveClass, properties)
      case VariableReferenceNode(variable, _) => compileReference(variable)
      case BinaryOpNode(opId, lhs, rhs, _) => compileBinaryOpNode(weaveClass, opId, lhs, rhs)
      case UnaryOpNode(opId, rhs, _) => compileUnaryOpNode(weaveClass, opId, rhs)
      case functionNode: FunctionNode => compileFunctionNode(weaveClass, functionNode.params, functionNode.body)
      case (ifNode: IfNode) => compileIfNode(weaveClass, ifNode)
      case FunctionCallNode(function, args, _) => compileFunctionCallNode(weaveClass, function, args)
      // The selector is compiled first and then wrapped; both wrappers also take the current
      // context reference.
      case NullSafeNode(selector, _) => WeaveExpression.nullSafe(compileExpression(weaveClass, selector), contextField)
      case ExistsSelectorNode(selectable, _) => WeaveExpression.exists(compileExpression(weaveClass, selectable), contextField)
      case StringInterpolationNode(elements, _) => compileStringInterpolation(weaveClass, elements)
      case DefaultNode(lhs, rhs, _) => compileDefault(weaveClass, lhs, rhs)
      case (pn@PatternMatcherNode(_, lhs, patterns, _)) => compilePatternNode(weaveClass, pn, lhs, patterns)
      case (un@UsingNode(vars, expr, _)) => compileUsingNode(weaveClass, vars, expr, un)
    }
  }

  /**
   * Because a chain of if/else-if statements cannot be written as a Java expression, the matcher
   * becomes a private method, matchN. Its first parameter is the matched value and the outer
   * variables it uses follow. The call to that method is the expression returned.
   */
  def compilePatternNode(weaveClass: JDefinedClass, pn: PatternMatcherNode, value: AstNode, patterns: PatternExpressionsNode): JInvocation = {
    // Generated methods cannot see the caller's locals, such as the parameters of an enclosing
    // function's call method. Each variable this helper reports is therefore passed in as a
    // parameter under its Java-safe name.
    val referencedVars = CompilerHelper.calculateVariableDependenciesOf(pn, scopesNavigator).map(toJavaValidIdentifier)

    // Names run match0, match1 and so on, across all matchers compiled by this instance.
    val method = weaveClass.method(JMod.PRIVATE, classOf[Value[_]], "match" + matchCounter.next())
    val matchedValue = method.param(classOf[Value[_]], "__matchedValue")
    referencedVars.foreach(refVar => {
      method.param(classOf[Value[_]], refVar)
    })
    val methodBody = method.body()

    // conditional stays null until the first non-default pattern. That pattern opens the if, and
    // each later pattern adds an else-if, so patterns are tested in source order and the first
    // match wins.
    var conditional: JConditional = null
    var hasDefault: Boolean = false
    patterns.patterns.foreach({
      case RegexPatternNode(pattern, name, function, _) =>
        // The regex is compiled twice: once to test the value, and once to build the match result
        // that is passed to the case body instead of the raw value.
        val conditionMatching = PatternsFactory.createRegexPattern(compileExpression(weaveClass, pattern)).invoke("matches").arg(JExpr.ref(matchedValue)).arg(contextField)
        if (conditional == null) {
          conditional = methodBody._if(conditionMatching)
        } else {
          conditional = conditional._elseif(conditionMatching)
        }
        val thenBlock = conditional._then()
        // The case body is wrapped in a one-parameter function named after the pattern's binding.
        // It is compiled as an anonymous function and called at once, so the body sees the matched
        // value under that name.
        thenBlock._return(FunctionInvoker.call(compileExpression(weaveClass, FunctionNode(FunctionParameters(Seq(FunctionParameter(name))), function)),
          Seq(PatternsFactory.regexMatch(JExpr.ref(matchedValue), compileExpression(weaveClass, pattern), contextField)), contextField))

      case TypePatternNode(pattern, name, function, _) =>
        val conditionMatching = PatternsFactory.createTypePattern(compileExpression(weaveClass, pattern)).invoke("matches").arg(JExpr.ref(matchedValue)).arg(contextField)
        if (conditional == null) {
          conditional = methodBody._if(conditionMatching)
        } else {
          conditional = conditional._elseif(conditionMatching)
        }
        val thenBlock = conditional._then()
        thenBlock._return(FunctionInvoker.call(compileExpression(weaveClass, FunctionNode(FunctionParameters(Seq(FunctionParameter(name))), function)),
          Seq(JExpr.ref(matchedValue)), contextField))

      case LiteralPatternNode(pattern, name, function, _) =>
        val conditionMatching = PatternsFactory.createLiteralPattern(compileExpression(weaveClass, pattern)).invoke("matches").arg(JExpr.ref(matchedValue)).arg(contextField)
        if (conditional == null) {
          conditional = methodBody._if(conditionMatching)
        } else {
          conditional = conditional._elseif(conditionMatching)
        }
        val thenBlock = conditional._then()
        thenBlock._return(FunctionInvoker.call(compileExpression(weaveClass, FunctionNode(FunctionParameters(Seq(FunctionParameter(name))), function)),
          Seq(JExpr.ref(matchedValue)), contextField))
      case ExpressionPatternNode(pattern, name, function, _) =>
        // The guard is wrapped as a function of the bound name too, so an expression like x > 3
        // can use the value under the name the pattern binds.
        val conditionMatching = PatternsFactory.createExpressionPattern(compileExpression(weaveClass, FunctionNode(FunctionParameters(Seq(FunctionParameter(name))), pattern))).invoke("matches").arg(JExpr.ref(matchedValue)).arg(contextField)
        if (conditional == null) {
          conditional = methodBody._if(conditionMatching)
        } else {
          conditional = conditional._elseif(conditionMatching)
        }
        val thenBlock = conditional._then()
        thenBlock._return(FunctionInvoker.call(compileExpression(weaveClass, FunctionNode(FunctionParameters(Seq(FunctionParameter(name))), function)),
          Seq(JExpr.ref(matchedValue)), contextField))
      // A default that comes first returns straight from the method body; otherwise its return
      // goes into the else of the chain.
      case DefaultPatternNode(function, name, _) =>
        (if (conditional == null) methodBody else conditional._else())._return(FunctionInvoker.call(compileExpression(weaveClass, FunctionNode(FunctionParameters(Seq(FunctionParameter(name))), function)),
          Seq(JExpr.ref(matchedValue)), contextField))
        hasDefault = true
      case _ =>
    })
    if (!hasDefault) {
      // If no default pattern was seen, a value that matches nothing reaches this else and throws
      // at run time.
      conditional._else()._throw(JExpr._new(cm.directClass(classOf[java.lang.RuntimeException].getName)).arg("Pattern with no default."))
    }
    // The arguments must follow the declared parameter order: the compiled matched value first,
    // then referencedVars in the same sequence.
    val invoke = JExpr.invoke(method)
    invoke.arg(compileExpression(weaveClass, value))
    referencedVars.foreach(refVar => {
      invoke.arg(JExpr.ref(refVar))
    })
    invoke
  }

  /**
   * Like a matcher, a using block becomes a private method, __usingN, that takes the outer
   * variables it depends on as parameters. The call to that method is the expression returned.
   */
  def compileUsingNode(weaveClass: JDefinedClass, vars: FunctionParameters, expr: AstNode, un: UsingNode): JInvocation = {
    val exprClosure = CompilerHelper.calculateVariableDependenciesOf(un, scopesNavigator).map(toJavaValidIdentifier)
    val method = weaveClass.method(JMod.PRIVATE, classOf[Value[_]], "__using" + usingMethodCounter.next())
    exprClosure.foreach(arg => {
      method.param(classOf[Value[_]], arg)
    })
    val methodBody = method.body()
    // Each binding becomes a local initialised from its defaultValue, in source order, so a later
    // binding can read an earlier one. A binding with no value fails on .get during compilation.
    vars.paramList.foreach(arg => {
      methodBody.decl(cm.directClass(classOf[Value[_]].getName), toJavaValidIdentifier(arg.variable.name), compileExpression(weaveClass, arg.defaultValue.get))
    })
    compileBlock(weaveClass, methodBody, expr)

    val methodCall = JExpr.invoke(method)
    exprClosure.foreach(arg => {
      methodCall.arg(JExpr.ref(arg))
    })
    methodCall
  }

  /**
   * Both bounds are converted to Java ints at run time before the range is built.
   */
  def compileRangeNode(weaveClass: JDefinedClass, start: AstNode, end: AstNode): IJExpression = {
    ValuesFactory.range(intExpression(weaveClass, start), intExpression(weaveClass, end))
  }

  /**
   * JOp.cor emits Java ||, so the right side is evaluated only when the left is false;
   * compileAndNode likewise uses && and evaluates the right side only when the left is true.
   */
  def compileOrNode(weaveClass: JDefinedClass, lhs: AstNode, rhs: AstNode): IJExpression = {
    ValuesFactory.bool(JOp.cor(booleanExpression(weaveClass, lhs), booleanExpression(weaveClass, rhs)))
  }

  def compileAndNode(weaveClass: JDefinedClass, lhs: AstNode, rhs: AstNode): IJExpression = {
    ValuesFactory.bool(JOp.cand(booleanExpression(weaveClass, lhs), booleanExpression(weaveClass, rhs)))
  }

  /**
   * A missing format is treated like an unknown one and produces a plain local date.
   */
  def compileLocalDateNode(literalValue: String, format: Option[LocalDateFormat]): IJExpression = {
    format.getOrElse(FromUnknownLocalDateFormat) match {
      case FromOrdinalLocalDateFormat =>
        ValuesFactory.localOrdinalDate(literalValue)
      case FromWeekLocalDateFormat =>
        ValuesFactory.localWeekDate(literalValue)
      case FromUnknownLocalDateFormat =>
        ValuesFactory.localDate(literalValue)
    }
  }

  def compileBooleanNode(value: String): IJExpression = {
    // Scala's toBoolean accepts "true" or "false" in any case and throws on anything else. Each
    // result maps to one of two shared values.
    if (value.toBoolean) ValuesFactory.booleanTrue() else ValuesFactory.booleanFalse()
  }

  def compileNumberNode(weaveClass: JDefinedClass, value: String): JFieldRef = {
    // On a cache miss, a private static field holding the number is added to the class; either
    // way, the expression returned is only a reference to that field.
    val varName = numbersCache.getOrElseUpdate(value, {
      val varName = s"_CONSTANT_NUMBER_VALUE${constantCounter.next()}"
      weaveClass.field(JMod.STATIC | JMod.PRIVATE, classOf[Value[_]], varName,
        ValuesFactory.number(value))
      varName
    })
    JExpr.ref(varName)
  }

  def compileStringNode(weaveClass: JDefinedClass, value: String): JFieldRef = {
    // Works like compileNumberNode, with its own cache and a different name prefix.
    val varName = stringsCache.getOrElseUpdate(value, {
      val varName = s"_CONSTANT_STR_VALUE${constantCounter.next()}"
      weaveClass.field(JMod.STATIC | JMod.PRIVATE, classOf[Value[_]], varName,
        ValuesFactory.string(value))
      varName
    })
    JExpr.ref(varName)
  }

  def compileDefault(weaveClass: JDefinedClass, lhs: AstNode, rhs: AstNode): IJExpression = {
    WeaveExpression.default(
      compileExpression(weaveClass, lhs),
      compileExpression(weaveClass, rhs), contextField)
  }

  /**
   * Literal pieces become Java string literals, and every other piece is converted to a String at
   * run time. For example, "a" followed by x emits "a" + toString(x) wrapped back into a string
   * value. An empty element list makes reduce throw.
   */
  def compileStringInterpolation(weaveClass: JDefinedClass, elements: Seq[AstNode]): JInvocation = {
    val parts: Seq[(IJExpression)] = elements.map({
      case StringNode(value, _) => JExpr.lit(value)
      case e => stringExpression(weaveClass, e)
    })
    val resultStringExpression: IJExpression = parts.reduce((a, b) => JOp.plus(a, b))
    ValuesFactory.string(resultStringExpression)
  }

  /**
   * Each of these helpers wraps a compiled value in a run-time conversion to a Java int or String,
   * using the current context.
   */
  def intExpression(weaveClass: JDefinedClass, astNode: AstNode) = {
    ValueToJava.toInt(compileExpression(weaveClass, astNode), contextField)
  }

  def stringExpression(weaveClass: JDefinedClass, astNode: AstNode) = {
    ValueToJava.toString(compileExpression(weaveClass, astNode), contextField)
  }

  /**
   * The operator is dispatched by its name; the operands are compiled first.
   */
  def compileUnaryOpNode(weaveClass: JDefinedClass, opId: UnaryOpIdentifier, rhs: AstNode): JInvocation = {
    OperatorDispatcherHelper.unaryOp(opId.name, compileExpression(weaveClass, rhs), contextField)
  }

  def compileBinaryOpNode(weaveClass: JDefinedClass, opId: BinaryOpIdentifier, lhs: AstNode, rhs: AstNode): JInvocation = {
    OperatorDispatcherHelper.binaryOp(opId.name, compileExpression(weaveClass, lhs), compileExpression(weaveClass, rhs), contextField)
  }

  def compileNameValuePairNode(weaveClass: JDefinedClass, key: AstNode, value: AstNode): JInvocation = {
    ValuesFactory.attr(compileExpression(weaveClass, key), compileExpression(weaveClass, value))
  }

  def compileFunctionCallNode(weaveClass: JDefinedClass, astNode: AstNode, args: FunctionCallParametersNode): JInvocation = {
    val functionExpression = compileExpression(weaveClass, astNode)
    FunctionInvoker.call(functionExpression, args.args.map(compileExpression(weaveClass, _)), contextField)
  }

  /**
   * Both branches are compiled, but the Java ternary evaluates only the chosen one at run time.
   */
  def compileIfNode(weaveClass: JDefinedClass, ifNode: IfNode): IJExpression = {
    JOp.cond(
      booleanExpression(weaveClass, ifNode.condition),
      compileExpression(weaveClass, ifNode.ifExpr),
      compileExpression(weaveClass, ifNode.elseExpr)
    )
  }

  /**
   * A function becomes an anonymous class instance passed to ValuesFactory.function along with
   * per-parameter metadata. Up to MAX_PARAMS parameters, it subclasses the WeaveFunction class
   * whose name ends in the arity (two parameters give WeaveFunction2) and takes each parameter as
   * a Value. Above that limit it subclasses plain WeaveFunction and reads its parameters from one
   * array.
   */
  def compileFunctionNode(weaveClass: JDefinedClass, params: FunctionParameters, funcBody: AstNode): JInvocation = {
    val paramsSize = params.paramList.size
    val clazz: JAnonymousClass = {
      if (paramsSize > FunctionConstants.MAX_PARAMS) {
        val result = cm.anonymousClass(cm.directClass(classOf[org.mule.weave.v2.model.values.WeaveFunction].getName))
        val method = result.method(JMod.PUBLIC, classOf[Value[_]], "call")
        val body = method.body()
        val paramsParam = method.param(classOf[Array[Value[_]]], "__params")
        params.paramList.zipWithIndex.foreach({
          case (param, index) =>
            // Each parameter is read from the array by position; the third parameter, for example,
            // reads __params[2]. This shape has no __ctx parameter, so context references here
            // resolve to the enclosing class field.
            body.decl(cm.directClass(classOf[Value[_]].getName), toJavaValidIdentifier(param.variable.name), paramsParam.component(index))
        })
        compileBlock(weaveClass, body, funcBody)
        result
      } else {
        val result = cm.anonymousClass(cm.directClass(classOf[org.mule.weave.v2.model.values.WeaveFunction].getName + params.paramList.size))
        val method = result.method(JMod.PUBLIC, classOf[Value[_]], "call")
        val body = method.body()
        // Because this parameter has the same name as CONTEXT_VAR, context references in the body
        // resolve to the context passed at call time, not to the class field.
        method.param(classOf[EvaluationContext], "__ctx")
        params.paramList.foreach(param => {
          method.param(classOf[Value[_]], toJavaValidIdentifier(param.variable.name))
        })
        compileBlock(weaveClass, body, funcBody)
        result
      }
    }
    // The metadata keeps each parameter's original script name rather than its Java-safe one. The
    // type and the default are compiled only when present.
    ValuesFactory.function(paramsSize, JExpr._new(clazz), params.paramList.map(param => {
      val compiledType = param.wtype.map(wtype => compileExpression(weaveClass, wtype))
      val compiledDefaultArg = param.defaultValue.map(defValue => {
        compileExpression(weaveClass, defValue)
      })
      ValuesFactory.functionParameter(param.variable.name, compiledType, compiledDefaultArg)
    }))

  }

  /**
   * Only the property names class, format, locale and unit change the schema. The value of any
   * other property is still compiled but then dropped.
   */
  def compileSchemaNode(weaveClass: JDefinedClass, properties: Seq[SchemaPropertyNode]): IJExpression = {
    val schema = TypesFactory.schema()
    properties.foreach(property => {
      val value = compileExpression(weaveClass, property.value)
      property.name.literalValue match {
        case "class" => schema.withClass(value)
        case "format" => schema.withFormat(value)
        case "locale" => schema.withLocale(value)
        case "unit" => schema.withUnit(value)
        case _ =>
      }
    })
    schema.expression
  }

  /**
   * Other type node kinds reaching this match fail with a MatchError.
   */
  def compileWeaveTypeNode(weaveClass: JDefinedClass, wtn: WeaveTypeNode): IJExpression = {
    wtn match {
      case ObjectTypeNode(elements, asSchema, _) =>
        // An object type resolves to the system module's object member.
        var typeRef: IJExpression = moduleReference(systemModule(), "object")
        if (asSchema.isDefined) {
          typeRef = compileTypeWithSchema(typeRef, weaveClass, asSchema)
        }
        typeRef
      // A reference that the scope resolves becomes a plain reference to the script's own field
      // for that name.
      case typeReference@TypeReferenceNode(variable, asSchema, _) =>
        // A name the script does not declare is a built-in type.
        var typeRef: IJExpression = if (scopesNavigator.resolveReference(typeReference).isDefined) compileReference(variable) else moduleReference(systemModule(), variable.name)
        if (asSchema.isDefined) {
          typeRef = compileTypeWithSchema(typeRef, weaveClass, asSchema)
        }
        typeRef
    }
  }

  /**
   * Callers check asSchema.isDefined first, since .get throws on None.
   */
  def compileTypeWithSchema(typeRef: IJExpression, weaveClass: JDefinedClass, asSchema: Option[SchemaNode]) = {
    ValuesFactory._type(typeRef, ValuesFactory.schema(compileExpression(weaveClass, asSchema.get)))
  }

  /**
   * The key name has to be a literal; any other node fails with a MatchError. The namespace is
   * compiled only when present.
   */
  def compileNameNode(weaveClass: JDefinedClass, keyName: AstNode, ns: Option[AstNode]): JInvocation = {
    keyName match {
      case literalNode: LiteralValueAstNode =>
        if (ns.isDefined) {
          ValuesFactory.key(ValuesFactory.qName(literalNode.literalValue, compileExpression(weaveClass, ns.get)))
        } else {
          ValuesFactory.key(ValuesFactory.qName(literalNode.literalValue))
        }
    }
  }

  /**
   * Attributes are built statically only when every element is a name-value pair with no
   * condition. One conditional pair, or any other node such as a spread expression, switches the
   * whole set to the dynamic builder.
   */
  def compileAttributesNode(weaveClass: JDefinedClass, attrs: Seq[AstNode]): IJExpression = {
    val isDynamic = attrs.exists({
      case namePair: NameValuePairNode => namePair.cond.isDefined
      case _ => true
    })
    if (isDynamic) {
      var attributesInvoke: DynamicAttrsBuilder = ValuesFactory.dynamicAttrs()
      attrs.foreach({
        case namePair: NameValuePairNode if (namePair.cond.isDefined) =>
          // The condition is compiled to a Java boolean, so the attribute is added only when it
          // holds at run time.
          attributesInvoke = attributesInvoke.addConditional(compileExpression(weaveClass, namePair), booleanExpression(weaveClass, namePair.cond.get))
        case namePair: NameValuePairNode =>
          attributesInvoke = attributesInvoke.add(compileExpression(weaveClass, namePair))
        case attr: AstNode =>
          attributesInvoke = attributesInvoke.addAll(compileExpression(weaveClass, attr))
      })
      attributesInvoke.expression
    } else {
      ValuesFactory.staticAttrs(attrs.map(attr => compileExpression(weaveClass, attr)))
    }
  }

  /**
   * Works like compileNameNode, except the key may also carry compiled attributes.
   */
  def compileKeyNode(weaveClass: JDefinedClass, keyName: AstNode, ns: Option[AstNode], attrs: Option[AstNode]): JInvocation = {
    keyName match {
      case literalNode: LiteralValueAstNode =>
        val qName = if (ns.isDefined) {
          ValuesFactory.qName(literalNode.literalValue, compileExpression(weaveClass, ns.get))
        } else {
          ValuesFactory.qName(literalNode.literalValue)
        }
        if (attrs.isDefined) {
          ValuesFactory.key(qName, compileExpression(weaveClass, attrs.get))
        } else {
          ValuesFactory.key(qName)
        }
    }
  }

  def compileKeyValuePairNode(weaveClass: JDefinedClass, key: AstNode, value: AstNode): JInvocation = {
    ValuesFactory.keyValuePair(compileExpression(weaveClass, key), compileExpression(weaveClass, value))
  }

  /**
   * Follows the same rule as attributes: a conditional pair or any non-pair element makes the
   * object dynamic.
   */
  def compileObjectNode(weaveClass: JDefinedClass, elements: Seq[AstNode]): IJExpression = {
    val isDynamic = elements.exists({
      case keyValuePair: KeyValuePairNode => keyValuePair.cond.isDefined
      case _ => true
    })
    if (isDynamic) {
      var objectCall: DynamicObjectBuilder = ValuesFactory.dynamicObject()
      elements.foreach({
        case keyValuePair: KeyValuePairNode if (keyValuePair.cond.isDefined) =>
          objectCall.addConditional(compileExpression(weaveClass, keyValuePair), booleanExpression(weaveClass, keyValuePair.cond.get))
        case keyValuePair: KeyValuePairNode =>
          objectCall.add(compileExpression(weaveClass, keyValuePair))
        case element: AstNode =>
          objectCall = objectCall.addAll(compileExpression(weaveClass, element))
      })
      objectCall.expression
    } else {
      ValuesFactory.staticObject(elements.map(element => compileExpression(weaveClass, element)))
    }

  }

  /**
   * Only a conditional element makes an array dynamic, whatever the other elements are.
   */
  def compileArrayNode(weaveClass: JDefinedClass, nodes: Seq[AstNode]): IJExpression = {
    val isDynamic = nodes.exists({
      case _: ConditionalNode => true
      case _ => false
    })
    if (isDynamic) {
      var arrayCall: DynamicArrayBuilder = ValuesFactory.dynamicArray()
      nodes.foreach({
        case conditionalNode: ConditionalNode =>
          arrayCall = arrayCall.addConditional(compileExpression(weaveClass, conditionalNode.value), booleanExpression(weaveClass, conditionalNode.cond))
        case value: AstNode =>
          arrayCall = arrayCall.add(compileExpression(weaveClass, value))

      })
      arrayCall.expression
    } else {
      ValuesFactory.staticArray(nodes.map(compileExpression(weaveClass, _)))
    }
  }

  /**
   * Variables are referenced by their Java-safe names, matching the names used when their fields,
   * parameters or locals were declared.
   */
  def compileReference(variable: NameIdentifier): JFieldRef = {
    JExpr.ref(toJavaValidIdentifier(variable.name))
  }

  /**
   * Strips one leading colon, then adds an underscore prefix if the result is a Java keyword. For
   * example, ":class" becomes "_class", while "::x" becomes ":x".
   */
  def toJavaValidIdentifier(name: String): String = {
    val validName = if (name.startsWith(":")) {
      name.substring(1)
    } else {
      name
    }
    if (JAVA_KEYWORDS.contains(validName)) {
      s"_${validName}"
    } else {
      validName
    }
  }

  /**
   * Module members are reached as method calls named after the member.
   */
  def moduleReference(module: IJExpression, name: String): JInvocation = {
    module.invoke(toJavaValidIdentifier(name))
  }

  def systemModule(): IJExpression = {
    // A Scala object compiles to a class whose name ends in $ and holds its singleton in the
    // static MODULE$ field; this expression reads that field.
    cm.directClass("org.mule.weave.v2.runtime.system.SystemModule$").staticRef(WeaveToJavaCompiler.MODULE_REF)
  }

  def booleanExpression(weaveClass: JDefinedClass, condition: AstNode) = {
    ValueToJava.toBoolean(compileExpression(weaveClass, condition), contextField)
  }

  /**
   * This emits the bare name __ctx, which Java resolves to whichever variable is in scope: a
   * function's call parameter or else the class field.
   */
  def contextField(): JFieldRef = {
    ref(CONTEXT_VAR)
  }

  def toPrefixVariableName(prefix: String): String = {
    s"__PREFIX__${prefix}"
  }

  /**
   * An if at the tail becomes Java if/else statements, recursively, instead of nested ternaries.
   * Any other node is returned, so every path ends in a return.
   */
  def compileBlock(weaveClass: JDefinedClass, block: JBlock, astNode: AstNode) {
    astNode match {
      case ifNode: IfNode =>
        val _if = block._if(booleanExpression(weaveClass, ifNode.condition))
        compileBlock(weaveClass, _if._then(), ifNode.ifExpr)
        compileBlock(weaveClass, _if._else(), ifNode.elseExpr)
      case body =>
        block._return(compileExpression(weaveClass, body))
    }
  }

  def compileBody(weaveClass: JDefinedClass, body: AstNode) = {
    // Only documents get this method; its name and signature are what the class offers through
    // DWMapping.
    val executeMethod = weaveClass.method(JMod.PUBLIC, classOf[Value[_]], "execute")
    val executeMethodBody = executeMethod.body()
    executeMethodBody._return(compileExpression(weaveClass, body))
  }

  /**
   * Functions and vars become public non-final fields assigned in the constructor in directive
   * order, so a later one can use an earlier one. Namespaces and types become final fields with
   * initialisers, and Java runs those before the constructor body's assignments. Imports, output,
   * version and any other directive generate nothing.
   */
  def compileHeader(weaveClass: JDefinedClass, constructorBody: JBlock, directives: Seq[AstNode]) = {
    (directives)
      .foreach({
        case importNode: ImportDirective =>
        //Nothing To Do
        case functionNode: FunctionDirectiveNode =>
          val field = weaveClass.field(JMod.PUBLIC, classOf[Value[_]], toJavaValidIdentifier(functionNode.variable.name))
          constructorBody.assign(field, compileExpression(weaveClass, functionNode.literal))
        case namespaceNode: NamespaceDirective =>
          val namespaceInvoke = ValuesFactory.namespace(namespaceNode.prefix.name, namespaceNode.uri.literalValue)
          weaveClass.field(JMod.PUBLIC | JMod.FINAL, classOf[org.mule.weave.v2.model.structure.Namespace], toJavaValidIdentifier(namespaceNode.prefix.name), namespaceInvoke)
        case typeNode: TypeDirective =>
          weaveClass.field(JMod.PUBLIC | JMod.FINAL, classOf[org.mule.weave.v2.model.values.TypeValue], toJavaValidIdentifier(typeNode.variable.name), compileExpression(weaveClass, typeNode.typeExpression))
        case varNode: VarDirective =>
          val field = weaveClass.field(JMod.PUBLIC, classOf[Value[_]], toJavaValidIdentifier(varNode.variable.name))
          constructorBody.assign(field, compileExpression(weaveClass, varNode.value))
        case OutputDirective(_, _) =>
        //Ignore for now
        case VersionDirective(_, _) =>
        //Ignore for now
        case _ =>

      })
  }

  def compile(fullQN: String, astNode: AstNode, messageCollector: MessageCollector): Option[Class[_]] = {
    // The keyword check applies to the whole qualified name, not to each of its segments.
    val weaveClass = cm._class(toJavaValidIdentifier(fullQN))
    val constructor = weaveClass.constructor(JMod.PUBLIC)
    astNode match {
      case document: DocumentNode =>
        weaveClass._implements(classOf[DWMapping])
        val inputs: Seq[String] = document.header.directives
          .flatMap({
            case InputDirective(variable, _, _) =>
              Some(variable.name)
            case _ => None
          })
        // Within this case this local shadows the contextField method; both name the same __ctx
        // field.
        val contextField = weaveClass.field(JMod.PRIVATE, classOf[EvaluationContext], CONTEXT_VAR)
        val mapParam = constructor.param(classOf[java.util.Map[String, Value[_]]], "values")
        val contextParam = constructor.param(classOf[EvaluationContext], "ctx")
        // The context must be stored first, because the assignments compileHeader appends below
        // use __ctx.
        constructor.body().assign(contextField, contextParam)
        inputs.foreach(input => {
          // Each input is taken from the map by its script name and cast to Value; a key missing
          // from the map leaves the field null.
          val field = weaveClass.field(JMod.PRIVATE, classOf[Value[_]], toJavaValidIdentifier(input))
          constructor.body().assign(field, cast(cm.ref(classOf[Value[_]]), mapParam.invoke("get").arg(input)))
        })

        compileHeader(weaveClass, constructor.body(), document.header.directives)
        compileBody(weaveClass, document.root)
      case moduleNode: ModuleNode =>
        // MODULE$ makes the module when its class loads, before any caller's context exists: it gets one of its own.
        val serviceManager = _new(cm.ref(classOf[ServiceManager])).arg(_new(cm.ref(classOf[LoggingService]))).arg(_new(cm.ref(classOf[SettingsService])))
        // The module's context is created in a field initialiser, so it exists before any
        // constructor assignment that uses it.
        weaveClass.field(JMod.PRIVATE, classOf[EvaluationContext], CONTEXT_VAR, _new(cm.ref(classOf[DefaultEvaluationContext])).arg(serviceManager))
        // The public static field added next holds a module instance under MODULE$, the same
        // convention systemModule reads from SystemModule$.
        compileHeader(weaveClass, constructor.body(), moduleNode.elements)
        //Static field that holds the module instance
        weaveClass.field(JMod.PUBLIC | JMod.STATIC, weaveClass, WeaveToJavaCompiler.MODULE_REF, _new(weaveClass)).javadoc().append(s"Module reference for ${moduleNode.name}")
    }
    // A random folder name keeps concurrent compilations from writing into each other's source
    // trees.
    val srcFolder = new File(FileHelper.tmpdir(), UUID.randomUUID().toString)
    srcFolder.mkdirs()
    cm.build(srcFolder)
    try {
      // The first entry written under the folder is handed to the Java compiler. The finally block
      // deletes the folder whether compilation succeeds or throws.
      new JavaCodeCompiler().compile(srcFolder.listFiles()(0), messageCollector)
    } finally {
      FileHelper.deleteDirectory(srcFolder)
    }
  }
}

/**
 * MODULE_REF follows the Scala singleton field name, so compiled modules are reached the same way
 * as SystemModule$. CONTEXT_VAR is the one name used for both the context field and function call
 * parameters.
 */
object WeaveToJavaCompiler {

  def MODULE_REF = "MODULE$"

  def CONTEXT_VAR = "__ctx"
}
