/*
 * Works out, for one named output of a transcoder stream, the bitrates, codec ids and frame size
 * that describe it as a MediaListRendition, and reports which of these are still unknown.
 * checkRediness looks up the destination with this member's name in both the TranscoderStream and
 * the transcoder's TranscoderSession. Where a destination codec is -1 it uses the session's source
 * values instead. It raises flags on a TranscoderStreamNameGroupRediness passed in by the caller.
 * Once a pass finds nothing missing, isAllReady latches and later passes return at once. The lock
 * guards name, isAllReady and the rendition reference.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * setLock lets a caller make this member synchronize on a monitor it shares with other objects
	 * instead of this private one.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();

	/**
	 * Each flag gates one half of checkRediness and of the codec getters; when false, that media
	 * is neither read nor reported missing.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once a checkRediness pass finds nothing missing and never cleared here; from then on
	 * checkRediness returns before touching the rendition or the readiness object.
	 */
	protected boolean isAllReady = false;

	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is off for this member, when either destination with this name is
	 * absent, or when the destination has no audio settings; a configured codec of -1 is replaced
	 * by the session's source audio codec, which may itself be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream transcodeStream)
	{
		int audioCodec = -1;
		if (isAudio)
		{
			TranscoderStreamDestination dstStreamEncode = transcodeStream.getDestination(name);
			TranscoderSession transcodingSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination dstStream = transcodingSession.getSessionDestination(name);
			if (dstStreamEncode != null && dstStream != null)
			{
				TranscoderStreamDestinationAudio audioEnc = dstStreamEncode.getAudio();
				if (audioEnc != null)
				{
					audioCodec = audioEnc.getCodec();
					if (audioCodec == -1)
						audioCodec = transcodingSession.getSourceAudioCodec();
				}
			}
		}
		return audioCodec;
	}

	/**
	 * Same lookup as getAudioCodec but for video: -1 when video is off, a destination is absent or
	 * there are no video settings, otherwise the configured codec or, when that is -1, the source
	 * video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream transcodeStream)
	{
		int videoCodec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination dstStreamEncode = transcodeStream.getDestination(name);
			TranscoderSession transcodingSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination dstStream = transcodingSession.getSessionDestination(name);
			if (dstStreamEncode != null && dstStream != null)
			{
				TranscoderStreamDestinationVideo videoEnc = dstStreamEncode.getVideo();
				if (videoEnc != null)
				{
					videoCodec = videoEnc.getCodec();
					if (videoCodec == -1)
						videoCodec = transcodingSession.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}

	/**
	 * Fills mediaListRendition from the current encoder settings and session state, and raises on
	 * rediness each flag whose value is still unknown; flags are only ever set to true, so one
	 * readiness object passed to several calls collects their union.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder, TranscoderStream transcodeStream)
	{
		boolean bitrateAudioMissing = false;
		boolean audioCodecIdMissing = false;
		boolean bitrateVideoMissing = false;
		boolean videoCodecIdMissing = false;
		boolean sizeMissing = false;
		
		synchronized(lock)
		{
			// isAllReady is read here and set at the end under the lock, but the lookup work in
			// between runs unlocked.
			if (isAllReady) return;
		}
		
		TranscoderStreamDestination dstStreamEncode = transcodeStream.getDestination(name);
		TranscoderSession transcodingSession = transcoder.getTranscodingSession();

		TranscoderSessionDestination dstStream = transcodingSession.getSessionDestination(name);
		// With a destination absent on either side, nothing is flagged missing, yet isAllReady
		// stays false because this return skips the final block.
		if (dstStreamEncode == null || dstStream == null)
			return;
		String dstStreamName = dstStream.getDstStreamExt() + dstStream.getDstStreamName();
		mediaListRendition.setName(dstStreamName);

		// A disabled destination skips both audio and video, so nothing is flagged and the member
		// becomes ready with whatever the rendition already holds.
		if (dstStreamEncode.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio audioEnc = dstStreamEncode.getAudio();
			// Unlike the video branch, a destination without audio settings marks nothing missing.
			if (audioEnc != null)
			{
				int codecAudio = audioEnc.getCodec();
				
				// -1 takes the source's audio: the bitrate comes from the session if it is known,
				// and the codec string is chosen by the source codec id.
				if (codecAudio == -1)
				{
					if (transcodingSession.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
					else
						bitrateAudioMissing = true;

					int sourceAudioCodec = transcodingSession.getSourceAudioCodec();
					switch (sourceAudioCodec)
					{
						// For source ids 10 and 2 the codec string comes from the session audio's
						// codec info, which may not exist yet; any other id except -1 gets a
						// MediaCodecInfoAudio built from the id alone.
						case 10:
						case 2:
						{
							MediaCodecInfoAudio audioCodec = transcodingSession.getSessionAudio().getCodecInfo();
							if (audioCodec != null)
								mediaListRendition.setAudioCodecId(audioCodec.toCodecsStr());
							else
								audioCodecIdMissing = true;
							break;
						}
						case -1:
						{
							audioCodecIdMissing = true;
							break;
						}
						default:
						{
							MediaCodecInfoAudio audioCodec = new MediaCodecInfoAudio();
							audioCodec.setCodecId(sourceAudioCodec);
							mediaListRendition.setAudioCodecId(audioCodec.toCodecsStr());
							break;
						}
					}
				}
				else if (codecAudio == 10 || codecAudio == 9)
				{				
					int audioBitrate = audioEnc.getBitrate();
					if (audioBitrate > 0)
						mediaListRendition.setBitrateAudio(audioBitrate);
					else
						bitrateAudioMissing = true;

					MediaCodecInfoAudio audioCodec = null;

					TranscoderSessionAudioEncode audioEncode = transcodingSession.getSessionAudio().getEncode(name);
					if (audioEncode != null)
						audioCodec = audioEncode.getCodecInfo();

					if (audioCodec != null)
						mediaListRendition.setAudioCodecId(audioCodec.toCodecsStr());
					else
						audioCodecIdMissing = true;
				}
				else
				{
					int audioBitrate = audioEnc.getBitrate();
					if (audioBitrate > 0)
						mediaListRendition.setBitrateAudio(audioBitrate);
					else
						bitrateAudioMissing = true;

					MediaCodecInfoAudio audioCodec = new MediaCodecInfoAudio();
					audioCodec.setCodecId(codecAudio);
					mediaListRendition.setAudioCodecId(audioCodec.toCodecsStr());
				}
			}				
		}

		if (dstStreamEncode.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo videoEnc = dstStreamEncode.getVideo();
			if (videoEnc != null)
			{
				int codecVideo = videoEnc.getCodec();				
				// -1 copies the source: bitrate from the session if known, then codec string and
				// size chosen by the source id.
				if (codecVideo == -1)
				{
					if (transcodingSession.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int) transcodingSession.getSourceVideoBitrate());
					else
						bitrateVideoMissing = true;
					
					int sourceVideoCodec = transcodingSession.getSourceVideoCodec();
					switch (sourceVideoCodec)
					{
						// Only source id 7 yields a size, from the display dimensions in the
						// session video's codec info; another id except -1 gives a codec string
						// but no size, and size is then not flagged missing.
						case 7:
						{
							MediaCodecInfoVideo videoCodec = transcodingSession.getSessionVideo().getCodecInfo();
							if (videoCodec != null)
							{
								mediaListRendition.setVideoCodecId(videoCodec.toCodecsStr());
								mediaListRendition.setSize(videoCodec.getDisplayWidth(), videoCodec.getDisplayHeight());
							}
							else
							{
								videoCodecIdMissing = true;
								sizeMissing = true;
							}
							break;
						}
						case -1:
						{
							videoCodecIdMissing = true;
							sizeMissing = true;
							break;
						}
						default:
						{
							MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
							videoCodec.setCodecId(sourceVideoCodec);
							mediaListRendition.setVideoCodecId(videoCodec.toCodecsStr());
							break;
						}
					}
				}
				else if (codecVideo == 7 || codecVideo == 8)
				{				
					int videoBitrate = videoEnc.getBitrate();
					if (videoBitrate > 0)
						mediaListRendition.setBitrateVideo(videoBitrate);
					else
						bitrateVideoMissing = true;

					MediaCodecInfoVideo videoCodec = null;

					TranscoderSessionVideoEncode videoEncode = transcodingSession.getSessionVideo().getEncode(name);
					if (videoEncode != null)
						videoCodec = videoEncode.getCodecInfo();

					if (videoCodec != null)
					{
						mediaListRendition.setVideoCodecId(videoCodec.toCodecsStr());
						mediaListRendition.setSize(videoCodec.getDisplayWidth(), videoCodec.getDisplayHeight());
					}
					else
					{
						videoCodecIdMissing = true;
						sizeMissing = true;
					}
				}
				else
				{
					int videoBitrate = videoEnc.getBitrate();
					if (videoBitrate > 0)
						mediaListRendition.setBitrateVideo(videoBitrate);
					else
						bitrateVideoMissing = true;

					MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
					videoCodec.setCodecId(codecVideo);
					mediaListRendition.setVideoCodecId(videoCodec.toCodecsStr());
				}
			}
			else
			{
				// An enabled video member with no video settings flags bitrate, codec id and size,
				// so it cannot become ready while this holds.
				bitrateVideoMissing = true;
				videoCodecIdMissing = true;
				sizeMissing = true;
			}
		}

		// Audio and video bitrate share one flag on the readiness object.
		if (bitrateAudioMissing || bitrateVideoMissing)
			rediness.bitrateMissing = true;

		if (audioCodecIdMissing)
			rediness.audioCodecIdMissing = true;

		if (videoCodecIdMissing)
			rediness.videoCodecIdMissing = true;

		if (sizeMissing)
			rediness.sizeMissing = true;


		synchronized(lock)
		{
			// Ready only when this pass found all five items; for example, a source bitrate that
			// is not yet available leaves isAllReady false, and the next call repeats the whole
			// lookup.
			if (!bitrateAudioMissing && !audioCodecIdMissing && !bitrateVideoMissing && !videoCodecIdMissing && !sizeMissing)
			{
				isAllReady = true;		
			}
		}
	}

	/**
	 * The fallback of the Base64.insert string plus name is used only when getName() returns null,
	 * which happens after setName(null); every occurrence of the second Base64.insert string is
	 * then replaced by streamName.
	 */
	public String getName(String streamName)
	{
		String memberName = getName();
		if (memberName == null)
			memberName = Base64.insert("", -10 - 6)+name;
		return memberName.replace(Base64.insert("", 23 * 63), streamName);
	}

	/**
	 * The read under the lock is the one returned, so a name set on another thread is seen.
	 */
	public String getName()
	{
		String name2 = name;
		synchronized(lock)
		{
			name2 = name;
		}
		return name2;
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the same rendition object that checkRediness fills, not a copy, so callers see later
	 * updates.
	 */
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition mediaListRendition2 = mediaListRendition;
		synchronized(lock)
		{
			mediaListRendition2 = mediaListRendition;
		}
		return mediaListRendition2;
	}
}
