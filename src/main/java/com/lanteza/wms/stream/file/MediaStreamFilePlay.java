/*
 * Plays a stream from files on a playlist. init creates an empty Playlist and a PlaylistPlayer
 * bound to the stream, and the seek, pause, play, buffer-time, reset and logging calls are passed
 * to that player only when it exists. setName turns each requested name into a PlaylistNode whose
 * file URL must lie inside the application instance's storage folder, appends it, and starts the
 * player when the list was empty. shutdown discards both objects.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Created in init together with player. Both are null before init and after shutdown, so every
	 * forwarded call does nothing and setName returns early.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer player = null;

	private boolean isThrottled = true;

	public MediaStreamFilePlay()
	{
		super();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		playlist = new Playlist();
		player = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(streamName, playName, streamExt, queryString, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String playName, String streamExt, String queryString, double playStart, double playLen, int playReset)
	{
	}

	public void setName(String streamName, String playName, String streamExt, String queryString,
			double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			// reset modes 1 and 3 replace the current playlist
			if (playReset == 1 || playReset == 3)
			{
				// The player is reset with last frames kept before the list is emptied. The add
				// below then sees an empty list and starts playback again.
				reset(true);
				playlist.clear();
			}

			PlaylistNode playListNode = new PlaylistNode();

			playListNode.setName(streamName);
			playListNode.setPlayStart(playStart);
			playListNode.setPlayLen(playLen);
			playListNode.setPlayReset(playReset);
			playListNode.setStreamExt(streamExt);
			playListNode.setQueryStr(queryString);

			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			String filePathRoot = URLUtils.pathToFileURL(storagePath);

			String path1 = filePathRoot + "";
			String path2 = streamName + "";
			String path3 = playListNode.getStreamExt();

			// A null extension adds nothing, so name "clip" with ".flv" gives "clip.flv", which is
			// appended to the storage URL root.
			String relPath = path2 + (path3 == null ? "" : path3);
			File baseDir = new File(storagePath == null ? "" : storagePath).getCanonicalFile();
			// '+' is escaped first so that decoding keeps it as a literal plus instead of a space.
			// The check runs on both the raw and decoded forms, so "..%2Fx", which decodes to
			// "../x", is refused as well.
			String decodedRelPath = URLDecoder.decode(relPath.replace("+", "%2B"), "UTF-8");
			if (!isInsideFolder(baseDir, relPath) || !isInsideFolder(baseDir, decodedRelPath))
				throw new IllegalArgumentException("Stream path is outside of storage folder: " + streamName);

			URL url = new URL(path1+relPath);
			playListNode.setURL(url);

			// Tested before the add, so playStart runs only when this node is the first in the
			// list.
			if (playlist.size() == 0)
				player.playStart();

			playlist.add(playListNode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.copyValueOf(108-58,"")+e.toString());
		}
	}

	/**
	 * Resolves relPath against baseDir and compares canonical paths. The added separator keeps a
	 * sibling such as "/media2" from matching base "/media"; the base itself is accepted.
	 */
	private static boolean isInsideFolder(File baseDir, String relPath) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, relPath).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public void seek(int timecode)
	{
		if (player != null)
			player.seek(timecode);
	}

	public void pause(int pauseCmd, long timecode)
	{
		if (player != null)
			player.pause(pauseCmd, timecode);
	}

	public void pauseRaw(int pauseCmd, long timecode)
	{
		if (player != null)
			player.pauseRaw(pauseCmd, timecode);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		// Returns 0 when the parent stream is closed or no player exists; otherwise it returns the
		// player's code.
		if (!parent.isOpen())
			return 0;

		int code = 0;

		if (player != null)
			code = player.play(parent, out, audioObj, videoObj, dataObj, sendCounts);

		return code;
	}

	public boolean play()
	{
		// True only when the parent is open and the player exists; it starts nothing itself.
		if (!parent.isOpen())
			return false;

		return player != null ? true : false;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);

		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean preserveLastFrames)
	{
		if (player != null)
			player.reset(preserveLastFrames);
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
		player = null;

		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}


	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public boolean isThrottled()
	{
		return isThrottled;
	}

	public void setThrottled(boolean isThrottled)
	{
		this.isThrottled = isThrottled;
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		double playlistLen = 0;

		if (player != null)
			playlistLen = player.length();

		return playlistLen;
	}

	public long size()
	{
		long playlistSize = 0;

		if (player != null)
			playlistSize = player.size();

		return playlistSize;
	}
}
