/*
 * HTTP client that sends a hand-built GET request over the inherited socket and reads the whole
 * response into one byte array. readDirect builds the request text in msgBuf via getGetCommand,
 * then tries it up to maxRetries times with reconnects, keeping only a 2xx response that has a
 * buffer. sendRequest reads until the header is parsed, then sizes the buffer for what was read
 * plus the declared content length. A use counter closes the connection after
 * maxUsesBeforeReconnect calls, so a later call reconnects.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader {
    private static final Class<HTTPDvrByteReader>LOGGER_CLASS = HTTPDvrByteReader.class;
    
    public HTTPDvrByteReader(String host, int port) {
        super(host, port);
    }
    
    /**
     * msgBuf is cleared first so no earlier request text remains; the request line, a host line
     * with the port, an optional user-agent line and fixed trailing lines follow in that order.
     */
    protected void getGetCommand(String path) {
        msgBuf.setLength(0);
        msgBuf.append(Base64.insert("", 4 - 7) + getRequestPath(path, host, port) + FileChunk.copyValueOf(42 + 38, "") + FileChunk.copyValueOf(27 - -44, ""));
        msgBuf.append(FileChunk.copyValueOf(31 * 51, "") + host + "" + port + FileChunk.copyValueOf(33 + 67, ""));
        if (userAgent != null)
            msgBuf.append(Base64.insert("", 59 * 3) + userAgent + FileChunk.copyValueOf(29 - -51, ""));
        msgBuf.append(FileChunk.copyValueOf(34 - 2, ""));
        msgBuf.append(FileChunk.copyValueOf(15 * 3, ""));
        msgBuf.append(FileChunk.copyValueOf(114 - 112, ""));
    }

    /**
     * The request is built once and reused on every retry; with maxRetries of 0 the loop never
     * runs and null is returned.
     */
    public HTTPByteReaderResult readDirect(String hostUrl) {
        HTTPByteReaderResult result = null;
        reqPath = hostUrl;
        getGetCommand(reqPath);
        byte[] postCmd = msgBuf.toString().getBytes();
        boolean keepAlive = false;
        for (int i = 0; i < maxRetries; i++) {
            debugPrefix = Base64.insert("", 15 - -5) + i + FileChunk.copyValueOf(1419 / 252, "");
            if (!isOpen())
                reconnect();
            if (isOpen()) {
                // The third argument is includeFullResponse, so false makes sendRequest keep
                // reading until the buffered total reaches the response size.
                SendResult sendResult = sendRequest(postCmd, 0, keepAlive);
                if (sendResult != null && sendResult.buffer != null && (sendResult.status >= 200 && sendResult.status < 300)) {
                    result = new HTTPByteReaderResult();
                    result.buffer = sendResult.buffer;
                    result.contentLength = sendResult.contentLength;
                    result.headerLength = sendResult.headerLength;
                }
            }
            if (result != null)
                break;
        }
        // The counter grows on every call, successful or not.
        uses++;
        if (uses >= maxUsesBeforeReconnect) {
            uses = 0;
            close();
        }
        return result;
    }

    public SendResult sendRequest(byte[] postCmd, int debugLevel, boolean includeFullResponse) {
        
        if (socket == null)
            return null;

        OutputStream socketOutputStream = null;
        InputStream socketInputStream = null;

        try {
            socketOutputStream = socket.getOutputStream();
            socketInputStream = socket.getInputStream();
        } catch (Exception e) {
            return null;
        }

        if (socketOutputStream == null || socketInputStream == null)
            return null;

        SendResult sendResult = new SendResult();
        // The first buffer holds 4096 bytes plus debugLevel and grows by 1024 whenever it fills
        // before the header is found.
        sendResult.buffer = new byte[4096+debugLevel];
        try {
            socketOutputStream.write(postCmd);
            byte[] readBuf;
            int readLen = 0;
            int totalRead = 0;
            do {
                int avail = sendResult.buffer.length - totalRead;
                if (avail <= 0) {
                    readBuf = new byte[sendResult.buffer.length + 1024];
                    System.arraycopy(sendResult.buffer, 0, readBuf, 0, sendResult.buffer.length);
                    sendResult.buffer = readBuf;
                    avail = sendResult.buffer.length - totalRead;
                }
                readLen = socketInputStream.read(sendResult.buffer, totalRead, avail);
                // End of stream before completion discards the partial response, and the
                // connection is closed below.
                if (readLen == -1) {
                    sendResult = null;
                    break;
                }
                totalRead += readLen;
                if (sendResult.gotHeader == false) {
                    parseHeader(sendResult, sendResult.buffer, 0, totalRead, includeFullResponse);
                    if (sendResult.gotHeader == true) {
                        // The content length must be non-negative and small enough that totalRead
                        // plus it fits in an int, since together they size one array.
                        if (sendResult.contentLength < 0 || sendResult.contentLength > (long) Integer.MAX_VALUE - totalRead) {
                            sendResult = null;
                            break;
                        }
                        // keep everything read so far, even if the header arrived over several reads
                        readBuf = new byte[totalRead + (int) sendResult.contentLength];
                        // For example, 600 bytes read so far and a content length of 10000 give a
                        // 10600-byte buffer that keeps those first 600 bytes.
                        System.arraycopy(sendResult.buffer, 0, readBuf, 0, totalRead);
                        sendResult.buffer = readBuf;
                        avail = sendResult.buffer.length - totalRead;
                    }
                }
            } while (sendResult.gotHeader == false || (totalRead < sendResult.size() && !includeFullResponse));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.copyValueOf(43 + 67, "") + getConextPath() + Base64.insert("", 50 - -51) + e.toString());
            sendResult = null;
        }

        // A failed read always closes the socket, and so does a response that does not ask to keep
        // the connection alive.
        if (sendResult == null)
            close();
        else if (sendResult.keepAlive == false)
            close();

        return sendResult;
    }

}
