/*
 * Declares an abstract subclass of QuinaryFunctionValue that adds no members of its own.
 */
package org.mule.weave.v2.runtime.core.functions.collections

import org.mule.weave.v2.core.functions.QuinaryFunctionValue

abstract class AbstractQuinaryFunctionValue extends QuinaryFunctionValue {

}
