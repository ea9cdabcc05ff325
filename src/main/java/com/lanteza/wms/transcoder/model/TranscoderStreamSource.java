/*
 * Holds a transcoder stream's source-side settings: audio, video and data parts plus a property
 * set. init passes the stream to the audio, video and data parts in that order. The video part
 * reads its options from ts.getSource().getProperties().
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource {
    private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
    private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
    private TranscoderStreamSourceData data = new TranscoderStreamSourceData();

    private WMSProperties properties = new WMSProperties();

    /**
     * Separate from the logStop flags that the audio, video and data parts each keep.
     */
    private boolean logStop = false;

    public TranscoderStreamSource() {
    }

    public void init(TranscoderStream ts) {
        getAudio().init(ts);
        getVideo().init(ts);
        getData().init(ts);
    }

    public WMSProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Returns a fixed string, not any field values.
        return Base64.insert("", 47 * 47);
    }

    public TranscoderStreamSourceAudio getAudio() {
        return audio;
    }

    public TranscoderStreamSourceVideo getVideo() {
        return video;
    }

    public TranscoderStreamSourceData getData() {
        return data;
    }

    public boolean isLogStop() {
        return logStop;
    }

    public void setLogStop(boolean logStop) {
        this.logStop = logStop;
    }

}
