// This version loads no modules: these only carry what they are given (imports are ignored by the compiler).
package org.mule.weave.v2.parser.phase

trait ModuleLoader

case class ModuleLoaderManager(loaders: Seq[ModuleLoader])

case class ModuleParserManager(moduleLoaderManager: ModuleLoaderManager)
