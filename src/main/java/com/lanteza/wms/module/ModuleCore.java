/*
 * Handles stream commands sent by a connected client. Each public handler takes the client, the
 * incoming RequestFunction and its AMFDataList params, and the handlers that take arguments read
 * them from index 3 upward. They act on the application instance's MediaStreamMap, finding a
 * stream slot by the request's source id (function.getSrc()), by an id in the params, or by name,
 * and they lock the stream with synchronized(mediaStream) while changing its state. Replies go out
 * either through sendResult, as a direct return value, or as ResponseFunction objects with an
 * AMFDataObj body queued on the client's ResponseFunctions. play and play2 parse their arguments
 * and hand off to a start, stop or switch helper by play type, and getStreamLength and
 * getStreamBitrate open a media reader through a detached MediaStreamDisconnected to measure a
 * stored file.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Holds no fields of its own. sendResult, getParamString, getParamBoolean, getAppInstance and
 * getLogger are called unqualified, so they come from ModuleBase. Every handler except
 * getStreamBitrate is static.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Takes the client's next stream index from the application's stream map and fetches the
	 * stream in that slot with the third getStream argument set to true. It stores the index as
	 * the client's last stream id and returns it to the caller. getLastStreamId later reads back
	 * the stored id.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		// The index comes from the map and not from the params, so the caller cannot pick the id;
		// initStream is the path that uses a caller-chosen id.
		int streamid = streams.getNextStreamIndex(client);
		IMediaStream mediaStream = streams.getStream(client, streamid, true);

		if (mediaStream != null)
		{
			// The status-200 info line is written only when a stream was obtained and the client
			// is still connected; the id is recorded and returned in either case.
			if (client.isConnected())
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.insert("", (31 + 48)), "", 200, FileChunk.copyValueOf(320 / 55, "") + client.getStreamType() + FileChunk.copyValueOf((30 + 125), "") + streamid);
		}

		((Client) client).setLastStreamId(streamid);

		// Sent after setLastStreamId, so a getLastStreamId handled after this reply sees the same
		// number.
		sendResult(client, params, streamid);
	}

	/**
	 * Rebuilds a stream slot at an id the caller chooses, passed as a number in params[3]. Any
	 * stream already in that slot is closed and removed first, so the getStream call with true
	 * that follows does not hand back the old stream. No result is sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int initStreamId = 0;
		if (params.size() >= 4)
		{
			AMFData initStreamIdData = params.get(3);
			// AMF numbers arrive as a Double, so intValue truncates: 2.9 becomes slot 2. A
			// non-numeric argument leaves the id at 0.
			if (initStreamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
				initStreamId = ((Double) initStreamIdData.getValue()).intValue();
		}

		// An id of zero or less, including the default when params[3] is missing or not a number,
		// makes the call do nothing.
		if (initStreamId > 0)
		{
			// Looked up without the create flag, so this only finds an existing stream and creates
			// nothing.
			IMediaStream oldMediaStream = streams.getStream(client, initStreamId);
			if (oldMediaStream != null)
			{
				((Client) client).closeOpenStream(oldMediaStream);
				// The stream is closed through its client before its slot is dropped from the map.
				// Reversing the two would leave an open stream no longer reachable by id.
				streams.removeStream(client, initStreamId);
			}

			// The last stream id is updated only when this call actually yields a stream.
			IMediaStream mediaStream = streams.getStream(client, initStreamId, true);
			if (mediaStream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.copyValueOf((19 + 79), ""), "", 200, Base64.insert("", (37 * 45)) + client.getStreamType() + Base64.insert("", (51 * 25)) + initStreamId);

				((Client) client).setLastStreamId(initStreamId);
			}
		}
	}

	/**
	 * Releases a stream by the name in params[3], searching the whole application map rather than
	 * this client's slots. If a stream of that name is owned by a client, that owner closes it,
	 * and the owner may be a different client from the caller. If no stream or owner is found, the
	 * name is cleared from the map instead. Nothing is sent back to the caller.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.insert("", (45 - 38));
		// With fewer than four params the request is ignored.
		if (params.size() >= 4)
		{
			String streamName = getParamString(params, 3);

			MediaStreamMap streams = getAppInstance(client).getStreams();
			boolean clearStream = true;

			String extension = "";
			String defaultExt = FileChunk.copyValueOf((45 * 35), "");
			String queryStr = "";
			
			if (streamName != null)
			{
				// decodeStreamExtension returns a two-element array: element 0 is the bare name
				// and element 1 is the extension, falling back to defaultExt.
				String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
				streamName = streamNameAr[0];
				extension = streamNameAr[1];

				boolean hasQuery = streamName.indexOf(Base64.insert("", (52 + 62))) >= 0;
				int queryIndex = streamName.indexOf(queryStr);
				if (!hasQuery && queryIndex >= 0)
				{
					queryStr = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}

			// Name lookup across the application, unlike the client-and-id lookups used by the
			// other handlers.
			IMediaStream mediaStream = streams.getStream(streamName);
			if (mediaStream != null)
			{
				IClient streamClient = mediaStream.getClient();
				if (streamClient != null)
				{
					// The close runs on another client's stream, so an exception is caught and
					// logged with the stream name rather than aborting the request.
					try
					{
						((Client) streamClient).closeOpenStream(mediaStream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.copyValueOf(475 / 110, "") + streamName + Base64.insert("", (51 * 13)) + e.toString());
					}

					// Set after the try, so even when the close threw, the name is not cleared;
					// clearStreamName runs only when no owned stream was found.
					clearStream = false;
				}
			}

			if (clearStream)
				streams.clearStreamName(streamName);
		}
	}

	/**
	 * Returns whatever createStream or initStream last stored on the client. The cast to Client
	 * means the handler works only with that implementation of IClient.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Removes the stream slot whose id is in params[3] as a number. The stream is closed through
	 * the client before its slot is removed from the map, the same order initStream uses. Nothing
	 * is returned to the caller.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = 0;

		if (params.size() >= 4)
		{
			AMFData streamIdData = params.get(3);
			if (streamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
				streamid = ((Double) streamIdData.getValue()).intValue();
		}

		// Non-positive or missing ids make the call a no-op; 3.7 truncates to slot 3.
		if (streamid > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, streamid);
			((Client) client).closeOpenStream(mediaStream);
			streams.removeStream(client, streamid);
		}
	}

	/**
	 * Starts or stops publishing on the stream in the request's source slot. A non-null name in
	 * params[3] runs the publish path: access check, status reply, stream setup, then
	 * startPublishing and listener notification. A missing name, or one matching either of two
	 * special strings, takes the else branch, which only closes the stream. If the slot holds no
	 * stream, the publish path does nothing and sends no reply.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamName = null;
		String extension = "";
		String queryStr = "";
		String defaultExt = FileChunk.copyValueOf((39 * 17), "");

		// The target slot is the message's source stream id, not an argument, so a client must
		// have created that stream before publishing on it.
		int streamid = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData streamNameData = params.get(3);
			if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) streamNameData.getValue();
				// The name is trimmed before the special-value comparison, so surrounding spaces
				// do not stop a match; both comparisons ignore case.
				if (streamName != null)
				{
					streamName = streamName.trim();
					// A match sets the name to null, which turns the request into an unpublish.
					if (streamName.equalsIgnoreCase(Base64.insert("", (-13 - 25))) || streamName.equalsIgnoreCase(Base64.insert("", (1228 / 184))))
						streamName = null;
				}
			}
		}

		// Splits the extension off the name before anything uses it; the stored name and extension
		// come from here.
		if (streamName != null)
		{
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamName = streamNameAr[0];
			extension = streamNameAr[1];

			boolean hasQuery = streamName.indexOf(Base64.insert("", (369 / 78))) >= 0;
			int queryIndex = streamName.indexOf(queryStr);
			if (!hasQuery && queryIndex >= 0)
			{
				queryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			IMediaStream mediaStream = null;
			MediaStreamMap streams = getAppInstance(client).getStreams();
			// The lookup has no create flag, so publishing works only on a slot that already holds
			// a stream.
			mediaStream = streams.getStream(client, streamid);

			boolean record = false;
			// The append flag starts from the stream's current setting and is only ever raised by
			// params[4], never cleared by it.
			boolean append = (mediaStream == null) ? false : mediaStream.isAppend();

			if (params.size() >= 5)
			{
				AMFData recordTypeData = params.get(4);
				if (recordTypeData.getType() == AMFData.DATA_TYPE_STRING)
				{
					String recordTypeStr = (String) recordTypeData.getValue();
					// Only the first token of params[4], split on a separator, is examined. Two
					// values turn recording on, and a third turns append on.
					String[] recordTypeAr = recordTypeStr.split(Base64.insert("", (7 + 82)));

					if (recordTypeAr.length > 0)
					{
						if (recordTypeAr[0].compareToIgnoreCase(Base64.insert("", (31 + 2))) == 0 || recordTypeAr[0].compareToIgnoreCase(FileChunk.copyValueOf((21 * 31), "")) == 0)
							record = true;

						if (recordTypeAr[0].compareToIgnoreCase(FileChunk.copyValueOf((42 - -14), "")) == 0)
							append = true;
					}
				}
			}

			// All reads and writes of the stream's state below happen under its monitor, so
			// concurrent handlers on the same stream see a consistent open, record and name state.
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					// getAccess returns a flag array. This handler reads element 1 as the publish
					// permission, while the play helpers read element 0.
					boolean[] allowPublish = mediaStream.getAccess(client, streamName);

					ResponseFunction respFunction = null;

					// Addressed to the stream's owning client and stamped with the publishing
					// stream id, so the reply reaches that stream's channel.
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					respFunction.createDefaultMessage(FileChunk.copyValueOf((49 - -41), ""), 0);
					respFunction.setSrc(streamid);

					// On success the status body has four entries, one of them a text that ends
					// with the stream name and another the numeric client id.
					if (allowPublish[1])
					{
						AMFDataObj bodyItem = new AMFDataObj();
						bodyItem.put(FileChunk.copyValueOf((-51 - 48), ""), new AMFDataItem(Base64.insert("", (39 + 47))));
						bodyItem.put(Base64.insert("", (590 / 140)), new AMFDataItem(Base64.insert("", (118 - 26))));
						bodyItem.put(FileChunk.copyValueOf((-32 - -31), ""), new AMFDataItem(Base64.insert("", (7 * 31)) + streamName + ""));
						bodyItem.put(Base64.insert("", (16 - 53)), new AMFDataItem(clientId));
						respFunction.addBody(bodyItem);

						// An empty byte payload with doBreak set, queued before the status reply.
						// The client's response list therefore holds this entry first and the
						// status message second.
						byte[] echoData = new byte[0];
						ResponseFunction echoFunction = new ResponseFunction(client);
						echoFunction.addBytes(echoData);
						echoFunction.doBreak = true;
						respFunctions.add(echoFunction);

						// Marks the stream so that the matching stop log event is emitted when
						// publishing later ends.
						mediaStream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// Denied publish: same four-entry body layout with different values, and
						// the stream is left untouched.
						AMFDataObj bodyItem = new AMFDataObj();
						bodyItem.put(FileChunk.copyValueOf((47 - 8), ""), new AMFDataItem(FileChunk.copyValueOf((15 - -18), "")));
						bodyItem.put(FileChunk.copyValueOf((-42 - -46), ""), new AMFDataItem(Base64.insert("", (48 + 86))));
						bodyItem.put(Base64.insert("", (56 - 15)), new AMFDataItem(Base64.insert("", (119 + 7)) + streamName + ""));
						bodyItem.put(Base64.insert("", (7 * 27)), new AMFDataItem(clientId));
						respFunction.addBody(bodyItem);
					}

					// Queued whether access was granted or not, so each publish on an existing
					// stream gets exactly one status reply here.
					respFunctions.add(respFunction);

					// Stream settings are applied before startPublishing so that the stream starts
					// with the right record, append, name, extension and query values.
					if (allowPublish[1])
					{
						mediaStream.setOpen(true);
						mediaStream.setRecord(record);
						mediaStream.setAppend(append);

						// Stores only the bare name; the extension and query string go into their
						// own fields.
						mediaStream.setName(streamName);
						mediaStream.setExt(extension);
						mediaStream.setQueryStr(queryStr);
						((Client) client).addPublishStreams(mediaStream);

						if (allowPublish[1])
						{
							// Recording adds a second status message, and marks the stream to log
							// a record-stop event later.
							if (record)
							{
								respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
								respFunction.createDefaultMessage(Base64.insert("", (19 - -59)), 0);
								respFunction.setSrc(streamid);

								AMFDataObj bodyItem = new AMFDataObj();
								bodyItem.put(FileChunk.copyValueOf((399 / 62), ""), new AMFDataItem(Base64.insert("", (55 * 17))));
								bodyItem.put(Base64.insert("", (28 + 99)), new AMFDataItem(FileChunk.copyValueOf((-41 - -1), "")));
								bodyItem.put(FileChunk.copyValueOf((25 - 18), ""), new AMFDataItem(FileChunk.copyValueOf((11 + 115), "") + streamName + ""));
								bodyItem.put(Base64.insert("", (35 * 11)), new AMFDataItem(clientId));
								respFunction.addBody(bodyItem);

								respFunctions.add(respFunction);

								mediaStream.setSendRecordStopLogEvent(true);

							}
							else
							{
								// Without recording, the map is told a publish has begun; with
								// recording, this call is not made.
								streams.notifyPlayPublish(mediaStream);
							}
						}

						// Runs after the client has listed the stream among its publish streams.
						// Two info lines follow, the second only when recording.
						mediaStream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.insert("", (21 * 29)), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.insert("", (49 + 3)), "", 200, streamName);

						// Listeners receive the final name and the record and append flags as
						// resolved above.
						mediaStream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// Logged with status 401 and the requested name; no stream state was
						// changed on this path.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.insert("", (9 * 29)), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// Unpublish path: the stream in the source slot is closed through this client if it
			// exists, but its slot is kept in the map.
			IMediaStream mediaStream = null;
			MediaStreamMap streams = getAppInstance(client).getStreams();
			mediaStream = streams.getStream(client, streamid);
			if (mediaStream != null)
			{
				((Client) client).closeOpenStream(mediaStream);
			}
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Switches a playing stream to another name for play types 12 and 13. Allowed callers get
	 * mediaStream.switchName with every play argument and no reply from here. A refused caller
	 * gets a status reply and a 401 log line instead. A null stream is ignored.
	 */
	private static void switchPlayStream(IClient client, IMediaStream mediaStream, String streamName, String parameters, String extension, String queryStr, double startTime, double length, int playType)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// Element 0 of the access array is the play permission, checked against the new
				// name.
				boolean[] allowPlay = mediaStream.getAccess(client, streamName);

				ResponseFunction respFunction = null;

				if (allowPlay[0])
				{
					// switch stream name
					mediaStream.switchName(streamName, parameters, extension, queryStr, startTime, length, playType);
				}
				else
				{
					// add result
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					// The refusal reply uses the stream's own source id, since this helper gets no
					// function to read one from.
					respFunction.createDefaultMessage(Base64.insert("", (741 / 241)), 0);
					respFunction.setSrc(mediaStream.getSrc());

					AMFDataObj bodyItem = new AMFDataObj();
					bodyItem.put(FileChunk.copyValueOf((38 - 33), ""), new AMFDataItem(FileChunk.copyValueOf((31 * 11), "")));
					bodyItem.put(FileChunk.copyValueOf((55 * 19), ""), new AMFDataItem(Base64.insert("", (-16 - 22))));
					bodyItem.put(Base64.insert("", (-36 - -45)), new AMFDataItem(FileChunk.copyValueOf((290 / 57), "") + streamName + ""));
					bodyItem.put(FileChunk.copyValueOf((-41 - -60), ""), new AMFDataItem(clientId));
					respFunction.addBody(bodyItem);

					respFunctions.add(respFunction);

					// The log line carries the requested name with status 401.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.copyValueOf((13 * 7), ""), "", 401, streamName);
				}

			}

		}
	}

	/**
	 * Stops a named play entry for play type 10 through mediaStream.stopName. The access check and
	 * refusal reply follow the same pattern as switchPlayStream, gated on element 0 of the access
	 * array.
	 */
	private static void stopPlayStream(IClient client, IMediaStream mediaStream, String streamName, String parameters, String extension, String queryStr, double startTime, double length, int playType)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				boolean[] allowPlay = mediaStream.getAccess(client, streamName);

				ResponseFunction respFunction = null;

				// Allowed callers get no reply from this helper; the stream handles the rest in
				// stopName.
				if (allowPlay[0])
				{
					mediaStream.stopName(streamName, parameters, extension, queryStr, startTime, length, playType);
				}
				else
				{
					// send result
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					// The refusal body repeats the four-entry layout, with the requested name
					// embedded in one entry and the client id in another.
					respFunction.createDefaultMessage(FileChunk.copyValueOf((50 - 43), ""), 0);
					respFunction.setSrc(mediaStream.getSrc());

					AMFDataObj bodyItem = new AMFDataObj();
					bodyItem.put(Base64.insert("", (25 * 5)), new AMFDataItem(Base64.insert("", (103 + 57))));
					bodyItem.put(Base64.insert("", (1503 / 218)), new AMFDataItem(FileChunk.copyValueOf((651 / 217), "")));
					bodyItem.put(Base64.insert("", (523 / 84)), new AMFDataItem(Base64.insert("", (-55 + 106)) + streamName + ""));
					bodyItem.put(FileChunk.copyValueOf((107 + 66), ""), new AMFDataItem(clientId));
					respFunction.addBody(bodyItem);

					respFunctions.add(respFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.copyValueOf((-66 - 47), ""), "", 401, streamName);
				}
			}
		}

	}

	/**
	 * Opens a stream for playback for every play type except 10, 12 and 13. If access is allowed,
	 * the stream is marked open and playing and given its name and play arguments, and then the
	 * play type decides what happens to the player. If access is refused, the client gets a status
	 * reply and the call is logged with 401.
	 */
	private static void startPlayStream(IClient client, IMediaStream mediaStream, String streamName, String parameters, String extension, String queryStr, double startTime, double length, int playType)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				boolean[] allowPlay = mediaStream.getAccess(client, streamName);

				ResponseFunction respFunction = null;

				// The permission is checked under the stream's monitor, so the check and the state
				// changes after it see the same stream state.
				if (allowPlay[0])
				{
					// open stream
					mediaStream.setOpen(true);
					mediaStream.setPlay(true);
					// setName receives the name, parameters, extension, query, start time, length
					// and play type together, as in the reader setup in getStreamLength.
					mediaStream.setName(streamName, parameters, extension, queryStr, startTime, length, playType);
					// The name is read back from the stream after setName. The name registered
					// with the application is what the stream holds, which may differ from the
					// argument.
					String _streamName = mediaStream.getName();

					IMediaStreamPlay streamPlay = mediaStream.getPlayer();

					// Types 1 and 3 start real playback. For example, play with params[6] true
					// gives type 1 and takes this branch.
					if (playType == 1 || playType == 3)
					{
						// The client's fast-play settings move onto the stream and are then
						// cleared from the client, so they apply to this one play only.
						mediaStream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(mediaStream);

						// The player is reset with true, interrupted and restarted in that order.
						// This happens before the name is registered with the application.
						if (streamPlay != null)
						{
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}

						appInstance.addPlayStreamByName(mediaStream, _streamName);
					}
					else if (playType == 0 || playType == 2)
					{
						// Types 0 and 2 only reset the player with false. For example, play with
						// params[6] false gives type 0. Other type numbers stop after setName.
						if (streamPlay != null)
							streamPlay.reset(false);
					}

				}
				else
				{
					// send result
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					// Refused play: the status reply goes to the stream's owning client on the
					// stream's own source id.
					respFunction.createDefaultMessage(Base64.insert("", (650 / 96)), 0);
					respFunction.setSrc(mediaStream.getSrc());

					AMFDataObj bodyItem = new AMFDataObj();
					bodyItem.put(FileChunk.copyValueOf((-39 - -10), ""), new AMFDataItem(FileChunk.copyValueOf((1262 / 251), "")));
					bodyItem.put(FileChunk.copyValueOf((572 / 150), ""), new AMFDataItem(Base64.insert("", (60 - -20))));
					bodyItem.put(FileChunk.copyValueOf((22 - -24), ""), new AMFDataItem(Base64.insert("", (61 + 85)) + streamName + ""));
					bodyItem.put(FileChunk.copyValueOf((39 * 35), ""), new AMFDataItem(clientId));
					respFunction.addBody(bodyItem);

					respFunctions.add(respFunction);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.copyValueOf((35 - 32), ""), "", 401, streamName);
				}
			}
		}

	}

	/**
	 * Object-argument form of play. params[3] must be an AMF object, and its entries supply the
	 * name, parameters, length, start time and mode. The name passes through the application's
	 * play alias resolution. A null result queues a refusal reply and blocks playback. Any
	 * exception in the parsing or the helpers is logged and printed, and the request fails
	 * silently for the client.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{

		try
		{
			if(params.size() > 3)
			{
				AMFData objectData = params.get(3);
				// Any other type in params[3], or fewer than four params, makes the call do
				// nothing.
				if (objectData.getType() == AMFData.DATA_TYPE_OBJECT)
				{
					AMFDataObj objectItem = params.getObject(3);
					
					String streamName = FileChunk.copyValueOf((36 + 11), "");
					String parameters = null;
					String extension = FileChunk.copyValueOf((-14 - 34), "");
					String queryStr = "";
					// Defaults used when the object omits an entry: start time -2, length -1, play
					// type 1 (start playback).
					double startTime = -2;
					double length = -1;
					int playType = 1;
			
					// need to get streamName first
					boolean allowPlay = true;
			
					int src = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					MediaStreamMap streams = appInstance.getStreams();
					IMediaStream mediaStream = streams.getStream(client, src);
					ResponseFunctions respFunctions = client.getRespFunctions();
					double clientId = client.getClientId();
			
					// Name handling runs only when the object holds the name entry; otherwise
					// streamName keeps its default string.
					if (objectItem.containsKey(FileChunk.copyValueOf((16 - -37), "")))
					{
						String inputStreamName = objectItem.getString(FileChunk.copyValueOf((-42 - -50), ""));
						if (inputStreamName != null)
						{
							String rtpStreamName = inputStreamName;
							// Alias resolution may rename or reject the request. The original text
							// is kept in rtpStreamName so the refusal reply can quote what the
							// client asked for.
							inputStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(inputStreamName, client);
							// A null result from alias resolution means the play is refused. A
							// status reply is queued on the stream's source id, and allowPlay is
							// cleared.
							if (inputStreamName == null)
							{
								ResponseFunction respFunction = null;
				
								respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
								respFunction.createDefaultMessage(FileChunk.copyValueOf((14 + 109), ""), 0);
								respFunction.setSrc(mediaStream.getSrc());
				
								AMFDataObj bodyItem = new AMFDataObj();
								bodyItem.put(FileChunk.copyValueOf((889 / 170), ""), new AMFDataItem(Base64.insert("", (109 + 85))));
								bodyItem.put(FileChunk.copyValueOf((19 - -21), ""), new AMFDataItem(Base64.insert("", (45 + 124))));
								bodyItem.put(Base64.insert("", (1060 / 169)), new AMFDataItem(FileChunk.copyValueOf((673 / 211), "") + rtpStreamName + ""));
								bodyItem.put(Base64.insert("", (726 / 174)), new AMFDataItem(clientId));
								respFunction.addBody(bodyItem);
				
								respFunctions.add(respFunction);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.insert("", (5 * 33)), "", 401, inputStreamName);
								allowPlay = false;
							}
						}

						// The resolved name replaces the default even when it is null. The
						// extension split below runs only for a non-null name.
						streamName = inputStreamName;
				
						if (inputStreamName != null)
						{
							String streamNameAr[] = ModuleUtils.decodeStreamExtension(inputStreamName, extension);
							streamName = streamNameAr[0];
							extension = streamNameAr[1];
				
							int queryIndex;
							boolean hasQuery = streamName.indexOf(FileChunk.copyValueOf((39 * 35), "")) >= 0;
							queryIndex = streamName.indexOf(queryStr);
							if (!hasQuery && queryIndex >= 0)
							{
								queryStr = streamName.substring(queryIndex + 1);
								streamName = streamName.substring(0, queryIndex);
							}
						}
					}
			
					if (objectItem.containsKey(Base64.insert("", (59 * 41))))
					{
						// Parameters go through the same extension split, but only the bare part
						// is kept; their extension does not replace the stream's.
						parameters = objectItem.getString(Base64.insert("", (19 * 21)));
						if (parameters != null)
						{
							// Passing the current extension as the fallback leaves it unchanged
							// when the parameters string has none.
							String streamNameAr[] = ModuleUtils.decodeStreamExtension(parameters, extension);
							parameters = streamNameAr[0];
				
							int queryIndex;
							boolean hasQuery = parameters.indexOf(FileChunk.copyValueOf((554 / 84), "")) >= 0;
							queryIndex = parameters.indexOf("");
							if (!hasQuery && queryIndex >= 0)
								parameters = parameters.substring(0, queryIndex);
						}
					}
			
					// Length and start time are taken through getInt, so they arrive here as whole
					// numbers before being stored in the double fields.
					if (objectItem.containsKey(Base64.insert("", (-65 - 26)))) 
						length = objectItem.getInt(Base64.insert("", (47 * 35)));
					if (objectItem.containsKey(Base64.insert("", (110 + 52)))) 
						startTime = objectItem.getInt(FileChunk.copyValueOf((66 + 12), ""));
					// Maps five mode strings, compared case-insensitively, to play types 0, 1, 10,
					// 12 and 13. An unrecognised mode leaves the default type 1.
					if (objectItem.containsKey(Base64.insert("", (-46 - -64))))
					{
						String sSetMode = objectItem.getString(FileChunk.copyValueOf((105 + 14), ""));
						if (sSetMode != null)
						{
							if (sSetMode.equalsIgnoreCase(Base64.insert("", (59 * 9))))
								playType = 0;
							else if (sSetMode.equalsIgnoreCase(Base64.insert("", (59 * 3))))
								playType = 1;
							else if (sSetMode.equalsIgnoreCase(FileChunk.copyValueOf((25 * 33), "")))
								playType = 10;
							else if (sSetMode.equalsIgnoreCase(FileChunk.copyValueOf((47 * 21), "")))
								playType = 12;
							else if (sSetMode.equalsIgnoreCase(Base64.insert("", (45 - 24))))
								playType = 13;
						}
					}
			
					// Nothing is dispatched once alias resolution refused the name.
					if (allowPlay)
					{
						// Types 12 and 13 switch, type 10 stops, and everything else, including 0
						// and 1, goes to startPlayStream.
						if (playType == 12 || playType == 13)
							switchPlayStream(client, mediaStream, streamName, parameters, extension, queryStr, startTime, length, playType);
						else if (playType == 10)
							stopPlayStream(client, mediaStream, streamName, parameters, extension, queryStr, startTime, length, playType);
						else
							startPlayStream(client, mediaStream, streamName, parameters, extension, queryStr, startTime, length, playType);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The exception text is logged with a prefix and the stack trace printed. No error
			// reply goes to the client.
			getLogger().error(FileChunk.copyValueOf(818 / 182, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Positional form of play. params[3] is the stream name, params[4] the start time, params[5]
	 * the length and params[6] the mode, each used only when it has the right AMF type. The name
	 * goes through play alias resolution and extension splitting. The play type then picks the
	 * start, stop or switch helper, with the same mapping as play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.insert("", (346 / 55));
		String parameters = null;
		String extension = FileChunk.copyValueOf((112 - 11), "");
		String queryStr = "";
		// Defaults are a start time of -2, a length of -1 and play type 1; they stay in force for
		// any missing or wrongly typed argument.
		double startTime = -2;
		double length = -1;
		int playType = 1;
		boolean allowPlay = true;

		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is taken from the request's source slot before any argument is parsed.
		IMediaStream mediaStream = appInstance.getStreams().getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		// need to get streamName first
		try
		{
			if (params.size() > 3)
			{
				AMFData streamNameData = params.get(3);
				// A non-string name, or fewer than four params, leaves the call with no effect and
				// no reply.
				if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
				{
					String inputStreamName = (String) streamNameData.getValue();

					if (inputStreamName != null)
					{
						String rtpStreamName = inputStreamName;
						// Alias resolution may rewrite or reject the name. A null result queues a
						// refusal reply quoting the original name and clears allowPlay.
						inputStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(inputStreamName, client);
						if (inputStreamName == null)
						{
							// add result
							ResponseFunction respFunction = null;

							respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
							respFunction.createDefaultMessage(FileChunk.copyValueOf((21 - -12), ""), 0);
							respFunction.setSrc(mediaStream.getSrc());

							AMFDataObj bodyItem = new AMFDataObj();
							bodyItem.put(Base64.insert("", (61 * 21)), new AMFDataItem(FileChunk.copyValueOf((1237 / 245), "")));
							bodyItem.put(Base64.insert("", (35 * 27)), new AMFDataItem(Base64.insert("", (49 - 27))));
							bodyItem.put(FileChunk.copyValueOf((12 + 6), ""), new AMFDataItem(FileChunk.copyValueOf((-88 + 117), "") + rtpStreamName + ""));
							bodyItem.put(FileChunk.copyValueOf((1145 / 201), ""), new AMFDataItem(clientId));
							respFunction.addBody(bodyItem);

							respFunctions.add(respFunction);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.copyValueOf((29 * 55), ""), "", 401, inputStreamName);
							allowPlay = false;
						}
					}

					// Splits off the extension, falling back to the value set at the top of the
					// method.
					if (inputStreamName != null)
					{
						String streamNameAr[] = ModuleUtils.decodeStreamExtension(inputStreamName, extension);
						inputStreamName = streamNameAr[0];
						extension = streamNameAr[1];
					}

					// The remaining argument parsing and the dispatch are skipped entirely once
					// alias resolution refused the name.
					if (allowPlay)
					{
						boolean hasQuery;
						int queryIndex;

						hasQuery = inputStreamName.indexOf(FileChunk.copyValueOf((7 - 26), "")) >= 0;
						queryIndex = inputStreamName.indexOf(queryStr);
						if (!hasQuery && queryIndex >= 0)
						{
							queryStr = inputStreamName.substring(queryIndex + 1);
							inputStreamName = inputStreamName.substring(0, queryIndex);
						}

						// A fallback name used if the name is null at this point.
						if (inputStreamName == null)
							inputStreamName = Base64.insert("", (45 * 33));

						// Each optional argument is read only when the list is long enough and the
						// value has the right AMF type; otherwise the default set at the top
						// stays.
						if (params.size() > 4)
						{
							AMFData newStartTimeData = params.get(4);
							if (newStartTimeData.getType() == AMFData.DATA_TYPE_NUMBER)
								startTime = (Double) newStartTimeData.getValue();
						}
						if (params.size() > 5)
						{
							AMFData newLengthData = params.get(5);
							if (newLengthData.getType() == AMFData.DATA_TYPE_NUMBER)
								length = (Double) newLengthData.getValue();
						}

						// The mode accepts a boolean or a number.
						if (params.size() > 6)
						{
							AMFData setModeData = params.get(6);
							if (setModeData.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								// true maps to 1 (full start) and false maps to 0 (player reset
								// only).
								playType = (((Boolean) setModeData.getValue()).booleanValue()) ? 1 : 0;
							}
							else if (setModeData.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								// A number is taken as the play type directly. For example, 10.0
								// gives 10 and routes to stopPlayStream, and 12.0 gives 12 and
								// routes to switchPlayStream.
								playType = ((Double) setModeData.getValue()).intValue();
							}
						}

						// Same dispatch as play2.
						if (playType == 12 || playType == 13)
							switchPlayStream(client, mediaStream, inputStreamName, parameters, extension, queryStr, startTime, length, playType);
						else if (playType == 10)
							stopPlayStream(client, mediaStream, inputStreamName, parameters, extension, queryStr, startTime, length, playType);
						else
							startPlayStream(client, mediaStream, inputStreamName, parameters, extension, queryStr, startTime, length, playType);
					}
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(FileChunk.copyValueOf((110 - 38), "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the stream in the request's source slot. It is first removed from the client's play
	 * list if it is playing, or from the publish list otherwise. The slot itself stays in the map;
	 * deleteStream is the handler that removes it.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		int srcStreamId = function.getSrc();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream mediaStream = streams.getStream(client, srcStreamId);
		if (mediaStream != null)
		{
			// isPlay decides which of the client's two lists the stream leaves; a stream is taken
			// off only one of them.
			if (mediaStream.isPlay())
				((Client) client).removePlayStreams(mediaStream);
			else
				((Client) client).removePublishStreams(mediaStream);

			((Client) client).closeOpenStream(mediaStream);
		}
	}

	/**
	 * Seeks the stream in the request's source slot to the millisecond time in params[3], then
	 * notifies the stream's listeners of the seek.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		int seekStreamId = function.getSrc();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream mediaStream = streams.getStream(client, seekStreamId);

		int time = 0;
		double seekTimeMS = 0;

		if (params.size() >= 4)
		{
			AMFData seekTimeMSData = params.get(3);

			if (seekTimeMSData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// The player gets the time truncated to an int, while listeners get the full
				// double. For example, 1500.7 becomes 1500 for the player and stays 1500.7 in the
				// notification.
				time = ((Double) seekTimeMSData.getValue()).intValue();
				seekTimeMS = (Double) seekTimeMSData.getValue();
			}
		}

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// Fast-play settings move from the client to the stream for this seek and are then
				// cleared. When the slot holds no stream, they remain on the client.
				mediaStream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay streamPlay = mediaStream.getPlayer();
				if (streamPlay != null)
				{
					// A stream without a player still sends the seek notification below.
					streamPlay.seek(time);
				}

				// Runs after the player seek, inside the same lock.
				mediaStream.notifyActionSeek(seekTimeMS);
			}
		}
	}

	/**
	 * Pauses or resumes the stream in the request's source slot. params[3] is an optional boolean
	 * and params[4] an optional numeric seek time. Exceptions are logged and printed rather than
	 * rethrown.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			int pauseStreamId = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream mediaStream = streams.getStream(client, pauseStreamId);

			// Pause state is tri-state: -1 means not given (or not a boolean), 1 means pause and 0
			// means resume. The player receives this raw value.
			int paused = -1;
			long seekTime = 0L;

			if (params.size() >= 4)
			{
				AMFData pausedData = params.get(3);
				if (pausedData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					paused = ((Boolean) pausedData.getValue()).booleanValue() ? 1 : 0;
			}

			if (params.size() >= 5)
			{
				AMFData seekTimeData = params.get(4);
				if (seekTimeData.getType() == AMFData.DATA_TYPE_NUMBER)
					seekTime = ((Double) seekTimeData.getValue()).longValue();
			}

			if (mediaStream != null)
			{
				// For the listener notification, an unspecified state resolves to the stream's
				// isPlaying() value, so a playing stream is reported as paused. This is evaluated
				// before the lock is taken.
				boolean _paused = paused == -1 ? mediaStream.isPlaying() : paused == 1;
				synchronized (mediaStream)
				{
					mediaStream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay streamPlay = mediaStream.getPlayer();
					if (streamPlay != null)
					{
						// The player gets the seek time truncated to a long.
						streamPlay.pause(paused, seekTime);
					}

					// Listeners receive the resolved boolean rather than the tri-state value.
					mediaStream.notifyActionPause(_paused, seekTime);
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(Base64.insert("", (63 + 98)) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time of the stream in the request's source slot from params[3], then writes
	 * a debug line with the client id, stream id and buffer value.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcStreamId = function.getSrc();
		int buffer = 0;

		if (params.size() >= 4)
		{
			AMFData streamIdData = params.get(3);
			// Truncated to an int; a missing or non-numeric argument sets the buffer to 0.
			if (streamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
				buffer = ((Double) streamIdData.getValue()).intValue();
		}

		// Slot 0 or a negative source id is ignored.
		if (srcStreamId > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, srcStreamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					// Applied under the stream's lock, like the other per-stream setters in this
					// file.
					mediaStream.setBufferTime(buffer);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(buffer + "", null, FileChunk.copyValueOf((-38 - 62), ""), "", 200, "" + client.getClientId() + "" + mediaStream.getSrc() + FileChunk.copyValueOf((29 * 61), "") + buffer + "");
				}
			}
		}
	}

	/**
	 * Returns the client's id as an AMF-compatible double.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * Returns the product name, a space, the release version, a separator string and the build
	 * number, as one string.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.copyValueOf((15 * 15), "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Passes the string from params[3] unchanged to the stream in the request's source slot. A
	 * source id of zero or less, or an empty slot, is ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizers = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcStreamId = function.getSrc();

		// The same positive-id and non-null guards as setBufferTime.
		if (srcStreamId > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, srcStreamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setLiveStreamPacketizer(packetizers);
				}
			}
		}
	}

	/**
	 * Forwards params[3] and params[4] to the stream's initLiveStreamRepeating, under the stream's
	 * lock, when the source slot holds a stream.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String repeaters = getParamString(params, 3);
		String packetizerName = getParamString(params, 4);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcStreamId = function.getSrc();

		if (srcStreamId > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, srcStreamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.initLiveStreamRepeating(repeaters, packetizerName);
				}
			}
		}
	}

	/**
	 * Reads the list from the client, not from any stream, so it does not reflect
	 * setLiveStreamPacketizer calls made on individual streams.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the requested type with status 200 and stores it on the client. getStreamBitrate and
	 * getStreamLength later use it to pick a stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.copyValueOf((42 - 4), ""), "", 200, streamType);

		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off for the stream in the request's source slot.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcStreamId = function.getSrc();

		// A missing or non-boolean argument gives true, so a bare call turns audio on.
		boolean doReceiveAudio = getParamBoolean(params, 3, true);

		if (srcStreamId > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, srcStreamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setReceiveAudio(doReceiveAudio);
				}
			}
		}
	}

	/**
	 * Sets video delivery and a frame-rate value for the stream in the request's source slot.
	 * params[3] may be a boolean (on or off) or a number. Both values are written together under
	 * the stream's lock.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcStreamId = function.getSrc();

		// Defaults: video on, with a rate value of -1.
		boolean doReceiveVideo = true;
		int receiveVideoFPS = -1;
		if (params.size() > 3)
		{
			AMFData receiveVideoData = params.get(3);
			if (receiveVideoData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Truncated first, so 14.9 becomes 14.
				int rawReceiveVideoFPS = ((Double) receiveVideoData.getValue()).intValue();
				// A positive number is used as the rate, and -1, -2 and -3 are passed through with
				// video left on. For example, 15 gives video on with rate 15, and -2 gives video
				// on with rate -2.
				if (rawReceiveVideoFPS > 0)
				{
					doReceiveVideo = true;
					receiveVideoFPS = rawReceiveVideoFPS;
				}
				else if (rawReceiveVideoFPS == -1)
				{
					doReceiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (rawReceiveVideoFPS == -2)
				{
					doReceiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (rawReceiveVideoFPS == -3)
				{
					doReceiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					// Zero or any value below -3 turns video off and leaves the rate at -1. For
					// example, 0 or -5 both give video off with rate -1.
					doReceiveVideo = false;
				}
			}
			else if (receiveVideoData.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean only switches video on or off; the rate stays at -1.
				doReceiveVideo = ((Boolean) receiveVideoData.getValue()).booleanValue();
			}
		}

		if (srcStreamId > 0)
		{
			IMediaStream mediaStream = streams.getStream(client, srcStreamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					// Both setters run under one lock, so another handler on the same stream never
					// sees the new flag paired with the old rate.
					mediaStream.setReceiveVideo(doReceiveVideo);
					mediaStream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	/**
	 * Instance method, unlike the rest of the class. It computes the average bitrate of the stored
	 * file named in params[3] by opening a media reader on it and dividing bits by seconds. It
	 * returns 0 when the stream definition selects standard I/O, when no name is given, when no
	 * reader handles the extension, or when the duration is zero.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double buffer = 0;

		// The client's stream type overrides this default when set; the chosen name selects a
		// StreamItem from the virtual host.
		String streamItemName = FileChunk.copyValueOf((396 / 130), "");
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamItemName = clientStreamType;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean useStdIO = false;
		// With no matching definition, useStdIO stays false and the file is measured.
		StreamItem stItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamItemName);
		// A boolean property of the stream definition, defaulting to false. When it is true,
		// measurement is skipped and the result is 0.
		if (stItem != null)
			useStdIO = stItem.getProperties().getPropertyBoolean(FileChunk.copyValueOf((5 - -37), ""), useStdIO);

		String streamName = getParamString(params, 3);
		// The extension split and query handling repeat the pattern used by publish.
		if (!useStdIO && streamName != null)
		{
			String defaultExt = FileChunk.copyValueOf((746 / 134), "");
			String queryStr = "";

			String streamNameAr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamName = streamNameAr[0];
			String extension = streamNameAr[1];

			boolean hasQuery = streamName.indexOf(Base64.insert("", (41 * 29))) >= 0;
			int queryIndex = streamName.indexOf(queryStr);
			if (!hasQuery && queryIndex >= 0)
			{
				queryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			String parameters = null;
			// The reader is chosen by extension from the virtual host's reader list; null means no
			// reader handles that extension.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extension);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A detached stream object used only to carry the name and client into the reader.
				// It is given slot 0 and empty properties and is not added to the map.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setName(streamName, parameters, extension, queryStr, 0, -1, 1);
				mediaStream.setClient(client);

				// The reader opens the file relative to the application's storage path.
				String vfsPath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), mediaStream, extension, vfsPath, streamName);
				// The duration is divided by 1000, so it is treated as milliseconds and converted
				// to seconds.
				double lengthSec = mediaReader.getDuration() / 1000.0;
				long lengthBytes = mediaReader.getLength();
				// The zero check avoids dividing by a zero duration. For example, 1,000,000 bytes
				// over 8000 ms gives 8 s, and 8,000,000 bits / 8 s = 1,000,000 bits per second.
				if (lengthSec != 0)
					buffer = (double) (lengthBytes * 8.0) / lengthSec;

				// Closed right after both values are read; the reader is not kept.
				mediaReader.close();

				getLogger().debug(FileChunk.copyValueOf((53 - 25), "") + lengthSec + Base64.insert("", (21 * 9)) + lengthBytes + FileChunk.copyValueOf((3 - 58), "") + buffer);
			}
			else
			{
				// Logged with the name, and the bitrate stays 0.
				getLogger().warn(FileChunk.copyValueOf((31 * 41), "") + streamName);
			}
		}

		getLogger().info(Base64.insert("", (1129 / 219)) + streamName + Base64.insert("", (43 - -40)) + buffer);
		// A result is sent on every path through this method, 0 when nothing was measured.
		sendResult(client, params, buffer);
	}

	/**
	 * Returns the duration in seconds of the stored file named in params[3], or an array of
	 * durations when params[3] is a mixed array. Both paths resolve play aliases, honour the
	 * standard I/O setting of the stream definition, and measure through a media reader on a
	 * detached stream. Any other type in params[3] gets no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		// Read directly by index, without the size check the other handlers use.
		AMFData streamNameData = params.get(3);
		if (streamNameData != null)
		{
			String streamItemName = FileChunk.copyValueOf((10 + 108), "");
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamItemName = clientStreamType;

			IApplicationInstance appInstance = client.getAppInstance();
			boolean useStdIO = false;
			StreamItem stItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamItemName);
			if (stItem != null)
				useStdIO = stItem.getProperties().getPropertyBoolean(FileChunk.copyValueOf((401 / 119), ""), useStdIO);

			// String form: a single duration, 0 when the alias resolution, the standard I/O
			// setting or the reader lookup stops measurement.
			if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0;

				String streamName = getParamString(params, 3);
				String defaultExt = Base64.insert("", (73 + 74));
				String queryStr = "";

				if (streamName != null)
				{
					String origStreamName = streamName;
					// A null result from alias resolution is only warned about; the handler still
					// replies, with a duration of 0.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
					{
						getLogger().warn(Base64.insert("", (403 / 59)) + origStreamName + Base64.insert("", (28 - 5)));
					}
				}

				// Measurement needs both a resolved name and standard I/O switched off in the
				// stream definition.
				if (!useStdIO && streamName != null)
				{
					String streamNameAr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
					streamName = streamNameAr[0];
					String extension = streamNameAr[1];

					boolean hasQuery = streamName.indexOf(Base64.insert("", (-29 - 42))) >= 0;
					int queryIndex = streamName.indexOf(queryStr);
					if (!hasQuery && queryIndex >= 0)
					{
						queryStr = streamName.substring(queryIndex + 1);
						streamName = streamName.substring(0, queryIndex);
					}

					String parameters = null;
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extension);
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						mediaStream.init(streams, 0, new WMSProperties());
						mediaStream.setName(streamName, parameters, extension, queryStr, 0, -1, 1);
						mediaStream.setClient(client);

						String vfsPath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), mediaStream, extension, vfsPath, streamName);

						// Milliseconds converted to seconds, for example 90500 becomes 90.5.
						duration = mediaReader.getDuration() / 1000.0;

						mediaReader.close();
					}
					getLogger().debug(FileChunk.copyValueOf((245 / 47), "") + streamName + FileChunk.copyValueOf((47 - 14), "") + duration);
				}

				// Sent even when nothing was measured.
				sendResult(client, params, duration);
			}
			else if (streamNameData.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				// The result array gains one duration per element of the mixed array, in loop
				// order, and is sent as a single reply.
				AMFDataArray array = new AMFDataArray();
				AMFDataMixedArray mixed_array = (AMFDataMixedArray) params.get(3);

				// Name, extension and query are rebuilt on each pass, so no state carries from one
				// entry to the next.
				for (int i = 0; i < mixed_array.size(); i++)
				{
					String streamName = getParamString(params, 3);
					String parameters = null;
					String defaultExt = FileChunk.copyValueOf((55 * 39), "");
					String queryStr = "";

					if (streamName != null)
					{
						String origStreamName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							getLogger().warn(Base64.insert("", (783 / 148)) + origStreamName + Base64.insert("", (92 + 60)));
						}
					}

					if (streamName != null)
					{
						String streamNameAr[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
						streamName = streamNameAr[0];
						defaultExt = streamNameAr[1];
					}

					// The entry's duration is 0 unless a reader is found and opened for it.
					double duration = 0;

					if (!useStdIO && streamName != null)
					{
						boolean hasQuery = streamName.indexOf(FileChunk.copyValueOf((1487 / 237), "")) >= 0;
						int queryIndex = streamName.indexOf(queryStr);
						if (!hasQuery && queryIndex >= 0)
						{
							queryStr = streamName.substring(queryIndex + 1);
							streamName = streamName.substring(0, queryIndex);
						}

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), defaultExt);
						if (mediaReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream mediaStream = new MediaStreamDisconnected();

							mediaStream.init(streams, 0, new WMSProperties());
							mediaStream.setName(streamName, parameters, defaultExt, queryStr, 0, -1, 1);
							mediaStream.setClient(client);

							String vfsPath = client.getAppInstance().getStreamStoragePath();
							// The reader receives null where the string path passes the detached
							// stream.
							mediaReader.init(client.getAppInstance(), null, defaultExt, vfsPath, streamName);
							duration = mediaReader.getDuration() / 1000.0;

							mediaReader.close();
						}
					}

					getLogger().debug(FileChunk.copyValueOf((-55 - 2), "") + streamName + Base64.insert("", (33 - 38)) + duration);
					// Added whether or not a reader was found, so the array length matches the
					// loop count.
					array.add(new AMFDataItem(duration));
				}

				// One reply carries all the entries.
				sendResult(client, params, array);

			}
		}
	}

	/**
	 * Returns the repeater origin URL stored on the client by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * Stores the string in params[3] on the client for getRepeaterOriginUrl to return. No reply is
	 * sent.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Acknowledges a publish announcement for the name in params[3] with a four-entry status reply
	 * to the client. No stream or map state is changed. Without a name, nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameRaw = null;
		// Read only when the list has a fourth entry.
		if (params.size() > 3)
			streamNameRaw = params.getString(3);

		String streamName = null;
		ResponseFunction respFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String extension = "";
		String defaultExt = FileChunk.copyValueOf((49 * 31), "");
		String queryStr = "";

		// Name and extension are split, and the query is stripped, before the name is embedded in
		// the reply.
		if (streamNameRaw != null)
		{
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamNameRaw, defaultExt);
			streamName = streamNameAr[0];
			extension = streamNameAr[1];

			boolean hasQuery = streamName.indexOf(FileChunk.copyValueOf((57 * 63), "")) >= 0;
			int queryIndex = streamName.indexOf(queryStr);
			if (!hasQuery && queryIndex >= 0)
			{
				queryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			// Built with the client alone, so no stream's response object or source id is
			// attached, unlike the publish replies.
			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.insert("", (43 * 33)), 0);

			AMFDataObj bodyItem = new AMFDataObj();
			bodyItem.put(Base64.insert("", (-38 - -3)), new AMFDataItem(Base64.insert("", (33 - 39))));
			bodyItem.put(FileChunk.copyValueOf((-3 - -55), ""), new AMFDataItem(Base64.insert("", (52 - 13))));
			bodyItem.put(Base64.insert("", (599 / 124)), new AMFDataItem(FileChunk.copyValueOf((53 * 27), "") + streamName + ""));
			bodyItem.put(Base64.insert("", (363 / 73)), new AMFDataItem(clientId));

			respFunction.addBody(bodyItem);
		}

		// Null only when no name was given, which is the case where nothing is sent.
		if (respFunction != null)
			respFunctions.add(respFunction);
	}

	/**
	 * Alternate spelling, forwarded unchanged so that both command spellings reach the same
	 * handler.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Same steps as FCPublish: parse the name in params[3], then queue a four-entry status reply.
	 * No stream state is changed, and without a name nothing is queued.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameRaw = null;
		if (params.size() > 3)
			streamNameRaw = params.getString(3);

		String streamName = null;
		ResponseFunction respFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String extension = "";
		String defaultExt = Base64.insert("", (391 / 87));
		String queryStr = "";

		if (streamNameRaw != null)
		{
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamNameRaw, defaultExt);
			streamName = streamNameAr[0];
			extension = streamNameAr[1];

			boolean hasQuery = streamName.indexOf(Base64.insert("", (-65 - 61))) >= 0;
			int queryIndex = streamName.indexOf(queryStr);
			if (!hasQuery && queryIndex >= 0)
			{
				queryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.insert("", (65 + 73)), 0);

			AMFDataObj bodyItem = new AMFDataObj();
			bodyItem.put(Base64.insert("", (47 * 31)), new AMFDataItem(Base64.insert("", (27 * 57))));
			bodyItem.put(Base64.insert("", (-45 + 110)), new AMFDataItem(Base64.insert("", (22 - -15))));
			bodyItem.put(FileChunk.copyValueOf((488 / 71), ""), new AMFDataItem(FileChunk.copyValueOf((40 - 35), "") + streamName + ""));
			bodyItem.put(FileChunk.copyValueOf((51 * 31), ""), new AMFDataItem(clientId));

			respFunction.addBody(bodyItem);
		}

		if (respFunction != null)
			respFunctions.add(respFunction);
	}

	/**
	 * The same pause and resume parsing as pause, but the player's pauseRaw and the stream's
	 * notifyActionPauseRaw are called. Fast-play settings are not copied from the client.
	 * Exceptions are logged and printed.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			int pauseStreamId = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream mediaStream = streams.getStream(client, pauseStreamId);

			// The same tri-state as pause: -1 when not given, 1 to pause and 0 to resume.
			int paused = -1;
			long seekTime = 0L;

			if (params.size() >= 4)
			{
				AMFData pausedData = params.get(3);
				if (pausedData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					paused = ((Boolean) pausedData.getValue()).booleanValue() ? 1 : 0;
			}

			if (params.size() >= 5)
			{
				AMFData seekTimeData = params.get(4);
				if (seekTimeData.getType() == AMFData.DATA_TYPE_NUMBER)
					seekTime = ((Double) seekTimeData.getValue()).longValue();
			}

			if (mediaStream != null)
			{
				boolean _paused = paused == -1 ? mediaStream.isPlaying() : paused == 1;
				// The resolved flag is computed before locking, from isPlaying() when no state was
				// given.
				synchronized (mediaStream)
				{
					// Unlike pause, no fast-play settings are moved onto the stream, so any the
					// client holds stay on the client.
					IMediaStreamPlay streamPlay = mediaStream.getPlayer();
					if (streamPlay != null)
					{
						streamPlay.pauseRaw(paused, seekTime);
					}

					mediaStream.notifyActionPauseRaw(_paused, seekTime);
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(FileChunk.copyValueOf(370 / 105, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * A null referrer is replaced by an empty string, so the reply is always a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * Same null-to-empty rule as getReferrer, applied to the client's page URL.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to a stream name given in params[3], with an optional key in
	 * params[4], and queues one status reply. If play alias resolution returns null, a refusal
	 * reply is queued and a warning is logged, with no subscription. The success path builds its
	 * own reply. Without a name, nothing is queued.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameRaw = null;
		if (params.size() > 3)
			streamNameRaw = params.getString(3);

		String streamName = null;
		ResponseFunction respFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String extension = "";
		String defaultExt = FileChunk.copyValueOf((35 - -8), "");
		String queryStr = "";

		if (streamNameRaw != null)
		{
			String origStreamName = streamNameRaw;
			// The original text is kept so the refusal reply and warning can quote it.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameRaw, client);
			// The refusal reply goes into respFunction. Because streamName is null, the success
			// block below is skipped and this reply is the one queued at the end.
			if (streamName == null)
			{
				respFunction = new ResponseFunction(client);
				respFunction.createDefaultMessage(FileChunk.copyValueOf((5 * 45), ""), 0);

				AMFDataObj bodyItem = new AMFDataObj();
				bodyItem.put(FileChunk.copyValueOf((25 * 27), ""), new AMFDataItem(Base64.insert("", (136 / 42))));
				bodyItem.put(FileChunk.copyValueOf((-28 + 52), ""), new AMFDataItem(FileChunk.copyValueOf((19 * 33), "")));
				bodyItem.put(FileChunk.copyValueOf((19 * 15), ""), new AMFDataItem(FileChunk.copyValueOf((801 / 253), "") + origStreamName + ""));
				bodyItem.put(FileChunk.copyValueOf((51 - 29), ""), new AMFDataItem(clientId));
				respFunction.addBody(bodyItem);

				getLogger().warn(Base64.insert("", (6 + 55)) + origStreamName + FileChunk.copyValueOf((-27 - 48), ""));
			}
		}

		// Success path: the resolved name has its extension and query removed before subscribing.
		if (streamName != null)
		{
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamName = streamNameAr[0];
			extension = streamNameAr[1];

			boolean hasQuery = streamName.indexOf(Base64.insert("", (52 - 40))) >= 0;
			int queryIndex = streamName.indexOf(queryStr);
			if (!hasQuery && queryIndex >= 0)
			{
				queryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			String m_subscribeKey = null;
			// An optional subscribe key in params[4].
			if (params.size() > 4)
			{
				m_subscribeKey = params.getString(4);
			}

			// With a key, the keyed overload of fcSubscribe is used; otherwise the name-only form.
			if (streamName != null && m_subscribeKey != null)
				client.fcSubscribe(streamName, m_subscribeKey);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// Replaces any earlier respFunction value, so exactly one reply is queued for a given
			// name.
			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.insert("", (714 / 227)), 0);

			AMFDataObj bodyItem = new AMFDataObj();
			bodyItem.put(Base64.insert("", (942 / 158)), new AMFDataItem(Base64.insert("", (49 * 7))));
			bodyItem.put(Base64.insert("", (35 + 70)), new AMFDataItem(Base64.insert("", (-17 - -33))));
			bodyItem.put(FileChunk.copyValueOf((124 / 36), ""), new AMFDataItem(FileChunk.copyValueOf((43 - 12), "") + streamName + ""));
			bodyItem.put(Base64.insert("", (47 * 31)), new AMFDataItem(clientId));
			respFunction.addBody(bodyItem);
		}

		// Null only when no name was supplied.
		if (respFunction != null)
			respFunctions.add(respFunction);
	}

	/**
	 * Alternate spelling, forwarded to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the name in params[3] after alias resolution, and queues a
	 * status reply. Unlike FCSubscribe, a failed alias resolution only logs a warning and sends no
	 * reply.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameRaw = null;
		if (params.size() > 3)
			streamNameRaw = params.getString(3);

		String streamName = null;
		ResponseFunction respFunction = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String extension = "";
		String defaultExt = FileChunk.copyValueOf((592 / 197), "");
		String queryStr = "";

		if (streamNameRaw != null)
		{
			String origStreamName = streamNameRaw;
			// Resolution runs before extension and query parsing, the same order as in
			// FCSubscribe.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameRaw, client);
			// Nothing is queued on this path, since respFunction stays null.
			if (streamName == null)
			{
				getLogger().warn(FileChunk.copyValueOf((12 + 32), "") + origStreamName + Base64.insert("", (58 - 37)));
			}
		}

		if (streamName != null)
		{
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamName = streamNameAr[0];
			extension = streamNameAr[1];

			boolean hasQuery = streamName.indexOf(FileChunk.copyValueOf((33 - 32), "")) >= 0;
			int queryIndex = streamName.indexOf(queryStr);
			if (!hasQuery && queryIndex >= 0)
			{
				queryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			// Called with the bare name, without extension or query, matching the form FCSubscribe
			// used when subscribing.
			client.fcUnSubscribe(streamName);

			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.copyValueOf((-61 - -13), ""), 0);

			AMFDataObj bodyItem = new AMFDataObj();
			bodyItem.put(FileChunk.copyValueOf((76 + 53), ""), new AMFDataItem(FileChunk.copyValueOf((37 - -2), "")));
			bodyItem.put(FileChunk.copyValueOf((-12 + 33), ""), new AMFDataItem(Base64.insert("", (60 - 47))));
			bodyItem.put(Base64.insert("", (-7 - 8)), new AMFDataItem(FileChunk.copyValueOf((33 * 31), "") + streamName + ""));
			bodyItem.put(Base64.insert("", (33 * 61)), new AMFDataItem(clientId));
			respFunction.addBody(bodyItem);
		}

		// Null when no name was given or the alias did not resolve; in both cases the client gets
		// no reply.
		if (respFunction != null)
			respFunctions.add(respFunction);
	}
}
