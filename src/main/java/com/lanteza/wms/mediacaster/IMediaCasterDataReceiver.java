/*
 * Declares a receiver taking MINA ByteBuffers and session open and close events, with three
 * separate reset calls.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer byteBuffer);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void resetStreamTimecodes();
	public void resetStream();
	public void resetConnection();
}
