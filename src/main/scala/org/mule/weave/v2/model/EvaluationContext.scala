/*
 * Holds the state of one script run: a ServiceManager with the logging, settings and custom
 * services, a list of resources to close, and a flag for closing them when execution ends.
 * DefaultEvaluationContext keeps the list and the flag in mutable fields with no locking.
 * ServiceManager synchronizes custom service lookups and caches each answer by class.
 */
package org.mule.weave.v2.model

import java.util.ServiceLoader

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * What a running script holds: its services, and the resources to close when it ends.
 */
trait EvaluationContext {

  def serviceManager: ServiceManager

  def registerCloseable(closeable: AutoCloseable): Unit

  def shouldCloseAfterExecution: Boolean

  def closeAfterExecution(value: Boolean): Unit

  def close(): Unit
}

class DefaultEvaluationContext(val serviceManager: ServiceManager) extends EvaluationContext {

  private val closeables = mutable.ArrayBuffer[AutoCloseable]()
  /**
   * A new context closes its resources after execution unless closeAfterExecution(false) is
   * called.
   */
  private var closeAfter = true

  override def registerCloseable(closeable: AutoCloseable): Unit = closeables += closeable

  override def shouldCloseAfterExecution: Boolean = closeAfter

  override def closeAfterExecution(value: Boolean): Unit = closeAfter = value

  override def close(): Unit = {
    // The list is copied and cleared before closing, so a second call to close, or a close that
    // registers more resources, does not close the same resource twice.
    val toClose = closeables.toList
    closeables.clear()
    toClose.foreach(_.close())
  }
}

object DefaultEvaluationContext {
  /**
   * When no ServiceManager is implicitly in scope, each call builds a new one with new logging and
   * settings services.
   */
  def apply()(implicit serviceManager: ServiceManager = new ServiceManager()): EvaluationContext = new DefaultEvaluationContext(serviceManager)
}

class ServiceManager(val loggingService: LoggingService = new LoggingService, val settingsService: SettingsService = new SettingsService) {

  /**
   * One instance of each service registered through META-INF/services, made when first asked for.
   */
  private lazy val customServices: Seq[ServiceRegistration[_]] = ServiceLoader.load(classOf[ServiceRegistration[_]]).asScala.toList

  /**
   * Misses are cached too: a class with no registration maps to None, so the registrations are
   * searched only once per class.
   */
  private val instances = mutable.Map[Class[_], Option[Any]]()

  /**
   * Synchronized on the manager, so concurrent lookups of one class share a single cached result.
   */
  def lookupCustomService[T](service: Class[T]): Option[T] = synchronized {
    instances.getOrElseUpdate(service, customServices.find(_.service == service).map(_.implementation)).asInstanceOf[Option[T]]
  }
}

trait ServiceRegistration[T] {
  def service: Class[T]

  def implementation: T
}

class LoggingService

class SettingsService {
  val execution = new ExecutionSettings
}

class ExecutionSettings {
  /**
   * Off by default.
   */
  var disableExceptionHandlingOnDefaultOperator: Boolean = false
}
