/*
 * Snapshot of up to three track cursor positions, made by cloning each non-null cursor; H264Cursor
 * restores from the package-visible fields.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264CursorPosition
{
	QTMediaCursor video = null;
	QTMediaCursor audio = null;
	QTMediaCursor data = null;

	public H264CursorPosition(QTMediaCursor video, QTMediaCursor audio, QTMediaCursor data)
	{
		this.video = video == null ? null : video.clone();
		this.audio = audio == null ? null : audio.clone();
		this.data = data == null ? null : data.clone();
	}

}
