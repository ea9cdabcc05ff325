/*
 * Keeps, for one application instance, a registry of media streams keyed by a 64-bit index, plus a
 * table from published names to streams, named stream groups, live stream packetizers, DVR
 * recorders and the license holders tied to streams and packetizers. Lookups build the index from
 * a client or net connection id in the high 32 bits and a stream id in the low bits; missing
 * entries can be created, registered with their owner and announced to module hooks and listeners.
 * streamLock guards the stream and license maps, streamNamesLock guards names, groups and the
 * group id counter, and the packetizer, recorder and listener collections are guarded by
 * synchronizing on the collection itself. Play-side notifications scan all streams for playing
 * streams with a given name and queue response messages on each connected client.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
	/**
	 * Equals 65536, one more than the largest value getNextStreamIndex() can return, because that
	 * method masks its counter with 0xFFFF.
	 */
	public static final int MAXSTREAMINDEX = 0x00010000;

	/**
	 * Keys are composite indexes (owner id shifted left 32 plus stream id) or bare ids for
	 * clientless streams; a value can be null while a slot is reserved by a getNextStreamIndex
	 * overload and not yet filled, so every reader that walks the values skips nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published stream name to the stream registered under it; setStreamName overwrites any
	 * earlier entry, so the latest publisher under a name wins.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	
	/**
	 * License holders per stream index, keyed by license key; the whole inner map is removed and
	 * released in destroyStream when the stream goes.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer instance; dropped and released in removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	/**
	 * Both group tables stay null until initNameGroups runs inside addNameGroup or
	 * removeNameGroup; every reader treats null as no groups.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id handed to a name group, starting at 1; shared by getNextNameGroupId and
	 * addNameGroup, both of which change it under the streamNamesLock write lock.
	 */
	protected long nameGroupId = 1;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses; the license maps share this lock so a
	 * stream and its licenses are removed in one write section.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Listeners are copied under this list's monitor before each notification, so callbacks run
	 * without the monitor and may add or remove listeners while being notified.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter behind the clientless getNextStreamIndex(); only its low 16 bits are used, so it
	 * wraps every 65536 increments.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

    /**
     * Keyed by buildPacketizerKey (packetizer name then stream name); every access synchronizes on
     * this map, and getLiveStreamPacketizerLock hands out the same monitor.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();    
    /**
     * Keyed by buildDvrRecorderKey (recorder name then stream name); every access synchronizes on
     * this map.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();    

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		// May be null; module hooks, listener notifications and the name getters check for that
		// and fall back.
		this.appInstance = appInstance;
	}

	public WMSReadWriteLock getStreamListLock()
	{
		// Returns the lock itself, so a caller holding its write lock blocks every lookup,
		// creation and removal in this map until it unlocks.
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	public List<String> getPublishStreamNames()
	{
		// Returns a snapshot copy taken under the read lock; it is null only if the copy threw.
		List<String> result = null;
		streamNamesLock.readLock().lock();
		try
		{
			result = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(40 - -33, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return result;
	}

	public List<IMediaStream> getStreams()
	{
		// Values are copied under the read lock and nulls stripped afterwards, outside the lock,
		// so reserved but unfilled slots never reach callers.
		List<IMediaStream> result = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			result.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 55 * 27) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Walks backwards so removing an element by index does not shift any element still to be
		// checked.
		for (int i = result.size() - 1; i >= 0; i--)
		{
			if (result.get(i) == null)
			{
				result.remove(i);
			}
		}			

		return result;
	}

	public IMediaStream getStream(IClient client, int streamId)
	{
		return getStream(client, streamId, false);
	}
	
	/**
	 * Uses the bare streamId as key, with no owner bits, the same key space as
	 * getNextStreamIndex() and removeStream(int).
	 */
	public IMediaStream getStreamClientless(int streamId, String streamTypeStr)
	{
		IMediaStream result = null;
		streamLock.readLock().lock();
		try
		{
			result = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 31 - 14) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Creation runs outside any lock; the new stream then replaces whatever the key holds,
		// including a null slot reserved by getNextStreamIndex().
		if (result == null)
		{
			result = MediaStreamFactory.createStream(streamTypeStr, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), result);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(31 * 21, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The module onStreamCreate hook and the listeners run only after the stream is
			// stored, so they can already find it in the map.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(result);
				notifyMediaStreamCreate(result);
			}
		}
		
		return result;
	}

	public IMediaStream getStream(IClient client, int streamId, boolean allowMissing)
	{		
		IMediaStream result = null;

		// Example: client id 5 and stream id 3 give (5 << 32) + 3 = 21474836483. The cast to long
		// before shifting matters, because an int shifted by 32 in Java is shifted by zero.
		long streamIndex = streamId;
		if (client != null)
			streamIndex = ((long) client.getClientId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			result = streams.get(new Long(streamIndex));
			
			// With allowMissing false the value read from streams is replaced by the entry in the
			// client's own stream cache, read under that cache's monitor.
			if (!allowMissing)
			{
				Map<Long, IMediaStream> clientStreams = ((Client) client).getStreamCache();
				synchronized (clientStreams)
				{
					result = clientStreams.get(new Long(streamIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(949 / 185, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation path: the stream type is the client's own type when it has one, otherwise a
		// default type string.
		if (result == null && allowMissing)
		{
			String streamTypeStr = Base64.insert("", 27 - -34);
			String clientStreamTypeStr = client.getStreamType();
			if (clientStreamTypeStr != null)
				streamTypeStr = clientStreamTypeStr;
			result = MediaStreamFactory.createStream(streamTypeStr, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), result);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 70 + 62) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The new stream inherits the client's buffer time and packetizer and transcoder
			// lists, is registered with the client both ways, and is put in the client's cache
			// under the same index so later lookups with allowMissing false find it.
			if (client != null)
			{
				result.setBufferTime(client.getBufferTime());
				result.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				result.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(result);
				result.setClient(client);

				Map<Long, IMediaStream> clientStreams = ((Client) client).getStreamCache();
				synchronized (clientStreams)
				{
					clientStreams.put(new Long(streamIndex), result);
				}

			}
			
			// The module hook and listener notification run after both the map and the client
			// cache hold the stream.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(result);
				notifyMediaStreamCreate(result);
			}
		}
		return result;
	}

	public IMediaStream getStream(INetConnection netConnection, int streamId)
	{
		return getStream(netConnection, streamId, false);
	}

	public IMediaStream getStream(INetConnection netConnection, int streamId, boolean allowMissing)
	{
		IMediaStream result = null;

		// Same layout as the client overload but with the net connection id in the high bits;
		// without a net connection the key is the bare stream id.
		long nsi = streamId;
		if (netConnection != null)
			nsi = ((long) netConnection.getNetConnectionId() << 32) + streamId;

		// Unlike the client overload, only the shared streams map is consulted, whatever
		// allowMissing is.
		streamLock.readLock().lock();
		try
		{
			result = streams.get(new Long(nsi));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(858 / 164, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (result == null && allowMissing)
		{
			if (netConnection != null)
			{
				// The stream type comes from the net connection when it sets one, otherwise a
				// default type string.
				String streamTypeStr = Base64.insert("", 42 + 60);
				String netConnectionStreamTypeStr = netConnection.getStreamType();
				if (netConnectionStreamTypeStr != null)
					streamTypeStr = netConnectionStreamTypeStr;
	
				result = MediaStreamFactory.createStream(streamTypeStr, this, streamId);
			}
			else
			{
				// create a dummy stream w/ a netConnection == null;
				try
				{
					// Without a net connection a stream object is built by reflection from a class
					// name and given streamId as its src; any reflection exception is swallowed by
					// the empty catch.
					Class<?> streamClass = Class.forName(FileChunk.copyValueOf(447 / 145, ""));
					if (streamClass != null)
					{
						result = (IMediaStream)streamClass.newInstance();
					}
				}
				catch(Exception e) {}
				result.setSrc(streamId);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(nsi), result);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 40 - -14) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Registration with the net connection happens after the stream is in the map.
			if (netConnection != null)
			{
				netConnection.registerStream(result);
			}
			
			// Only the module onStreamCreate hook runs on this path; notifyMediaStreamCreate is
			// not called here.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(result);
			}
		}

		return result;
	}

	/**
	 * Looks a stream up by its published name under the name lock; returns null when no stream is
	 * registered under that name.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream result = null;
		streamNamesLock.readLock().lock();
		try
		{
			result = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 39 * 27) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}


	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Replaces any stream already registered under streamName.
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(97 + 7, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}		
	}

	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes the name whichever stream currently holds it; the two-argument overload
			// removes it only for a matching stream.
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(39 - -5, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}		
	}

	/**
	 * Rebuilds the index a stream is stored under from its src and its client. Only the client id
	 * is folded in, so a stream without a client maps to its bare src.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = ((long) client.getClientId() << 32) + streamIndex;
		return streamIndex;
	}

	/**
	 * Removes the name only when the registered stream has the same index as the given one, so an
	 * older stream cannot clear a newer publisher. Example: A (client 5, src 1) is replaced under
	 * the name by B (client 7, src 1); clearing with A compares (5 << 32) + 1 with (7 << 32) + 1,
	 * and the entry stays.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream ms = streamNames.get(streamName);
			if (ms != null)
			{
				// Runs under the name write lock while streamToIndex only reads the streams' own
				// src and client, so no streamLock is needed here.
				long target = streamToIndex(stream);
				long msi = streamToIndex(ms);
				if (target == msi)
				{
					streamNames.remove(streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 176 / 35) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}		
	}

	/**
	 * Probes ids 1, 2, 3 and so on under the net connection's high bits and returns the first free
	 * one as the low part only. Example: connection 2 with ids 1 and 2 taken returns 3 and
	 * reserves key (2 << 32) + 3 with a null value.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		Long testStreamIndex = null;
		int result = 0;
		
		while(true)
		{
			long streamIndex = ((long) netConnection.getNetConnectionId() << 32);
			streamIndex += ++result;

			testStreamIndex = new Long(streamIndex);
			streamLock.readLock().lock();
			try
			{
				// Cheap first check under the shared read lock; most taken ids are rejected here
				// without blocking other readers.
				if (streams.containsKey(testStreamIndex))
				{
					testStreamIndex = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(114 + 94, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			// A taken id moves on to the next candidate; the loop has no upper bound.
			if (testStreamIndex == null)
				continue;
			
			// re-check under the write lock and reserve the slot
			streamLock.writeLock().lock();
			try
			{
				// Another thread may have reserved the same id between the read and write
				// sections, so the check is repeated before the null placeholder is stored.
				if (streams.containsKey(testStreamIndex))
				{
					testStreamIndex = null;
				}
				else
				{
					streams.put(testStreamIndex, null);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 33 * 63) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// A null here means the id was taken during the write-lock recheck, and the loop tries
			// the next number.
			if (testStreamIndex != null)
			{
				return result;
			}
		}
    }

	/**
	 * Same probe-and-reserve scheme as the net connection overload, with the client id in the high
	 * bits; the reserved key matches what getStream(client, id, true) later fills.
	 */
	public int getNextStreamIndex(IClient client)
	{
		Long testStreamIndex = null;
		int result = 0;
		
		while(true)
		{
			// The long cast keeps the client id from being shifted within 32 bits.
			long streamIndex = ((long) client.getClientId() << 32);
			streamIndex += ++result;

			testStreamIndex = new Long(streamIndex);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(testStreamIndex))
				{
					testStreamIndex = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(-15 - 23, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (testStreamIndex == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(testStreamIndex))
				{
					testStreamIndex = null;
				}
				else
				{
					streams.put(testStreamIndex, null);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 41 * 7) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (testStreamIndex != null)
			{
				return result;
			}
		}
    }

	
	/**
	 * Draws clientless ids from a shared counter rather than probing from 1, so successive calls
	 * spread across the 16-bit range instead of reusing low ids first.
	 */
	public int getNextStreamIndex()
	{
		int result = 0;
		Long testStreamIndex = null;
		
		while (true)
		{
			// Masking keeps ids within 1 to 65535. Example: when the counter reaches 65536 the
			// mask gives 0, which is skipped, and 65537 gives 1.
			result = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
			if (result == 0)
				continue;
			
			testStreamIndex = new Long(result);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(testStreamIndex))
				{
					testStreamIndex = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -14 + 38) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (testStreamIndex == null)
				continue;
			
			// Same recheck and null reservation as the owner overloads, so two callers cannot both
			// receive the same id.
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(testStreamIndex))
				{
					testStreamIndex = null;
				}
				else
				{
					streams.put(testStreamIndex, null);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(314 / 81, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (testStreamIndex != null)
			{
				return result;
			}
		}
	}

	public int getCount()
	{
		int i = 0;
		streamLock.readLock().lock();
		try
		{
			// The size includes reserved slots whose value is still null.
			i = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 27 * 29) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return i;
	}

	public void removeStream(INetConnection netConnection, int streamId)
	{
		// Builds the same composite key as getStream(netConnection, ...) and passes a context
		// string that destroyStream logs when nothing is found.
		long streamIndex = ((long) netConnection.getNetConnectionId() << 32) + streamId;
		destroyStream(streamIndex, FileChunk.copyValueOf(14 - 15, ""));
	}

	public void removeStream(IClient client, int streamIndex)
	{
		// Here the parameter streamIndex is the per-client id and the local streamId is the
		// composite key. The client's cache entry is dropped first so cache lookups stop returning
		// the stream before it is shut down.
		long streamId = ((long) client.getClientId() << 32) + streamIndex;
		
		Map<Long, IMediaStream> clientStreams = ((Client) client).getStreamCache();
		synchronized (clientStreams)
		{
			clientStreams.remove(new Long(streamId));
		}

		
		destroyStream(streamId, Base64.insert("", 873 / 208));
	}

	public void removeStream(int streamId)
	{
		// Uses the bare id, matching streams created by getStreamClientless or by
		// getNextStreamIndex().
		destroyStream(streamId, Base64.insert("", 51 * 31));
	}

	/**
	 * Tears down one stream in a fixed order: hooks, shutdown, removal of map and license entries,
	 * license release, then detachment from its client and net connection.
	 */
	final private void destroyStream(long streamIndex, String context)
	{
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(820 / 162, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Module onStreamDestroy and the listeners run before shutdown, while the stream is still
		// intact and still in the map.
		if (ms != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(ms);
				notifyMediaStreamDestroy(ms);
			}
			ms.shutdown();
		}
		else
		{
			// Found nothing, or only a reserved null slot; the warning carries the caller's
			// context and the index, and the removal below still runs, so a reserved slot is
			// cleared too.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.insert("", 313 / 63) + context + FileChunk.copyValueOf(55 * 51, "") + streamIndex);
		}
		
		Map<Integer, LicenseHolder> licenses = null;
		Long key = new Long(streamIndex);
		// The stream and its license map leave in one write section, so addLicense cannot attach a
		// new holder to a stream between the two removals.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(key);
			licenses = streamLicenses.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(21 + 91, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// Released after the lock is dropped; releaseLicenses synchronizes on server-wide license
		// counters and could otherwise hold streamLock while waiting on them.
		if (licenses != null)
			releaseLicenses(licenses);

		if (ms != null)
		{
			// Detaching from the client clears its registration and its play and publish lists, so
			// the client no longer refers to the destroyed stream.
			Client client = (Client) ms.getClient();
			if (client != null)
			{
				client.unregisterStream(ms);
				client.removePlayStreams(ms);
				client.removePublishStreams(ms);
			}
			
			INetConnection netConnection = ms.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(ms);
			}
			
			// Writes a log entry carrying the stream, status 200 and the stream's src.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, ms, FileChunk.copyValueOf(23 * 61, ""), "", 200, ms.getSrc() + "");
		}
	}

	public String getAppName()
	{
		if (appInstance != null)
		{
			return appInstance.getApplication().getName();
		}
		// Fallback name used when the map has no application instance.
		return FileChunk.copyValueOf(33 + 53, "");
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
		{
			return appInstance.getName();
		}
		// Fallback instance name used when the map has no application instance.
		return FileChunk.copyValueOf(45 * 53, "");
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
		{
			return appInstance.getVHost();
		}
		// Null when the map has no application instance.
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Notifies players of an unpublish only when playStream is the stream currently registered
	 * under its own name, compared by streamToIndex; any other stream with that name changes
	 * nothing.
	 */
	public void notifyPlayUnpublish(IMediaStream playStream)
	{
		Boolean publishStreamIsPlaying = false;
		String streamName = playStream.getName();
		IMediaStream nsPublishStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			nsPublishStream = (IMediaStream) streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -20 - -49) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		if (nsPublishStream != null)
		{
			long target = streamToIndex(playStream);
			long msi = streamToIndex(nsPublishStream);
			publishStreamIsPlaying = (target == msi);
		}

		if (publishStreamIsPlaying)
		{
			notifyPlayUnpublish(streamName);
		}
	}
	
	/**
	 * Returns every playing stream whose name equals streamName. The values are copied under the
	 * read lock and filtered afterwards, so the name comparisons and callers' work never hold
	 * streamLock; the cost is a scan over all streams in the instance.
	 */
	private final List<IMediaStream> getPlayingStreams(String streamName)
	{
		List<IMediaStream> result = new ArrayList<IMediaStream>();
		List<IMediaStream> nsList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			nsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(1603 / 235, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream ns : nsList)
		{
			// Null values are slots reserved by a getNextStreamIndex overload and not yet filled.
			if (ns == null)
				continue;
			if (ns.isPlay() == false)
				continue;
			if (ns.getName().equals(streamName))
			{
				result.add(ns);
			}	
		}
		
		nsList.clear();
		nsList = null;
		
		return result;
	}

	/**
	 * For each player of streamName, resets its player without a lookup and, when its client is
	 * connected, queues a status message on that client's response list.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> playStreams = getPlayingStreams(streamName);
		for (IMediaStream ns : playStreams)
		{
			IMediaStreamPlay nsp = ns.getPlayer();
			if (nsp != null)
				nsp.resetNoLookup();

			IClient client = ns.getClient();
			if (client == null)
				continue;
			
			// Kept as a double, the number type AMFDataItem carries here.
			double clientId = client.getClientId();
			
			if (client.isConnected())
			{
				// Each message is built against that player's own response object and tagged with
				// the player's src, so the client can tell which of its streams it concerns.
				ResponseFunction rf = new ResponseFunction(client, ns.getRespAMFDataObj());
				rf.createDefaultMessage(FileChunk.copyValueOf(45 + 13, ""), 0.0);
				rf.setSrc(ns.getSrc());
				
				AMFDataItem item = null;
				AMFDataObj params = new AMFDataObj();
				
				// The body holds four entries: two fixed values, a text built from the stream
				// name, and the client id.
				params.put(FileChunk.copyValueOf(33 * 19, ""), new AMFDataItem(FileChunk.copyValueOf(-38 - -16, "")));
				params.put(Base64.insert("", 453 / 107), new AMFDataItem(Base64.insert("", 41 * 29)));
				params.put(FileChunk.copyValueOf(1317 / 226, ""), new AMFDataItem(streamName + FileChunk.copyValueOf(41 * 25, "")));
				params.put(Base64.insert("", 61 * 11), new AMFDataItem(clientId));
				
				rf.addBody(params);
				((Client) client).getRespFunctions().add(rf);
			}
		}
	}

	/**
	 * Returns the lowest object encoding among connected players of the publisher's name, with -1
	 * as the not-yet-set marker. Example: players with encodings 3 and 0 give 0; with no players,
	 * or only players without a client, the result is 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream publishStream)
	{
		String streamName = publishStream.getName();
		
		List<IMediaStream> playStreams = getPlayingStreams(streamName);
		
		int min = -1;
		for (IMediaStream ns : playStreams)
		{
			IClient client = ns.getClient();
			if (client == null)
				continue;
			int oe = client.getObjectEncoding();
			if (min == -1)
				min = oe;
			else if (oe < min)
				min = oe;
		}
		if (min == -1)
			min = 0;

		return min;
	}

	/**
	 * Sends one data message to each connected player of the publisher's name, stamped with the
	 * given timecode and the player's src.
	 */
	public void broadcasePlayMessage(IMediaStream publishStream, long timecode, ByteBuffer data, int type)
	{
		String streamName = publishStream.getName();
		List<IMediaStream> playStreams = getPlayingStreams(streamName);
		for (IMediaStream ns : playStreams)
		{
			IClient client = ns.getClient();
			if (client == null)
				continue;
			if (client.isConnected())
			{
				ResponseFunction rf = new ResponseFunction(client, ns.getRespAMFDataObj());
				// The caller's buffer is wrapped for each client rather than reused as one
				// wrapper.
				rf.createBroadcastMessage(org.apache.mina.common.ByteBuffer.wrap(data));
				rf.setSrc(ns.getSrc());
				rf.setTimecode(timecode);
				// A type of 0 selects message type 18; any other value selects 15.
				rf.setType((type == 0)? 18: 15);
				((Client) client).getRespFunctions().add(rf);
			}
		}
	}

	/**
	 * Notify play clients associated with a publish stream that the publishing or playing stream has changed
	 * @param publishNetStream the publishing stream
	 */
	public void notifyPlayPublish(IMediaStream publishNetStream)
	{
		// Players are found by name, the same way as for unpublish, so every stream playing this
		// name is reset whether or not it had started receiving data.
		String streamName = publishNetStream.getName();
		List<IMediaStream> playStreams = getPlayingStreams(streamName);
		for (IMediaStream ns : playStreams)
		{
			IMediaStreamPlay nsp = ns.getPlayer();
			// Unlike notifyPlayUnpublish, this calls reset(true) on the player.
			if (nsp != null)
				nsp.reset(true);

			IClient client = ns.getClient();
			if (client == null)
				continue;
			
			// Kept as a double, the number type AMFDataItem carries here.
			double clientId = client.getClientId();
			
			if (client.isConnected())
			{
				ResponseFunction rf = new ResponseFunction(client, ns.getRespAMFDataObj());
				rf.createDefaultMessage(Base64.insert("", 25 * 51), 0.0);
				rf.setSrc(ns.getSrc());
				
				AMFDataItem item = null;
				AMFDataObj params = new AMFDataObj();
				
				// Same four-entry layout as the unpublish message, with different fixed values and
				// a text built from the publisher's name.
				params.put(Base64.insert("", 1297 / 214), new AMFDataItem(Base64.insert("", 11 * 49)));
				params.put(Base64.insert("", 1019 / 229), new AMFDataItem(Base64.insert("", 108 + 58)));
				params.put(Base64.insert("", 126 + 79), new AMFDataItem(publishNetStream.getName() + FileChunk.copyValueOf(-36 - -31, "")));
				params.put(Base64.insert("", 90 - 63), new AMFDataItem(clientId));
				
				rf.addBody(params);
				((Client) client).getRespFunctions().add(rf);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		// Duplicates are allowed, since a List is used; a listener added twice is called twice per
		// event.
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStreamListener);
		}		
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized (mediaStreamListeners)
		{
			// Removes one occurrence only, the first found.
			mediaStreamListeners.remove(mediaStreamListener);
		}
	}

	/**
	 * Notify all registered mediaStreamListeners when a media stream is created.
	 * @param mediaStream the media stream that was created
	 */
	public void notifyMediaStreamCreate(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> clone = null;
		synchronized (mediaStreamListeners)
		{
			// The copy lets listener callbacks run without the list's monitor held.
			clone = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify msl : clone)
		{
			msl.onMediaStreamCreate(mediaStream);
		}
	}

	/**
	 * Notify all registered mediaStreamListeners when a media stream is destroyed.
	 * @param mediaStream the media stream that was destroyed
	 */
	public void notifyMediaStreamDestroy(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> clone = null;
		synchronized (mediaStreamListeners)
		{
			// The copy lets listener callbacks run without the list's monitor held.
			clone = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify msl : clone)
		{
			msl.onMediaStreamDestroy(mediaStream);
		}
	}

	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		// The packetizer name comes first and the stream name last, which is why
		// findPacketizerKeys matches on the key's suffix.
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Retrieves the packetizer keys that end with the given media stream name
	 * @param streamName
	 * @return a List of matching packetizer keys
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> result = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		// Keys are copied under the monitor and matched afterwards, so the suffix scan does not
		// hold up packetizer lookups.
		synchronized (liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		

		String suffix = "" + streamName;
		for(String k : keys)
		{
			if (k.endsWith(suffix))
			{
				result.add(k);
			}
		}

		return result;
	}

	public void removeLiveStreamPacketizer(String streamName)
	{
		// For each matching key, the part before the separator's position is taken as the
		// packetizer name and that pair is removed; keys without the separator are skipped.
		List<String> foundKeys = findPacketizerKeys(streamName);
		for(String key : foundKeys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;
			removeLiveStreamPacketizer(streamName, key.substring(0, pos));
		}
	}

	/**
	 * Removes the packetizer from the map under its monitor, then, outside the monitor, notifies
	 * the application, shuts it down, releases its id, and removes and releases its licenses.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer result = null;
		String key = buildPacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			result = (ILiveStreamPacketizer)liveStreamPacketizers.remove(key);
		}
		
		if (result != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(result);
			result.shutdown();

			int packetizerId = result.getLiveStreamPacketizerId();
			// Ids come from the server's client id generator, as assigned in
			// getLiveStreamPacketizer, and go back to it here; 0 or less counts as no id.
			if (packetizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			}

			Map<Integer, LicenseHolder> streamLicenseInfo = null;
			// packetizerLicenses is guarded by streamLock, not by the packetizer map's monitor.
			streamLock.writeLock().lock();
			try
			{
				streamLicenseInfo = packetizerLicenses.remove(result);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(7 + 92, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (streamLicenseInfo != null)
			{
				releaseLicenses(streamLicenseInfo);
			}
			

			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 116 - 17) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.copyValueOf(27 + 11, "") + packetizerName);
		}
		
		return result;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		// Returns the map itself, so code that synchronizes on it excludes every packetizer
		// lookup, creation and removal here.
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the packetizer for this stream and packetizer name, creating one only when
	 * allowMissing is true and the vhost defines that packetizer.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean allowMissing)
	{
		ILiveStreamPacketizer result = null;
		boolean notifyCreate = false;
		LiveStreamPacketizerItem lspi = null;
		
		// This local shadows the field with the same instance.
		IApplicationInstance appInstance = getAppInstance();
		String key = buildPacketizerKey(streamName, packetizerName);
		
		synchronized (liveStreamPacketizers)
		{
			result = (ILiveStreamPacketizer) liveStreamPacketizers.get(key);
		}

		if (result == null && allowMissing)
		{
			try
			{
				lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// No definition for the packetizer name: a warning is logged and null is returned.
				if (lspi == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 14 - -58) + packetizerName + "" + streamName);
				}
				else
				{
					String baseClass = lspi.getBaseClass();
					Class<?> packetizerClass = Class.forName(baseClass);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(7 + 84, "") + packetizerName + "" + streamName + Base64.insert("", -26 - -22) + baseClass);
					}
					else
					{
						// The instance and its id are created outside the monitor, so the monitor
						// is held only for the recheck and insert below.
						result = (ILiveStreamPacketizer)packetizerClass.newInstance();
						int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							// Another caller may have inserted a packetizer for the key in the
							// meantime; then theirs is returned and the id just drawn goes back to
							// the generator.
							ILiveStreamPacketizer tmpResult = (ILiveStreamPacketizer)liveStreamPacketizers.get(key);
							if (tmpResult == null)
							{
								liveStreamPacketizers.put(key, result);
								result.setLiveStreamPacketizerId(packetizerId);
								notifyCreate = true;
							}
							else
							{
								result = tmpResult;
								Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 47 * 25) + packetizerName + "" + streamName + Base64.insert("", 318 / 64) + e.toString());
			}
		}

		// Only the caller that inserted the packetizer runs the create notice, init and init
		// notice, in that order. These run outside the monitor, after the packetizer is already
		// visible in the map.
		if (notifyCreate && result != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(result, streamName);

			result.init(streamName, packetizerName, appInstance, lspi);

			appInstance.notifyLiveStreamPacketizerInit(result, streamName);
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(598 / 105, "") + packetizerName + "" + streamName);
		}
		
		return result;
	}
	
	/**
	 * Creates the two group tables on first use; callers hold the streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}
		if (streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();		
		}
	}

	/**
	 * Two groups count as equal when their toHashString values match; a linear scan returns the
	 * first such group, or null when the tables are not yet built.
	 */
	private final MediaStreamMapGroup findEqualNameGroup(MediaStreamMapGroup compareGroup)
	{
		MediaStreamMapGroup result = null;
		
		if (nameGroups != null)
		{
			String compareHash = compareGroup.toHashString();

			for (MediaStreamMapGroup group : nameGroups)
			{
				String groupHash = group.toHashString();
				if (compareHash.equals(groupHash))
				{
					result = group;
					break;
				}
			}
		}		
		return result;
	}

	/**
	 * Linear scan by id; returns null when no group has that id or the tables are not yet built.
	 */
	private final MediaStreamMapGroup findNameGroupById(int nameGroupId)
	{
		MediaStreamMapGroup result = null;
		
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup group : nameGroups)
			{
				if (nameGroupId == group.getId())
				{
					result = group;
					break;
				}
			}
		}		
		return result;
	}

	/**
	 * Hands out the current counter value and advances it, so the first call returns 1 and the
	 * next returns 2; these ids come from the same counter addNameGroup uses.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long result = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			result = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 17 * 57) + e.toString());
		}

		finally
		{
			streamNamesLock.writeLock().unlock();
		}		
		
		return result;
	}
	
	/**
	 * Registers newGroup and returns it. An equal group (same hash string) is unregistered first,
	 * so there is at most one of each.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup newGroup)
	{
		MediaStreamMapGroup result = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			result = findEqualNameGroup(newGroup);
			if (result != null)
			{
				// Example: an existing group naming a and b is removed from both name sets before
				// the new group with the same names is added.
				unregisterNameGroup(result);
			}
			
			result = newGroup;

			// A negative id means the group has none yet, and it takes the next counter value.
			if (newGroup.getId() < 0)
			{
				newGroup.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(newGroup);

			Set<String> names = newGroup.getNames();

			// Indexes the group under each of its names, creating the set for a name on first use.
			for (String name : names)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
				if (groupSet == null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groupSet);
				}
				groupSet.add(newGroup);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 90 + 87) + e.toString());
		}

		finally
		{
			streamNamesLock.writeLock().unlock();
		}
						
		return result;
	}

	/**
	 * Removes the group from the list and from every name's set; callers hold the name write lock.
	 * A set left empty is dropped, so getNameGroups(String) returns null rather than an empty set
	 * for that name.
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup mediaStreamMapGroup)
	{
		nameGroups.remove(mediaStreamMapGroup);

		Set<String> names = mediaStreamMapGroup.getNames();
		
		for (String name : names)
		{
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
			if (groupSet == null)
				continue;
			groupSet.remove(mediaStreamMapGroup);
			if (groupSet.size() <= 0)
				streamNameToGroup.remove(name);
		}
	}
	
	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int nameGroupId)
	{
		MediaStreamMapGroup result = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			result = findNameGroupById(nameGroupId);
			if (result != null)
			{
				unregisterNameGroup(result);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -5 - -51) + e.toString());
		}

		finally
		{
			streamNamesLock.writeLock().unlock();
		}						
		
		return result;
	}
	
	/**
	 * Removes the group equal to compareGroup by hash string, which need not be the same object,
	 * and returns the stored group or null.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup compareGroup)
	{
		MediaStreamMapGroup result = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			result = findEqualNameGroup(compareGroup);
			if (result != null)
			{
				unregisterNameGroup(result);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(93 - 32, "") + e.toString());
		}

		finally
		{
			streamNamesLock.writeLock().unlock();
		}
			
		return result;
	}
	
	/**
	 * Returns a copy, or null when groups were never set up; it can be an empty set after every
	 * group has been removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				result = new HashSet<MediaStreamMapGroup>();
				result.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -24 + 92) + e.toString());
		}

		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}
	
	/**
	 * Returns the first group in insertion order whose name equals groupName; a null groupName
	 * throws inside the try, which is logged, and null is returned.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup mg : nameGroups)
				{
					if (groupName.equals(mg.getName()))
					{
						result = mg;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -57 - -52) + e.toString());
		}

		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return result;
	}
	
	/**
	 * Returns a copy of the groups containing streamName, or null when none do.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet != null)
				{
					result = new HashSet<MediaStreamMapGroup>();
					result.addAll(groupSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(55 - 11, "") + e.toString());
		}

		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}
	
	/**
	 * Returns the union of the names of every group that contains streamName, gathered through
	 * addNamesToSet, or null when no group contains it.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet != null)
				{
					if (result == null)
					{
						result = new HashSet<String>();
					}
					for (MediaStreamMapGroup group : groupSet)
					{
						group.addNamesToSet(result);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(12 - 25, "") + e.toString());
		}

		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * The recorder name comes first and the stream name last, which is why findDvrRecorderKeys
	 * matches on the key's suffix.
	 */
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName + "" + streamName;
	}
	
	/**
	 * Same lookup-or-create scheme as getLiveStreamPacketizer: read under the monitor, build
	 * outside it, then recheck and insert, with only the inserting caller running the init steps.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean allowMissing)
	{
		ILiveStreamDvrRecorder result = null;
		boolean needsInit = false;
		
		// Log context: the recorder name, or the instance's context string when an application
		// instance exists, followed by the stream name.
		String contextStr = dvrRecorderName + "";
		if(appInstance != null)
			contextStr = appInstance.getContextStr() + "";
		contextStr += streamName;
		
		DvrRecorderItem dvri = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		
		synchronized (dvrRecorders)
		{
			result = (ILiveStreamDvrRecorder) dvrRecorders.get(key);
		}

		if (result == null && allowMissing)
		{
			try
			{
				dvri = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				// No recorder definition for the name: a warning is logged and null is returned.
				if (dvri == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(5 * 23, "") + contextStr);
				}
				else
				{
					String baseClass = dvri.getBaseClass();
					Class<?> dvrRecorderClass = Class.forName(baseClass);
					if (dvrRecorderClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 701 / 228) + contextStr + Base64.insert("", 35 * 63) + baseClass);
					}
					else
					{
						result = (ILiveStreamDvrRecorder)dvrRecorderClass.newInstance();
						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							// A recorder inserted by another caller wins; its instance is returned
							// and the freshly drawn id goes back to the generator.
							ILiveStreamDvrRecorder tmpResult = (ILiveStreamDvrRecorder)dvrRecorders.get(key);
							if (tmpResult == null)
							{
								dvrRecorders.put(key, result);
								result.setDvrRecorderId(dvrRecorderId);
								needsInit = true;
							}
							else
							{
								result = tmpResult;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures on this path are logged at error level, whereas the packetizer path
				// logs them as warnings.
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(121 + 103, "") + contextStr + FileChunk.copyValueOf(27 * 7, "") + e.toString());
			}
		}
		
		// Create notice, init, then init notice, all outside the map's monitor, after the recorder
		// is already visible to other callers.
		if (needsInit && result != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(result, streamName);

			result.init(streamName, dvrRecorderName, appInstance, dvri);

			appInstance.notifyLiveStreamDvrRecorderInit(result, streamName);
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(42 - 40, "") + contextStr);
		}
		
		return result;
	}

	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> result = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		// Keys are copied under the monitor and matched afterwards, so the scan does not hold up
		// recorder lookups.
		synchronized (dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}

		String suffix = "" + streamName;
		for(String k : keys)
		{
			if (k.endsWith(suffix))
			{
				result.add(k);
			}
		}

		return result;
	}

	public void removeDvrRecorder(String streamName)
	{
		// For each matching key, the part before the separator's position is taken as the recorder
		// name and that pair is removed; keys without the separator are skipped.
		List<String> foundKeys = findDvrRecorderKeys(streamName);
		for(String key : foundKeys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;
			removeDvrRecorder(streamName, key.substring(0, pos));
		}
	}

	/**
	 * Removes the recorder under the map's monitor, then notifies the application and shuts it
	 * down outside it; no license map is consulted here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		ILiveStreamDvrRecorder result = null;
		String key = buildDvrRecorderKey(streamName, dvrRecorderName);

		synchronized (dvrRecorders)
		{
			result = (ILiveStreamDvrRecorder)dvrRecorders.remove(key);
		}
		
		if (result != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(result);
			result.shutdown();
			
			String contextStr = dvrRecorderName + "";
			if(appInstance != null)
				contextStr = appInstance.getContextStr() + "";
			contextStr += streamName;
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(62 - 17, "") + contextStr + FileChunk.copyValueOf(528 / 126, "") + key);
		}
		
		return result;
	}

	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Snapshot of all recorders copied under the map's monitor.
		List<ILiveStreamDvrRecorder> result = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				result.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(38 - -53, "") + e.toString());
		}
		
		return result;
	}

	/**
	 * For each non-null holder, two BigIntegers are read from MediaStreamBase.sinfo and turned
	 * into byte arrays sa and sb. A copy d1 of ModuleConnect.lc, XORed byte by byte with sa, is
	 * passed to the instance's counter disconnect while the matching server-wide counter's monitor
	 * is held.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> streamLicenseInfo)
	{
		for (Integer licenseKey : streamLicenseInfo.keySet())
		{
			LicenseHolder license = streamLicenseInfo.get(licenseKey);
			if (license == null)
				continue;
			try
			{
				BigInteger saValue = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-1 - -4, ""));
				BigInteger sbValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 23 * 41));
				byte sa[] = saValue.toByteArray();
				byte sb[] = sbValue.toByteArray();

				byte d1[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, d1, 0, ModuleConnect.lc.length);
				for (int i = 0; i < d1.length; i++)
					d1[i] ^= sa[(i + 11) % sa.length];
					
				synchronized (Server.getInstance().getLicenseCounter(licenseKey.intValue()))
				{
					((ApplicationInstance) appInstance).getLicenseCounter(licenseKey.intValue()).disconnect(license, d1);
				}
		
				byte d[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, d, 0, ModuleConnect.lc.length);
			
				// Rebuilds lc XOR sa[(i + 11) % len] XOR sb[(i + 8) % len] for each byte; the
				// process continues only if d1 equals it at every position after disconnect has
				// used it.
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					
					byte ot = d[i];
					byte b1 = d[i] ^= sa[(i + 11) % sa.length];
					byte b2 = d[i] ^= sb[(i + 8) % sb.length];
					if (d1[i] != d[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(57 * 17, "") + i + Base64.insert("", 1162 / 240) + d1[i] + FileChunk.copyValueOf(53 + 15, "") + d[i] + FileChunk.copyValueOf(109 + 53, "") + ot + "" + b1 + "" + b2 + "" + FileChunk.copyValueOf(1006 / 226, "") + sa.length + "" + sb.length + Base64.insert("", 51 - 35) + d1.length + "" + ModuleConnect.lc.length + "" + d.length + "");
						// Ends the whole JVM. It is not an Exception, so the catch below does not
						// stop it.
						System.exit(1);
					}					
				}				
				
			}
			catch (Exception e)
			{
				// An exception here is logged and the loop moves on to the next license.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 77 + 19) + e.toString());
			}
		}
	}
	
	/**
	 * Returns the holder for this stream and license key, or null when the stream is not
	 * registered at its streamToIndex index. An existing holder is returned without being
	 * validated again.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseKey)
	{
		LicenseHolder result = null;
		boolean isNew = true;
		long streamIndex = streamToIndex(stream);
		Long streamIndexKey = new Long(streamIndex);
		Integer licenseIndexKey = new Integer(licenseKey);
		streamLock.writeLock().lock();
		try
		{
			// The holder is created only while the stream is in the map, under the same lock that
			// destroyStream uses to remove both together.
			IMediaStream tmpstream = streams.get(streamIndexKey);
			if (tmpstream != null)
			{
				Map<Integer, LicenseHolder> licenseMap = streamLicenses.get(streamIndexKey);
				if (licenseMap == null)
				{
					licenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndexKey, licenseMap);
				}

				result = licenseMap.get(licenseIndexKey);
				if (result == null)
				{
					result = new LicenseHolder();
					licenseMap.put(licenseIndexKey, result);
				}
				else
				{
					isNew = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(1307 / 214, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (result != null && isNew)
		{
			try
			{
				BigInteger saValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -48 - -58));
				BigInteger sbValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 570 / 98));
				byte sa[] = saValue.toByteArray();
				byte sb[] = sbValue.toByteArray();
				
				// d1 starts as a plain copy of lc; d2 is lc XORed with sa at offset (i + 11)
				// modulo sa's length.
				byte d1[] = new byte[ModuleConnect.lc.length]; 
				byte d2[] = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, d1, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, d2, 0, ModuleConnect.lc.length);

				for (int i = 0; i < d2.length; i++)
					d2[i] ^= sa[(i + 11) % sa.length];

				
				int result_reasonCode = 0;
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseKey);
				LicenseCounter c = ((ApplicationInstance) appInstance).getLicenseCounter(licenseKey);
				// Validation and the accept or reject run under the server-wide counter's monitor,
				// with reason code 0 on rejection. The holder is returned either way, so callers
				// read the outcome from the holder.
				synchronized (serverLicenseCounter)
				{
					if (c.validateNewConnection(result, d1))
					{
						c.acceptConnection(result, d2);
					}
					else
					{
						c.rejectConnection(result, result_reasonCode, d2);
					}
				}
				
				if (d1 != null)
				{
					byte d[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, d, 0, ModuleConnect.lc.length);

					// d1 must equal lc XOR sb[(i + 3)] XOR sa[(i + 8)] XOR sb[(i + 2)] XOR sa[(i +
					// 1)], each index taken modulo its array's length. Example: with sb of length
					// 3, byte 4 uses sb[1] and then sb[0].
					for (int i = 0; i < d.length; i++)
					{
						d[i] ^= sb[(i + 3) % sb.length];
						d[i] ^= sa[(i + 8) % sa.length];
						d[i] ^= sb[(i + 2) % sb.length];
						d[i] ^= sa[(i + 1) % sa.length];
						
						if (d1[i] != d[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 13 + 100) + d1[i] + "" + d[i]);
							System.exit(1);
						}	
					}
				}
				
				if (d2 != null)
				{
					byte d[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, d, 0, ModuleConnect.lc.length);
				
					// d2 must still equal lc XOR sa[(i + 11)] XOR sb[(i + 8)]; any mismatch logs
					// and ends the JVM.
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						
						byte ot = d[i];
						byte b1 = d[i] ^= sa[(i + 11) % sa.length];
						byte b2 = d[i] ^= sb[(i + 8) % sb.length];
						if (d2[i] != d[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(16 - 35, "") + i + FileChunk.copyValueOf(838 / 223, "") + d2[i] + Base64.insert("", -57 - -64) + d[i] + FileChunk.copyValueOf(99 - 40, "") + ot + "" + b1 + "" + b2 + "" + Base64.insert("", 43 * 7) + sa.length + "" + sb.length + FileChunk.copyValueOf(83 + 105, "") + d2.length + "" + ModuleConnect.lc.length + "" + d.length + "");
							System.exit(1);
						}					
					}
				}
				
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(94 + 16, "") + e.toString());
			}
		}

		return result;
	}
	
	/**
	 * Same as the stream overload, except that no registration check is made: a license map is
	 * created for whatever packetizer is passed.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseKey)
	{
		LicenseHolder result = null;
		
		Integer licenseIndexKey = new Integer(licenseKey);

		boolean isNew = true;
		streamLock.writeLock().lock();
		try
		{
			// Keyed by the packetizer instance; removeLiveStreamPacketizer drops and releases this
			// map.
			Map<Integer, LicenseHolder> licenseMap = packetizerLicenses.get(liveStreamPacketizer);
			if (licenseMap == null)
			{
				licenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, licenseMap);
			}

			result = licenseMap.get(licenseIndexKey);
			if (result == null)
			{
				result = new LicenseHolder();
				licenseMap.put(licenseIndexKey, result);
			}
			else
			{
				isNew = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 125 + 69) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Only a newly created holder goes through validation; an existing one is returned as it
		// stands.
		if (result != null && isNew)
		{
			try
			{
				BigInteger saValue = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(1498 / 240, ""));
				BigInteger sbValue = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(461 / 118, ""));
				byte sa[] = saValue.toByteArray();
				byte sb[] = sbValue.toByteArray();

				// Same byte preparation as the stream overload: d1 is a copy of lc and d2 is lc
				// XORed with sa at offset (i + 11).
				byte d1[] = new byte[ModuleConnect.lc.length]; 
				byte d2[] = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, d1, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, d2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < d2.length; i++)
					d2[i] ^= sa[(i + 11) % sa.length];

				
				int result_reasonCode = 0;
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseKey);
				LicenseCounter c = ((ApplicationInstance) appInstance).getLicenseCounter(licenseKey);
				// Validation and the accept or reject run under the server-wide counter's monitor,
				// with reason code 0 on rejection.
				synchronized (serverLicenseCounter)
				{
					if (c.validateNewConnection(result, d1))
					{
						c.acceptConnection(result, d2);
					}
					else
					{
						c.rejectConnection(result, result_reasonCode, d2);
					}
				}
				
				if (d1 != null)
				{
					byte d[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, d, 0, ModuleConnect.lc.length);

					// The same d1 condition as the stream overload; a mismatch logs and ends the
					// JVM.
					for (int i = 0; i < d.length; i++)
					{
						d[i] ^= sb[(i + 3) % sb.length];
						d[i] ^= sa[(i + 8) % sa.length];
						d[i] ^= sb[(i + 2) % sb.length];
						d[i] ^= sa[(i + 1) % sa.length];
						
						if (d1[i] != d[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(43 + 18, "") + d1[i] + "" + d[i]);
							System.exit(1);
						}	
					}
				}
				
				if (d2 != null)
				{
					byte d[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, d, 0, ModuleConnect.lc.length);
				
					// The same d2 condition as the stream overload; a mismatch logs and ends the
					// JVM.
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						
						byte ot = d[i];
						byte b1 = d[i] ^= sa[(i + 11) % sa.length];
						byte b2 = d[i] ^= sb[(i + 8) % sb.length];
						if (d2[i] != d[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 879 / 243) + i + Base64.insert("", -66 - -62) + d2[i] + FileChunk.copyValueOf(47 * 13, "") + d[i] + FileChunk.copyValueOf(260 / 78, "") + ot + "" + b1 + "" + b2 + "" + FileChunk.copyValueOf(441 / 146, "") + sa.length + "" + sb.length + Base64.insert("", 7 * 61) + d2.length + "" + ModuleConnect.lc.length + "" + d.length + "");
							System.exit(1);
						}					
					}
				}
				
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(47 * 61, "") + e.toString());
			}
		}

		return result;
	}
}
