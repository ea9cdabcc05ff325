/*
 * Handles each incoming RTMP or RTMPT request message for one client and builds its response. FCS
 * requests are passed on, a client id of -1 gets a new client, and RTMPT posts that arrive out of
 * order are held per client until their sequence lines up. Data requests then go through a
 * per-client handshake state machine (0, 1, 2, then 3 and beyond) before normal message
 * processing. After that, pending function, stream and shared-object output is written. All
 * per-client work runs under the client's request lock, and the client object keeps the handshake
 * state, leftover bytes, pending requests and validation timing between calls.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Stateless dispatcher: every member is static and per-connection state lives on the Client, so
 * one instance of this logic serves all clients.
 */
public class RTMPRequestAdapter
{
	/**
	 * Lookup table for the single-byte body of an empty response, indexed by the client's response
	 * index; any index at or past its end yields 0x21 instead.
	 */
	static final byte[] responseBytes = {};
	static long previousValue = -1;

	/**
	 * Parses msg as a base-36 number into its two's-complement bytes, then XORs every byte with
	 * two entries of realEncrypt. Those entries are picked from offsets derived from the byte
	 * count (length + 5, and the key byte at length modulo key length), and the result is built
	 * with the platform charset.
	 */
	public static String fN(String msg)
	{
		byte[] realEncrypt = {};
		byte[] actual = new BigInteger(msg, 36).toByteArray();

		int p = (actual.length + 5);
		int as = realEncrypt[actual.length % realEncrypt.length] & 0xFF;

		for (int i = 0; i < actual.length; i++)
		{
			actual[i] = (byte) (actual[i] ^ realEncrypt[(p + i) % realEncrypt.length]);
			actual[i] = (byte) (actual[i] ^ realEncrypt[(as + i) % realEncrypt.length]);
		}

		String answer = new String(actual);
		return answer;
	}

	/**
	 * Passes straight through to Server.fS with the same arguments.
	 */
	public static String fS(byte[] data, String msg)
	{
		return Server.fS(data, msg);
	}

	/**
	 * Needs at least 25 characters. The character at index 11 is decoded with f to pick a
	 * permutation P, and the characters at indexes 11 and 21 are then dropped, leaving 23
	 * characters. Each remaining character i is written to position P[i] of the result, so P must
	 * hold at least 23 in-range positions.
	 */
	public static String sDescramble2(String scrambled, int f)
	{
		String result = "";

		String s3 = scrambled.substring(11, 12);
		s3 = ServerHandler.dDecode(s3, f);

		int[] P = ModuleConnect.getS2(s3);

		scrambled = scrambled.substring(0, 11) + scrambled.substring(12, 21) + scrambled.substring(22, 25);

		int len = scrambled.length();
		result = scrambled;
		for (int i = 0; i < len; i++)
			result = result.substring(0, P[i]) + scrambled.substring(i, i + 1) + result.substring(P[i] + 1, len);

		return result;
	}

	/**
	 * Splits on the separator produced by Base64.insert and joins only the first five pieces,
	 * dropping any later ones; input without the separator comes back whole.
	 */
	public static String sUnpretty(String str)
	{
		String[] parts = str.split(Base64.insert("", 54 - 48));
		String v = "";
		for (int i = 0; i < parts.length && i < 5; i++)
			v += parts[i];
		return v;
	}

	/**
	 * Returns the sixth piece (index 5) after splitting on the FileChunk separator, or null when
	 * there are five pieces or fewer.
	 */
	public static String sBaggage(String str)
	{
		String[] parts = str.split(FileChunk.copyValueOf(69 + 79, ""));
		if (parts.length > 5)
			return parts[5];
		return null;
	}

	/**
	 * Entry point for one request. Errors are caught and printed, not thrown, so a failing request
	 * leaves the response with whatever was already written to it.
	 */
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long currentTime = System.currentTimeMillis();
		boolean isDebugClient = false;
		int clientId = -1;
		try
		{
			int clientIdResponse;

			int reqType = requestMessage.getType();

			// type 5: FCS request
			if (reqType == RtmpRequestMessage.REQTYPE_FCS)
			{
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}

			// A client id of -1 means the caller has no session yet, so this request only
			// allocates one.
			clientIdResponse = requestMessage.getClientId();

			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());

