/*
 * Supports a live packetizer that cuts streams into numbered chunks and can encrypt them.
 * getEncInfo reads a per-stream key file into a SanJoseEncInfo, and encryptChunk then uses that
 * object to replace a chunk's blocks with ciphertext. The static initProvider flag is shared by
 * every encryptChunk call, so security provider registration is attempted on the first call only.
 * The filename and extension helpers let callers map between chunk indexes and chunk file names,
 * and the string constants hold brace-delimited tokens and playlist tags for building names and
 * URLs.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Starts true and is cleared by the first encryptChunk call that gets a non-null encInfo,
	 * whether or not provider registration succeeded, so registration is never retried.
	 */
	public static boolean initProvider = true; 
	
	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	// Utility constants
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	/**
	 * Holds the {bitrate}, {session-id} and {query} tokens named by the constants above, which
	 * callers can substitute to build a playlist name.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String MEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{playStart}{playDuration}.abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER  = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER  = "{encmethod}";
	/**
	 * Template for a playlist key tag, with the {encmethod} and {enckeyurl} tokens from the two
	 * constants above.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
		
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static String streamModeToFileExtension(int streamMode)
	{
		// The default extension is kept for every stream mode except 2 and 3, which each select
		// their own value.
		String fileType = FileChunk.copyValueOf(188 / 54, "");	
		switch (streamMode)
		{
			case 2:
				fileType = Base64.insert("", 1393 / 214);
				break;
			case 3:
				fileType = FileChunk.copyValueOf(94 + 32, "");
				break;
			default:
				break;
		}
		return fileType;
	}
	
	/**
	 * Takes the digits between the last underscore and the last dot, so "media_12.ts" yields 12.
	 * It returns -1 when either character is missing, when the underscore follows the dot (as in
	 * "a.b_c"), or when the text between them is not an integer (as in "media_x.ts").
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		int underscoreIdx = filename.lastIndexOf("_");
		if (underscoreIdx < 0)
			return index;
		
		int dotIdx = filename.lastIndexOf(".");
		if (dotIdx < 0)
			return index;
		
		if (underscoreIdx >= dotIdx)
			return index;
		
		String indexStr = filename.substring(underscoreIdx + 1, dotIdx);
		try
		{
			index = Integer.parseInt(indexStr);
		}
		catch(Exception e)
		{
		}
		
		return index;
	}
	
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{				
		if (encInfo==null)
			return;
		
		// Registration is attempted only on the first call. A failure is logged at info level and
		// encryption still goes ahead with whatever providers are already installed.
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(67 + 109, "") + e.toString());
			}
			initProvider = false;
		}

		try
		{	        
			// The raw key comes from encInfo. If getEncInfo rejected the key length, these bytes
			// are null, so the key spec construction throws and the catch below leaves the chunk
			// empty.
			SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.copyValueOf(100 + 104, ""));
			
			long chunkIndex = chunk.getChunkIndex();
			
			// IV is the chunk index, big-endian in the last 8 bytes
        	byte sequenceNumberBuf[] = new byte[16];
    		BufferUtils.longToByteArray(chunkIndex, sequenceNumberBuf, 8, 8);
        	IvParameterSpec ivspec = new IvParameterSpec(sequenceNumberBuf);		
		
        	Cipher cipher = Cipher.getInstance(Base64.insert("", 15 + 114), "");            
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
                        	
			List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> encBlockList = new ArrayList<LiveStreamingSanJoseBlock>();

			int totalEncLen = 0;
			int totalLen = 0;
            int bc = blockList.size();
			// Passes all blocks through one cipher in order, so the ciphertext is continuous
			// across block boundaries. Only the last block goes through doFinal, which flushes the
			// buffered bytes and any padding.
			for (int b=0; b<bc; b++)
			{
				LiveStreamingSanJoseBlock block = blockList.get(b);
				totalLen += block.getLen();
				
				byte[] encBuf = null;
				if (b==bc-1)
				{
	                encBuf = cipher.doFinal(block.getBuffer(),block.getOffset(),block.getLen());
				}
				else
				{
					encBuf = cipher.update(block.getBuffer(),block.getOffset(),block.getLen());
				}
				
				// update can return null when it has no full output block yet, so nothing is added
				// for that input. The bytes it holds appear in a later block's output.
				if (encBuf != null)
				{
					totalEncLen += encBuf.length;
					LiveStreamingSanJoseBlock encBlock = new LiveStreamingSanJoseBlock(encBuf,0,encBuf.length);
					encBlockList.add(encBlock);
				}
			}	
			
			// Each new block owns a fresh cipher-output array at offset 0, so the new list can
			// hold a different number of blocks with different lengths than the original. An empty
			// block list produces an empty list, because doFinal is never reached.
			chunk.setBlockList(encBlockList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(17 * 33, "") + e.toString());
			// On any failure the chunk is left with no blocks rather than with its unencrypted
			// data.
			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
		}	
	}
	
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance,String baseStreamName)
	{
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		
 		String keyRepeaterDir = appInstance.getStreamKeyPath();
		// Looks for a file in the application instance's stream key directory whose name is the
		// base stream name plus a fixed suffix. With no such file, the method returns null.
		File keyFile = new File(keyRepeaterDir + "/" + baseStreamName + Base64.insert("", -20 - -12));
		if (keyFile.exists())
		{
	 		Map<String, String> prop = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

	 		// Tries four property names in turn for the key URL and keeps the first non-null
	 		// value.
	 		encUrl = prop.get(FileChunk.copyValueOf(51 * 11, ""));
	 		
	 		if (encUrl==null)
	 			encUrl = prop.get(FileChunk.copyValueOf(47 * 17, ""));

	 		if (encUrl==null)
	 			encUrl = prop.get(FileChunk.copyValueOf(24 - 11, ""));

	 		if (encUrl==null)
	 			encUrl = prop.get(Base64.insert("", 123 + 65));

	 		encKey = prop.get(FileChunk.copyValueOf(-82 + 89, ""));
	 		
	 		if(encKey==null)
	 			encKey = prop.get(FileChunk.copyValueOf(13 * 31, ""));
	 		
	 		// A 32-character hex key decodes to 16 bytes. A key of any other length is logged with
	 		// its length, and its byte form stays null.
	 		if(encKey!=null)
	 			if(encKey.length()==32)
	 				encKeyBytes = BufferUtils.decodeHexString(encKey);
	 			else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.copyValueOf(84 - 29, "") + keyFile + Base64.insert("", 7 + 18) + encKey.length());
		}
		
		SanJoseEncInfo encInfo = null;

		// Both the URL and the key text must be present. A rejected key length still yields an
		// info object, but one with null key bytes.
		if (encUrl != null && encKey != null)
		{
			encInfo = new SanJoseEncInfo(encKey, encKeyBytes,encUrl);
		}
		
		return encInfo;
	}
}
