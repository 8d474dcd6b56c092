package org.mule.weave.v2.compiled

/**
 * This interface is used to mark a compiled value that needs a Frame instance to be evaluated.
 */

trait FrameAware {}
