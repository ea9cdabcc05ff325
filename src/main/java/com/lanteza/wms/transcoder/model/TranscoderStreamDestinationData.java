/*
 * Data-track destination that keeps only the inherited settings and the owning destination, and
 * returns fixed text from toString.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
    public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
    {
        this.destination = destination;
    }

    @Override
    public String toString()
    {
        return FileChunk.copyValueOf(11 * 7, "");
    }
}
