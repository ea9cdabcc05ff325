/*
 * Registry of live stream packetizer definitions keyed by name, backed by a HashMap.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList {

	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	/**
	 * Returns the live map itself, so entries put into it are seen by the other lookups.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() {
		return packetizerDefs;
	}

	/**
	 * Returns a new list, so changing it leaves the map alone; the name order follows the HashMap
	 * and is not fixed.
	 */
	public List<String> getLiveStreamPacketizerNames() {
		return new ArrayList<String>(packetizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name) {
		return packetizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name) {
		return packetizerDefs.containsKey(name);
	}

	@Override
	public String toString() {
		// The map's own toString fills the format placeholder.
		return String.format(FileChunk.copyValueOf(1343 / 199,""), packetizerDefs);
	}
}
