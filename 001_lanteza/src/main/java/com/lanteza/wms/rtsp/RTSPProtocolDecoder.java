package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Protocol decoder of an RTSP connection: hands every read on as a request message (type send) with the
 * bytes read as its body. RTSPRequestAdapter.service splits the bytes into RTSP requests (RFC 2326, 6)
 * and interleaved binary data ('$', channel, 16 bit length, RFC 2326, 10.12) and keeps what is not
 * complete yet for the next read.
 */
public class RTSPProtocolDecoder implements ProtocolDecoder
{
	private IVHost vhost = null;
	private int protocol = 0;
	private String sessionInfoKey = null;

	/**
	 * @param vhost virtual host of the port
	 * @param protocol protocol id given to the request messages
	 * @param sessionInfoKey session attribute under which the connection's RtmpSessionInfo is kept
	 */
	public RTSPProtocolDecoder(IVHost vhost, int protocol, String sessionInfoKey)
	{
		this.vhost = vhost;
		this.protocol = protocol;
		this.sessionInfoKey = sessionInfoKey;
	}

	public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		int len = in.remaining();
		if (len <= 0)
			return;
		byte[] data = new byte[len];
		in.get(data);

		RtmpSessionInfo sessionInfo = this.sessionInfoKey == null ? null : (RtmpSessionInfo)session.getAttribute(this.sessionInfoKey);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vhost == null ? null : this.vhost.getName(), this.protocol, false);
		request.setVHost(this.vhost);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setLastReadTime(System.currentTimeMillis());
		request.setBody(ByteBuffer.wrap(data));
		out.write(request);
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}

	public void dispose(IoSession session) throws Exception
	{
	}
}
