/*
 * Specializes the shared compiled value provider base, identifying itself with the fixed name
 * "wlang".
 */
package org.mule.weave.v2.wlang

import org.mule.weave.v2.compiled.BaseCompiledValueProvider

class WlangCompiledValueProvider extends BaseCompiledValueProvider {
  override def name(): String = "wlang"
}
