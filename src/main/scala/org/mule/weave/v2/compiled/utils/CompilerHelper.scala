/*
 * Finds the names of variables that a node uses but that are declared in an enclosing scope.
 */
package org.mule.weave.v2.compiled.utils

import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.parser.ast.{ AstNode, AstNodeHelper }
import org.mule.weave.v2.scope.{ ScopesNavigator, VariableScope }

object CompilerHelper {

  def calculateVariableDependenciesOf(node: AstNode, scopesNavigator: ScopesNavigator): Seq[String] = {
    // .get throws if the node has no scope.
    val scope = scopesNavigator.scopeOf(node).get
    val variableReferences = AstNodeHelper.collectChildrenWith(node, classOf[VariableReferenceNode])
    variableReferences.filter { variableReference =>
      scopesNavigator.resolveReference(variableReference) match {
        case Some(x) => {
          val declarationScope: VariableScope = scopesNavigator.scopeOf(x).get
          // A reference is kept only when its declaration's scope has a lower index than the
          // node's scope, for example declared at index 0 and used at index 2. References that
          // resolve to nothing are dropped.
          declarationScope.index < scope.index
        }
        case None => false
      }
    }.collect {
      case variableReference: VariableReferenceNode => variableReference.variable.name
    }.distinct
  }

}
