/*
 * Decoder that accepts any incoming data and wraps the received bytes in a MediaCasterMessage for
 * the session handler. It logs at info level when it is created and on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter 
{
    public MediaCasterDecoder() {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.copyValueOf(13 * 55, ""));
    }

    @SuppressWarnings("rawtypes")
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
    	// Always answering OK lets the demultiplexing factory choose this decoder for any data.
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 116));
        return MessageDecoderResult.OK;
    }
 
    @SuppressWarnings("rawtypes")
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.copyValueOf(49 * 31, ""));
 
    	MediaCasterMessage msg = new MediaCasterMessage();
        
        // Copies the buffer's bytes up to its limit into a new array and passes them on as one
        // message.
        byte[] buf =  new byte[in.limit()];
        in.get(buf);
		msg.setMessage(buf);
		out.write(msg);
		
		return MessageDecoderResult.OK;
    }
}
