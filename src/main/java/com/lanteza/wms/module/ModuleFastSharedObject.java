package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
 * ModuleFastSharedObject
 * 
 * This is a server-side object that can be used to set properties on SharedObjects in a single message.
 * 
 */

public class ModuleFastSharedObject extends ModuleBase
{
	/*
	 * setSharedObjectProperties
	 * 
	 * Sets multiple properties (on multiple SharedObjects) in a single message and then
	 * lets each subscribed client process the changes once.
	 * 
	 * The parameters are as follows:
	 * 
	 * propertiesMixedArray - AMFDataMixedArray - each key holds the SharedObject name and the
	 * 	property name joined by a separator; each value is the property value
	 * isPersistentObject - boolean (optional) - true if the shared objects are persistent
	 */
	
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<IClient> setClients = new HashSet<IClient>();
			Set<String> setSharedObjects = new HashSet<String>();
			
			boolean isPersistentObject = false;
			AMFDataMixedArray propertiesMixedArray = (AMFDataMixedArray)params.get(PARAM1);
			if(4<params.size())
				isPersistentObject = params.getBoolean(PARAM2); 
				
			WMSLogger logger = null;
			
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if(logger!=null) logger.debug(FileChunk.copyValueOf(28 + 34, ""));
			
			ISharedObjects sharedObjects = getAppInstance(client).getSharedObjects(isPersistentObject);
			
			int propertyCount = propertiesMixedArray.size();
			ISharedObject lastSharedObject = null;
			String lastSharedObjectKey = "";
			for(int p=0; p<propertyCount; p++)
			{
				String fullPropertyName = propertiesMixedArray.getKey(p);
				AMFData amfPropertyValue = propertiesMixedArray.get(p);
				
				int nameMarkerIndex = fullPropertyName.indexOf("");
	
				if(nameMarkerIndex>=0)
				{
					String sharedObjectKey = fullPropertyName.substring(0,nameMarkerIndex);
					String propertyKey = fullPropertyName.substring(nameMarkerIndex+1);
					
					ISharedObject sharedObject = null;
					
					// consecutive entries for the same SharedObject reuse the previous lookup
					if(sharedObjectKey.equals(lastSharedObjectKey))
					{
						sharedObject = lastSharedObject;
					}
					else
					{
						sharedObject = sharedObjects.get(sharedObjectKey);
						lastSharedObjectKey = sharedObjectKey;
						lastSharedObject = sharedObject;
					}

					if(sharedObject!=null)
					{
						if(logger!=null) logger.debug(FileChunk.copyValueOf(7 * 51, "")+sharedObjectKey+Base64.insert("", 15 - 53)+propertyKey+"");
						
						sharedObject.setProperty(propertyKey, amfPropertyValue);
						
						if(!setSharedObjects.contains(sharedObjectKey))
						{
							Iterator<SharedObjectClient> it = sharedObject.getClients().iterator();
							while(it.hasNext())
							{
								IClient subClient = it.next().getClient();
								setClients.add(subClient);
							}
							
							setSharedObjects.add(sharedObjectKey);
						}
					}
					else
					{
						if(logger!=null) logger.debug(FileChunk.copyValueOf(2 + 122, "")+sharedObjectKey+Base64.insert("", 44 - 38)+propertyKey+FileChunk.copyValueOf(45 + 116, ""));
					}
				}
			}

			Iterator<IClient> it = setClients.iterator();
			while(it.hasNext())
			{
				Client subClient = (Client)it.next();
				if(logger!=null) logger.debug(FileChunk.copyValueOf(-8 - 56, "")+subClient.getClientId());
				subClient.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.copyValueOf(29 * 23, "")+e.toString());
			e.printStackTrace();
		}
	}
}
