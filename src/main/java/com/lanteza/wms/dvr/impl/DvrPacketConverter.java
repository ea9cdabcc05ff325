/*
 * Turns held FLV-style AMF packets into DVR chunks. The audio, video and data paths each flatten
 * the holder into media packets, copy its timing fields, compute a bitrate, copy its encryption
 * infos, build a fragment header with DvrChunkCreator, and put that header in front of the
 * packets' payload fragments. Metadata chunks consist of a header alone, built by
 * DvrOnMetadataChunkWriter, with no payload, bitrate or encryption. Packet timecodes and durations
 * are multiplied by 10000 before they reach the fragment writers, so the header's times and the
 * packet times share one scale. The header builder reads the packet list from the holder again
 * rather than taking the caller's list, so both lists come from the same holder.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
    @Override
    public DvrChunk createDvrAudioChunk(long dvrStart, int fragmentNumber, int chunkDuration, DvrPacketHolder holder)
    {
        // The codec info is cast to the audio type below, so the holder must carry audio codec
        // info or a ClassCastException is thrown.
        DvrChunk chunk = new DvrChunk();
        List<DvrMediaPacket> packets = getMediaPackets(holder);
        long packetStart = holder.getPacketTimecode();
        long packetStart90 = holder.getPacketTimecode90();
        long realStart = holder.getRealTimecode();
        
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(chunkDuration);
        chunk.setRealStart(realStart);
        chunk.setPacketStart(packetStart);
        chunk.setPacketStart90(packetStart90);
        chunk.setMediaInfoAudio((MediaCodecInfoAudio) holder.getCodecInfo());
        
        int calculatedBitrate = calculateBitrate(chunkDuration, packets);
        chunk.setBitrate(calculatedBitrate);

        // The encryption infos are copied into a new holder, so the chunk never shares the source
        // holder object. When the source has no infos, the chunk gets an empty holder, not null.
        DvrEncryptionInfoHolder encryptionInfoHolder = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder sourceHolder = holder.getEncryptions();
        if (sourceHolder != null)
        {
            if (!CollectionUtils.isEmpty(sourceHolder.getEncrypts()))
            {
                for (IDvrEncryptionInfo encrInfo : sourceHolder.getEncrypts())
                    encryptionInfoHolder.addEncryption(encrInfo);
            }
        }
        
        chunk.setEncrypts(encryptionInfoHolder);
        
        // buildSmoothFragmentHeader returns null when it fails, and buildChunkPayload dereferences
        // the header. A header failure therefore surfaces as an exception from this method.
        DvrChunkHeader fragmentHeader = buildSmoothFragmentHeader(dvrStart, fragmentNumber, chunkDuration, calculatedBitrate, holder);
        byte[] fragmentBuffer = buildChunkPayload(packets, fragmentHeader);
        chunk.setBytes(fragmentBuffer);
        
        return chunk;
    }

    // Concatenates the fragment header with the payload fragments of all packets.
    private final byte[] buildChunkPayload(List<DvrMediaPacket> packets, DvrChunkHeader fragmentHeader)
    {
        // The header goes in first and the packet fragments follow in packet order. Every packet
        // entry must be non-null.
        RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

        fragmentList.addPacketFragment(fragmentHeader.getHeaderData());

        for (DvrMediaPacket dvrPacket : packets)
        {
            SmoothStreamingMediaPacket smoothPacket = dvrPacket.getSmoothMediaPacket();
            RTPPacketFragmentList fList = smoothPacket.getFragmentList();

            for (RTPPacketFragment fragmenet : fList.getFragments())
            {
                fragmentList.addPacketFragment(fragmenet);
            }
        }

        byte[] fragmentBuffer = fragmentList.toByteArray();
        
        return fragmentBuffer;
    }
    
    @Override
    public DvrChunk createDvrVideoChunk(long dvrStart, int fragmentNumber, int chunkDuration, DvrPacketHolder holder)
    {
        List<DvrMediaPacket> packets = getMediaPackets(holder);
        DvrChunk chunk = new DvrChunk();
        long packetStart = holder.getPacketTimecode();
        long packetStart90 = holder.getPacketTimecode90();
        long realStart = holder.getRealTimecode();
        
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(chunkDuration);
        chunk.setRealStart(realStart);
        chunk.setPacketStart(packetStart);
        chunk.setPacketStart90(packetStart90);
        // Same steps as the audio path, except that the codec info must be video codec info.
        chunk.setMediaInfoVideo((MediaCodecInfoVideo) holder.getCodecInfo());

        int calculatedBitrate = calculateBitrate(chunkDuration, packets);
        chunk.setBitrate(calculatedBitrate);

        DvrEncryptionInfoHolder encryptionInfoHolder = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder sourceHolder = holder.getEncryptions();
        if (sourceHolder != null)
        {
            if (!CollectionUtils.isEmpty(sourceHolder.getEncrypts()))
            {
                for (IDvrEncryptionInfo encrInfo : sourceHolder.getEncrypts())
                    encryptionInfoHolder.addEncryption(encrInfo);
            }
        }
        
        chunk.setEncrypts(encryptionInfoHolder);
        
        DvrChunkHeader fragmentHeader = buildSmoothFragmentHeader(dvrStart, fragmentNumber, chunkDuration, calculatedBitrate, holder);
        byte[] fragmentBuffer = buildChunkPayload(packets, fragmentHeader);
        chunk.setBytes(fragmentBuffer);
        
        return chunk;
    }
    
    /**
     * Builds a moof box holding the DVR chunk header UUID, the codec info UUID and mfhd, then a
     * traf with tfhd, trun, sdtp and a UUID box, and ends with only the mdat header. The buffer is
     * sized by getFragmentSize. Each writer returns the next offset, so the calls must stay in
     * this order. The mdat size is written into the header, but the media bytes themselves are
     * added later by buildChunkPayload. Any failure is logged and gives a null header.
     */
    private final DvrChunkHeader buildSmoothFragmentHeader(long startTimecode, int fragmentSequenceNumber, int duration, int bitrate, DvrPacketHolder holder)
    {
        DvrChunkHeader header = null;

        try
        {
            List<DvrMediaPacket> packets = getMediaPackets(holder);
            List<SmoothStreamingMediaPacket> packetsToWrite = new ArrayList<SmoothStreamingMediaPacket>(packets.size());
            
            for (DvrMediaPacket dvrPacket : packets)
                packetsToWrite.add(dvrPacket.getSmoothMediaPacket());
            
            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
            SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
            media.packets = packetsToWrite;
            // Packet timecodes are already multiplied by 10000, so the duration is scaled the same
            // way. For example, a first timecode of 50,000,000 and a duration of 2000 give
            // 70,000,000. An empty packet list throws here and ends up as a null header.
            media.lastTimecode = packetsToWrite.get(0).getTimecode() + (duration * 10000);
            media.timescale = 1;
            media.sequenceNumber = fragmentSequenceNumber;
            // The start timecode and duration are written in the same 10000-scaled units, with a
            // timescale of 1.
            media.startTimecode = startTimecode * 10000;
            media.duration = duration * 10000;

            IMediaCodecInfo codecInto = holder.getCodecInfo();

            int fragmentSize = DvrChunkCreator.getFragmentSize(media, holder, false);
            int mdatSize = DvrChunkCreator.getMediaSize(media);

            byte[] buf = new byte[fragmentSize];

            int offset = 0;
            offset = DvrChunkCreator.writeStartMOOF(buf, offset, context);

            int codec = holder.getCodec();
            offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buf, offset, context, holder, startTimecode, duration, bitrate);
            offset = DvrChunkCreator.writeAtomUUIDCodecInfo(buf, offset, context, codecInto, holder.getType(), codec);
            offset = DvrChunkCreator.writeAtomMFHD(buf, offset, context, media);

            offset = DvrChunkCreator.writeStartTRAF(buf, offset, context);
            offset = DvrChunkCreator.writeAtomTFHD(buf, offset, context, media);
            offset = DvrChunkCreator.writeAtomTRUN(buf, offset, context, media);
            offset = DvrChunkCreator.writeAtomSDTP(buf, offset, context, media);
            offset = DvrChunkCreator.writeAtomUUID(buf, offset, context, media);
            offset = DvrChunkCreator.writeStopTRAF(buf, offset, context);

            offset = DvrChunkCreator.writeStopMOOF(buf, offset, context);

            offset = DvrChunkCreator.writeStartMDAT(buf, offset, context);
            // The mdat header records mdatSize from the packets, which matches the payload bytes
            // appended after this header.
            offset = DvrChunkCreator.writeStopMDAT(buf, offset, context, mdatSize);

            header = new DvrChunkHeader();
            // The header fragment covers the whole allocated buffer, whatever the final offset
            // turns out to be.
            header.setHeaderData(new RTPPacketFragment(buf, 0, fragmentSize));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.insert("", 671 / 143) + e.toString());
            e.printStackTrace();
        }

        return header;
    }
    
    /**
     * Builds a header made only of a moof box containing a metadata info UUID from the AMF packet.
     * The buffer is sized by DvrOnMetadataChunkWriter.getFragmentSize. Failures are logged and
     * give null.
     */
    private final DvrChunkHeader buildMetadataChunkHeader(long dvrStart, long packetStart, AMFPacket packet)
    {
        DvrChunkHeader header = null;
        
        try
        {
            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
            int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);
            
            byte[] buffer = new byte[fragmentSize];
            
            int offset = 0;
            offset = DvrOnMetadataChunkWriter.writeStartMOOF(buffer, offset, context);
            offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, offset, context, packet);
            offset = DvrOnMetadataChunkWriter.writeStopMOOF(buffer, offset, context);
            
            header = new DvrChunkHeader();
            header.setHeaderData(new RTPPacketFragment(buffer, 0, fragmentSize));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.insert("", 68 + 48) + e.toString());
            e.printStackTrace();
        }
        
        return header;
    }

    /**
     * A group holder gives one entry per direct child, with a single level of nesting. A group
     * with a null or empty child list gives an empty list. Any other holder gives a one-entry
     * list. An entry is null wherever toMediaPacket returns null.
     */
    private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder holder)
    {
        List<DvrMediaPacket> dvrPackets = new ArrayList<DvrMediaPacket>();
        
        if (holder.isGroup())
        {
            List<DvrPacketHolder> holders = holder.getHolders();
            if (holders != null && !holders.isEmpty())
            {
                for (DvrPacketHolder h : holders)
                {
                    DvrMediaPacket p = toMediaPacket(h);
                    dvrPackets.add(p);
                }
            }
        }
        else
        {
            DvrMediaPacket p = toMediaPacket(holder);
            dvrPackets.add(p);
        }
        
        return dvrPackets;
    }
    
    /**
     * Returns null for a nested group holder, and also when the AMF packet type is not 8, 9 or 18.
     * Otherwise it wraps the smooth packet and carries over the holder's timecode90.
     */
    private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
    {
        DvrMediaPacket dvrPacket = null;
        
        if (!holder.isGroup())
        {
            AMFPacket amfPacket = holder.getPacket();
            SmoothStreamingMediaPacket smoothPacket = toSmoothMediaPacket(amfPacket);
            long timecode90 = holder.getPacketTimecode90();
            
            if (smoothPacket != null)
            {
                dvrPacket = new DvrMediaPacket(smoothPacket);
                dvrPacket.setTimecode90(timecode90);
            }
        }
        
        return dvrPacket;
    }
    
    // Converts an FLV-style AMF packet into a smooth streaming packet, skipping the tag header bytes.
    private final SmoothStreamingMediaPacket toSmoothMediaPacket(AMFPacket packet)
    {
        SmoothStreamingMediaPacket smoothPacket = null;
        
        int packetType = packet.getType();
        int bodySize = packet.getSize();
        // Timecodes are multiplied by 10000. For example, 1500 becomes 15,000,000.
        long absTimecode = packet.getAbsTimecode() * 10000;
        byte[] bodyBuffer = packet.getData();

        // The first body byte carries the FLV codec and frame type bits, so an empty body throws
        // here.
        int byte0 = bodyBuffer[0] & 0xFF;
        
        if (packetType == 9) // video
        {
            int frameType = FLVUtils.getFrameType(byte0);
            int videoCodecType = FLVUtils.getVideoCodec(byte0);
            int compostionTime = 0;
            byte[] nalUnitArray = null;

            // codec 7 is AVC, which carries a 3-byte composition time offset
            if (videoCodecType == 7 && bodySize >= 5)
            {
                // Reads the three bytes at offsets 2 to 4 as the composition offset and scales it
                // by 10000. For example, a value of 40 becomes 400,000.
                compostionTime = (BufferUtils.byteArrayToInt(bodyBuffer, 2, 3) * 10000);
            }

            RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
            // Five header bytes are skipped for every video codec, not only AVC. The body must
            // therefore hold at least five bytes.
            RTPPacketFragment fragment = new RTPPacketFragment(bodyBuffer, 5, bodySize - 5);
            fragmentList.addPacketFragment(fragment);

            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(9);
            smoothPacket.getFragmentList().addPacketFragments(fragmentList);
            smoothPacket.setTimecode(absTimecode);
            smoothPacket.setCTTS(compostionTime);
            smoothPacket.setFrameType(frameType);
        }
        else if (packetType == 8) // audio
        {
            // Non-AAC audio skips only the one tag byte. AAC skips two.
            int headerOffset = 1;
            int audioCodecType = FLVUtils.getAudioCodec(byte0);
            // codec 10 is AAC, which has an extra packet type byte
            if (audioCodecType == 10)
            {
                headerOffset = 2;
            }

            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(8);
            smoothPacket.setTimecode(absTimecode);

            RTPPacketFragment fragment = new RTPPacketFragment(bodyBuffer, headerOffset, bodySize - headerOffset);
            smoothPacket.getFragmentList().addPacketFragment(fragment);
        }
        else if (packetType == 18) // data
        {
            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(18);
            smoothPacket.setTimecode(absTimecode);

            // Data packets keep their whole body, because no FLV media header is stripped.
            RTPPacketFragment fragment = new RTPPacketFragment(bodyBuffer, 0, bodySize);
            smoothPacket.getFragmentList().addPacketFragment(fragment);
        }
        
        return smoothPacket;
    }

    @Override
    public DvrChunk createDvrDataChunk(long dvrStart, int fragmentNumber, int chunkDuration, DvrPacketHolder holder)
    {
        // Same steps as the audio and video paths, except that no codec info is set on the chunk.
        long packetStart = holder.getPacketTimecode();
        long packetStart90 = holder.getPacketTimecode90();
        long realStart = holder.getRealTimecode();
        List<DvrMediaPacket> packets = getMediaPackets(holder);
        
        DvrChunk chunk = new DvrChunk();
        
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(chunkDuration);
        chunk.setRealStart(realStart);
        chunk.setPacketStart(packetStart);
        chunk.setPacketStart90(packetStart90);
        
        int calculatedBitrate = calculateBitrate(chunkDuration, packets);
        chunk.setBitrate(calculatedBitrate);
        
        DvrEncryptionInfoHolder encryptionInfoHolder = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder sourceHolder = holder.getEncryptions();
        if (sourceHolder != null)
        {
            if (!CollectionUtils.isEmpty(sourceHolder.getEncrypts()))
            {
                for (IDvrEncryptionInfo encrInfo : sourceHolder.getEncrypts())
                    encryptionInfoHolder.addEncryption(encrInfo);
            }
        }
        
        chunk.setEncrypts(encryptionInfoHolder);
        
        DvrChunkHeader fragmentHeader = buildSmoothFragmentHeader(dvrStart, fragmentNumber, chunkDuration, calculatedBitrate, holder);
        byte[] fragmentBuffer = buildChunkPayload(packets, fragmentHeader);
        chunk.setBytes(fragmentBuffer);
        
        return chunk;
    }

    @Override
    public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket packet)
    {
        DvrChunk chunk = new DvrChunk();
        chunk.setPacketStart(packetTimecode);
        // packetStart90 is the timecode multiplied by 90. For example, 1000 becomes 90,000.
        // Duration is zero, and a null header from the builder makes getHeaderData throw.
        chunk.setPacketStart90(packetTimecode * 90);
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(0);
        
        DvrChunkHeader chunkHeader = buildMetadataChunkHeader(dvrStart, packetTimecode, packet);
        byte[] payload = chunkHeader.getHeaderData().getBuffer();
        
        chunk.setBytes(payload);
        
        return chunk;
    }
    
    /**
     * Sums the smooth packet sizes in a long and returns bytes × 8 × 1000 / duration, cast to int.
     * For example, 250,000 bytes over a duration of 2000 give 1,000,000. A duration of zero or
     * less gives 0, which avoids a division by zero.
     */
    private final int calculateBitrate(long duration, List<DvrMediaPacket> packets)
    {
        int calculatedBitrate = 0;
        long packetBytes = 0;
        
        // loop through all packets and add their size together
        for (DvrMediaPacket packet : packets)
            packetBytes += packet.getSmoothMediaPacket().getSize();
        
        if (duration > 0)
            calculatedBitrate = (int) (packetBytes * 8 * 1000 / duration);
        
        return calculatedBitrate;
    }
}
