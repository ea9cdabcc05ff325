/*
 * Encoder that hands outgoing MINA ByteBuffer messages to the output unchanged. getMessageTypes
 * names ByteBuffer as its only type, so the demultiplexing factory routes only those messages
 * here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
    /**
     * Built once when the class loads and wrapped as unmodifiable, so every caller of
     * getMessageTypes shares the same set and cannot change it.
     */
    private static final Set messageTypes;
 
    static {
        Set types = new HashSet();
        types.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(types);
    }
 
    public MediaCasterEncoder() {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.copyValueOf(-39 - 37, ""));
    }
 
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.copyValueOf(6 - -5, ""));
 
        // The cast would throw for any other type; it relies on the factory routing only
        // ByteBuffer messages to this encoder.
        ByteBuffer buf = (ByteBuffer) message;
        out.write(buf);
    }
 
    @SuppressWarnings("rawtypes")
    public Set getMessageTypes()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.copyValueOf(102 - 53, ""));
        return messageTypes;
    }
}
