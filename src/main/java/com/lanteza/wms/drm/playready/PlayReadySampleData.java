package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects per-sample PlayReady encryption info into fixed size buffers and tracks sample/subsample counts.
 */
public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 512 * 4;

	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int count = 0;
	private int size = 0;
	private int subSampleCount = 0;

	private byte[] buffer = null;
	private int bufferUsed = 0;

	private int ivLen = 16;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;

	/**
	 * Get a list of all RTPPacketFragment objects for the sample data.
	 */
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Returns total size of the data moved to the fragment list.
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * Number of samples added.
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Returns true if any added sample contains subsample info.
	 */
	public boolean isSubSamples()
	{
		return (subSampleCount > 0);
	}

	/**
	 * Moves the temp data buffer to the fragments list.
	 */
	public void flush()
	{
		if (bufferUsed > 0)
		{
			fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
			size += bufferUsed;
		}

		buffer = null;
		bufferUsed = 0;
	}

	/**
	 * Add a sample to the sample list.  Includes logic to add data to fragment list if sample data exceeds buffer size.
	 * @param sampleInfo Data object representing the sample data.
	 */
	public void add(PlayReadyEncryptionResult sampleInfo)
	{
		int sampleSize = sampleInfo.getSize();

		if (buffer == null || (bufferUsed + sampleSize > PLAYREADY_BUFFERSIZE))
		{
			if (buffer != null)
			{
				fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
				size += bufferUsed;
			}

			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferUsed = 0;
		}

		sampleInfo.getBytes(buffer, bufferUsed);
		bufferUsed += sampleSize;

		count++;
		if (sampleInfo.isSubSampleInfo())
			subSampleCount++;
	}

	/**
	 * Add a sample to the sample list.  Includes logic to add data to fragment list if sample data exceeds buffer size.
	 * @param ra Reader for the media file.
	 * @param trak Track the sample belongs to.
	 * @param sampleId Sample to read the info for; nothing is added if the track has no info for it.
	 */
	public void add(IRandomAccessReader ra, QTAtomtrak trak, long sampleId)
	{
		PlayReadySampleInfo sampleInfo = trak.getPlayReadySampleInfo(ra, sampleId);

		if (sampleInfo == null)
			return;

		int sampleSize = sampleInfo.getSize();

		if (buffer == null || (bufferUsed + sampleSize > PLAYREADY_BUFFERSIZE))
		{
			if (buffer != null)
			{
				fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
				size += bufferUsed;
			}

			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferUsed = 0;
		}

		sampleInfo.getBytes(buffer, bufferUsed);
		bufferUsed += sampleSize;

		count++;
		if (sampleInfo.isSubSampleInfo())
			subSampleCount++;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

}