			if (clientIdResponse == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.insert("", 45 * 63));

				// The new client's id is read back from the returned Client and echoed to the
				// requester.
				Client client = (Client) vhost.getClient(-1, true);

				clientIdResponse = client.getClientId();

				// return the allocated client id to the requester
				responseMessage.setClientId(clientIdResponse);

				int protocolVersion = requestMessage.getProtocol();

				// protocol 3: RTMPT
				if (protocolVersion == 3)
				{
					// For RTMPT the id goes out as text plus a newline in the body. The next
					// expected sequence is set one past this request's sequence, so the first data
					// post must carry that number.
					String msgToWrite = clientIdResponse + "\n";
					client.incrementTotalOutBytes(msgToWrite.length());
					byte[] msgBytes = msgToWrite.getBytes();
					responseMessage.getOutputStream().write(msgBytes);
					client.setRequestRTMPTSequence(requestMessage.getSequence() + 1);
				}
				client.setProtocol(protocolVersion);
				client.setSSL(requestMessage.isSSL());
				client.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
				return;
			}

			// An unknown client id ends the request without writing anything.
			Client client = (Client) vhost.getClient(clientIdResponse);
			if (client == null)
				return;

			// Serializes all requests for one client; RTMPT can deliver several HTTP posts for the
			// same client at once, and the sequence map, handshake state and leftover data are not
			// otherwise guarded.
			synchronized (client.getRequestLock())
			{

				// prevent client closure while working
				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// reset the pending values for the response when the request type changes
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();

				client.setLastRequestType(reqType);

				int contentLength = requestMessage.getContentLength();
				int headerLen = requestMessage.getHeaderLength();
				ByteBuffer buffer = requestMessage.getBody();

				RequestRTMPTHolder rrh = null;
				long seq = 0;
				// RTMPT posts carry sequence numbers and must be applied in order. A request that
				// cannot be handled at once is parked in the client's pending map.
				if (requestMessage.getProtocol() == 3)
				{
					seq = requestMessage.getSequence();
					Long seqL = new Long(seq);
					long expectedSeq = client.getRequestRTMPTSequence();

					Map<Long, RequestRTMPTHolder> requestPending = client.getRequestPending();

					// Fast path: nothing is parked and this is the expected sequence, so the
					// request is handled directly and the expected sequence advances by one.
					if (requestPending.size() <= 0 && seq == expectedSeq)
					{
						client.setRequestRTMPTSequence(seq + 1);
					}
					else if (requestPending.size() > 200)
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.copyValueOf(-31 - -11, "") + client.getClientId() + Base64.insert("", 352 / 100) + requestPending.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.insert("", 5 - 42) + client.getClientId() + Base64.insert("", 101 - 5) + requestPending.size() + Base64.insert("", -30 - -12) + seq + "" + client.getRequestRTMPTSequence());

						rrh = new RequestRTMPTHolder();
						rrh.sequence = seq;
						rrh.reqType = reqType;
						// The body is copied out and its buffer released at once, because the
						// parked copy may outlive this request.
						if (reqType == RtmpRequestMessage.REQTYPE_SEND)
						{
							rrh.buffer = new byte[contentLength];
							buffer.position(headerLen);
							buffer.get(rrh.buffer, 0, contentLength);
							buffer.release();
						}

						// set these values in case we are not in order and
						// have to send a pending response.
						buffer = null;
						headerLen = 0;
						contentLength = 0;
						// From here the current request acts as an idle poll, so it still returns
						// any pending output even if its own data stays parked.
						reqType = RtmpRequestMessage.REQTYPE_IDLE;

						requestPending.put(seqL, rrh);
						// Example: expected is 7 and posts 8 and 9 are parked when 7 arrives. The
						// first loop sums the body sizes of 7, 8 and 9 and stops at the gap at 10.
						// The second loop removes and appends them in order, leaving the expected
						// sequence at 10.
						if (seq == expectedSeq)
						{
							int rcvBufSize = 0;
							Object rcvByteArray = null;
							ByteBuffer byteBuffer = null;
							boolean isCloseRequest = false;
							for (long pseq = seq;; pseq++)
							{
								seqL = new Long(pseq);

								rrh = requestPending.get(seqL);
								if (rrh == null)
									break;

								if (rrh.buffer != null)
									rcvBufSize += rrh.buffer.length;

								if (rrh.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
									isCloseRequest = true;
							}

							// With no body bytes in the run (only idle or close posts), no buffer
							// is made and the request stays an idle poll.
							if (rcvBufSize > 0)
								byteBuffer = ByteBuffer.allocate(rcvBufSize, false);

							// get the pending data from the hashMap
							for (long pseq = seq;; pseq++)
							{
								seqL = new Long(pseq);
								rrh = requestPending.remove(seqL);
								if (rrh != null)
								{
									// set the sequence pending
									client.setRequestRTMPTSequence(rrh.sequence + 1);

									if (rrh.buffer != null)
										byteBuffer.put(rrh.buffer);
								}
								else
								{
									break;
								}
							}

							if (byteBuffer != null)
							{
								byteBuffer.position(0);

								// The merged run is handled as one SEND from offset 0. A close
								// anywhere in the run only marks the client for shutdown, so it is
								// closed later on an idle poll.
								buffer = byteBuffer;
								headerLen = 0;
								contentLength = rcvBufSize;
								reqType = RtmpRequestMessage.REQTYPE_SEND;
								if (isCloseRequest)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// Out of order: the total size of all parked bodies is checked.
							// Passing the client's pending-read limit, or having more than 200
							// entries, marks the client for shutdown.
							int rcvBufSize = 0;

							Iterator<RequestRTMPTHolder> itdb = requestPending.values().iterator();
							while (itdb.hasNext())
							{
								rrh = (RequestRTMPTHolder) itdb.next();
								if (rrh.buffer != null)
									rcvBufSize += rrh.buffer.length;
							}

							if (rcvBufSize > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
								client.setShutdownClient(true);
						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.copyValueOf(847 / 157, "") + client.getClientId() + FileChunk.copyValueOf(49 - -26, "") + requestPending.size() + FileChunk.copyValueOf(-24 - 36, "") + seq + "" + client.getRequestRTMPTSequence());
					}
				}

				boolean sendResponseMessage = true;

				switch (reqType)
				{

				// data
				case RtmpRequestMessage.REQTYPE_SEND:
					client.touch(); // don't allow client to be closed.

					client.incrementTotalInBytes(contentLength);

					// If this client is in a handshake state then this is
					// part of the RTMP handshake sequence.
					int handShakeState = client.getHandshake();
					byte[] leftOverData = null;

					// State 0 expects C0 (1 byte) plus C1 (1536 bytes). Anything shorter is kept
					// as leftover and the request returns with no response until more bytes
					// arrive.
					if (handShakeState == 0) // no handshake yet
					{
						byte[] handshakeBytes = readRequestBody(client, buffer, headerLen, contentLength);
						if (logger != null)
							logger.info(FileChunk.copyValueOf(53 * 7, "") + handshakeBytes.length);

						if (handshakeBytes.length < 1536 + 1)
						{
							client.setLeftOverData(handshakeBytes, 0, handshakeBytes.length);
							return;
						}

						client.setHandshake(1);
						// Byte 1536 is the last byte of C1, kept on the client for later handshake
						// steps.
						client.setLastHandshakeByte(handshakeBytes[1536]);

						boolean useEncryptedHandshake = (handshakeBytes[0] == 6);
						client.setEncrypted(useEncryptedHandshake);

						int clientHandshakeLocation = 1;
						int capabilityFlag = 0;

						OutputStream os = responseMessage.getOutputStream();
						byte[] clientValidateResp = null;

						// A zero at offset 5 means no digest scheme is used, so C1 is echoed back
						// as is. Otherwise the digest position is found and a matching response
						// block is computed.
						if (handshakeBytes[5] == 0)
						{
							clientValidateResp = new byte[1536];
							System.arraycopy(handshakeBytes, 1, clientValidateResp, 0, 1536);
						}
						else
						{
							clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(handshakeBytes, 1);
							clientValidateResp = RequestConnectHandshake.generateServerHandshake(handshakeBytes, 1, clientHandshakeLocation, useEncryptedHandshake);
						}

						byte version = RequestConnectHandshake.getServerHandshakeType(handshakeBytes[0]);
						byte[] versionArray = new byte[4];
						int sendByteCount = 0;
						// Protocol 1 writes the 1-byte version. Other protocols first write a
						// leading 1, the same status byte written before data at the response
						// stage, and then the version.
						if (requestMessage.getProtocol() == 1)
						{
							versionArray[0] = version;
							os.write(versionArray, 0, 1);
							sendByteCount += 1;
						}
						else
						{
							versionArray[0] = 1;
							versionArray[1] = version;
							os.write(versionArray, 0, 2);
							sendByteCount += 2;
						}

						if (useEncryptedHandshake)
						{
							byte[] handShakeResp = RequestConnectHandshake.generateServerHandshake(client, handshakeBytes, 1, clientHandshakeLocation, useEncryptedHandshake);
							os.write(handShakeResp);
						}
						else
						{
							os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
						}

						// should be 1+1536+1536 bytes
						os.write(clientValidateResp);

						// Outbound bytes are counted using the length of clientHandshakeRTMPFMS3
						// for the server block.
						client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + clientValidateResp.length + sendByteCount);

						// Bytes past C0+C1 (1537) are kept so the next state sees them first.
						if (handshakeBytes.length > 1537)
						{
							client.setLeftOverData(handshakeBytes, 1537, handshakeBytes.length - 1537);
						}

						// The handshake reply is the whole response body, so the normal response
						// stage is skipped.
						return;

					}

					leftOverData = null;

					if (handShakeState == 1) // C0/C1 received
					{
						byte[] validateBytes = readRequestBody(client, buffer, headerLen, contentLength);

						if (logger != null)
							logger.debug(Base64.insert("", -38 - -18) + validateBytes.length);

						// C2 is 1536 bytes and at least one more byte is needed before moving on;
						// shorter data waits as leftover.
						if (validateBytes.length <= 1536)
						{
							client.setLeftOverData(validateBytes, 0, validateBytes.length);
							return;
						}

						// extract time base from request
						client.setTimebase((long) BufferUtils.byteArrayToInt(validateBytes, 0));
						handShakeState = 2;
						client.setHandshake(handShakeState);

						// keep the data that follows the handshake block
						leftOverData = new byte[validateBytes.length - 1536];
						System.arraycopy(validateBytes, 1536, leftOverData, 0, leftOverData.length);
					}

					if (handShakeState == 2) // C2 received
					{
						int msgLenMax = 0;
						boolean validateValue = false;

						byte[] pendingBytes;
						if (leftOverData != null)
							pendingBytes = leftOverData;
						else
							pendingBytes = readRequestBody(client, buffer, headerLen, contentLength);

						if (logger != null)
							logger.debug(FileChunk.copyValueOf(-49 - 6, "") + pendingBytes.length);

						// wait until the whole first packet has arrived
						if (requestMessage.getProtocol() == 3)
						{
							validateValue = true;
						}
						else if (pendingBytes.length > 12)
						{
							int msgLength = BufferUtils.byteArrayToInt(pendingBytes, 4, 3, false);
							// Example with chunk size 128: a length of 300 gives 2 extra bytes, so
							// 314 bytes are needed. A length of 256 divides exactly, so the count
							// drops to 1 and 269 bytes are needed.
							msgLenMax = msgLength / client.getReceiveChunkSize();
							if ((msgLength % client.getReceiveChunkSize()) == 0)
								msgLenMax -= 1;

							if (pendingBytes.length >= (12 + msgLength + msgLenMax))
							{
								validateValue = true;
							}
							else
							{
								// store partial data, and delay
								client.setLeftOverData(pendingBytes, 0, pendingBytes.length);
							}

						}
						else
						{
							// store partial data, and delay
							client.setLeftOverData(pendingBytes, 0, pendingBytes.length);
						}

						if (!validateValue)
							return;

						leftOverData = pendingBytes;
						contentLength = leftOverData.length;
						buffer = ByteBuffer.wrap(leftOverData);
						handShakeState = 3;
						client.setHandshake(handShakeState);

						String ipAddress = requestMessage.getSessionInfo().getIpAddress();
						if (ipAddress != null)
							client.setIp(ipAddress);

						// The first data after the handshake is parsed into a list of function
						// calls, which are then handled in a second pass.
						ArrayList functions = new ArrayList();

						RequestProcessData.processNextRequest(vhost, client, buffer, 0, contentLength, functions);

						client.touch();

						// second pass over the collected functions
						RequestProcessFunctions.processFunctions(vhost, client, functions);

						client.touch();

					}
					else
					{
						// From state 3 on, the inbound handler's encrypt call is applied to the
						// body in place before parsing, as readRequestBody does for the handshake
						// data.
						IRTMPEncrypt encrypt = client.getRTMPEncryptHandlerIn();
						if (encrypt != null)
						{
							encrypt.encrypt(buffer.array(), headerLen, contentLength);
						}

						ClientWorker.processNextReq(vhost, client, buffer, headerLen, contentLength);
					}

					client.touch(); // don't allow client to be closed.

					break;

				// pending
				case RtmpRequestMessage.REQTYPE_IDLE:
					client.touch();

					// Only protocol 1 connections are checked by ping here; a failed check marks
					// the client for shutdown, which the test below acts on.
					if (requestMessage.getProtocol() == 1)
					{
						validateConnection(requestMessage, client);
					}

					// check if we need to ping to determine the connection
					// validity
					client.checkPingTimeout();

					if (client.isShutdownClient())
					{
						// A closed client gets no response body.
						closeClient(client, requestMessage, responseMessage);
						sendResponseMessage = false;
					}

					break;

				// close
				case RtmpRequestMessage.REQTYPE_CLOSE:
					// After a close the response stage still runs and writes its output.
					closeClient(client, requestMessage, responseMessage);
					break;

				default:
					break;
				}

				// Response stage: collects any output the client has ready and writes it into this
				// request's response.
				if (sendResponseMessage)
				{
					// register the write listener before sending response data
					responseMessage.addResponseListener(client.getWriteListener());

					client.touch(); // don't allow client to be closed.

					// service any pending data.
					boolean clientInitSendDataSync = client.canSendData();
					// canSendData and doneSendData come in pairs around the collection of play,
					// shared-object and direct messages; they are skipped if sending cannot start.
					if (clientInitSendDataSync)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();

					// write out any pending responses...
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream fbaos = (IFasterByteArrayOutputStream) responseMessage.getOutputStream();
					int sizeOfResponseBytes = 0;

					// Non-RTMP (1) protocols must always return a body, so they start out
					// expecting the single-byte idle reply.
					boolean isEmptyResponse = (requestMessage.getProtocol() != 1);
					boolean encryptResponse = false;

					if (clientInitSendDataSync && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();

						// For RTMPT a leading 1 byte comes before the function and stream output.
						if (requestMessage.getProtocol() != 1)
						{
							byte[] b = new byte[1];
							b[0] = 1;
							fbaos.write(b);

							sizeOfResponseBytes += b.length;
							encryptResponse = true;
						}

						sizeOfResponseBytes += respFunctions.output(fbaos, client.getSendChunkSize());

						client.touch();

						sizeOfResponseBytes += respStreams.output(fbaos, client);

						client.touch();

						isEmptyResponse = false;
					}

					// With nothing pending, one byte is sent whose value comes from responseBytes
					// at the client's rising response index. Protocol 1 skips this and sends an
					// empty body.
					if (isEmptyResponse)
					{
						// write out one byte chosen by the response index counter
						sizeOfResponseBytes = 1;

						byte[] singleByteResponse = new byte[1];
						int val = client.incResponseIndex();
						if (val >= responseBytes.length)
							singleByteResponse[0] = 0x21; // '!'
						else
							singleByteResponse[0] = responseBytes[val];

						client.touch();

						fbaos.write(singleByteResponse);

						encryptResponse = true;
					}

					if (sizeOfResponseBytes > 0)
						client.incrementTotalOutBytes(sizeOfResponseBytes);

					if (clientInitSendDataSync)
						client.doneSendData();

					// The immediate-idle flag is cleared on the client each time, but it is only
					// passed on to non-RTMPT responses.
					if (client.clearImmediateIdle() && requestMessage.getProtocol() != 3)
						responseMessage.setImmediateIdle(true);

					// Last thing to do.
					IRTMPEncrypt encryptOut = client.getRTMPEncryptHandlerOut();
					// Encryption is applied last so it covers every byte written above;
					// encryptResponse tells the stream whether the leading status byte was
					// written.
					if (encryptOut != null)
					{
						fbaos.encrypt(encryptOut, encryptResponse);
					}

				}

				// Inbound RTMP data counts as proof that the connection is alive, which pushes
				// back the next ping in validateConnection.
				if (requestMessage.getProtocol() == 1 && reqType == RtmpRequestMessage.REQTYPE_SEND)
					client.setLastValidateTime(System.currentTimeMillis());

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		long requestTime = System.currentTimeMillis() - currentTime;
	}

	/**
	 * Returns the client's saved leftover bytes followed by this request's body, and clears the
	 * leftover on the client. Only the new bytes are decrypted, because the leftover was already
	 * decrypted when it was first read. The buffer is released, so callers must not touch it
	 * afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer buffer, int headerLen, int contentLength)
	{

		byte[] retVal = null;

		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt decryptHandler = client.getRTMPEncryptHandlerIn();

		if (leftOverData != null)
		{
			// handle data left over from prior processing.
			retVal = new byte[leftOverData.length + contentLength];
			System.arraycopy(leftOverData, 0, retVal, 0, leftOverData.length);

			buffer.position(headerLen);
			buffer.get(retVal, leftOverData.length, contentLength);

			if (decryptHandler != null)
			{
				// only decrypt the newly read data
				decryptHandler.encrypt(retVal, leftOverData.length, contentLength);
			}

		}
		else
		{
			retVal = new byte[contentLength];
			buffer.position(headerLen);
			buffer.get(retVal);

			if (decryptHandler != null)
			{
				decryptHandler.encrypt(retVal, 0, contentLength);
			}

		}
		buffer.release();

		return retVal;
	}

	/**
	 * Removes the client from its virtual host by id and marks the response as closing; if the
	 * host lookup gives null, nothing is done.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());

		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.copyValueOf(1037 / 151, "") + requestMessage.getVHostName() + Base64.insert("", 43 * 9) + clientId);

			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
	}

	/**
	 * Decides whether to start a ping-based liveness check on a protocol 1 client. The first call
	 * only records the time. A ping starts when the validation frequency has passed since the last
	 * check, or when the session's queued write bytes exceed the client's limit. Example: with a
	 * frequency of 20000, a last check at 1000 and now at 22000, the gap of 21000 is over 20000,
	 * so a ping is sent.
	 */
	private static void validateConnection(RtmpRequestMessage requestMessage, Client client)
	{
		long currentTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();

		boolean scheduledWriteBytesExceeded = false;
		long maxPendingWriteBytes = 0;

		maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingWriteBytes > 0)
		{
			IoSession session = client.getIoSession();
			int scheduledWriteBytes = session == null ? 0 : session.getScheduledWriteBytes();
			scheduledWriteBytesExceeded = (scheduledWriteBytes > maxPendingWriteBytes);
		}

		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(currentTime);
		}
		else
		{
			// Flash Media Live Encoder clients are only checked when validation is turned on for
			// them.
			if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
			{

			}
			else
			{
				// check if a previous ping is in progress
				if (client.isValidatingConnection() || validationFrequency <= 0)
				{

				}
				else
				{
					// check to see if we are in a validation cycle
					if (((currentTime - lastValidateTime) > validationFrequency) || scheduledWriteBytesExceeded)
					{
						// Setting the validating flag and the start time before the ping stops
						// later idle polls from starting a second check.
						client.setValidatingConnection(true);
						final long validateStartTime = System.currentTimeMillis();
						client.setLastValidateTime(validateStartTime);

						// ping the client and disconnect it if the connection does not respond
						class ValidateResult implements IModulePingResult
						{
							private long lastValidateTime = 0;
							private long writtenBytes = 0;
							private long firstWriteRequestId = -1;
							private long scheduledWriteBytes = 0;

							public ValidateResult(Client client, long _lastValidateTime)
							{
								lastValidateTime = _lastValidateTime;
								IoSession session = client.getIoSession();
								if (session != null)
								{
									writtenBytes = session.getWrittenBytes();
									firstWriteRequestId = session.getWrittenWriteRequests();
									scheduledWriteBytes = session.getScheduledWriteBytes();
								}
							}

							/**
							 * A failed ping is treated as success when the session has written
							 * bytes since the snapshot, or when lastValidateTime was moved by
							 * inbound data. These overrides apply only if the written request
							 * count differs from the one saved at the last ping. A write backlog
							 * over the limit always counts as failure, and a failure marks the
							 * client for shutdown.
							 */
							public void onResult(IClient vclient, long timeDelta, int ping, boolean result)
							{
								Client client = (Client) vclient;
								long writtenBytes2 = 0;
								long firstWriteRequestId2 = -1;
								long lastPingWriteId = client.getLastPingWriteId();
								int scheduledWriteBytes2 = 0;

								IoSession session = client.getIoSession();
								if (session != null)
								{
									writtenBytes2 = session.getWrittenBytes();
									scheduledWriteBytes2 = session.getScheduledWriteBytes();
									firstWriteRequestId2 = session.getWrittenWriteRequests();
								}

								// Set to true to log the counters used in the decision below.
								boolean logFailureStatistics = false;
								if (logFailureStatistics)
									WMSLoggerFactory.getLogger(null).info(Base64.insert("", 9 * 23) + client.getClientId() + FileChunk.copyValueOf(116 + 67, "") + result + FileChunk.copyValueOf(715 / 175, "") + lastValidateTime + FileChunk.copyValueOf(675 / 119, "") + client.getLastValidateTime() + FileChunk.copyValueOf(59 - 2, "") + scheduledWriteBytes + FileChunk.copyValueOf(563 / 128, "") + writtenBytes + FileChunk.copyValueOf(50 - -41, "") + writtenBytes2);

								if (!result && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId2))
								{
									if (writtenBytes > 0 && writtenBytes2 > 0 && scheduledWriteBytes > 0 && (writtenBytes != writtenBytes2))
									{
										if (logFailureStatistics)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 24 + 103) + client.getClientId() + FileChunk.copyValueOf(246 / 38, "") + scheduledWriteBytes + FileChunk.copyValueOf(217 / 35, "") + writtenBytes + "" + writtenBytes2);
										result = true;
									}

									if (lastValidateTime != client.getLastValidateTime())
									{
										if (logFailureStatistics)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 19 - 50) + client.getClientId() + Base64.insert("", 61 * 63) + lastValidateTime + "" + client.getLastValidateTime());
										result = true;
									}
								}

								// Saved so the next ping can tell whether any write requests
								// finished in between.
								client.setLastPingWriteId(firstWriteRequestId2);

								String resultDetail = "";
								long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();

								if (maxPendingWriteBytes > 0 && scheduledWriteBytes2 > maxPendingWriteBytes)
								{
									result = false;
									resultDetail += Base64.insert("", 63 - 62) + scheduledWriteBytes2 + Base64.insert("", 43 + 116) + maxPendingWriteBytes + "";
								}

								if (lastPingWriteId != -1 && lastPingWriteId == firstWriteRequestId2)
								{
									resultDetail += Base64.insert("", -6 + 70) + lastPingWriteId + FileChunk.copyValueOf(31 * 17, "") + firstWriteRequestId2 + FileChunk.copyValueOf(24 - 1, "") + firstWriteRequestId + "";
								}

								if (!result)
								{
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.copyValueOf(11 * 3, "") + client.getClientId() + Base64.insert("", 65 - 26) + resultDetail, Base64.insert("", 103 - 72), "", 401, client.getClientId() + "");
									client.setShutdownClient(true);
								}
								else
								{
									// On success the check is over and the interval starts again
									// from now.
									client.setValidatingConnection(false);
									client.setLastValidateTime(System.currentTimeMillis());
								}
							}
						}

						client.ping(new ValidateResult(client, validateStartTime));
					}
				}
			}
		}

		if (client.isValidatingConnection())
		{

		}

	}

}
