package org.mule.weave.v2.scope

import java.util.IdentityHashMap

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.functions.{ FunctionNode, FunctionParameter, FunctionParameters, UsingNode }
import org.mule.weave.v2.parser.ast.header.directives.{ FunctionDirectiveNode, InputDirective, TypeDirective, VarDirective }
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.types.TypeReferenceNode
import org.mule.weave.v2.parser.ast.variables.{ NameIdentifier, VariableReferenceNode }

import scala.collection.mutable

/** A scope's index is larger than that of every scope around it; the header's scope is 0. */
class VariableScope(val index: Int, val parent: Option[VariableScope]) {
  private[scope] val values = mutable.Map[String, NameIdentifier]()
  private[scope] val types = mutable.Map[String, NameIdentifier]()

  def resolve(name: String, inTypes: Boolean): Option[NameIdentifier] =
    (if (inTypes) types else values).get(name).orElse(parent.flatMap(_.resolve(name, inTypes)))
}

/**
 * The scopes of a document or module. A function, a `using` and a `match` each open a scope (and every case of a match
 * one more inside it); scopeOf such a node gives the scope it opens, scopeOf a declaring name the scope it declares in.
 */
class ScopesNavigator(root: AstNode) {
  private val scopes = new IdentityHashMap[AstNode, VariableScope]()
  private val references = new IdentityHashMap[AstNode, NameIdentifier]()
  private var count = 0

  walk(root, open(None))

  def scopeOf(node: AstNode): Option[VariableScope] = Option(scopes.get(node))

  /** The name that declares a VariableReferenceNode (or, for a TypeReferenceNode, the `type` directive's name). */
  def resolveReference(node: AstNode): Option[NameIdentifier] = Option(references.get(node))

  private def open(parent: Option[VariableScope]): VariableScope = {
    val scope = new VariableScope(count, parent)
    count += 1
    scope
  }

  private def declare(scope: VariableScope, name: NameIdentifier, isType: Boolean = false): Unit = {
    (if (isType) scope.types else scope.values)(name.name) = name
    scopes.put(name, scope)
  }

  private def declareParams(params: Seq[FunctionParameter], outer: VariableScope, inner: VariableScope): Unit = params.foreach { p =>
    scopes.put(p, inner)
    p.wtype.foreach(walk(_, outer))
    p.defaultValue.foreach(walk(_, inner))
    declare(inner, p.variable)
  }

  /** A function or a `using` opens a scope that holds its parameters and its body. */
  private def walkWithParams(node: AstNode, params: FunctionParameters, body: AstNode, scope: VariableScope): Unit = {
    val inner = open(Some(scope))
    scopes.put(node, inner)
    scopes.put(params, inner)
    declareParams(params.paramList, scope, inner)
    walk(body, inner)
  }

  private def walkHeader(node: AstNode, directives: Seq[AstNode], scope: VariableScope): Unit = {
    directives.foreach {
      case d: InputDirective => declare(scope, d.variable)
      case d: VarDirective => declare(scope, d.variable)
      case d: FunctionDirectiveNode => declare(scope, d.variable)
      case d: TypeDirective => declare(scope, d.variable, isType = true)
      case _ =>
    }
    scopes.put(node, scope)
    node.children().foreach(walk(_, scope))
  }

  private def walk(node: AstNode, scope: VariableScope): Unit = node match {
    case d: DocumentNode => walkHeader(d, d.header.directives, scope)
    case m: ModuleNode => walkHeader(m, m.elements, scope)
    case ref: VariableReferenceNode =>
      scopes.put(ref, scope)
      scope.resolve(ref.variable.name, inTypes = false).foreach(references.put(ref, _))
    case ref: TypeReferenceNode =>
      scopes.put(ref, scope)
      scope.resolve(ref.variable.name, inTypes = true).foreach(references.put(ref, _))
      ref.asSchema.foreach(walk(_, scope))
    case f: FunctionNode => walkWithParams(f, f.params, f.body, scope)
    case u: UsingNode => walkWithParams(u, u.assignments, u.expr, scope)
    case m: PatternMatcherNode =>
      val inner = open(Some(scope)) // before the lhs, so names declared in the lhs are not outer to the match
      walk(m.lhs, scope)
      scopes.put(m, inner)
      scopes.put(m.patterns, inner)
      m.patterns.patterns.foreach { p =>
        val caseScope = open(Some(inner))
        scopes.put(p, caseScope)
        p match {
          case DefaultPatternNode(function, name, _) => declare(caseScope, name); walk(function, caseScope)
          case c: RegexPatternNode => walkCase(c.pattern, c.name, c.function, caseScope)
          case c: TypePatternNode => walkCase(c.pattern, c.name, c.function, caseScope)
          case c: LiteralPatternNode => walkCase(c.pattern, c.name, c.function, caseScope)
          case c: ExpressionPatternNode => walkCase(c.pattern, c.name, c.function, caseScope)
          case other => walk(other, caseScope)
        }
      }
    case name: NameIdentifier => if (!scopes.containsKey(name)) scopes.put(name, scope)
    case _ =>
      scopes.put(node, scope)
      node.children().foreach(walk(_, scope))
  }

  private def walkCase(pattern: AstNode, name: NameIdentifier, function: AstNode, scope: VariableScope): Unit = {
    declare(scope, name)
    walk(pattern, scope)
    walk(function, scope)
  }
}
