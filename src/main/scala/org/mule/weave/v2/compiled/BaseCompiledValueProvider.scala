/*
 * Declares an abstract base type that extends CompiledValueProvider and adds no members.
 */
package org.mule.weave.v2.compiled

abstract class BaseCompiledValueProvider extends CompiledValueProvider
