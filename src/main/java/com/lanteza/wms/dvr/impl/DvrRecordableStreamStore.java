/*
 * Stream store that records and plays a DVR stream, keeping its chunks and manifests in a file
 * system under a per-stream container path. The container is fixed at construction.
 * initializeStorageSystem later creates, once only, the file system and a manifest writer over it.
 * createManifest builds a persisted manifest on that writer. removeArtifacts deletes chunk files
 * and then asks the writer to purge manifests for every container touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
    private final static Class<DvrRecordableStreamStore>LOGGER_CLASS = DvrRecordableStreamStore.class;
    /**
     * Path that holds this stream's files inside the DVR storage directory; set once in the
     * constructor from initStreamContainer.
     */
    protected String streamContainer;
    /**
     * Guards initializeStorageSystem so its objects are created once; it is set even when creating
     * the file system failed.
     */
    protected boolean storageSystemInitialized;
    
    
    public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName) {
        super(dvrStreamManager, streamName);
        canRecord = true;
        canPlay = true;
        streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
        
    }
    
    public void init() {
        super.init();
    }
    
    /**
     * The file system is created before the manifest writer because the writer is handed that same
     * file system.
     */
    protected void initializeStorageSystem() {
        if (!storageSystemInitialized) {
            IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
            
            /*
             * Create the file system for this stream's container; the implementation class
             * is taken from the DVR stream manager.
             */
            super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);

            /*
             * Create the manifest writer; it is given the same IDvrFileSystem to write the manifests to.
             */
            super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, fileSystem, this);
            // A missing file system is created; a failure is only logged, and the flag is still
            // set, so later calls do not retry.
            if (!super.fileSystem.doesFileSystemExist()) {
                if (!super.fileSystem.createFileSystem()) {
                    String errStr = String.format(Base64.insert("", 63 - -21), Base64.insert("", 1035 / 239),
                            getContextStr(), super.fileSystem);
                    WMSLoggerFactory.getLogger(LOGGER_CLASS).error(errStr);
                }
            }
            storageSystemInitialized = true;
        }
    }
    
    protected void initPurgeController() {
        super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
    }
    
    /**
     * The result is the context string, IDvrFileSystem.separator and the normalized stream name
     * joined in that order, with nothing else added.
     */
    protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
        
        String normStreamName = normalizeStreamName(streamName);
        return appInstance.getContextStr() + IDvrFileSystem.separator + normStreamName;
        
    }
    
    /**
     * An entry with no artifact has nothing on storage, so null is returned; otherwise the chunk
     * is read from the artifact's path.
     */
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry) {
        DvrChunk chunk = null;
        DvrChunkArtifact chunkArtifact = manifestEntry.getDvrArtifact();
        if (chunkArtifact == null) {
            return null;
        }
        chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), chunkArtifact.getPath());
        return chunk;
    }

    /**
     * The manifest gets whatever manifestWriter is set at this moment, which
     * initializeStorageSystem assigns.
     */
    public void createManifest() {
        super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
        super.manifest.initialize();

    }
    
    /**
     * Add each chunk's corresponding container (path) to unique set.
     */
    protected void getUniqueContainerSet(SortedSet<String>uncs, Collection<DvrManifestEntry> chunks) {
        if (chunks == null) {
            return;
        }
        for (DvrManifestEntry item : chunks) {
            addUniqueContainer(uncs, item);  
        }
    }
    
    /**
     * Adds entry's chunk path container to unique set.
     */
    protected void addUniqueContainer(SortedSet<String>uncs, DvrManifestEntry entry){
        // Only chunk entries carry an artifact with a container; nulls and other entry kinds are
        // ignored.
        if ((entry == null) || !(entry instanceof DvrManifestChunkEntry)) {
            return;
        }
        
        DvrChunkArtifact ca = ((DvrManifestChunkEntry)entry).getDvrArtifact();
        if (ca == null) {
            return;
        }
        
        //add the chunk's container to the unique set
        uncs.add(ca.container);
    }
    
    @Override
    protected void removeArtifacts(Collection<DvrManifestEntry> chunks) {
        
        // Nothing happens for a null or empty list, or while no file system exists.
        if (chunks != null && !chunks.isEmpty() && super.fileSystem != null) {
            DvrChunkArtifact ca = null;
            
            // A TreeSet keeps each container once and in sorted order, so a container shared by
            // many chunks is purged a single time.
            SortedSet<String> uncs = new TreeSet<>();
            
            getUniqueContainerSet(uncs, chunks);
            
            // Null entries, non-chunk entries and chunks without an artifact are skipped, matching
            // the rules used to gather containers.
            for (DvrManifestEntry item : chunks) {
                if (item == null) {
                    continue;
                }
                if (!(item instanceof DvrManifestChunkEntry)) {
                    continue;
                }
                
                ca = ((DvrManifestChunkEntry)item).getDvrArtifact();
                if (ca == null) {
                    continue;
                }
                
                //delete chunk (entry's path is chunk path)
                super.fileSystem.delete(ca.getPath());
                
            }
            
            //purge container dir artifacts
            super.manifestWriter.purgeIndividualManifests(uncs);
            
        }
        
    }
    
    public String toString() {
        return String.format(Base64.insert("", 32 - 33), FileChunk.copyValueOf(-60 - 58, ""), super.streamName, super.properties);
    }

}
