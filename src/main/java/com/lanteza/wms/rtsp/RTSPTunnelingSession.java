/*
 * Pairs the two HTTP connections of an RTSP-over-HTTP tunnel that share a session cookie: the GET
 * connection carries responses, and any number of POST connections carry base64-encoded RTSP
 * requests. handleMessage skips an HTTP header when present, buffers base64 characters across
 * calls, decodes whole 4-character groups and hands the request to RTSPRequestAdapter, writing any
 * reply on the GET connection. Closing the GET connection closes every POST connection, removes
 * the tunnel from the RTPContext and shuts down the RTP session named by the last POST request;
 * closing a POST connection only forgets it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Header whose value pairs the GET and POST connections of one tunnel.
	 */
	public static final String HEADER_SESSIONCOOKIE = "x-sessioncookie";

	private RTPContext context = null;
	private String sessionId = null;
	private IoSession responseSession = null;
	private List<IoSession> postSessions = new ArrayList<IoSession>();
	private RtmpRequestMessage lastPostRequest = null;
	/**
	 * Base64 characters that did not fill a 4-character group yet; carried to the next POST body.
	 */
	private StringBuffer base64Leftover = new StringBuffer();

	public RTSPTunnelingSession(RTPContext context, String sessionId)
	{
		this.context = context;
		this.sessionId = sessionId;
	}

	public synchronized void setResponseSession(IoSession responseSession)
	{
		this.responseSession = responseSession;
	}

	/**
	 * Returns the index just past the first CRLFCRLF in the range, or -1; for "POST /
	 * HTTP/1.0\r\n\r\nQ" at offset 0 it returns 19.
	 */
	private static int findHeaderEnd(byte[] data, int offset, int len)
	{
		for (int i = offset; i + 3 < offset + len; i++)
		{
			if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n')
				return i + 4;
		}
		return -1;
	}

	private static boolean startsWithHTTPMethod(byte[] data, int offset, int len)
	{
		// Looks at no more than the first 5 bytes; shorter bodies simply fail the prefix test.
		String start = new String(data, offset, Math.min(len, 5));
		return start.startsWith("GET ") || start.startsWith("POST ");
	}

	/**
	 * Scans only the HTTP header part, or the whole body when no blank line is found, for the
	 * cookie header matched ignoring case; returns null for a missing body, missing header or
	 * empty value.
	 */
	public static String requestToSessionId(RTPContext context, IoSession ioSession, RtmpRequestMessage request)
	{
		ByteBuffer body = request.getBody();
		if (body == null)
			return null;
		byte[] data = body.array();
		int offset = body.arrayOffset();
		int len = body.limit();
		int headerEnd = findHeaderEnd(data, offset, len);
		// headerEnd is an absolute index, so subtracting offset gives the header length.
		String header = new String(data, offset, headerEnd < 0 ? len : headerEnd - offset);
		String[] lines = header.split("\r\n");
		for (String line : lines)
		{
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(HEADER_SESSIONCOOKIE))
			{
				String cookie = line.substring(colon + 1).trim();
				return cookie.length() > 0 ? cookie : null;
			}
		}
		return null;
	}

	public void handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean isNewSession)
	{
		try
		{
			IoSession getSession = null;
			byte[] decoded = null;
			synchronized (this)
			{
				// Each POST connection that sends data is remembered so closeAllPOSTSessions can
				// close it; the latest request is kept for idle handling and for GET close.
				if (!this.postSessions.contains(ioSession))
					this.postSessions.add(ioSession);
				this.lastPostRequest = request;
				getSession = this.responseSession;

				ByteBuffer body = request.getBody();
				if (body == null)
					return;
				byte[] data = body.array();
				int offset = body.arrayOffset();
				int len = body.limit();
				// A body starting with an HTTP request line has its header skipped; if that header
				// is not complete yet, the whole body is ignored.
				if (startsWithHTTPMethod(data, offset, len))
				{
					int headerEnd = findHeaderEnd(data, offset, len);
					if (headerEnd < 0)
						return;
					// len must shrink using the old offset before offset moves to headerEnd.
					len -= headerEnd - offset;
					offset = headerEnd;
				}

				for (int i = 0; i < len; i++)
				{
					// Only base64 alphabet characters are kept, so line breaks and spaces in the
					// stream are dropped.
					char c = (char)(data[offset + i] & 0xff);
					if (Character.isLetterOrDigit(c) || c == '+' || c == '/' || c == '=')
						this.base64Leftover.append(c);
				}
				// Decodes the largest multiple of 4 characters; with 10 buffered, 8 are decoded
				// and 2 kept for the next call.
				int usable = this.base64Leftover.length() - (this.base64Leftover.length() % 4);
				if (usable == 0)
					return;
				String chunk = this.base64Leftover.substring(0, usable);
				this.base64Leftover.delete(0, usable);
				// Malformed input throws and is logged by the catch below, after the consumed
				// characters were already removed.
				decoded = java.util.Base64.getDecoder().decode(chunk);
			}
			// Without a GET connection the decoded request is discarded.
			if (decoded == null || decoded.length == 0 || getSession == null)
				return;

			// The decoded bytes become a request cloned from the POST request and are processed
			// against the GET session, so replies and state belong to that connection.
			RtmpRequestMessage rtspRequest = request.clone(decoded, 0, decoded.length);
			RtmpResponseMessage rtspResponse = new RtmpResponseMessage(request.getVHostName());
			RTSPRequestAdapter.decodeMessage(getSession, rtspRequest, rtspResponse);
			// Only a non-empty reply is written, with sendHeader off so the GET stream gets the
			// RTSP text as produced.
			if (rtspResponse.getBodyLength() > 0)
			{
				rtspResponse.setSendHeader(false);
				getSession.write(rtspResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPTunnelingSession.class).error("RTSPTunnelingSession.handleMessage[" + this.sessionId + "]: " + e.toString());
		}
	}

	/**
	 * Acts only for the current GET connection and only after a POST has arrived; replays the last
	 * POST as an empty REQTYPE_IDLE request.
	 */
	public void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpRequestMessage postRequest = null;
		synchronized (this)
		{
			if (ioSession != this.responseSession)
				return;
			postRequest = this.lastPostRequest;
		}
		if (postRequest == null)
			return;
		RtmpRequestMessage idleRequest = postRequest.clone(new byte[0], 0, 0);
		idleRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
		RTSPRequestAdapter.handleIdle(ioSession, idleRequest, response);
	}

	/**
	 * Only drops the connection from the list; the tunnel and the RTP session stay up.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		synchronized (this)
		{
			this.postSessions.remove(ioSession);
		}
	}

	/**
	 * Ignored unless ioSession is the current GET connection; responseSession is cleared first so
	 * POST data arriving afterwards is discarded instead of written.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		RtmpRequestMessage postRequest = null;
		synchronized (this)
		{
			if (ioSession != this.responseSession)
				return;
			this.responseSession = null;
			postRequest = this.lastPostRequest;
		}
		closeAllPOSTSessions();
		if (this.context != null)
			this.context.removeRTSPTunnelingSession(this.sessionId);
		// The RTSP session id comes from the last POST request's session info; without a POST
		// nothing is shut down.
		if (postRequest != null && postRequest.getSessionInfo() != null)
		{
			String rtspSessionId = postRequest.getSessionInfo().getRTSPSessionId();
			if (rtspSessionId != null && this.context != null)
				this.context.shutdownRTPSession(this.context.getSessions().getSession(rtspSessionId));
		}
	}

	/**
	 * Closes outside the lock, ignoring close errors so every connection is attempted.
	 */
	public void closeAllPOSTSessions()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>(this.postSessions);
			this.postSessions.clear();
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
	}
}
