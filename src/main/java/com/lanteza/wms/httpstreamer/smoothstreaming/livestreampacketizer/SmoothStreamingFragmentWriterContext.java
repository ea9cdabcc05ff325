/*
 * Stack of start positions: pushStartLoc adds one and popStartLoc removes the most recent, last in
 * first out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingFragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(Integer.valueOf(startLoc));
	}

	public int popStartLoc()
	{
		// An empty stack yields 0 instead of throwing.
		if (startLocs.isEmpty())
			return 0;
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
