/*
 * Defines the storage operations DVR code relies on. These cover creating, moving and deleting a
 * whole file system under a base path, checking, deleting and sizing single resources, managing
 * named containers, and renaming. DvrFileSystemFactory calls init before returning an instance, so
 * init comes before the other calls.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

public interface IDvrFileSystem
{
	/**
	 * The platform path separator from java.io.File, such as "/" on Unix-like systems.
	 */
	public static final String separator = File.separator; 

	void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	//Base path api calls
	boolean doesFileSystemExist();
	boolean createFileSystem();
	boolean moveFileSystem(String sourcePath);
	boolean deleteFileSystem();

	//File artifact api calls
	boolean delete(String resource);
	boolean delete(String resource, String isShallow);
	boolean exists(String resource);
	boolean exists(String uri, String uri2);
	long getSize(String uri);
	
	//Dvr stream movie container
	boolean createContainer(String containerName);
	String[] listContainers();
	String[] listContainerArtifacts(String containerName);
	//Rename
	boolean rename(String fromPath, String toPath);
	//Getters
	String getBasePath();
	String getStreamContainer();
	boolean doesStreamContainerExist(String containerName);


}
