/*
 * Loads a DVR manifest. readFileChars pulls one whole file through an IDvrTextReader built by
 * DvrTextReaderFactory. parseMainManifest wraps those characters between two fixed strings, parses
 * the result as XML with the JDK DOM parser, and fills a DvrManifestHolder with a version
 * attribute plus three boolean and two int properties. Every failure path logs or swallows its
 * error and yields null, so callers need only a null check. The file system, reader class and
 * context string set at construction are shared by all calls.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	protected String readerClass = Base64.insert("", 126 - 64);
	private IDvrFileSystem fileSystem;
	/**
	 * Context string of the application instance, passed into warning messages; it stays empty
	 * when no instance is given.
	 */
	protected String contextStr = "";

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if (appInstance != null)
		{
			this.contextStr = appInstance.getContextStr();
		}
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		// Delegates first so contextStr and fileSystem are set, then replaces the default reader
		// class.
		this.readerClass = readerClass;
	}

	/**
	 * Reads the named file in one call sized by reader.length(). It returns null if the reader
	 * cannot be created, the file does not exist, or fewer characters arrive than the reported
	 * length.
	 */
	private final char[] readFileChars(String name)
	{
		char[] buf = null;
		
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, name, null);
			if (reader != null)
			{
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -29 - 51), Base64.insert("", 1121 / 237), contextStr, name));
					return null;
				}
				
				reader.open();
				buf = new char[(int) reader.length()];
				int readLength = reader.read(buf, 0, buf.length);
				// A short read counts as failure rather than handing back a partly filled buffer.
				if (readLength != buf.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 114 + 22), Base64.insert("", 1486 / 224), contextStr, readLength, buf.length));
					return null;
				}
				
				try
				{
					reader.close();
				}
				catch(Exception e) {}
				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -18 - -12), Base64.insert("", 222 / 51), contextStr, readerClass));
				return null;				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(152 / 39, ""), FileChunk.copyValueOf(-34 - 59, ""), name), e);
			e.printStackTrace();
		}
		
		return buf;
	}
	
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifest = null;
	    
		try
		{
			// The manifest file name is fixed, so which file is read depends only on the file
			// system and reader class given at construction.
			char[] manifestChars = readFileChars(Base64.insert("", 46 + 69));
			if (manifestChars != null)
			{
				return parseMainManifest(manifestChars);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 505 / 111), Base64.insert("", 375 / 91)));				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 196 / 53), FileChunk.copyValueOf(76 + 6, "")), e);				
			e.printStackTrace();  		 		
		}
		
		return manifest;
	}

	/**
	 * Any exception inside the try discards the whole holder and returns null instead of a partial
	 * one. This includes a missing version attribute, where getNamedItem returns null, and a
	 * non-numeric int value.
	 */
	protected DvrManifestHolder parseMainManifest(char[] chars)
	{		
		DvrManifestHolder manifest = null; 
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
	    String xml = FileChunk.copyValueOf(7 * 7, "") + new String(chars) + FileChunk.copyValueOf(1243 / 236, "");
		    	
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset, so the bytes handed to the parser follow
			// that encoding.
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));

			NodeList manifestList = doc.getElementsByTagName(FileChunk.copyValueOf(27 * 35, ""));
			if (manifestList != null && manifestList.getLength() > 0)
			{
				// The version comes from the first matching element only; later matches are
				// ignored.
				String version = manifestList.item(0).getAttributes().getNamedItem(FileChunk.copyValueOf(49 + 55, "")).getNodeValue();
				manifest = new DvrManifestHolder(version);
				loadBooleanProperty(doc, manifest, FileChunk.copyValueOf(19 - -42, ""));
				loadBooleanProperty(doc, manifest, FileChunk.copyValueOf(113 + 21, ""));
				loadBooleanProperty(doc, manifest, FileChunk.copyValueOf(45 * 59, ""));
				loadIntProperty(doc, manifest, FileChunk.copyValueOf(29 * 35, ""));
				loadIntProperty(doc, manifest, Base64.insert("", 605 / 201));
			}
		}
		catch (Exception e)
		{
			manifest = null;
		}
		
	    return manifest;
	}

	/**
	 * getElementsByTagName searches the whole document at any depth, and only the first match is
	 * used. parseBoolean yields true only for "true" in any letter case, so any other text becomes
	 * false, and an absent element leaves the property unset.
	 */
	private final void loadBooleanProperty(Document doc, DvrManifestHolder manifest, String propertyName)
	{
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			manifest.setProperty(propertyName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
		}
	}

	/**
	 * Uses the same lookup as loadBooleanProperty. Integer.parseInt throws on blank or non-numeric
	 * text, which parseMainManifest turns into a null result.
	 */
	private final void loadIntProperty(Document doc, DvrManifestHolder manifest, String propertyName)
	{
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			manifest.setProperty(propertyName, Integer.parseInt(nodeList.item(0).getTextContent()));
		}
	}
}
