/*
 * Opens outbound TCP sessions for a virtual host through one lazily built MINA socket connector
 * and one shared connector config. The config's filter chain carries a codec. Its decoder wraps
 * each received chunk of bytes, as is, into a send-type RtmpRequestMessage with no header. Its
 * encoder writes raw ByteBuffers or the body of an RtmpResponseMessage. Callers pass their own
 * IoHandlerAdapter to connect, so decoded messages reach that handler.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	public static final String CODEC_FILTER_NAME = "netConnectionCodec";

	private VHost vHost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public NetConnectionConnection(VHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * Builds the connector and its config together on first use; it is synchronized so concurrent
	 * first connects share one instance. The processor count and executor come from the virtual
	 * host's media caster settings and thread pool.
	 */
	private final synchronized SocketConnector getConnector()
	{
		if (this.connector == null)
		{
			this.connector = new SocketConnector(this.vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), this.vHost.getThreadPool().getExecutor());
			this.connectorConfig = new SocketConnectorConfig();
			this.vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(this.connectorConfig);
			// The codec is added only here, once, so every session opened with this config gets
			// the same framing.
			this.connectorConfig.getFilterChain().addLast(CODEC_FILTER_NAME, new ProtocolCodecFilter(new CodecFactory(this.vHost.getName())));
		}
		return this.connector;
	}

	/**
	 * Blocks until the connect attempt finishes and returns the session, or null when it fails
	 * with a RuntimeIOException, which is logged.
	 */
	public IoSession connect(IoHandlerAdapter ioHandler, String serverAddress, int serverPort, int timeout)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			// The timeout is given in milliseconds but set in whole seconds, at least 1: 2500
			// becomes 2 and 500 becomes 1. Zero or less keeps whatever timeout the shared config
			// already holds, possibly one set by an earlier call.
			if (timeout > 0)
				this.connectorConfig.setConnectTimeout(Math.max(1, timeout / 1000));
			ConnectFuture future = connector.connect(new InetSocketAddress(serverAddress, serverPort), ioHandler, this.connectorConfig);
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).error("NetConnectionConnection.connect: " + serverAddress + ":" + serverPort + ": " + ex.toString());
		}
		return session;
	}

	/**
	 * Returns a new encoder and decoder on each request, and each decoder is tagged with the
	 * virtual host name.
	 */
	static class CodecFactory implements ProtocolCodecFactory
	{
		private String vhostName = null;

		CodecFactory(String vhostName)
		{
			this.vhostName = vhostName;
		}

		public ProtocolEncoder getEncoder()
		{
			return new Encoder();
		}

		public ProtocolDecoder getDecoder()
		{
			return new Decoder(this.vhostName);
		}
	}

	static class Decoder extends ProtocolDecoderAdapter
	{
		private String vhostName = null;

		Decoder(String vhostName)
		{
			this.vhostName = vhostName;
		}

		/**
		 * Does no framing: all readable bytes become one message, so message boundaries follow
		 * network reads. An empty buffer produces nothing.
		 */
		public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
		{
			int len = in.remaining();
			if (len <= 0)
				return;
			byte[] bytes = new byte[len];
			in.get(bytes);

			RtmpRequestMessage message = new RtmpRequestMessage(null, this.vhostName, 1, false);
			message.setType(RtmpRequestMessage.REQTYPE_SEND);
			message.setBody(ByteBuffer.wrap(bytes));
			// A header length of 0 and a content length covering the whole array let
			// NetConnectionAdapter.service copy the full body from position 0.
			message.setHeaderLength(0);
			message.setContentLength(len);
			message.setLastReadTime(System.currentTimeMillis());
			out.write(message);
		}
	}

	static class Encoder extends ProtocolEncoderAdapter
	{
		/**
		 * Any other message type is silently dropped.
		 */
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
		{
			ByteBuffer buf = null;
			if (message instanceof ByteBuffer)
				buf = (ByteBuffer)message;
			else if (message instanceof RtmpResponseMessage)
				buf = ((RtmpResponseMessage)message).getBody();
			if (buf != null)
				out.write(buf);
		}
	}
}
