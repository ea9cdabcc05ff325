/*
 * Serves a media file as numbered chunks, with optional encryption. init builds a disconnected
 * stream named by indexPath and reads the encryption settings. open gets a reader for the stream
 * extension and keeps it only if it implements IMediaReaderCupertino. indexFile has that reader
 * index the items, picks a key source and gives every item its encryption info. fillChunk then
 * fills each chunk through the reader with the ID3 header and footer frames and encrypts it. The
 * calls are expected in the order init, open, indexFile, fillChunk, close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino. While
	 * it is null, fillChunk and indexFile skip their reader steps.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * When this is non-null and encryptionEnabled is false, indexFile builds an internal key URL
	 * from it.
	 */
	private String encUrlPrefix = null;
	private String encKeyPrefix = null;
	
	/**
	 * There are two header/footer pairs. The audio pair is used when isATSFile is true and this
	 * pair otherwise. All four start empty.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, the module hook onHTTPCupertinoEncryptionKeyVODChunk supplies the keys: mode 1
	 * for the whole file, mode 2 per item and mode 3 per filled chunk.
	 */
	private boolean encryptionEnabled = false;
	private String urlBase = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isATSFile)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, isATSFile);

		// These locals shadow the fields. They are chosen by isATSFile, the same selection that
		// getID3Bitrate makes.
		ID3Frames id3FramesHeader = null;
		ID3Frames id3FramesFooter = null;

		if (isATSFile)
		{
			id3FramesHeader = id3FramesHeaderAudio;
			id3FramesFooter = id3FramesFooterAudio;
		}
		else
		{
			id3FramesHeader = this.id3FramesHeader;
			id3FramesFooter = this.id3FramesFooter;
		}
		
		if(mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) appContext, this, item, chunk, isATSFile, id3FramesHeader, id3FramesFooter);
		
		// Encryption runs after the reader has filled the chunk, so it covers everything the
		// reader wrote. A null item encInfo leaves the chunk as plain data.
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			if(encryptionEnabled)
			{
				// The hook runs before encryptChunk, so any change it makes to encInfo applies to
				// this chunk.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			}
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, isATSFile);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String indexPath, long chunkIndexHistory, long chunkDurationTarget)
	{
		super.init(appContext, httpStreamerSession, streamName, streamExt, indexPath, chunkIndexHistory, chunkDurationTarget);
		
		MediaStreamMap streams = appInstance.getStreams();
		// The disconnected stream stands for the file. open later uses its stream map to reach the
		// app instance, the vhost's readers and the storage path.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(indexPath, null, streamExt, null, 0.0D, -1.0D, 1);
		
		this.urlBase = streamName;
		
		WMSProperties contextProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each setting is read from the context properties first, then from the application
		// properties with the context result as the default. An app-level value therefore wins,
		// and a missing key keeps the earlier value (null or false).
		encUrlPrefix = contextProps.getPropertyStr(FileChunk.copyValueOf(45 * 33, ""), encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(Base64.insert("", 123 + 38), encUrlPrefix);

		encKeyPrefix = contextProps.getPropertyStr(FileChunk.copyValueOf(45 - -46, ""), encKeyPrefix);
		encKeyPrefix = appProps.getPropertyStr(Base64.insert("", 9 + 82), encKeyPrefix);

		encryptionEnabled = contextProps.getPropertyBoolean(FileChunk.copyValueOf(15 - 43, ""), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.insert("", 103 - 9), encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// The reader's indexing fills the items that the loop below walks.
		if(this.mediaReader != null)
			this.mediaReader.indexFile(this);

		
		String streamNameBase = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// Keys come from one of three sources, in order: the module hook when encryptionEnabled is
		// set, the vhost HTTP streamer context when encUrlPrefix is set, and otherwise
		// LiveStreamPacketizerCupertinoUtils.getEncInfo. A hook result replaces this.encInfo only
		// if it is valid.
		if(encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// Chunk index -1 with mode 1 marks the request for the whole file.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, -1L, 1);

			if(encInfo.isValid())
			{
				this.encInfo = encInfo;	
			}
		}
		else if(encUrlPrefix != null)
		{
			// If no key is returned, this.encInfo stays unchanged.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);			
			if(encKey != null)
			{					
				if(httpStreamerSession != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamerSession, encKey);
				}
					
				String encUrlPrefixGlobal = encUrlPrefix;
				if(!encUrlPrefixGlobal.endsWith(""))
					encUrlPrefixGlobal += "";
				
				String encUrl = encUrlPrefixGlobal+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(urlBase)+FileChunk.copyValueOf(13 - 36, "");
	
				// The key is kept both as a hex string and as raw bytes, and is marked internal.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if(this.encInfo != null)
		{
			// Only the key string from character 28 onward goes into the log.
			if(this.encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(111 + 50, "")+streamNameBase+Base64.insert("", 50 - -15)+this.encInfo.getEncKey().substring(28));
			if(this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 53 * 11)+streamNameBase+FileChunk.copyValueOf(489 / 147, "")+this.encInfo.getEncUrl());
		}

		// Every item gets an encInfo. Without encryptionEnabled, all items share this.encInfo,
		// which may be null. With it, each item's copy goes to the hook with a 1-based chunk
		// number, and the shared value switches only when the result is valid and differs.
		// Example: if items 1 to 3 return the same key and item 4 returns a new one, item 4 and
		// every later item keep that new key until another change.
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItemIter = items.iterator();
		long chunkNumber = 0;
		CupertinoEncInfo currentItemEncInfo = this.encInfo;
		while(indexItemIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = indexItemIter.next();
			CupertinoEncInfo itemEncInfo = null;

			if(encryptionEnabled)
			{
				if(this.encInfo == null)
					itemEncInfo = new CupertinoEncInfo();
				else
					itemEncInfo = this.encInfo.clone();
				
				chunkNumber++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, itemEncInfo, chunkNumber, 2);
				
				if(itemEncInfo.isValid() && !itemEncInfo.equals(currentItemEncInfo))
				{
					currentItemEncInfo = itemEncInfo;
				}
			}
			
			item.setEncInfo(currentItemEncInfo);
		}
		
	}
	
	@Override
	public void close()
	{
		// An exception from closing the reader is logged, not thrown.
		super.close();
		try
		{
			if(mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.copyValueOf(122 + 94, "") + e.toString());
		}
	}
	
	@Override
	public void open()
	{
		super.open();
		
		// A reader left from an earlier open is released through this.close(), which also runs
		// super.close() after the super.open() above.
		if(mediaReader != null)
			this.close();
		mediaReader = null;
		
		try
		{
			// The reader type is the stream extension plus a fixed suffix, looked up among the
			// vhost's media readers.
			String mediaReaderType  =  streamExt+Base64.insert("", 35 + 84);
	        IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderType);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String path = appInstance.getStreamStoragePath();
				
				mediaReader.init(appInstance, stream, mediaReaderType, path, streamName);
				mediaReader.open(path, streamName);
				
				// Any other reader is closed and an error is logged, so mediaReader stays null.
				if(mediaReader instanceof IMediaReaderCupertino)
				{
					this.mediaReader = (IMediaReaderCupertino)mediaReader;
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.insert("", -28 - 52) + streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.copyValueOf(576 / 125, "") + e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean isATSFile)
	{
		ID3Frames id3FramesHeader = null;
		ID3Frames id3FramesFooter = null;

		if (isATSFile)
		{
			id3FramesHeader = id3FramesHeaderAudio;
			id3FramesFooter = id3FramesFooterAudio;
		}
		else
		{
			id3FramesHeader = this.id3FramesHeader;
			id3FramesFooter = this.id3FramesFooter;
		}

		int bitrate = 0;
		
		// The frame bytes are spread over one target duration. Example: a 200-byte header with a
		// target of 10000 gives 200*8*1000/10000 = 160. Using long math keeps the product from
		// overflowing before the cast. A target of zero or less adds nothing.
		if (chunkDurationTarget > 0)
			bitrate += (int) (id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget);
		if (chunkDurationTarget > 0)
			bitrate += (int) (id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget);

		return bitrate;
	}
	
	/**
	 * Returns null until open succeeds.
	 */
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	/**
	 * The getters return the field objects themselves, which are the same frames that fillChunk
	 * passes to the reader.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}


	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}


	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
