/*
 * Creates a live-stream DVR recorder by loading the class named in a DvrRecorderItem through
 * reflection and instantiating it with its no-argument constructor. The recorder is tied to the
 * stream's application instance, which is notified once before and once after the recorder's init
 * call. Any exception is logged and swallowed, so callers get null instead of an exception and
 * must check for it.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory {
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem item) {
		
		ILiveStreamDvrRecorder recorder = null;

		try {
			String streamName = stream.getName();
			String recorderName = item.getName();
			String baseClass = item.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> cls = Class.forName(baseClass);
			if (cls == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("",39 * 25) + baseClass);
			else {
				recorder = (ILiveStreamDvrRecorder)cls.newInstance();
				if (recorder == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("",66 + 70) + baseClass);				
				else {
					// The create notification comes before init and the init notification after
					// it, so listeners see the recorder both before and after it is configured.
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder, streamName);
					recorder.init(streamName, recorderName, appInstance, item);
					appInstance.notifyLiveStreamDvrRecorderInit(recorder, streamName);
				}
			}
		} catch (Exception e) {
			// Failures such as an unknown class, a failed constructor or a class that does not
			// implement ILiveStreamDvrRecorder end up here, leaving recorder null.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",-41 - 8) + e.toString());
		}
		
		return recorder;
	}

}
