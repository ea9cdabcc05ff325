/*
 * Reads a bootstrap box from a byte array into an AbstData tree in one forward pass. pos is a
 * cursor that each field advances by its width. Integers are read with BufferUtils, and
 * null-terminated strings are read with readString. One ASRT box and then one AFRT box follow the
 * header fields; each fills an entry array sized by a 4-byte count.
 */
package com.lanteza.wms.parsers.abst;

import com.lanteza.util.BufferUtils;

public class AbstParser
{
	public AbstParser()
	{
		
	}
	
	public AbstData parseAbstBytes(byte[] bytes)
	{
		int pos=0;
		AbstData root=new AbstData();
		root.bytes=bytes;
		
		// Skips the 8-byte box header so that the cursor lands on the version byte.
		pos+=8;
		root.version=BufferUtils.byteArrayToInt(bytes, pos, 1);
		pos+=1;
		root.flags=BufferUtils.byteArrayToInt(bytes, pos, 3);
		pos+=3;
		root.bootstrapVersion=BufferUtils.byteArrayToInt(bytes, pos, 4);
		pos+=4;
		root.profile=BufferUtils.byteArrayToInt(bytes,pos,1);
		pos+=1;
		root.timescale=BufferUtils.byteArrayToInt(bytes,pos,4);
		pos+=4;
		root.mediaTime=BufferUtils.byteArrayToLong(bytes,pos,8);
		pos+=8;
		root.timeCodeOffset=BufferUtils.byteArrayToLong(bytes,pos,8);
		pos+=8;
		root.movieId=readString(bytes,pos);
		// Each string advances the cursor by its length plus one terminator byte; movieId starts
		// at offset 37, so a three-character id moves pos to 41.
		pos+=root.movieId.length()+1;
		root.serverEntryCount=BufferUtils.byteArrayToInt(bytes,pos,1);
		pos+=1;
		root.serverBaseURL=BufferUtils.byteArrayToInt(bytes,pos,1);
		pos+=1;
		root.qualityEntryCount=BufferUtils.byteArrayToInt(bytes,pos,1);
		pos+=1;
		root.qualitySegmentURLModifier=readString(bytes,pos);
		pos+=root.qualitySegmentURLModifier.length()+1;
		root.drmData=readString(bytes,pos);
		pos+=root.drmData.length()+1;
		root.metadata=readString(bytes,pos);
		pos+=root.metadata.length()+1;
		root.segmentRunTableCount=BufferUtils.byteArrayToInt(bytes,pos,1);
		pos+=1;
		// read ASRT box
			root.asrt=new AsrtData();
			// The segment run table box is read directly after the count byte, and its own 8-byte
			// header is skipped the same way.
			pos+=8; // skip over ASRT header
			root.asrt.version=BufferUtils.byteArrayToInt(bytes,pos,1);
			pos+=1;
			root.asrt.flags=BufferUtils.byteArrayToInt(bytes,pos,3);
			pos+=3;
			root.asrt.qualityEntryCount=BufferUtils.byteArrayToInt(bytes,pos,1);
			pos+=1;
			root.asrt.qualitySegmentURLModifier=readString(bytes,pos);
			pos+=root.asrt.qualitySegmentURLModifier.length()+1;
			int fragPairCount=BufferUtils.byteArrayToInt(bytes,pos,4);
			pos+=4;
			// Each fragment pair uses 8 bytes, so a count of 3 advances pos by 24.
			AsrtFragmentPair[] asrtFragmentPair=new AsrtFragmentPair[fragPairCount];
			for(int i=0;i<fragPairCount;i++)
			{
				asrtFragmentPair[i]=new AsrtFragmentPair();
				asrtFragmentPair[i].firstSegment=BufferUtils.byteArrayToInt(bytes,pos,4);
				pos+=4;
				asrtFragmentPair[i].fragmentsPerSegment=BufferUtils.byteArrayToInt(bytes,pos,4);
				pos+=4;
			}
			
			root.asrt.fragmentPair=asrtFragmentPair;
		// This count byte is read from the position right after the last fragment pair.
		root.asrt.fragmentRunTableCount=BufferUtils.byteArrayToInt(bytes,pos,1);
		pos+=1;
		// read AFRT box
			root.afrt=new AfrtData();
			pos+=8; // skip over AFRT header
			root.afrt.version=BufferUtils.byteArrayToInt(bytes,pos,1);
			pos+=1;
			root.afrt.flags=BufferUtils.byteArrayToInt(bytes,pos,3);
			pos+=3;
			root.afrt.timescale=BufferUtils.byteArrayToInt(bytes,pos,4);
			pos+=4;
			root.afrt.qualityEntryCount=BufferUtils.byteArrayToInt(bytes,pos,1);
			pos+=1;
			root.afrt.qualitySegmentURLModifier=readString(bytes,pos);
			pos+=root.afrt.qualitySegmentURLModifier.length()+1;
			int fragmentEntryCount=BufferUtils.byteArrayToInt(bytes,pos,4);
			pos+=4;
			// Each AFRT entry uses 16 bytes: a 4-byte id, an 8-byte accrued duration and a 4-byte
			// duration, so 2 entries advance pos by 32.
			AfrtFragmentEntry[] afrtFragmentEntries=new AfrtFragmentEntry[fragmentEntryCount];
			for(int i=0;i<fragmentEntryCount;i++)
			{
				afrtFragmentEntries[i]=new AfrtFragmentEntry();
				afrtFragmentEntries[i].fragmentId=BufferUtils.byteArrayToInt(bytes,pos,4);
				pos+=4;
				afrtFragmentEntries[i].accruedDuration=BufferUtils.byteArrayToLong(bytes,pos,8);
				pos+=8;
				afrtFragmentEntries[i].duration=BufferUtils.byteArrayToInt(bytes,pos,4);
				pos+=4;
			}
			root.afrt.fragmentEntries=afrtFragmentEntries;	
		return root;
	}
	
	// called when pointer in bytestream is at null terminated string
	private final String readString(byte[] bytes, int pos)
	{
		// Scans forward to the zero byte, and count excludes that terminator. A zero at pos yields
		// an empty string, and a missing terminator runs past the array end and throws.
		int startPos=pos;
		String s="";
		int count=0;
		while(bytes[pos++]!=0)count++;
		if(count>0)
		{
			s=BufferUtils.byteArrayToString(bytes,startPos,count);
		}
		return s;
	}
}
