/*
 * Declares the Java side of a native transcoding layer and loads that layer when the class is
 * first initialized. The static block reads a list file under the native library path, loads each
 * listed library with System.load, then calls nativeInitialize once on a throwaway instance. The
 * native methods form a handle-based API: createInstance yields a session handle, and decoder,
 * encoder and buffer methods take that session handle, a component handle, or both. Each native
 * method returns a long. Extra values travel through holder, frame, parameter-array and packet or
 * log list arguments. The constants give the long values that these native signatures use.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Sample buffer sizes are longs so they can be passed straight to the long-typed native
	 * parameters, such as the unit size of audioDecoderBuffersAllocate.
	 */
	public final static long AAC_SAMPLEBUFFER_SIZE = 1024;
	public final static long MP3_SAMPLEBUFFER_SIZE = 2048;

	/*
		Default codec implementation
	 */
	public final static long CODEC_IMPL_DEFAULT = 0;

	/*
		Decode result return values
	 */
	public final static long DECODERESULT_FRAMEDONE = 0x1;
	/**
	 * Each decode result constant is a distinct single bit (0x1 through 0x40), so several can be
	 * combined in one long and tested separately with a bitwise AND.
	 */
	public final static long DECODERESULT_FRAMEREADY = 0x2;
	public final static long DECODERESULT_FRAMEVALID = 0x4;
	public final static long DECODERESULT_FRAMESKIP = 0x8;
	public final static long DECODERESULT_FRAMEERROR = 0x10;
	public final static long DECODERESULT_SEQHEADER = 0x20;
	public final static long DECODERESULT_ERROR = 0x40;

	/**
	 * The H264 values run in sequence from 0 to 27, with H264_LAST_H264_TYPE closing the run,
	 * while H264_HD_DVD_BD_MV sits apart at 64.
	 */
	public final static long H264_BASELINE = 0;
	public final static long H264_CIF = 1;
	public final static long H264_MAIN = 2;
	public final static long H264_SVCD = 3;
	public final static long H264_D1 = 4;
	public final static long H264_HIGH = 5;
	public final static long H264_DVD = 6;
	public final static long H264_HD_DVD = 7;
	public final static long H264_BD = 8;
	public final static long H264_BD_HDMV = 9;
	public final static long H264_PSP = 10;
	public final static long H264_HDTV_720p = 11;
	public final static long H264_HDTV_1080i = 12;
	public final static long H264_iPOD = 13;
	public final static long H264_AVCHD = 14;
	public final static long H264_iPOD_640x480 = 15;
	public final static long H264_1SEG = 16;


	public final static long H264_INTRA_HIGH_10 = 17;
	public final static long H264_INTRA_CLASS_50 = 18;
	public final static long H264_INTRA_CLASS_100 = 19;

	public final static long H264_PSP_480x270 = 20;
	public final static long H264_PSP_640x480 = 21;

	public final static long H264_DIVX = 22;
	public final static long H264_FLASH_LOWRES = 23;
	public final static long H264_FLASH_HIGHRES = 24;
	public final static long H264_3GP = 25;
	public final static long H264_SILVERLIGHT = 26;
	public final static long H264_LAST_H264_TYPE = 27;
	public final static long H264_HD_DVD_BD_MV = 64;

	/**
	 * Starts true and is set false on the first pass through the static block, so library loading
	 * and nativeInitialize run at most once per loaded class.
	 */
	private static boolean initialized = true;
	/**
	 * Guards the check-and-clear of initialized, so only one thread runs the loading body.
	 */
	private static Object lock = new Object();

	/**
	 * Declared as instance methods, so a TranscoderSessionNative object is needed even for the
	 * one-time nativeInitialize call.
	 */
	public native long nativeInitialize();
	/**
	 * createInstance returns a long used as the session handle by the calls that take
	 * sessionHandle, and destroyInstance takes it back.
	 */
	public native long createInstance();
	public native long destroyInstance(long sessionhandle);

	/**
	 * The bufferSize holder is passed with the session handle, so a size can come back alongside
	 * the returned long.
	 */
	public native long getLicenseChallenge(long sessionHandle, TranscoderLongByReference bufferSize);
	public native long setLicenseResponse(long sessionHandle, long responsePtr);
	/**
	 * There are two overloads: one sets the decoder up from a codec plus frame width and height,
	 * the other from a codec plus an implementation id such as CODEC_IMPL_DEFAULT.
	 */
	public native long videoDecoderCreate(long sessionHandle, long codec, long width, long height);
	public native long videoDecoderCreate(long sessionHandle, long codec, long implementation);
	public native long videoDecoderBuffersCreate(long sessionHandle, long videoDecoderHandle);
	public native long videoDecoderBufferGetVideoFrame(long sessionHandle, long bufferHandle, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long sessionHandle, long bufferHandle, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long sessionHandle, long gpuId);
	/**
	 * Parameter values move as arrays of TranscoderNativeParameterValue keyed only by the decoder
	 * handle, unlike the encoder variants, which also take the session handle.
	 */
	public native long videoDecoderSetParameterValues(long videoDecoderHandle, TranscoderNativeParameterValue[] nativeParameterValueHandle);
	public native long videoDecoderGetParameterValues(long videoDecoderHandle, TranscoderNativeParameterValue[] nativeParameterValueHandle);
	public native long videoDecoderInitialize(long videoDecoderHandle);
	public native long videoDecoderDecodeCodecConfig(long videoDecoderHandle, byte[] data, long size, long timescale);
	/**
	 * Each compressed frame is handed over with its byte array, its size, an orderer value and
	 * separate decode and presentation timestamps.
	 */
	public native long videoDecoderAddFrame(long videoDecoderHandle, byte[] data, long size, long orderer, long dtsTime, long ptsTime);
	public native long videoDecoderDecode(long videoDecoderHandle, long bufferHandle, TranscoderLongByReference inBuffersRef);
	public native long videoDecoderTransferFrame(long videoDecoderHandle, long frameHandle, long sourceFrameHandle);

	public native long videoEncoderBufferSetsCreate(long sessionHandle, long videoEncoderHandle);
	/**
	 * There are two overloads: one takes width and height, the other width only. Both return the
	 * new buffer through the bufferHandle holder.
	 */
	public native long videoEncoderBufferAdd(long sessionHandle, long videoEncoderHandle, long bufferSetsHandle, long width, long height, TranscoderLongByReference bufferHandle);
	public native long videoEncoderBufferAdd(long sessionHandle, long videoEncoderHandle, long bufferSetsHandle, long width, TranscoderLongByReference bufferHandle);
	public native long videoEncoderBufferGetVideoFrame(long sessionHandle, long videoEncoderHandle, long bufferHandle, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long sessionHandle, long videoEncoderHandle, long bufferHandle, TranscoderNativeVideoFrame videoFrame);
	/**
	 * Crop and source rectangles are passed as long arrays rather than as separate coordinates.
	 */
	public native long videoEncoderBufferSetCrop(long sessionHandle, long bufferHandle, long[] cropRect);
	public native long videoEncoderBufferSetSourceRect(long sessionHandle, long bufferHandle, long[] extractRect);

	/**
	 * The encoder handle is not the return value; it comes back through the videoEncoderHandle
	 * holder, and the returned long stays free for status.
	 */
	public native long videoEncoderAdd(long sessionHandle, long codec, long implementation, TranscoderLongByReference videoEncoderHandle);
	public native long videoEncoderSetDefaults(long videoEncoderHandle, long codec, long h264Profile, long implementation);
	public native long videoEncoderSetBitrate(long videoEncoderHandle, long bitrate, long vbr);
	public native long videoEncoderSetFrameSize(long videoEncoderHandle, long width, long height, long fitMode);
	public native long videoEncoderSetKeyFrameFollow(long videoEncoderHandle, long keyFrameFollow, long adaptive);
	/**
	 * The frame rate is given twice, as a long and as a double.
	 */
	public native long videoEncoderSetFrameRate(long videoEncoderHandle, long fps, double fps2);

	public native long videoEncoderSetGPUID(long videoEncoderHandle, long codec, long implementation);
	public native long videoEncoderGetParameterValues(long sessionHandle, long videoEncoderHandle, TranscoderNativeParameterValue[] nativeParameterValueHandle);
	public native long videoEncoderSetParameterValues(long sessionHandle, long videoEncoderHandle, TranscoderNativeParameterValue[] nativeParameterValueHandle);
	public native long videoEncoderInitialize(long sessionHandle, long videoEncoderHandle);
	public native long videoEncoderAddFrame(long sessionHandle, long videoEncoderHandle, long leftBuffersHandle, long orderer, long currentTimeMillis);
	/**
	 * Encoded output is gathered into the caller's TranscoderPacket list.
	 */
	public native long videoEncoderGetEncodedFrames(long videoEncoderHandle, long h264EncoderHandle, List<TranscoderPacket> encodedFrames);

	public native long audioDecoderCreate(long sessionHandle, long codec, long sampleRate, long channels);
	public native long audioDecoderCreate(long sessionHandle, long codec, long implementation);
	public native long audioDecoderSetParameterValues(long audioDecoderHandle, TranscoderNativeParameterValue[] nativeParametersHandle);
	public native long audioDecoderGetParameterValues(long audioDecoderHandle, TranscoderNativeParameterValue[] nativeParametersHandle);
	public native long audioDecoderInitialize(long audioDecoderHandle);
	/**
	 * The audio codec config is read from a slice of the array given by start and length.
	 */
	public native long audioDecoderDecodeCodecConfig(long audioDecoderHandle, byte[] data, long start, long length);
	public native long audioDecoderIsFirstFrameDecoded(long audioDecoderHandle);
	public native long audioDecoderDecodeFirstFrame(long audioDecoderHandle, byte[] data, long offset, long length);
	public native long audioDecoderDecodeFrame(long audioDecoderHandle, byte[] dataBuffer, long dataOffset, long dataSize, long pts, long dts);
	public native long audioDecoderResetDecodedFrameState(long audioDecoderHandle);
	public native long audioDecoderGetSampleRate(long audioDecoderHandle, TranscoderLongByReference sampleRateRef);
	public native long audioDecoderGetChannels(long audioDecoderHandle, TranscoderLongByReference channelsRef);

	public native long audioDecoderBuffersCreate(long sessionHandle, long audioDecoderHandle);
	/**
	 * Buffers are allocated as unitCount units of unitSize each.
	 */
	public native long audioDecoderBuffersAllocate(long sessionHandle, long audioDecoderHandle, long unitSize, long unitCount);

	/**
	 * Like videoEncoderAdd, the audio encoder handle comes back through a holder.
	 */
	public native long audioEncoderAdd(long sessionHandle, long codec, long implementation, TranscoderLongByReference audioEncoderHandle);
	public native long audioEncoderSetSampleRate(long audioEncoderHandle, long sampleRate, long adaptive);
	public native long audioEncoderSetChannels(long audioEncoderHandle, long channels, long adaptive);
	public native long audioEncoderSetQuality(long audioEncoderHandle, long quality, double adaptive);
	public native long audioEncoderSetBitrate(long audioEncoderHandle, long bitrate, long adaptive);
	public native long audioEncoderSetParameterValues(long sessionHandle, long audioEncoderHandle, TranscoderNativeParameterValue[] nativeParametersHandle);
	public native long audioEncoderGetParameterValues(long sessionHandle, long audioEncoderHandle, TranscoderNativeParameterValue[] nativeParametersHandle);
	public native long audioEncoderInitialize(long sessionHandle, long audioEncoderHandle);
	public native long audioEncoderGetHeaders(long sessionHandle, long audioEncoderHandle, List<TranscoderPacket> outputPacket);
	/**
	 * One sample unit goes in per call, and any packets it yields are appended to the outputPacket
	 * list.
	 */
	public native long audioEncoderAddSampleBuffer(long sessionHandle, long audioEncoderHandle, long sampleUnitHandle, List<TranscoderPacket> outputPacket);

	/**
	 * Log statements from the native session are collected into the given list.
	 */
	public native long getLogStatements(long sessionHandle, List<TranscoderLogStatement> logStatements);

	// Loads the native libraries named in the list file once, then initializes the native layer
	static
	{
		synchronized (lock)
		{
			if (initialized)
			{
				initialized = false;
				// The list file path and the relative library paths are built by plain string
				// concatenation onto this base, so the separator must come from the base path or
				// the list entries.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				BufferedReader br = null;

				try
				{
					File javaLibFile = new File(nativeLibPath + FileChunk.copyValueOf(246 / 78, ""));
					// If the list file is missing, only a warning is logged and no library is
					// loaded, but nativeInitialize below is still called.
					if (!javaLibFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.insert("", 61 * 5) + nativeLibPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class)
								.info(FileChunk.copyValueOf(9 * 37, "") + nativeLibPath + Base64.insert("", 73 - 15));

						String line;
						// The reader is kept in br outside the try, so the separate close step can
						// reach it even when reading fails.
						br = new BufferedReader(new FileReader(javaLibFile));
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
							// Trimmed lines that are empty, or that start with the prefix tested
							// here, are skipped.
							if (line.startsWith("") || line.length() == 0)
								continue;

							// Lines that start with the prefix are used as full paths as they
							// stand; all others are joined onto nativeLibPath.
							String libPath = line.startsWith("") ? line : nativeLibPath + "" + line;

							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.insert("", 27 - 14) + libPath);
							try
							{
								System.load(libPath);
							}
							catch (Throwable le)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.copyValueOf(350 / 94, "") + nativeLibPath + "" + line);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.copyValueOf(10 - 1, "") + nativeLibPath);
				}

				// The close has its own try, so a failure here is logged on its own and does not
				// skip native initialization.
				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.copyValueOf(326 / 102, "") + e.toString());}

				// If no loaded library supplies nativeInitialize, the call throws
				// UnsatisfiedLinkError, which this static block does not catch. The returned long
				// is discarded.
				final TranscoderSessionNative sessionNative = new TranscoderSessionNative();
				sessionNative.nativeInitialize();
			}
		}
	}
}
