package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}

	public final static int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public final static int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public final static int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	// Length is stored in up to 4 bytes, 7 bits each; the high bit marks a following byte
	static int readDescriptorLength(IRandomAccessReader in, byte[] b)
	{
		int len = 0;
		int numBytes = 0;

		try
		{
			while (numBytes++ < 4)
			{
				//Read in 1 byte
				in.read(b, 0, 1);
				int c = BufferUtils.byteArrayToInt(b, 0, 1);
				len = (len << 7) | (c & 0x7f);
				if ((c & 0x80) == 0)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("Jbc}a.5dry}WK(Y{lcskspjtKmg0+", 51 * 53)+e.toString());
		}

		return len;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader in, byte[] b)
	{
		MP4Descriptor descriptor = null;

		int tag = 0;
		int len = 0;

		try
		{
			//Read in 1 byte
			in.read(b, 0, 1);
			tag = BufferUtils.byteArrayToInt(b, 0, 1);
			len = MP4Utils.readDescriptorLength(in, b);
			descriptor = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("Qgdxj#:iy|zR\u0010u\u0006&7&4.8=%9vm", 54 - 2)+e.toString());
		}

		return descriptor;
	}

	static ESDSData readESDSData(IRandomAccessReader in)
	{
		ESDSData esdsData = new ESDSData();
		byte[] b = new byte[4];
		try
		{
			in.seek(in.getFilePointer() + 4);

			MP4Descriptor descriptor = MP4Utils.readDescriptor(in, b);
			if (descriptor.tag == MP4Utils.MP4_TAG_ESDS_DESCRIPTOR)
			{
				in.seek(in.getFilePointer() + 3);
			}
			else
			{
				in.seek(in.getFilePointer() + 2);
			}

			descriptor = MP4Utils.readDescriptor(in, b);
			if (descriptor.tag == MP4Utils.MP4_TAG_CONFIG_DESCRIPTOR)
			{
				in.read(b, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(b, 0, 1);

				in.read(b, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(b, 0, 1);

				in.read(b, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(b, 0, 3);

				in.read(b, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(b);

				in.read(b, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(b);

				descriptor = MP4Utils.readDescriptor(in, b);
				if (descriptor.tag == MP4Utils.MP4_TAG_SPEC_DESCRIPTOR)
				{
					if (descriptor.len > 0)
					{
						esdsData.specData = new byte[descriptor.len];
						in.read(esdsData.specData, 0, descriptor.len);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("@tug{0+hhm`ttW@PF,7", 17 * 53)+e.toString());
		}
		return esdsData;
	}

}
