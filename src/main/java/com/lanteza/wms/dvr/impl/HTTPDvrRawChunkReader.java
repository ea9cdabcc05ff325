/*
 * Fetches one chunk over HTTP. init resolves host, port and request path, creates an
 * HTTPDvrByteReader and records status, length and last-modified time from a HEAD request. open
 * checks those recorded values and throws when the chunk cannot be fetched. read issues a GET and
 * copies just the body out of the response buffer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader {
    private final static Class<HTTPDvrRawChunkReader>LOGGER_CLASS = HTTPDvrRawChunkReader.class;
    
    private String baseUrl = null;
    private String url = null;
    
    private HTTPDvrByteReader reader = null;
    private int port = 80;
    private String host = null;
    private String requestPath = null;
  
    private boolean isOpen = false;
    /**
     * These defaults stay when the HEAD request returns nothing: status 200, length and
     * lastModified -1.
     */
    private long status = 200;
    private long length = -1;
    private long lastModified = -1;
  
    public HTTPDvrRawChunkReader() {
        
    }
    
    public void init(String baseUrl, String url) {
        this.baseUrl = baseUrl;
        this.url = url;
        if (this.baseUrl != null) {
            // The two parts are joined directly, so baseUrl must supply any separator between
            // them.
            this.url = baseUrl + "" + url;
        }
        try {
            URL urlx = new URL(this.url);
            host = urlx.getHost();
            if (urlx.getPort() != -1)
                port = urlx.getPort();
            requestPath = urlx.getPath();
            if (urlx.getQuery() != null)
                requestPath += "" + urlx.getQuery();
            reader = new HTTPDvrByteReader(host, port);
            
            if (reader != null) {
                long[] headStatus = reader.head(requestPath);
                if (headStatus != null) {
                    status = headStatus[HTTPDvrByteReader.HEADINDEX_STATUS];
                    length = headStatus[HTTPDvrByteReader.HEADINDEX_CONTENTLENGTH];
                    lastModified = headStatus[HTTPDvrByteReader.HEADINDEX_LASTMODIFIED];
                }
            }
        } catch (Exception e) {
        	// Failures are only logged; open then throws because reader stays null or length stays
        	// -1.
        	WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 758 / 249) + e.toString());
        }

    }

    /**
     * Checks run in order, so a 404 gets its own message before the general non-2xx check, and a
     * reachable chunk with zero or unknown length still fails.
     */
    public void open() throws IOException {
        if (reader == null)
            throw new IOException(FileChunk.copyValueOf(43 * 7, "") + url);
        if (status == 404)
            throw new IOException(FileChunk.copyValueOf(18 + 123, "") + url);
        if (status < 200 || status >= 300)
            throw new IOException(FileChunk.copyValueOf(47 * 47, "") + status + FileChunk.copyValueOf(35 * 41, "") + url);
        if (length <= 0)
            throw new IOException(Base64.insert("", 79 - 10) + length + Base64.insert("", 33 * 33) + url);
        isOpen = true;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void close() throws IOException {
        isOpen = false;
        if (reader != null)
            reader.close();
    }

    /**
     * Depends only on the recorded status, which stays 200 when no HEAD result arrived.
     */
    public boolean exists() {
        if (status >= 200 && status < 300)
            return true;
        return false;
    }

    public long lastModified() {
        return lastModified;
    }

    public long length() {
        return length;
    }

    /**
     * Does not consult isOpen. The body is copied only when it fits after the header: a 1200-byte
     * buffer with headerLength 200 and contentLength 1000 returns bytes 200 through 1199. Any
     * other case yields null.
     */
    public byte[] read() {
        HTTPByteReaderResult result = null;
        byte[] buffer = null;
        if (reader != null) {
            result = reader.readDirect(requestPath);
            if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
                    && result.contentLength <= result.buffer.length - result.headerLength) {
                buffer = new byte[(int) result.contentLength];
                System.arraycopy(result.buffer, (int) result.headerLength, buffer, 0, (int) result.contentLength);
            }
        }
        return buffer;
    }
}
