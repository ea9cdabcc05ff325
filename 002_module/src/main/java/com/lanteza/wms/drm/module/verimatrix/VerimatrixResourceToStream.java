package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server resource of a stream: its name, the number of keys in the resource (positionCount),
 * the index of the stream within the resource, and how often keys rotate (rotateInterval milliseconds,
 * worked out into live and VOD chunk counts). Negative values mean "use the module's default".
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int index = -1;
	public int rotateInterval = -1;
	public int liveChunkCount = 0;
	public int vodChunkCount = 0;

	public VerimatrixResourceToStream()
	{
	}
}
