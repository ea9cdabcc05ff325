/*
 * Models a frame body with a header (encoding byte, 3-byte language, timestamp-format byte,
 * content-type byte) followed by a list of text/timecode pairs. serializeBody writes the header
 * and then each descriptor as a string from the inherited serializeString followed by a 4-byte
 * timecode; an empty list is written as one zero byte. getBodySize mirrors that layout through
 * getDescriptorsLength, so a caller can size the buffer first. deserializeBody reads the same
 * header, clears the list and rebuilds it until it meets an empty string or runs short of bytes.
 * getContentDescriptors returns the list itself, so edits made through it change what is
 * serialized.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	/**
	 * Default encoding byte, written unchanged unless a deserialized body replaces it.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;

	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
		
		this.language = Base64.insert("", 1 - -40);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;

		// Each constructor creates the list, so serialize, deserialize and the length calculation
		// never find it null.
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.copyValueOf(19*57,""), 0);
		
		this.language = FileChunk.copyValueOf(1365/209,"");
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	@Override
	public int serializeBody(byte[] bodyBuffer, int bufferOffset) 
	{
		int bufferSize = 0;
		try
		{
			// Text Encoding
			bodyBuffer[bufferOffset+bufferSize] = (byte) (textEncoding & 0xFF);
			bufferSize++;
			// language
			System.arraycopy(language.getBytes(), 0, bodyBuffer, bufferOffset+bufferSize, 3);
			bufferSize += 3;
			// Time Stamp format
			bodyBuffer[bufferOffset+bufferSize] = (byte) (timeStampFormat & 0xFF);
			bufferSize++;
			// Content type 
			bodyBuffer[bufferOffset+bufferSize] = (byte) (contentType & 0xFF);
			bufferSize++;
			// Contents
			if (contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor frameDescriptor : contentDescriptors)
				{
			        // Info description 
					bufferSize += serializeString(frameDescriptor.getValue(), bodyBuffer, bufferOffset+bufferSize);
			        // timecode
			        BufferUtils.longToByteArray(frameDescriptor.getTimecode(), bodyBuffer, bufferOffset+bufferSize, 4);
			        bufferSize += 4;
				}				
			}
			else
			{
		        // An empty list still yields a single zero byte; getDescriptorsLength counts this
		        // as 1, so the two stay in step.
		        bodyBuffer[bufferOffset+bufferSize] = 0;
		        bufferSize += 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("",633/102)+e.toString());			
		}
		return bufferSize;
	}
	
	/**
	 * Must agree byte for byte with the content section of serializeBody, adding
	 * serializeStringLen plus 4 for each descriptor or 1 for an empty list; otherwise getBodySize
	 * and the bytes actually written diverge.
	 */
	private final int getDescriptorsLength()
	{
		int descriptorsLength = 0;
		
		if (contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor frameDescriptor : contentDescriptors)
			{
				descriptorsLength += serializeStringLen(frameDescriptor.getValue());
				// timecode
				descriptorsLength += 4;
			}				
		}
		else
		{
			descriptorsLength ++;
		}
		return descriptorsLength;
	}


	@Override
	public void deserializeBody(byte[] bodyBuffer, int bufferOffset, int bufferEndOffset) 
	{
		try
		{
			// Text Encoding
			if (bufferOffset + 1 < bufferEndOffset)
			{
				// Masked to 0 to 255, so encoding bytes above 127 are not stored as negative
				// values.
				textEncoding = bodyBuffer[bufferOffset] & 0xFF;
				bufferOffset += 1;
				// Language
				if (bufferOffset + 3 < bufferEndOffset)
				{
					language = BufferUtils.byteArrayToString(bodyBuffer, bufferOffset, 3);
					bufferOffset += 3;
					// Time stamp format
					if (bufferOffset + 1 < bufferEndOffset)
					{
						timeStampFormat = (byte)(bodyBuffer[bufferOffset] & 0xFF);
						bufferOffset += 1;
						// Content type
						if (bufferOffset + 1 < bufferEndOffset)
						{
							contentType = (byte)(bodyBuffer[bufferOffset] & 0xFF);
							bufferOffset += 1;
							// The list is cleared only after all four header fields have been
							// read; a shorter body leaves the previous descriptors in place.
							contentDescriptors.clear();
							while(true)
							{
							    // Info description 
								String description =  deserializeString(bodyBuffer, bufferOffset, bufferEndOffset);
								// A null or empty string is taken as the end of the list.
								if (description == null || description.length() <= 0)
									break;
								// Skips the text plus one byte: "Hi" read at offset 6 moves the
								// offset to 9, where the 4-byte timecode begins.
								bufferOffset += description.length()+1;
								// A string without a full 4-byte timecode after it is dropped, and
								// parsing ends.
								if (bufferOffset + 4 > bufferEndOffset)
									break;
						        // timecode
								long timecode = BufferUtils.byteArrayToLong(bodyBuffer, bufferOffset, 4);
								bufferOffset += 4;
								contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, description));
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("",47*59)+e.toString());			
		}
	}
	
	@Override
	public int getBodySize()
	{
		// 6 is 1 encoding + 3 language + 1 timestamp format + 1 content type; with an empty list
		// the result is 6 + 1 = 7.
		return 6 + getDescriptorsLength();
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor frameDescriptor)
	{
		contentDescriptors.add(frameDescriptor);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}

}
