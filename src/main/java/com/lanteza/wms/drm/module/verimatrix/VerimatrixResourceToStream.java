/*
 * A resource extended with the stream name, an index, a rotate interval and chunk counts. Equality
 * still uses only the inherited position id, so these fields do not affect it.
 */
package com.lanteza.wms.drm.module.verimatrix;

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
