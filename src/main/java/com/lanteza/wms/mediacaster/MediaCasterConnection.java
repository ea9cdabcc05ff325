/*
 * Opens outbound TCP sessions for media casters through a single MINA SocketConnector per
 * instance, created on first use from the virtual host's media caster settings and thread pool.
 * connect blocks until the attempt completes. It returns the session, or returns null after
 * logging the target host and port when MINA reports a connect failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
    /**
     * Read by getConnector on the first connect, so it must be non-null by then.
     */
    private VHost vHost = null;

    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;

    public MediaCasterConnection(VHost vHost)
    {
        this.vHost = vHost;
    }

    /**
     * Creates the connector and its config together, so connectorConfig is set whenever connector
     * is non-null; every later connect reuses both.
     */
    private final SocketConnector getConnector()
    {
        if (connector == null)
        {
            connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
            connectorConfig = new SocketConnectorConfig();
            vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
        }
        return connector;
    }

    public IoSession connect(IoHandlerAdapter ioHandler, String serverAddress, int serverPort, int timeout)
    {
        return connect(ioHandler, serverAddress, serverPort, timeout, null);
    }

    public IoSession connect(IoHandlerAdapter ioHandler, String serverAddress, int serverPort, int timeout, String localAddress)
    {
        SocketConnector connector = getConnector();
        IoSession session = null;
        try
        {
            ConnectFuture future = null;
            // A local address binds the outgoing socket to that interface with port 0, which lets
            // the operating system choose the local port.
            if (localAddress != null)
                future = connector.connect(new InetSocketAddress(serverAddress, serverPort), new InetSocketAddress(localAddress,0), ioHandler, connectorConfig);
            else
                future = connector.connect(new InetSocketAddress(serverAddress, serverPort), ioHandler, connectorConfig);
            // join blocks until the attempt finishes. In MINA, getSession on a failed attempt
            // throws RuntimeIOException, which is caught below, so the method then returns null.
            future.join();
            session = future.getSession();
        }
        catch (RuntimeIOException ex)
        {
            WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.copyValueOf(51 * 37, "") + serverAddress + "" + serverPort + FileChunk.copyValueOf(1014 / 201, "") + ex.toString());
        }
        return session;
    }
}
