package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another live stream: the stream to switch to, the transition, and
 * the state the player works out while it looks for the key frame to switch on.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String imageName = null;
	private int playerTransition = 0;

	/** -1 until the player chose how to line up the timecodes of the new stream. */
	public int switchMode = -1;
	/** Last packet sequence of the new stream looked at, -1 before the first. */
	public long lastSeq = -1;
	/** Sequence of the video key frame to switch on, -1 until found. */
	public long switchVideoKeyFrameSeq = -1;
	/** Offset between the timecodes of the old and the new stream. */
	public long switchTimecodeOffset = 0;
	/** Timecode of the old stream at which the switch happens. */
	public long switchTimecodeTarget = -1;
	/** True once the old stream reached the switch timecode. */
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String imageName, int playerTransition)
	{
		this.name = name;
		this.imageName = imageName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return this.name;
	}

	public int getPlayerTransition()
	{
		return this.playerTransition;
	}
}
