/*
 * Realigns MPEG-TS payload so the wrapped depacketizer receives whole transport packets that start
 * at a sync byte; all other calls pass straight through. handleRTPPacket first prepends any bytes
 * held back from the previous call. It then searches for a sync byte confirmed at each packet
 * stride and forwards the largest run of whole packets. The trailing partial packet is kept in
 * pendingBytes for the next call. Because pendingBytes carries state between calls, packets must
 * arrive in order and from one thread at a time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Bytes held from the previous call, or null; they are prepended to the next payload before
	 * the search.
	 */
	private byte[] pendingBytes = null;

	public RTPDePacketizerWrapperReChunkMPEGTS()
	{
		
	}
	
	public WMSProperties getProperties()
	{
		return this.dePacketizer.getProperties();
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer parent)
	{
		this.dePacketizer = parent;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(address, rtpTrack, data, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		boolean foundSync = false;
		if (pendingBytes != null)
		{
			// For example, 20 held bytes and 356 new bytes make one 376-byte buffer that is
			// scanned from index 0.
			byte[] extData = new byte[len + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, extData, 0, pendingBytes.length);
			System.arraycopy(data, offset, extData, pendingBytes.length, len);
			data = extData;
			offset = 0;
			len = extData.length;
			pendingBytes = null;
		}
		
		if (!foundSync)
		{
			for(int i=0;i<len;i++)
			{
				if (data[offset+i] == RTPDePacketizerMPEGTS.TS_SYNCBYTE)
				{
					// get the number of "spaces" to look for

					int lookAheadSpaces = (len-i)/RTPDePacketizerMPEGTS.TS_PACKETLEN;

					// A sync byte at 0 in an exact multiple of the packet length is accepted;
					// anywhere else at least three strides must fit, so a stray byte equal to the
					// sync value is less likely to be taken.
					if ((i == 0 && (len %RTPDePacketizerMPEGTS.TS_PACKETLEN) == 0) || lookAheadSpaces >= 3)
					{
						// check the ones we have
						boolean match = true;
						int pos = 0;
						for (int j = 0; j < lookAheadSpaces; j ++)
						{
							if (data[offset+i+pos] != RTPDePacketizerMPEGTS.TS_SYNCBYTE)
							{
								match = false;
								break;
							}
							pos += RTPDePacketizerMPEGTS.TS_PACKETLEN;
						}

						// The bytes before i are discarded, not held.
						if (match)
						{
							offset = offset+i;
							len = len - i;
							foundSync = true;
							break;
						}
					}
					else 
					{
						// Too little data after a mid-buffer sync byte to confirm it, so the whole
						// buffer is held for the next call and nothing is forwarded now.
						pendingBytes = new byte[len];
						System.arraycopy(data, offset, pendingBytes, 0, pendingBytes.length);
						len = 0;
						foundSync = true;
						break;
					}
				}
			}
			
			// No confirmed sync anywhere, so everything is held and combined with the next packet.
			if (!foundSync)
			{
				pendingBytes = new byte[len];
				System.arraycopy(data, offset, pendingBytes, 0, pendingBytes.length);
				len = 0;
			}
		}

		if (len >= RTPDePacketizerMPEGTS.TS_PACKETLEN)
		{
			// Holds back the trailing partial packet; with 188-byte packets, 400 bytes forwards
			// 376 and keeps 24.
			if (len % RTPDePacketizerMPEGTS.TS_PACKETLEN > 0)
			{
				pendingBytes = new byte[len % RTPDePacketizerMPEGTS.TS_PACKETLEN];
				System.arraycopy(data, offset + (len-pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				len -= pendingBytes.length;
			}
			
			dePacketizer.handleRTPPacket(address, rtpTrack, data, offset, len);
		}
		else if (len > 0)
		{
			// Less than one whole packet remains, so it is held instead of forwarded.
			pendingBytes = new byte[len];
			System.arraycopy(data, offset, pendingBytes, 0, pendingBytes.length);
		}

		if (pendingBytes != null)
		{
		}
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

}
