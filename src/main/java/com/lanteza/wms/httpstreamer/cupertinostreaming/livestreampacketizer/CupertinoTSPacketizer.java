/*
 * Turns FLV-style audio, video and data packets into MPEG-2 transport stream bytes, or into bare
 * ADTS/MP3 and ID3 bytes for audio-only output. getTSHeader writes the PAT and PMT and records
 * whether video is present, which later decides where PCRs go. Video config packets fill the
 * cached SPS/PPS and NAL length size that videoPacketToTS uses to rebuild Annex B access units,
 * and AAC config fills the values adtsHeader writes. Every PES goes through pesToTS, and the
 * per-PID continuity counters live in the instance, so successive calls continue each PID's
 * sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoTSPacketizer
{
	/**
	 * Fixed PIDs for this program's PMT and its three elementary streams, shared by the PMT from
	 * getTSHeader and the packets from pesToTS.
	 */
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_ID3 = 0x0103;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	public static final int STREAMTYPE_METADATA = 0x15;

	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * Four-byte Annex B start code put before every NAL unit written to the video elementary
	 * stream.
	 */
	private static final byte[] NAL_START = {0x00, 0x00, 0x00, 0x01};
	/**
	 * Start code plus an access unit delimiter NAL (type 9), written at the head of each video
	 * access unit; delimiters already in the input are dropped, so only this one remains.
	 */
	private static final byte[] NAL_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};

	/**
	 * Four-bit continuity counters, one per PID, advanced on each packet and masked with 0x0F;
	 * they persist across calls, so each PID's sequence runs on without resetting.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccID3 = 0;

	/**
	 * Set by getTSHeader; when false, pesToTS writes a PCR on every audio PES and on every video
	 * PES, since no video stream carries the clock.
	 */
	private boolean hasVideo = true;

	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Bytes in each NAL length prefix of incoming video, read from the decoder config; 4 until a
	 * config arrives.
	 */
	private int nalLengthSize = 4;
	private boolean forceH264BaselineProfile = false;

	/**
	 * AAC values used by adtsHeader, replaced by config packets or holder codec info; a
	 * forceAACProfile above 0 overrides the object type.
	 */
	private int aacObjectType = 2;
	private int aacSampleRateIndex = 4;
	private int aacChannelConfig = 2;
	private int forceAACProfile = -1;

	public CupertinoTSPacketizer()
	{
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		// Codec id 7 is taken as H.264; any other id makes the program audio-only, which moves the
		// PCR PID to audio and changes PCR placement in pesToTS.
		this.hasVideo = (videoCodecId == 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream(TransportStreamUtils.TS_PACKETLEN * 2);

		// PAT section without CRC: section length 13 counts the 5 bytes after the length field,
		// the 4-byte program 1 entry pointing at PID_PMT, and the 4-byte CRC that writeSection
		// appends.
		byte[] pat = new byte[]{
			0x00,
			(byte)0xB0, 0x0D,
			0x00, 0x01,
			(byte)0xC1, 0x00, 0x00,
			0x00, 0x01,
			(byte)(0xE0 | ((PID_PMT >> 8) & 0x1F)), (byte)(PID_PMT & 0xFF)};
		writeSection(out, TransportStreamUtils.PAT_PID, pat, true);

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		// Matches pesToTS, which puts PCRs on video key frames when video exists and on audio
		// otherwise.
		int pcrPid = this.hasVideo ? PID_VIDEO : PID_AUDIO;
		byte[] programInfo = new byte[]{
			0x25, 0x0F, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00, 0x1F, 0x00, 0x01};
		// The two length bytes start as zero and are patched below once the whole section is
		// known.
		pmt.write(0x02);
		pmt.write(0);
		pmt.write(0);
		pmt.write(0x00); pmt.write(0x01);
		pmt.write(0xC1); pmt.write(0x00); pmt.write(0x00);
		pmt.write(0xE0 | ((pcrPid >> 8) & 0x1F)); pmt.write(pcrPid & 0xFF);
		pmt.write(0xF0 | ((programInfo.length >> 8) & 0x0F)); pmt.write(programInfo.length & 0xFF);
		pmt.write(programInfo, 0, programInfo.length);
		if (this.hasVideo)
			writeESInfo(pmt, TransportStreamUtils.STREAMTYPE_VIDEO_H264, PID_VIDEO, null);
		// Codec 2 maps to an MPEG-1 audio stream and 10 to AAC; any other audio codec gets no
		// audio entry, though the ID3 entry below is always written.
		if (audioCodecId == 10 || audioCodecId == 2)
			writeESInfo(pmt, audioCodecId == 2 ? TransportStreamUtils.STREAMTYPE_AUDIO_MPEG1 : TransportStreamUtils.STREAMTYPE_AUDIO_AAC, PID_AUDIO, null);
		writeESInfo(pmt, STREAMTYPE_METADATA, PID_ID3, new byte[]{
			0x26, 0x0D, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00, 0x0F});
		byte[] pmtBytes = pmt.toByteArray();
		// Counts everything after the 3-byte table id/length prefix, plus the 4-byte CRC; with
		// video and AAC the body is 59 bytes, so 59 - 3 + 4 = 60.
		int sectionLength = pmtBytes.length - 3 + 4;
		pmtBytes[1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		pmtBytes[2] = (byte)(sectionLength & 0xFF);
		writeSection(out, PID_PMT, pmtBytes, false);

		return out.toByteArray();
	}

	private void writeESInfo(ByteArrayOutputStream pmt, int streamType, int pid, byte[] descriptors)
	{
		int infoLen = descriptors == null ? 0 : descriptors.length;
		pmt.write(streamType);
		pmt.write(0xE0 | ((pid >> 8) & 0x1F));
		pmt.write(pid & 0xFF);
		pmt.write(0xF0 | ((infoLen >> 8) & 0x0F));
		pmt.write(infoLen & 0xFF);
		if (descriptors != null)
			pmt.write(descriptors, 0, descriptors.length);
	}

	/**
	 * Writes one section as a single TS packet: payload-unit-start set, pointer field 0, the
	 * section, its CRC from TransportStreamUtils.crc32 in big-endian order, then 0xFF padding. The
	 * section plus 9 bytes of header, pointer and CRC must fit in one packet, or the copy runs
	 * past the array.
	 */
	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section, boolean isPAT)
	{
		byte[] packet = new byte[TransportStreamUtils.TS_PACKETLEN];
		// PAT and PMT keep their own counters; nextCC also uses ccPMT for PID_PMT and ccPAT for
		// unknown PIDs.
		int cc = isPAT ? (ccPAT++ & 0x0F) : (ccPMT++ & 0x0F);
		packet[0] = TransportStreamUtils.TS_SYNCBYTE;
		packet[1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		packet[2] = (byte)(pid & 0xFF);
		packet[3] = (byte)(0x10 | cc);
		packet[4] = 0x00;
		System.arraycopy(section, 0, packet, 5, section.length);
		int crc = TransportStreamUtils.crc32(section, 0, section.length);
		int pos = 5 + section.length;
		packet[pos++] = (byte)((crc >> 24) & 0xFF);
		packet[pos++] = (byte)((crc >> 16) & 0xFF);
		packet[pos++] = (byte)((crc >> 8) & 0xFF);
		packet[pos++] = (byte)(crc & 0xFF);
		while (pos < TransportStreamUtils.TS_PACKETLEN)
			packet[pos++] = (byte)0xFF;
		out.write(packet, 0, TransportStreamUtils.TS_PACKETLEN);
	}

	/**
	 * Builds an ID3v2.4 tag with one PRIV frame whose owner is ID3_TIMESTAMP_OWNER and whose data
	 * is an 8-byte big-endian 33-bit timestamp. The owner is 44 bytes, so frameSize = 44 + 1 + 8 =
	 * 53, and the tag is 10 + 10 + 53 = 73 bytes, with a tag size of 63 that counts everything
	 * after the tag header.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		int frameSize = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameSize];
		int pos = 0;
		tag[pos++] = 'I'; tag[pos++] = 'D'; tag[pos++] = '3';
		tag[pos++] = 0x04; tag[pos++] = 0x00; tag[pos++] = 0x00;
		pos = writeSyncSafe(tag, pos, 10 + frameSize);
		tag[pos++] = 'P'; tag[pos++] = 'R'; tag[pos++] = 'I'; tag[pos++] = 'V';
		pos = writeSyncSafe(tag, pos, frameSize);
		tag[pos++] = 0x00; tag[pos++] = 0x00;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0x00;
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((ts >> (i * 8)) & 0xFF);
		return tag;
	}

	/**
	 * Writes a 28-bit value as four 7-bit bytes with the top bit clear, as ID3v2 sizes require: 63
	 * becomes 00 00 00 3F and 200 becomes 00 00 01 48. Bits above the 28th are lost.
	 */
	private static int writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)((value >> 21) & 0x7F);
		buf[pos++] = (byte)((value >> 14) & 0x7F);
		buf[pos++] = (byte)((value >> 7) & 0x7F);
		buf[pos++] = (byte)(value & 0x7F);
		return pos;
	}

	/**
	 * Parses an AVC decoder configuration record that starts after the 5-byte video tag header. It
	 * skips version, profile, compatibility and level, reads the NAL length size, then the SPS
	 * count (low 5 bits) and the PPS count, each entry being a 2-byte length and its bytes. The
	 * 11-byte minimum covers everything up to the SPS count.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int len = packet.getSize();
		if (data == null || len < 11)
			return;

		try
		{
			int pos = 5;
			pos++;
			pos += 3;
			// Low bits of 3 give 4-byte prefixes; this is set before the lists are parsed.
			this.nalLengthSize = (data[pos++] & 0x03) + 1;
			List<byte[]> newSps = new ArrayList<byte[]>();
			List<byte[]> newPps = new ArrayList<byte[]>();
			int numSps = data[pos++] & 0x1F;
			for (int i = 0; i < numSps && pos + 2 <= len; i++)
			{
				int nalLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				byte[] sps = new byte[nalLen];
				System.arraycopy(data, pos, sps, 0, nalLen);
				pos += nalLen;
				// Rewrites profile_idc (SPS byte 1, after the NAL header byte) to 66, Baseline,
				// and sets constraint_set1_flag in byte 2.
				if (forceH264BaselineProfile && sps.length > 2)
				{
					sps[1] = 66;
					sps[2] = (byte)(sps[2] | 0x40);
				}
				newSps.add(sps);
			}
			if (pos < len)
			{
				int numPps = data[pos++] & 0xFF;
				for (int i = 0; i < numPps && pos + 2 <= len; i++)
				{
					int nalLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
					pos += 2;
					byte[] pps = new byte[nalLen];
					System.arraycopy(data, pos, pps, 0, nalLen);
					pos += nalLen;
					newPps.add(pps);
				}
			}
			// Both lists are swapped in only after the whole record has parsed, so a truncated
			// record that throws leaves the earlier SPS and PPS in use.
			this.spsList = newSps;
			this.ppsList = newPps;
		}
		catch (Exception e)
		{
			// keep the previous configuration
		}
	}

	/**
	 * Converts one video tag into TS packets for a single access unit. It returns null for missing
	 * or too-short data and for sequence headers, which only update the cached config.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int len = packet.getSize();
		if (data == null || len <= 5)
			return null;

		if ((data[1] & 0xFF) == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}

		// The high nibble of byte 0 is the frame type, 1 meaning key frame; the holder's own flag
		// can also mark it.
		boolean isKey = ((data[0] >> 4) & 0x0F) == 1 || holder.isKey();
		// 24-bit signed composition time offset, sign-extended: FF FF FE gives -2.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(len + 64);
		es.write(NAL_AUD, 0, NAL_AUD.length);

		boolean hasParamSets = false;
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 5;
		// Walks the length-prefixed NAL units, recording each start and length; a zero length or
		// one running past the tag ends the walk and drops the rest.
		while (pos + nalLengthSize <= len)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > len)
				break;
			int nalType = data[pos] & 0x1F;
			// Notes in-band SPS or PPS, so the cached ones are not added a second time.
			if (nalType == H264Utils.NAL_SPS || nalType == H264Utils.NAL_PPS)
				hasParamSets = true;
			if (nalType != H264Utils.NAL_AUD)
				nals.add(new int[]{pos, nalLen});
			pos += nalLen;
		}

		// Key frames without in-band parameter sets get the cached SPS then PPS, so the frame
		// decodes on its own; before any config arrives the lists are empty and nothing is added.
		if (isKey && !hasParamSets)
		{
			for (byte[] sps : spsList)
			{
				es.write(NAL_START, 0, NAL_START.length);
				es.write(sps, 0, sps.length);
			}
			for (byte[] pps : ppsList)
			{
				es.write(NAL_START, 0, NAL_START.length);
				es.write(pps, 0, pps.length);
			}
		}

		for (int[] nal : nals)
		{
			es.write(NAL_START, 0, NAL_START.length);
			es.write(data, nal[0], nal[1]);
		}

		long dts = holder.getTimecode90();
		// The offset in ms times 90 gives 90 kHz ticks: dts 900000 with cts 40 gives pts 903600.
		long pts = dts + (cts * 90L);
		byte[] esBytes = es.toByteArray();
		// Video PES carry a PCR on key frames, or on every frame when the header said there was no
		// video.
		return pesToTS(PID_VIDEO, STREAMID_VIDEO, esBytes, 0, esBytes.length, pts, dts, isKey || !hasVideo, true);
	}

	/**
	 * Copies object type, sample-rate index and channel count from the holder's audio codec info,
	 * each only when valid, so a zero or unlisted value keeps the earlier one.
	 */
	private void updateAudioConfig(CupertinoPacketHolder holder)
	{
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		if (codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			if (audioInfo.getAudioObjectType() > 0)
				this.aacObjectType = audioInfo.getAudioObjectType();
			int idx = sampleRateToIndex(audioInfo.getAudioSampleFrequency());
			if (idx >= 0)
				this.aacSampleRateIndex = idx;
			if (audioInfo.getAudioChannels() > 0)
				this.aacChannelConfig = audioInfo.getAudioChannels();
		}
	}

	/**
	 * Position of the rate in AACUtils.AAC_SAMPLERATES, used as the ADTS sampling-frequency index,
	 * or -1 when the rate is not listed.
	 */
	private static int sampleRateToIndex(int rate)
	{
		int[] rates = AACUtils.AAC_SAMPLERATES;
		for (int i = 0; i < rates.length; i++)
		{
			if (rates[i] == rate)
				return i;
		}
		return -1;
	}

	/**
	 * Reads the first two bytes of an AudioSpecificConfig: 5-bit object type, 4-bit sample-rate
	 * index, 4-bit channel config. Bytes 12 10 give object type 2, index 4 and 2 channels.
	 */
	private void ingestAACConfig(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		int b0 = data[offset] & 0xFF;
		int b1 = data[offset + 1] & 0xFF;
		this.aacObjectType = (b0 >> 3) & 0x1F;
		this.aacSampleRateIndex = ((b0 & 0x07) << 1) | ((b1 >> 7) & 0x01);
		this.aacChannelConfig = (b1 >> 3) & 0x0F;
	}

	/**
	 * Concatenates a group's frames into one elementary stream: AAC frames lose their 2-byte tag
	 * header and gain an ADTS header, and other codecs lose their 1-byte header. The choice is
	 * made per packet from the codec nibble of byte 0, and config packets are consumed, not
	 * written. Returns null if nothing was written.
	 */
	private byte[] audioPayload(List<CupertinoPacketHolder> holders, boolean isAAC)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getData() == null)
				continue;
			byte[] data = packet.getData();
			int len = packet.getSize();
			if (len <= 1)
				continue;
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == 10)
			{
				if (len < 2)
					continue;
				// Packet type 0 is the AAC sequence header; it updates the ADTS values and adds no
				// bytes.
				if ((data[1] & 0xFF) == 0 || holder.isCodecConfig())
				{
					ingestAACConfig(data, 2, len - 2);
					continue;
				}
				// Codec info is applied per frame, after any config packet, so it wins when both
				// are present.
				updateAudioConfig(holder);
				int frameLen = len - 2;
				out.write(adtsHeader(frameLen), 0, AACUtils.AAC_HEADER_SIZE);
				out.write(data, 2, frameLen);
			}
			else
			{
				out.write(data, 1, len - 1);
			}
		}
		return out.size() > 0 ? out.toByteArray() : null;
	}

	/**
	 * Builds an ADTS header without CRC: 0xFFF1 for sync and MPEG-4, profile as object type minus
	 * 1 (1 if outside 0..3), rate index, a 3-bit channel config split across bytes 2 and 3, a
	 * 13-bit frame length that includes the header, and buffer fullness all ones. Object type 2,
	 * index 4, 2 channels and 371 payload bytes give fullLen 378 and bytes FF F1 50 80 2F 5F FC.
	 */
	private byte[] adtsHeader(int frameLen)
	{
		int profile = (forceAACProfile > 0 ? forceAACProfile : aacObjectType) - 1;
		if (profile < 0 || profile > 3)
			profile = 1;
		int fullLen = frameLen + AACUtils.AAC_HEADER_SIZE;
		byte[] h = new byte[AACUtils.AAC_HEADER_SIZE];
		h[0] = (byte)0xFF;
		h[1] = (byte)0xF1;
		h[2] = (byte)(((profile & 0x03) << 6) | ((aacSampleRateIndex & 0x0F) << 2) | ((aacChannelConfig >> 2) & 0x01));
		h[3] = (byte)(((aacChannelConfig & 0x03) << 6) | ((fullLen >> 11) & 0x03));
		h[4] = (byte)((fullLen >> 3) & 0xFF);
		h[5] = (byte)(((fullLen & 0x07) << 5) | 0x1F);
		h[6] = (byte)0xFC;
		return h;
	}

	/**
	 * True when the first holder with data has codec nibble 10 (AAC); later packets are not
	 * checked.
	 */
	private static boolean isAACGroup(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return false;
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet != null && packet.getData() != null && packet.getSize() > 0)
				return ((packet.getData()[0] >> 4) & 0x0F) == 10;
		}
		return false;
	}

	/**
	 * 90 kHz time of the first non-config holder, falling back to the first holder; the list must
	 * not be empty.
	 */
	private static long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig())
				return holder.getTimecode90();
		}
		return holders.get(0).getTimecode90();
	}

	/**
	 * Wraps the whole group in a single PES with PTS = DTS = the first frame's time, so later
	 * frames in the group get no timestamp of their own. A PCR is added only when there is no
	 * video. Returns null for an empty group or an empty payload.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.size() == 0)
			return null;
		byte[] payload = audioPayload(holders, isAACGroup(holders));
		if (payload == null)
			return null;
		long pts = firstTimecode90(holders);
		return pesToTS(PID_AUDIO, STREAMID_AUDIO, payload, 0, payload.length, pts, pts, !hasVideo, false);
	}

	/**
	 * Bare ADTS bytes with no TS wrapping, used by the chunker's AAC mode.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.size() == 0)
			return null;
		return audioPayload(holders, true);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.size() == 0)
			return null;
		return audioPayload(holders, false);
	}

	/**
	 * Serializes the frames into an ID3 tag and carries it as a private-stream PES on PID_ID3,
	 * timed at timecode90, without a PCR.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		byte[] tag = id3Frames.serialize(true, false, 0);
		if (tag == null || tag.length == 0)
			return null;
		return pesToTS(PID_ID3, STREAMID_PRIVATE1, tag, 0, tag.length, timecode90, timecode90, false, false);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, false, 0);
	}

	/**
	 * MP3 output uses the same bare ID3 bytes as AAC output.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToAAC(id3Frames);
	}

	/**
	 * Writes a 33-bit timestamp in the 5-byte PES form: a 4-bit prefix, then 3, 15 and 15 bits,
	 * each group followed by a 1 marker bit. Prefix 2 with 90000 gives 21 00 05 BF 21.
	 */
	private static void writeTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		buf[pos] = (byte)((marker << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		buf[pos + 1] = (byte)((ts >> 22) & 0xFF);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		buf[pos + 3] = (byte)((ts >> 7) & 0xFF);
		buf[pos + 4] = (byte)(((ts & 0x7F) << 1) | 0x01);
	}

	private byte[] pesToTS(int pid, int streamId, byte[] es, int esOffset, int esLen, long pts, long dts, boolean writePCR, boolean isVideo)
	{
		// DTS is written only for video whose PTS differs from it; audio and ID3 use PTS alone.
		boolean writeDTS = isVideo && dts != pts;
		int headerDataLen = writeDTS ? 10 : 5;
		byte[] pesHeader = new byte[9 + headerDataLen];
		pesHeader[0] = 0x00;
		pesHeader[1] = 0x00;
		pesHeader[2] = 0x01;
		pesHeader[3] = (byte)streamId;
		// Counts the bytes after the length field; video, and anything over 65535, use 0, meaning
		// unbounded.
		int pesLen = 3 + headerDataLen + esLen;
		if (pesLen > 0xFFFF || isVideo)
			pesLen = 0;
		pesHeader[4] = (byte)((pesLen >> 8) & 0xFF);
		pesHeader[5] = (byte)(pesLen & 0xFF);
		pesHeader[6] = (byte)0x80;
		// PTS_DTS flags: 0x80 for PTS only, 0xC0 for both.
		pesHeader[7] = (byte)(writeDTS ? 0xC0 : 0x80);
		pesHeader[8] = (byte)headerDataLen;
		writeTimestamp(pesHeader, 9, writeDTS ? 0x03 : 0x02, pts);
		if (writeDTS)
			writeTimestamp(pesHeader, 14, 0x01, dts);

		int total = pesHeader.length + esLen;
		ByteArrayOutputStream out = new ByteArrayOutputStream(((total / 176) + 2) * TransportStreamUtils.TS_PACKETLEN);
		int written = 0;
		boolean first = true;
		// Each pass fills one 188-byte packet with PES header bytes first, then ES bytes. A
		// 14-byte header plus 400 ES bytes (414 total) without a PCR gives 184 + 184 + 46 payload
		// bytes, and the last packet is padded by a 137-byte adaptation field.
		while (written < total)
		{
			byte[] packet = new byte[TransportStreamUtils.TS_PACKETLEN];
			packet[0] = TransportStreamUtils.TS_SYNCBYTE;
			// Payload-unit-start is set only on the packet that carries the start of the PES
			// header.
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[2] = (byte)(pid & 0xFF);
			int cc = nextCC(pid);

			int adaptLen = -1;
			boolean pcr = first && writePCR;
			int remaining = total - written;
			int headerSize = 4;
			// A PCR needs a 7-byte adaptation field: one flags byte plus the 6-byte PCR.
			if (pcr)
				adaptLen = 7;
			int adaptFieldSize = adaptLen >= 0 ? adaptLen + 1 : 0;
			int payloadRoom = TransportStreamUtils.TS_PACKETLEN - headerSize - adaptFieldSize;
			// A short last packet is padded through the adaptation field until the payload room
			// equals what is left; one byte short gives adaptLen 0, a lone length byte with no
			// flags.
			if (remaining < payloadRoom)
			{
				int stuffing = payloadRoom - remaining;
				if (adaptLen < 0)
				{
					adaptLen = stuffing - 1;
				}
				else
					adaptLen += stuffing;
				adaptFieldSize = adaptLen + 1;
				payloadRoom = remaining;
			}

			int pos = 4;
			if (adaptLen >= 0)
			{
				packet[3] = (byte)(0x30 | cc);
				packet[pos++] = (byte)adaptLen;
				if (adaptLen > 0)
				{
					int flags = 0;
					if (pcr)
						flags |= 0x10;
					// Random access indicator on the first packet of a video PES that carries a
					// PCR, which is a key frame whenever video is present; 0x10 above flags the
					// PCR itself.
					if (first && isVideo && writePCR)
						flags |= 0x40;
					packet[pos++] = (byte)flags;
					int adaptEnd = 4 + 1 + adaptLen;
					if (pcr)
					{
						// PCR runs a little (0.7s) ahead of the decode time stamps
						long pcrBase = (dts > 63000 ? dts - 63000 : 0) & 0x1FFFFFFFFL;
						// 33-bit base, then six reserved 1 bits and a 9-bit extension of 0; a dts
						// at or below 63000 clamps the base to 0.
						packet[pos++] = (byte)((pcrBase >> 25) & 0xFF);
						packet[pos++] = (byte)((pcrBase >> 17) & 0xFF);
						packet[pos++] = (byte)((pcrBase >> 9) & 0xFF);
						packet[pos++] = (byte)((pcrBase >> 1) & 0xFF);
						packet[pos++] = (byte)(((pcrBase & 0x01) << 7) | 0x7E);
						packet[pos++] = 0x00;
					}
					while (pos < adaptEnd)
						packet[pos++] = (byte)0xFF;
				}
			}
			else
				packet[3] = (byte)(0x10 | cc);

			// The padding made the payload room match the remainder, so toCopy never runs past the
			// header and ES.
			int toCopy = TransportStreamUtils.TS_PACKETLEN - pos;
			for (int i = 0; i < toCopy; i++)
			{
				int idx = written + i;
				packet[pos + i] = idx < pesHeader.length ? pesHeader[idx] : es[esOffset + idx - pesHeader.length];
			}
			written += toCopy;
			out.write(packet, 0, TransportStreamUtils.TS_PACKETLEN);
			first = false;
		}
		return out.toByteArray();
	}

	/**
	 * Returns the PID's current counter and advances it; PIDs not listed share the PAT counter.
	 */
	private int nextCC(int pid)
	{
		switch (pid)
		{
			case PID_VIDEO:
				return ccVideo++ & 0x0F;
			case PID_AUDIO:
				return ccAudio++ & 0x0F;
			case PID_ID3:
				return ccID3++ & 0x0F;
			case PID_PMT:
				return ccPMT++ & 0x0F;
			default:
				return ccPAT++ & 0x0F;
		}
	}
}
