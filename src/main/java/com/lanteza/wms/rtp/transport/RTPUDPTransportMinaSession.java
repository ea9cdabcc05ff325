/*
 * Wraps a MINA IoSession for writing datagrams. When the target differs from the session's peer
 * and the session belongs to an acceptor, write sends through a new session to that target from
 * the same local service address. Otherwise it writes on the session itself, and each send is
 * counted on the handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoAcceptor;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public RTPUDPTransportMinaSession()
	{
	}

	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	public void write(byte[] buf, int offset, int size, SocketAddress socketAddr)
	{
		try
		{
			if (this.session != null)
			{
				// This lets one bound acceptor port send to many peers without a session per peer
				// set up beforehand.
				if (socketAddr != null && !socketAddr.equals(session.getRemoteAddress()) && session.getService() instanceof IoAcceptor)
					((IoAcceptor) session.getService()).newSession(socketAddr, session.getServiceAddress()).write(ByteBuffer.wrap(buf, offset, size));
				else
					session.write(ByteBuffer.wrap(buf, offset, size));
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			// A failed write is logged and not counted as sent.
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.insert("", 40 + 35) + e.toString());
		}
		return;
	}
}
