package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A serialized repeater item: a header (holder fields) and an optional data block, sent as one packet to the edge.
 */
public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
