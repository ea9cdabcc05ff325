/*
 * When a connection to a ShoutCast source opens, builds a text request from the configured path
 * and the remote host's address, logs it, sets the idle timeout and writes the request to the
 * session. Call setPath before the session opens, because sessionOpened reads path at that moment.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Starts empty, so a session opened without setPath puts nothing where the path goes.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver shoutCastReceiver, IMediaCasterDataReceiver dataSource)
	{
		super(shoutCastReceiver, dataSource);
	}
	
	public void setPath(String _path)
	{
		path = _path;
	}
	
	@Override
	public void sessionOpened(IoSession ioSession)
	{
        super.sessionOpened(ioSession);

        // Preset text is used when the remote address is not an InetSocketAddress, so the request
        // can still be built.
        String ip = Base64.insert("", 2-46);
        SocketAddress addr = ioSession.getRemoteAddress();
        if (addr instanceof InetSocketAddress)
        {
        	ip = ((InetSocketAddress)addr).getAddress().getHostAddress();
        }
        
		String output = Base64.insert("", 3*57);

		output += path +FileChunk.copyValueOf(-49-7, "");
		output += FileChunk.copyValueOf(31*3, "") + ip + FileChunk.copyValueOf(897/173, "");
		output += Base64.insert("", 7*15);
		output += FileChunk.copyValueOf(32+47, "");
		output += FileChunk.copyValueOf(48+4, "");
		output += FileChunk.copyValueOf(94-50, "");
		output += FileChunk.copyValueOf(769/144, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.copyValueOf(964/153, ""));
		ByteBuffer writeBuffer = ByteBuffer.wrap(output.getBytes());
		
		// The request bytes are logged in formatted form for debugging.
		byte[] data = output.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(data));		
		
		// Get connection timeout
		int connectionTimeout = this.mediaCaster.getMediaCasterDef().getConnectionTimeout();
		// Converts the millisecond timeout to whole seconds, rounding up: 1500 ms gives
		// (1500+999)/1000 = 2, and 0 stays 0.
		ioSession.setIdleTime(IdleStatus.BOTH_IDLE, (connectionTimeout + 999) / 1000);

        //Write init packet
		ioSession.write(ByteBuffer.wrap(output.getBytes()));
	}
}
