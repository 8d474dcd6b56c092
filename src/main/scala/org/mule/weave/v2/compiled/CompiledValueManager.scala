/*
 * Decides whether bytecode-compiled function factories are used and, when enabled, looks a
 * function name up across every CompiledValueProvider the runtime's service provider registers.
 * The flag starts from a system property or environment variable and can be changed later through
 * setEnabled.
 */
package org.mule.weave.v2.compiled

import org.mule.weave.v2.core.env.WeaveRuntime
import java.util.logging.Logger

object CompiledValueManager {

  private val logger = Logger.getLogger(getClass.getName)

  @volatile private var _enabled: Boolean = computeInitialEnabled()

  private def computeInitialEnabled(): Boolean = {
    val sysProp = java.lang.Boolean.getBoolean("weave.bytecode.disabled")
    // Only "true" in any case or "1" disables; any other value or an unset variable leaves the
    // path enabled.
    val envVar  = Option(System.getenv("WEAVE_BYTECODE_DISABLED"))
      .exists(v => v.equalsIgnoreCase("true") || v == "1")
    val disabled = sysProp || envVar
    val source = if (sysProp) "-Dweave.bytecode.disabled" else if (envVar) "WEAVE_BYTECODE_DISABLED env var" else "default"
    logger.info(s"DataWeave bytecode-compiled function path is ${if (disabled) "DISABLED" else "ENABLED"} (source: $source)")
    !disabled
  }

  def enabled: Boolean = _enabled
  def setEnabled(value: Boolean): Unit = { _enabled = value }

  private lazy val modules: Seq[CompiledValueProvider] = {
    val registry = WeaveRuntime.getServiceProvider()
    registry.serviceImplementations(classOf[CompiledValueProvider])
  }

  def getFunctionValueFactory(name: String): Option[FunctionValueFactory] = {
    if (!_enabled) None
    else modules.map { m =>
      m.getCompiledFunctionFactory(name)
    }.find(c => c.nonEmpty).flatten
  }

}
