package org.mule.weave.v2.interpreted

/**
 * The frame of a running function, handed to functions that need one (FrameAware); this version
 * has no interpreter, so a frame holds nothing yet.
 */
class Frame
