/*
 * Supplies the codec used by the host-port acceptors: each getDecoder call returns a new
 * RtmpRequestDecoder, and each getEncoder call returns an adapter that forwards to its own new
 * RtmpResponseEncoder.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class RtmpCodecFactory implements ProtocolCodecFactory
{
	public ProtocolEncoder getEncoder() throws Exception
	{
		final RtmpResponseEncoder encoder = new RtmpResponseEncoder();
		// The anonymous adapter presents a ProtocolEncoder while every encode call goes to the one
		// encoder captured for this getEncoder call.
		return new ProtocolEncoderAdapter()
		{
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
			{
				encoder.encode(session, message, out);
			}
		};
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		return new RtmpRequestDecoder();
	}
}
