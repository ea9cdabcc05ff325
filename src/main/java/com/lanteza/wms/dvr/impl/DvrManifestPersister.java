/*
 * Writes DVR manifest files through the file system given to init and removes containers that have
 * been emptied. init must run first: it sets the file system, application instance and store that
 * every other method uses, and it reads the writer format from the store's properties.
 * persistMainManifest replaces the single main manifest with one buffered text describing what the
 * store can do and its chunk and purge timing. persistManifestRecord maps each entry's start
 * timecode to a container through the store's chunker, creates that container if needed, and
 * appends one line to the container's manifest. Write failures are logged, not thrown.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
    private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;
    
    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;
    /**
     * Default writer format. init replaces it with a store property and keeps this value as the
     * fallback when that property is absent.
     */
    private String writerFormat = FileChunk.copyValueOf(45 * 61, "");
    
    public DvrManifestPersister()
    {
        super();
    }

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store; 
        // The store is dereferenced here, so init needs a non-null store that has properties.
        this.writerFormat = store.getProperties().getPropertyStr(Base64.insert("", 325 / 75), writerFormat);
    }

    public void purgeIndividualManifests(SortedSet<String> containerNames)
    {
        // Containers are visited in the set's sorted order, and each one is judged on its own.
        for (String containerName : containerNames)
        {
            String[] artifacts;
            artifacts = fileSystem.listContainerArtifacts(containerName);

            String manifestName = DvrManifestUtils.createContainerManifestName(containerName);

            // only remove containers that are empty or hold nothing but their manifest
            if ((artifacts.length == 0) || ((artifacts.length == 1) && artifacts[0].equals(manifestName)))
            {
                // The manifest is deleted before the container, so a container holding only its
                // manifest is already empty when it is deleted. Neither delete result is checked.
                fileSystem.delete(containerName, manifestName);
                fileSystem.delete(containerName);
            }
        }
    }

    /**
     * Rebuilds the main manifest from scratch: the old file is deleted, a writer is opened without
     * append, and the whole text is built in a buffer and written in one call.
     */
    public void persistMainManifest()
    {
        String mainManifestPath = Base64.insert("", 7 - -56);
        boolean append = false;

        if (fileSystem.exists(mainManifestPath))
        {
            // A failed delete only logs a warning. Writing still goes ahead, and because append is
            // false the writer is set to overwrite whatever is left.
            if (!fileSystem.delete(mainManifestPath))
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 46 + 51) + mainManifestPath);
        }

        try
        {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerFormat, fileSystem, mainManifestPath);
            writer.setAppend(append);

            writer.open();

            // Content is written only when a store is present.
            if (store != null)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append(FileChunk.copyValueOf(59 - 9, ""));
                appendFormattedValue(buffer, Base64.insert("", 988 / 236), store.canRecord());
                appendFormattedValue(buffer, FileChunk.copyValueOf(17 * 53, ""), store.canPlay());
                appendFormattedValue(buffer, Base64.insert("", -21 - 32), store.hasEncryption());

                IDvrChunker chunker = store.getChunker();
                // The chunk group duration is written only when the store has a chunker. The purge
                // times below are written only when it has a purge controller.
                if (chunker != null)
                    appendFormattedValue(buffer, FileChunk.copyValueOf(29 * 61, ""), chunker.getChunkGroupDuration());

                IDvrPurgeController purgeController = store.getPurgeController();
                if (purgeController != null)
                {
                    appendFormattedValue(buffer, FileChunk.copyValueOf(1 + 86, ""), purgeController.getLastPurgeTime());
                    appendFormattedValue(buffer, Base64.insert("", -29 - 58), purgeController.getCurrentTime());
                }

                buffer.append(FileChunk.copyValueOf(-1 - -26, ""));
                writer.write(buffer.toString());
             
                writer.close();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 112 + 65) + mainManifestPath, e);
        }
    }
    
    /**
     * Formats one entry. The name goes into the format twice, around the value's string form. A
     * null value throws inside the try, so that entry is silently left out of the buffer; a bad
     * format is dropped the same way. Primitives such as the boolean flags arrive autoboxed.
     */
    private final void appendFormattedValue(StringBuffer buffer, String name, Object value)
    {
        String line = null;
        try
        {
            line = String.format(FileChunk.copyValueOf(-7 + 83, ""), name, value.toString(), name);
        }
        catch (Exception e)
        {
        }
        
        if (line != null)
            buffer.append(line);
    }

    public void persistManifestRecord(List<DvrManifestEntry> list)
    {
        // A null or empty list writes nothing.
        if (list == null || list.isEmpty())
            return;
        
        for (DvrManifestEntry manifestEntry : list)
        {
            // Write errors for an entry are caught inside the single-entry method, so the entries
            // after it are still attempted.
            persistManifestRecord(manifestEntry);
        }
    }

    protected void persistManifestRecord(DvrManifestEntry manifestEntry)
    {
        long dvrStart = manifestEntry.getStartTimecode();
        // The store must have a chunker at this point. The container name comes from the start
        // timecode, so entries that fall in the same chunk group share one container and one
        // manifest.
        String containerName = store.getChunker().determineChunkGroupIdentifier(dvrStart);

        // create container if necessary
        if (!fileSystem.exists(containerName))
        {
            // If the container cannot be created, the error is logged and the entry is dropped
            // without any write being tried.
            if (!fileSystem.createContainer(containerName))
            {
                String addManifestRecordError = FileChunk.copyValueOf(58 - 40, "");
                String errorMessage = String.format(addManifestRecordError, Base64.insert("", 72 + 41), containerName);

                WMSLoggerFactory.getLogger(loggerClass).error(errorMessage);

                return;
            }
        }

        String manifestFileName = DvrManifestUtils.createContainerManifestName(containerName);
        // The manifest lives inside its container at container name, separator, manifest file
        // name.
        String path = containerName + IDvrFileSystem.separator + manifestFileName;
        
        try
        {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerFormat, fileSystem, path);
            // Append mode makes each call add one line at the end of the container's existing
            // manifest instead of replacing it.
            writer.setAppend(true);
            writer.open();

            String line = FileChunk.copyValueOf(52 - 1, "") + manifestEntry.getManifestRepresentation();
            // Each record is a prefix plus the entry's own representation, ended by a newline, so
            // the file holds one record per line.
            writer.write(line + "\n");

            writer.close();
        }
        catch (Exception e)
        {
            // Not a fatal error; log and continue.
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(119 - 100, "") + path, e);
        }

    }
}
