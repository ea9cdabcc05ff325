package com.lanteza.wms.transcoder.model;

/**
 * Something video overlays can be put on (the decoded source or an encoded destination).
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);
}
