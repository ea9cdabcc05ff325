/*
 * Looks up the encryption info for a start timecode from a manifest entry's encryption holder.
 * Only a DvrManifestChunkEntry carries encryptions; a null entry, any other entry type, or a null
 * or empty holder yields null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int startTimecode, int rotationNumber, DvrManifestEntry manifestEntry,
			IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore)
	{
		IDvrEncryptionInfo encryptionInfo = null;
		if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
		{
			DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();
			if (encryptions != null && !encryptions.isEmpty())
				encryptionInfo = encryptions.getEncryption(startTimecode);
		}

		return encryptionInfo;
	}
}
