/*
 * Declares the contract a compiled mapping class fulfils: execute returns its result.
 */
package org.mule.weave.v2.compiled

import org.mule.weave.v2.model.values.Value

trait DWMapping {

  def execute(): Value[_]

}
