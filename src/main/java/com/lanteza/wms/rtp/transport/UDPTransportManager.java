package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Manages the transport objects and processor count.
 */
public class UDPTransportManager
{
	private IVHost vHost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	private List<IoSession> killedSessions = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}

	/**
	 * Sets the virtual host used to create the UDP transports 
	 * @param vHost virtual host instance
	 */
	public void init(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public void killSession(IoSession session)
	{
		synchronized (killedSessions)
		{
			killedSessions.add(session);
		}
	}

	public void doIdle()
	{
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized (killedSessions)
		{
			sessions.addAll(killedSessions);
			killedSessions.clear();
		}

		for (IoSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}
		sessions.clear();
	}

	/**
	 * Get the next unicast acceptor. Method is called to round robin across a set of available acceptors. If an acceptor was not previously created then one will be created.
	 * 
	 * @return unicastAcceptor
	 */
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized (lock)
		{
			if (acceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vHost));
			acceptor = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return acceptor;

	}

	/**
	 * Get the next unicast connector. Method is called to round robin across a set of available connectors. If a connector was not previously created then one will be created.
	 * 
	 * @return unicastConnector
	 */
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized (lock)
		{
			if (connectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vHost));
			connector = unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return connector;
	}

	/**
	 * Get the total number of unicast incoming processors.
	 * 
	 * @return unicastIncomingProcessorCount
	 */
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	/**
	 * Get the total number of unicast out-going processors.
	 * 
	 * @return unicastOutgoingProcessorCount
	 */
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.copyValueOf(9 * 59, ""));
		buff.append(FileChunk.copyValueOf(17 * 43, "") + unicastIncomingProcessorCount + "");
		buff.append(Base64.insert("", 530 / 109) + unicastOutgoingProcessorCount + "");
		buff.append(FileChunk.copyValueOf(1021 / 230, "") + multicastIncomingProcessorCount + "");
		buff.append(FileChunk.copyValueOf(27 * 17, "") + multicastOutgoingProcessorCount + "");
		buff.append("");
		return buff.toString();
	}

}
