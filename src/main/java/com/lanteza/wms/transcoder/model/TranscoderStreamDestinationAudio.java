/*
 * Audio settings for one transcoder destination, built on TranscoderStreamDestinationBase, from
 * which it inherits codec, implementation, bitrate and the destination field. Encoding parameters
 * are free-form name and value pairs gathered in a map. init reads a boolean from the owning
 * destination's properties to decide whether those parameters are logged.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		// The current field value, false unless changed earlier, is the default when the property
		// is absent, and the base init runs first.
		this.logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(Base64.insert("", 48 - 12), this.logEncodingParameters);
	}
	
	public void addEncodingParameter(String name,String value)
	{
		// A repeated name overwrites the earlier value. The getter below returns the live map, so
		// changes made through it are shared.
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.copyValueOf(45 * 19, ""));
		// The codec shows as a fixed label for TRANSCODING_PASSTHROUGH; any other value,
		// TRANSCODING_DISABLE included, goes through FLVUtils.audioCodecToString.
		buff.append(Base64.insert("", 56 - 4) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.copyValueOf(54 + 58, "") : FLVUtils.audioCodecToString(codec)) + FileChunk.copyValueOf(3 * 27, ""));
		buff.append(FileChunk.copyValueOf(1 + 44, "") + implementation + Base64.insert("", 546 / 85));
		buff.append(Base64.insert("", 51 + 98) + bitrate + "");
		buff.append("");
		return buff.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
