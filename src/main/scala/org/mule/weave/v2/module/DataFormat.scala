package org.mule.weave.v2.module

/**
 * A data format (such as a script read as data); R and W are its reader and writer settings.
 */
trait DataFormat[R, W]
