/*
 * Network session callbacks for one media caster, built on MINA's IoHandlerAdapter. When a data
 * receiver is present, it gets session open and close events, incoming bytes and idle resets.
 * Without one, a closed session is removed from the caster and an idle current session forces a
 * caster reset. Any exception is logged and closes the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected MediaCaster mediaCaster = null;
	protected IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(MediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionOpened(IoSession ioSession)
	{
		if (this.dataReceiver != null)
			this.dataReceiver.sessionOpened(ioSession);
	}

	@Override
	public void sessionClosed(IoSession ioSession)
	{
		// Without a receiver, the caster itself drops the closed session.
		if (this.dataReceiver != null)
			this.dataReceiver.sessionClosed(ioSession);
		else
			this.mediaCaster.removeSession(ioSession);
	}

	@Override
	public void messageReceived(IoSession ioSession, Object message)
	{
		if (this.dataReceiver == null)
			return;
		// Raw buffers and MediaCasterMessage payloads both reach the receiver as a ByteBuffer;
		// other message types, and messages with a null payload, are dropped.
		if (message instanceof ByteBuffer)
			this.dataReceiver.onData((ByteBuffer)message);
		else if (message instanceof MediaCasterMessage)
		{
			byte[] data = ((MediaCasterMessage)message).getMessage();
			if (data != null)
				this.dataReceiver.onData(ByteBuffer.wrap(data));
		}
	}

	@Override
	public void sessionIdle(IoSession ioSession, IdleStatus status)
	{
		// Only the caster's current session triggers a reset, so idle events from an old or
		// replaced session are ignored.
		if (this.mediaCaster.isCurrentSession(ioSession))
		{
			WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info("MediaCasterSessionHandler.sessionIdle: connection idle, resetting: " + this.mediaCaster.getMediaCasterId());
			if (this.dataReceiver != null)
				this.dataReceiver.resetConnection();
			else
				this.mediaCaster.forceReset();
		}
	}

	@Override
	public void exceptionCaught(IoSession ioSession, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).warn("MediaCasterSessionHandler.exceptionCaught[" + this.mediaCaster.getMediaCasterId() + "]: " + cause.toString());
		// Closing the session makes MINA fire sessionClosed, which runs the receiver or caster
		// cleanup above.
		ioSession.close();
	}
}
