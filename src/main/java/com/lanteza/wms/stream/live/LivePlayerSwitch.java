/*
 * Holds a pending switch to another named stream. The target name, image name and transition code
 * are fixed at construction, while callers read and write the public switch fields directly as the
 * switch proceeds.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	private String name = null;
	private String imageName = null;
	private int playerTransition = 0;

	/**
	 * -1 marks the mode, sequence and target values as unset; the offset starts at 0, and the
	 * found flag starts at false.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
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
