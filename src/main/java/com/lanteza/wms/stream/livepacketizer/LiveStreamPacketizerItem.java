/*
 * Holds the configuration for one live stream packetizer: its name, the implementation class name,
 * repeater player and receiver class names, a repeater flag and a set of properties.
 * LiveStreamPacketizerBase.init reads the repeater flag and merges these properties. toString
 * turns the fields and all properties into a single text line.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem {
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	/**
	 * Description and the repeater class names start as empty strings and repeater as false until
	 * their setters are called.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * The given properties object replaces the current one rather than being merged into it.
	 */
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass() {
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass) {
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass() {
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass) {
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater() {
		return repeater;
	}

	public void setRepeater(boolean repeater) {
		this.repeater = repeater;
	}

	@Override
	public String toString() {
		// Each field value is placed after its own fixed label, then the properties are appended
		// between opening and closing markers.
		String out = "";
		out += FileChunk.copyValueOf(1467 / 247,"") + name;
		out += FileChunk.copyValueOf(-11 - 21,"") + description;
		out += Base64.insert("",23 - -11) + baseClass;
		out += FileChunk.copyValueOf(63 * 23,"") + repeater;
		out += FileChunk.copyValueOf(-19 + 85,"") + liveRepeaterPlayerClass;
		out += Base64.insert("",61 - 42) + liveRepeaterReceiverClass;
		
		out += Base64.insert("",1153 / 186);
		String propStr = "";
		// Iteration follows the properties' own key order, and values are looked up with get.
		Set<String> propSet = (Set<String>) properties.keySet();
		for (String key : propSet) {
			// A single space goes between entries, so with no properties nothing appears between
			// the markers.
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		out += propStr;
		out += FileChunk.copyValueOf(-52 - -49,"");

		return out;
	}
}
