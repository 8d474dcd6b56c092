package org.mule.weave.v2.interpreted.module

import org.mule.weave.v2.module.DataFormat

/**
 * The data format of a script read as data (WeaveReader); it takes no settings.
 */
class WeaveDataFormat extends DataFormat[Unit, Unit]
