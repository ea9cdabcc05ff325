/*
 * Helpers for the live chunked HTTP packetizer: playlist tag and URL placeholder constants,
 * mapping a stream mode to a file extension and reading an index back from a chunk file name. It
 * also encrypts a chunk's blocks in place with a per-chunk IV and loads a stream's key and key URL
 * from a key file under the application instance's key folder. The remaining helpers turn
 * durations and codec data into playlist values. encryptChunk needs a CupertinoEncInfo with key
 * bytes, such as the one getEncInfo returns. The static initProvider flag is state shared by all
 * callers.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * The first encryptChunk call tries to register the security provider and then clears this
	 * flag, even if registration failed, so later calls don't try again.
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

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";	
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * Joins a name and a value placeholder as {playStartName}={playStartValue}. The duration pair
	 * below is built the same way.
	 */
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	/**
	 * With {encmethod} set to ENCMETHOD_DEFAULT this reads
	 * #EXT-X-KEY:METHOD=AES-128,URI="{enckeyurl}". The IV form adds an IV attribute holding the
	 * literal {encIV} placeholder.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;

	/**
	 * chunkFilenameToIndex reads back the number between the last underscore and the last dot, so
	 * media_12.ext yields 12.
	 */
	public static final String FILENAMEPATTERN = "media_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * The absolute form has domain, application, instance and stream path parts. The relative form
	 * keeps only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Any mode other than 2 or 3 keeps the default extension.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String streamModeExt = Base64.insert("",19+19);
		switch (streamMode)
		{
			case 2:
				streamModeExt = FileChunk.copyValueOf(58+94,"");
				break;
			case 3:
				streamModeExt = FileChunk.copyValueOf(49- -63,"~030");
				break;
			default:
				break;
		}
		return streamModeExt;
	}
	
	/**
	 * Returns -1 if there is no underscore, no dot after the last underscore, or the text between
	 * them is not an integer. For example, media_7.ext gives p0=5, p1=7, substring "7" and result
	 * 7, while a_b.c gives -1.
	 */
	public static int chunkFilenameToIndex(String chunkFile)
	{
		int chunkIndex = -1;
		int p0 = chunkFile.lastIndexOf("_");
		if (p0 >= 0)
		{
			int p1 = chunkFile.lastIndexOf(".");
			if (p1 >= 0 && p0 < p1)
			{
				String chunkIndexStr = chunkFile.substring(p0+1, p1);
				try
				{
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch(Exception e)
				{
					;
				}
			}
		}
		
		return chunkIndex;
	}
	
	/**
	 * A null encInfo does nothing. On success the chunk's block list is replaced by ciphertext
	 * blocks. On any failure it is replaced by an empty list, so the chunk keeps no plaintext
	 * blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		try
		{
			if (encInfo == null)
				return;
			
			if (initProvider)
			{
				// initialize bouncy castle provider

				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(127-99,"")+e.toString());
				}
				initProvider = false;
			}
			
			SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.copyValueOf(31*61,""));

			// The IV is 16 bytes. The first eight stay zero and the chunk index fills bytes 8 to
			// 15, so each chunk index gives a different IV under the same key.
			byte[] ivBytes = new byte[16];
			long chunkIndex = chunk.getChunkIndex();
			BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);

			IvParameterSpec ivParams = new IvParameterSpec(ivBytes);

			Cipher cipher = Cipher.getInstance(Base64.insert("",51+16),"");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParams);

			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int blockCnt = blockList.size();
			
			int inLen = 0;
			int resultLen = 0;
			for(int b=0; b<blockCnt; b++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(b);
				inLen += block.getLen();
				
				byte resultBuffer[] = null;
				
				// Only the last block calls doFinal, which flushes buffered input and padding.
				// Earlier update calls may return null or fewer bytes when the input is not a
				// whole cipher block, hence the null check. Output blocks therefore need not line
				// up with input blocks. An empty list never reaches doFinal and leaves the chunk
				// with no blocks.
				if (b == blockCnt - 1)
					resultBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				else
					resultBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				
				if (resultBuffer != null)
				{
					resultLen += resultBuffer.length;
					encBlockList.add(new LiveStreamingCupertinoBlock(resultBuffer, 0, resultBuffer.length));
				}
			}

			chunk.setBlockList(encBlockList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("",614/108)+e.toString());
			chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
		}
	}
	
	/**
	 * Reads the file named streamName plus a suffix in the instance's key folder, but only if it
	 * exists and its canonical path lies inside that folder. A stream name that resolves outside
	 * it is ignored. Returns null unless both a URL and a key are found.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		byte[] encKeyBytes = null;
		String encKey = null;
		String encUrl = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		File streamKeyFile = new File(streamKeyPath+"/"+streamName+Base64.insert("",63-40));
		if (streamKeyFile.exists() && isInsideFolder(new File(streamKeyPath+"/"), streamKeyFile))
		{
			Map<String, String> streamKeyData = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
			// The URL is looked up under up to four names in turn, and the first non-null value
			// wins.
			encUrl = streamKeyData.get(FileChunk.copyValueOf(13*53,""));
			if (encUrl == null)
			{
				encUrl = streamKeyData.get(Base64.insert("",-48-62));
				if (encUrl == null)
				{
					encUrl = streamKeyData.get(FileChunk.copyValueOf(126-7,""));
					if (encUrl == null)
					{
						encUrl = streamKeyData.get(FileChunk.copyValueOf(-13- -1,""));
					}
				}
			}
			
			encKey = streamKeyData.get(Base64.insert("",-9- -15));
			if (encKey == null)
			{
				encKey = streamKeyData.get(Base64.insert("",90-67));
			}
			if (encKey != null) 
			{
				// Only a 32-character hex key (16 bytes) is decoded. Any other length is logged
				// and leaves the bytes null, so the returned object reports isValid false.
				if (encKey.length() == CupertinoEncInfo.ENCKEYBYTELENGTH*2)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("",41*3)+streamKeyFile+Base64.insert("^>%",339/104)+encKey.length());
				}
			}
		}

		CupertinoEncInfo encInfo = null;
		if (encUrl != null && encKey != null)
		{
			encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encUrl);
		}
		return encInfo;
	}
	
	/**
	 * Both paths are made canonical, so ".." parts are resolved before comparing. The added
	 * separator stops a sibling such as /keys2/a from matching base /keys. An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File baseFolder, File file)
	{
		try
		{
			String basePath = baseFolder.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Rounds to the nearest second, with halves going up, and never returns less than 1. For
	 * example, 2499 ms gives 2, 2500 gives 3, and 400 or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int secondDuration = (int)Math.round(((double)duration)/1000.0);
		if (secondDuration <= 0)
			secondDuration = 1;
		return secondDuration;
	}
	
	// derive the resolution string 
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoInfo)
	{
		String resolution = null;
		if (videoInfo != null)
		{
			int displayWidth = videoInfo.getDisplayWidth();
			int displayHeight = videoInfo.getDisplayHeight();
			// Returns null for missing video info or a display dimension of zero or less.
			if (displayWidth > 0 && displayHeight > 0)
				resolution = displayWidth + ""+displayHeight;
		}
		
		return resolution;
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo)
	{
		String codecsStr = null;
		
		if (audioInfo != null)
		{
			
			// Codec id 2 always appends the audio object type. Id 10 does so only when the type is
			// positive. Any other id returns null.
			switch (audioInfo.getCodecId())
			{
				case 2:
					codecsStr = Base64.insert("",-38-53)+audioInfo.getAudioObjectType();
					break;
				case 10:
					if (audioInfo.getAudioObjectType() > 0)
						codecsStr = FileChunk.copyValueOf(46+31,"")+audioInfo.getAudioObjectType();
					break;
				default:
					break;
			}
		}
		
		return codecsStr;
	}
	
	/**
	 * Uses the stream's own profile and level rather than the fixed lowest-profile string.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo)
	{
		return codecInfoVideoToCodecsStr(videoInfo, false);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, boolean lowestProfile)
	{
		String codecsStr = null;
		
		if (videoInfo != null)
		{
			
			switch (videoInfo.getCodecId())
			{
				// Only codec id 7 produces a string. Without lowestProfile, both profile and level
				// must be positive and are appended as profile.level, so profile 66 and level 30
				// give the prefix followed by 66.30.
				case 7:
					if (lowestProfile)
						codecsStr = FileChunk.copyValueOf(15+69,"");
					else
					{
						int avcLevel = videoInfo.getVideoLevel();
						int avcProfile = videoInfo.getVideoProfile();
						if (avcLevel > 0 && avcProfile > 0)
							codecsStr = FileChunk.copyValueOf(825/147,"")+avcProfile+"."+avcLevel;
					}
					break;
				default:
					break;
			}
		}
		
		return codecsStr;
	}
}
