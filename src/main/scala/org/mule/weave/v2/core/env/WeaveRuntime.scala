package org.mule.weave.v2.core.env

import java.util.ServiceLoader

import scala.collection.JavaConverters._

object WeaveRuntime {
  private val serviceProvider = new ServiceProvider

  def getServiceProvider(): ServiceProvider = serviceProvider
}

/**
 * Finds the implementations registered under META-INF/services, a new instance of each per call.
 */
class ServiceProvider {
  def serviceImplementations[T](service: Class[T]): Seq[T] = ServiceLoader.load(service).asScala.toList
}
