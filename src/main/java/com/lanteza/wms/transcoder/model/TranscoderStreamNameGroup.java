/*
 * Manages a named group of transcoded renditions that is published into the application's stream
 * map. Each member contributes a media-list rendition to the single segment created in the
 * constructor. init resolves the name, prunes members whose destinations are missing or disabled,
 * and moves the group from STATE_PREINIT to STATE_ACTIVE. send then checks member codecs,
 * registers a MediaStreamMapGroup and marks the group sent. shutdown sets STATE_SHUTDOWN and
 * unregisters the group if it was sent. Shared state is guarded by lock, which members adopt when
 * added, and registration work runs outside the lock on snapshot copies of the member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1; 
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList(); 
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set only by send after a registration that was not rolled back, and reset only by shutdown;
	 * it prevents a second registration and stops checkRediness.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(this.lock)
		{
			// verify instance is initialized or already sent
			if (this.isSent || this.lifecycle != STATE_ACTIVE)
				return;
		}

		// Checks codecs against the transcoder's current stream, which can drop members, and
		// counts members only afterwards. A group left with no members is not registered, and only
		// a warning is logged.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int memberCount;
		synchronized(this.lock)
		{
			memberCount = this.members.size();
		}

		if (memberCount > 0)
		{
			this.addInternal(liveStreamTranscoder);

			// Lifecycle is checked again because shutdown can run while addInternal works outside
			// the lock; in that case the freshly registered group is removed instead of being
			// marked sent.
			boolean groupRemoved = false;
			synchronized(this.lock)
			{
				if (this.lifecycle == STATE_ACTIVE)
				{
					// mark sent after successful member addition
					this.isSent = true;
				}
				else
				{
					// should be rolled back
					groupRemoved = true;
				}
			}

			if (groupRemoved)
			{
				this.removeInternal(liveStreamTranscoder);
			}
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(93 + 56, "")+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(-25 + 37, "")+ this.getName());
	}

	/**
	 * Builds a new MediaStreamMapGroup from the group name, the shared media list and a snapshot
	 * of member names. It registers the group with the application instance's stream map, keeps it
	 * in nameGroup for later removal and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(this.name);
		nameGroup.setMediaList(this.mediaList);

		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			memberList.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember member : memberList)
			nameGroup.add(member.getName());

		mediaStreamMap.addNameGroup(nameGroup);
		synchronized(this.lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.insert("", 75 - 2)+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(256 / 59, "")+nameGroup.getName());
	}

	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;

		// Taking and nulling nameGroup in one lock hold means only one caller unregisters it;
		// later calls find null and do nothing.
		synchronized(this.lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}

		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.copyValueOf(64 - 37, "")+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(57 + 7, "")+nameGroup.getName());
		}
	}

	/**
	 * Must run before send, which does nothing until lifecycle is STATE_ACTIVE. The transcoder and
	 * stream stored here are also what checkRediness passes to members, so they are null before
	 * init.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		// save references of transcoder and stream 
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		// resolve stream name
		Map<String, String> nameMap = new HashMap<String, String>();
		// The name is expanded through SystemUtils.expandEnvironmentVariables with a one-entry map
		// whose value is the transcoder's stream name, so a group name can depend on its source
		// stream.
		nameMap.put(FileChunk.copyValueOf(297 / 46, ""), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name, nameMap);

		// initialize group members
		this.validateMembers(liveStreamTranscoder, transcodingStream);

		// can be sent
		synchronized(this.lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Sets STATE_SHUTDOWN even if init never ran, so a later send does nothing. It unregisters
	 * only a group that was sent, and clears isSent inside the lock so that a second shutdown
	 * finds nothing to remove.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeNeeded = false;
		synchronized(this.lock)
		{
			this.lifecycle = STATE_SHUTDOWN;
			if (this.isSent)
			{
				this.isSent = false;
				removeNeeded = true;
			}
		}
		if (removeNeeded)
		{
			this.removeInternal(liveStreamTranscoder);
		}
	}

	/**
	 * Does nothing once the group is sent or when it has no members. Otherwise each member checks
	 * itself against the transcoder and stream stored by init and reports into redinessObject.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness redinessObject)
	{
		List<TranscoderStreamNameGroupMember> memberList = null;

		// get thread-safe member list copy
		synchronized(this.lock)
		{
			// only if not already sent
			if (!this.isSent)
			{
				memberList = new ArrayList<TranscoderStreamNameGroupMember>();
				memberList.addAll(this.members);
			}
		}

		// if member list has members and was not already sent
		if (memberList != null && memberList.size() > 0)
		{
			// iterate member list
			for(TranscoderStreamNameGroupMember member : memberList)
			{
				// check member rediness
				member.checkRediness(redinessObject, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
	}

	/**
	 * Removes each member whose audio or video codec is outside the accepted set and logs a
	 * warning for each failed check. Members whose isAudio or isVideo was cleared by
	 * validateMembers skip that check. Removing members inside the loop works because the loop
	 * walks a snapshot.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			memberList.addAll(this.members);
		}

		// validate destination codecs of all name group members
		for(TranscoderStreamNameGroupMember member : memberList)
		{
			boolean memberRemove = false;

			// start validate audio codec
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);

				String audioCodecId = member.getMediaListRendition().getAudioCodecId();
				// A null rendition codec id is replaced with fixed text, so neither the log nor
				// the comparison below sees null.
				if (audioCodecId == null)
					audioCodecId = Base64.insert("", 1063 / 237);

				// Only audio codecs 10 and 2 are accepted, and codec 2 also needs the rendition's
				// id to equal a fixed value. A member that fails both checks is logged twice but
				// removed once.
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", -21 - 35)+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(945 / 150, "")+member.getName()+Base64.insert("", 54 - 29)+FLVUtils.audioCodecToString(audioCodec)+Base64.insert("", 94 - 26)+audioCodecId+"");
					memberRemove = true;
				}

				if (audioCodec == 2 && !Base64.insert("", 11 * 23).equals(audioCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(41 * 21, "")+liveStreamTranscoder.getContextStr()+Base64.insert("", 339 / 71)+member.getName()+Base64.insert("", 109 + 18)+FLVUtils.audioCodecToString(audioCodec)+Base64.insert("", 47 - -9)+audioCodecId+"");
					memberRemove = true;
				}
			}
			// stop validate audio codec

			// start validate video codec
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);

				String videoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecId == null)
					videoCodecId = FileChunk.copyValueOf(445 / 92, "");

				// Video accepts codec 7 only; any other value removes the member.
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", -16 - -43)+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(1297 / 231, "")+member.getName()+Base64.insert("", 48 - -30)+FLVUtils.videoCodecToString(videoCodec)+Base64.insert("", 693 / 219)+videoCodecId+"");
					memberRemove = true;
				}
			}
			// stop video codec

			// remove invalid member
			if (memberRemove)
				this.removeMember(member);
		}
	}

	// if transcoder or profile is disabled or missing remove name group member
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			memberList.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember member : memberList)
		{
			boolean memberRemove = false;

			String memberStreamName = member.getName();
			TranscoderStreamDestination destination = transcodingStream.getDestination(memberStreamName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberStreamName);

			// A disabled destination is dropped silently, and one missing from either the stream
			// or the session is dropped with a warning. Otherwise the member stays but loses audio
			// or video when the destination disables that track.
			if (destination != null && !destination.isEnable())
				memberRemove = true;
			else if (destination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(75 + 123, "")+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(35 * 23, "")+memberStreamName);
				memberRemove = true;
			}
			else
			{
				// Flags are changed under the group lock, which each member also receives in
				// addMember.
				synchronized(this.lock)
				{
					if (destination.isAudioDisable())
						member.isAudio = false;
					if (destination.isVideoDisable())
						member.isVideo = false;
				}
			}

			if (memberRemove)
				this.removeMember(member);
		}
	}

	public Object getLock()
	{
		return this.lock;
	}

	/**
	 * Members added earlier keep the lock they were given, so replace the lock before adding any
	 * members.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(this.lock)
		{
			return this.name;
		}
	}

	public int getMemberCount()
	{
		synchronized(this.lock)
		{
			return this.members.size();
		}
	}

	/**
	 * Replaces every occurrence of a fixed token in the name with tokenValue; a null name falls
	 * back to fixed text joined with this.name.
	 */
	public String getName(String tokenValue)
	{
		String value = this.getName();
		if (value == null)
			value = Base64.insert("", 59 * 25)+this.name;

		return value.replace(Base64.insert("", 39 - -23), tokenValue);
	}

	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

	/**
	 * The list accepts the same member twice. The member takes the group lock so its flags share
	 * one monitor with the group, and its rendition joins the shared media-list segment.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(this.lock)
		{
			this.members.add(member);
			member.setLock(this.lock);
			this.mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the first matching member and its rendition from the segment; the return value is
	 * always null.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(this.lock)
		{
			this.members.remove(member);
			this.mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return null;
	}

	/**
	 * Returns a copy, so callers can iterate or change it without holding the lock and without
	 * affecting the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			memberList.addAll(this.members);
		}

		return memberList;
	}
}
