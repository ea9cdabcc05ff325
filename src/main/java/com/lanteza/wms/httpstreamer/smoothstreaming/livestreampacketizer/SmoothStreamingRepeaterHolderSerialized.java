/*
 * Gives the serialized form of a Smooth Streaming repeater holder its own type over
 * DvrRepeaterHolderSerialized, adding nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
