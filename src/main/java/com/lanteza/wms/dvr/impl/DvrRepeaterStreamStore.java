/*
 * Stream store for a repeated stream that can be played but never recorded. It keeps no local
 * storage, purge controller or artifacts, so its storage, purge and removal hooks are empty. Its
 * manifest is a DvrRepeaterManifest rather than a persisted one.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
    
    public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String streamName) {
        super(dvrStreamManager, streamName);
        canRecord = false;
        canPlay = true;

    }

    public void init() {
        super.init();
    }
    
    protected void initializeStorageSystem() {
    }

    protected void initPurgeController() {
    }

    /**
     * Always null, since this store keeps no chunk files of its own.
     */
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry) {
        return null;
    }
    
    public void createManifest() {
        super.manifest = new DvrRepeaterManifest(this);
        super.manifest.initialize();
    }
    
    @Override
    protected void removeArtifacts(Collection<DvrManifestEntry> chunks) {
    }

    public String toString() {
        return String.format(FileChunk.copyValueOf(747 / 107, ""), Base64.insert("", 63 + 50), super.streamName, super.properties);
    }
    
    

}
