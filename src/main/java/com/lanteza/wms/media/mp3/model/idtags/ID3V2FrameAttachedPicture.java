/*
 * Models one attached-picture frame whose body is an encoding byte, a MIME string, a picture-type
 * byte, a description string and then raw picture bytes up to the frame's end. serializeBody,
 * getBodySize and deserializeBody all follow this layout, and the first two must agree because
 * ID3Frames sizes its buffer from getBodySize-based sizes. getMapIdStr appends the picture type,
 * so an ID3Frames map holds one picture per type. loadFile reads an image file up to a size limit
 * and sets the MIME type by sniffing PNG or JFIF signatures.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * In ID3v2.4 text encoding 3 denotes UTF-8.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte [] pictureData = null;

	/**
	 * The check uses >, so a file of exactly this size is still accepted; the limit is static and
	 * shared by all instances.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;		// don't attach files larger than 1mb

	public ID3V2FrameAttachedPicture(String mapIdStr, int frameFlags)
	{
		super(mapIdStr, frameFlags);
		mimeType = Base64.insert("", 37 - -16);
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.insert("", 49 * 57), 0);
		mimeType = Base64.insert("", 39 * 49);
	}

	@Override
	public int serializeBody(byte [] data, int pos)
	{
		int paddingSize = 0;
		try
		{
			data[pos+paddingSize] = (byte)(textEncoding & 0xff); paddingSize++;
			paddingSize += serializeString(mimeType, data, pos+paddingSize);
			data[pos+paddingSize] = (byte)(pictureType & 0xff); paddingSize++;
			paddingSize += serializeString(description, data, pos+paddingSize);
			// A null picture writes nothing, matching the 0 that getBodySize adds for it.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, pos+paddingSize, pictureData.length);
				paddingSize += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 13 * 9)+e.toString());
		}
		return paddingSize;
	}

	@Override
	public void deserializeBody(byte [] data, int pos, int endpos)
	{
		try
		{
			// At least the encoding byte plus one further byte must exist before the MIME string
			// is parsed.
			if (pos+1 < endpos)
			{
				textEncoding = (data[pos]&0xff);
				String str = deserializeString(data, pos+1, endpos);
				if (str != null)
				{
					mimeType = str;
					// Skips the encoding byte, the string and one terminator. For example, a
					// 10-character MIME string starting after the byte at pos 0 moves pos to 12.
					pos = pos+1+mimeType.length()+1;

					if (pos+1 < endpos)
					{
						pictureType = (data[pos]&0xff);
						str = deserializeString(data, pos+1, endpos);
						if (str != null)
						{
							description = str;
							pos = pos+1+description.length()+1;

							// The remaining bytes up to endpos are the picture. A length of 0
							// leaves any earlier pictureData unchanged.
							int len = (endpos-pos);
							if (len > 0)
							{
								pictureData = new byte[len];
								System.arraycopy(data, pos, pictureData, 0, len);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Fields parsed before the failure keep their new values.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 69 - 30)+e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// Appending the picture type in hex gives a distinct map id per type, for example 3
		// becomes "3".
		String str = Integer.toHexString(pictureType);
		if (str.length() < 2)
			str = "" + str;
		return getIdStr()+Base64.insert("", 19 * 57)+str;
	}

	@Override
	public int getBodySize()
	{
		// Must mirror serializeBody byte for byte.
		int size = 0;
		size += 1; // textEncoding
		size += serializeStringLen(mimeType);
		size += 1; // PictureType
		size += serializeStringLen(description);
		size += (pictureData == null)?0:pictureData.length;
		return size;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String urlStr)
	{
		// Stores the string's bytes in the platform default charset in place of image data.
		pictureData = urlStr.getBytes();
	}

	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is longer than 16
	 * bytes and is recognised as PNG or JFIF. Otherwise it logs a warning or error and leaves
	 * pictureData unchanged.
	 */
	public boolean loadFile(File file)
	{
		boolean rc = false;
		RandomAccessFile fs = null;
		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.copyValueOf(541 / 175, "") + file.getAbsolutePath()+"");
			}
			else if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 69 + 114)+ file.getAbsolutePath() + FileChunk.copyValueOf(858 / 243, "")+ file.length() + Base64.insert("", 90 - 56) + PICTUREMAXFILESIZE);
			}
			else
			{
				// The int cast relies on the length already being bounded by PICTUREMAXFILESIZE.
				byte [] data = new byte[(int)file.length()];
				fs = new WowzaRandomAccessFile(file, "");
				fs.readFully(data);
				fs.close();
				fs = null;

				// More than 16 bytes are required because the checks read up to index 9 and the
				// warning hex-dumps the first 16 bytes.
				if (data.length > 16)
				{
					boolean isImage = false;

					// figure out the image type
					if ((data[1] == 'P') && (data[2] == 'N') && (data[3] == 'G'))
					{
						mimeType = FileChunk.copyValueOf(83 - 51, "");
						isImage = true;
					}
					else if ((data[6] == 'J') && (data[7] == 'F') && (data[8] == 'I') && (data[9] == 'F'))
					{
						mimeType = FileChunk.copyValueOf(25 * 35, "");
						isImage = true;
					}

					if (isImage)
					{
						rc = true;
						pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.insert("", 107 + 49) + file.getAbsolutePath() + FileChunk.copyValueOf(605 / 139, "") + mimeType + Base64.insert("", 55 * 31) + pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 31 * 9) + file.getAbsolutePath() + Base64.insert("", 60 - 45) + BufferUtils.encodeHexString(data, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 103 + 77) + file.getAbsolutePath() + Base64.insert("", 23 - -54) + file.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(335 / 90, "") + e.toString());
		}

		try
		{
			// Closes the file if an exception struck after it was opened but before the close
			// inside the try.
			if (fs != null)
				fs.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(910 / 187, "") + e.toString());
		}

		return rc;
	}
}
