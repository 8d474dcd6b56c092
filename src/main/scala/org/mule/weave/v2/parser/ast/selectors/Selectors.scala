package org.mule.weave.v2.parser.ast.selectors

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.WeaveLocation

/** A chain of selectors that gives null where a selection fails over null. */
case class NullSafeNode(selector: AstNode, loc: WeaveLocation) extends AstNode
case class ExistsSelectorNode(selectable: AstNode, loc: WeaveLocation) extends AstNode
