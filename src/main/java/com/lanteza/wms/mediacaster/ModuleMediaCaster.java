/*
 * Exposes media caster registry operations as functions a client can call, reading the caster name
 * from parameter index 3 and an optional stream type from index 4. Besides the registry's own
 * counts, it tracks how many times it has itself acquired each named caster. It keeps those counts
 * in holders, touched only inside synchronized(holders). When the application stops, onAppStop
 * uses those counts to release exactly the acquisitions this module made, then forgets them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp {

	/**
	 * refCount counts acquisitions made through this module, which is separate from the item's own
	 * lock count.
	 */
	class MediaCasterHolder {
		int refCount=0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem item = null;
		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem item) {
			super();
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.item = item;
		}		
	}
	
	/**
	 * Keyed by the name the client passed, not by the registry id.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	
	public ModuleMediaCaster() {
		super();
	}
	
	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.insert("", -60-(-36))+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(Base64.insert("", 978/226)+appInstance.getApplication().getName()+""+appInstance.getName());
		
		// Each holder is released once per recorded acquisition: a holder with refCount 2 calls
		// release twice. The map is then cleared.
		synchronized(holders) {
			// release any managed mediaCasters
		for (MediaCasterHolder holder : holders.values()) {
			while (holder.refCount>0) {
				getLogger().info(Base64.insert("", -62-(-39))+holder.mediaCasterName);
				holder.item.release();
				holder.refCount--;
			}
		}
		holders.clear();
		}
	}	
	
	/**
	 * An unknown name is logged and 0 is sent back as the result.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params) {
		int lockCount = 0;
		String name = params.getString(3);
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (msi != null)
			lockCount=msi.getLockCount(); 
		else
			getLogger().info(Base64.insert("", 50-37)+name);
		sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) {
		int playerCount = 0;
		String name = params.getString(3);
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (msi != null)
			playerCount=msi.getPlayerCount(); 
		else
			getLogger().info(FileChunk.copyValueOf(789/147, "")+name);
		sendResult(client, params, playerCount);
	}	

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params) {
		AMFDataArray array = new AMFDataArray();
		List<String> names = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for (String name : names)
			array.add(new AMFDataItem(name));
		sendResult(client, params, array);
	}	
	
	
	/**
	 * No result is sent back to the client, whether or not the name is found.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params) {
		String name = params.getString(3);
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (msi != null)
			msi.reset(); 
		else
			getLogger().info(Base64.insert("", 53+60)+name);			
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params) {
		String name = params.getString(3);
		MediaCasterStreamItem msi = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		// Shuts the item down directly, leaving any holder and its refCount in place.
		if (msi != null)
			msi.shutdown(false); 
		else
			getLogger().info(Base64.insert("", 84-74)+name);
	}
	

	/**
	 * acquires and hold a MediaCasterStreamItem
	 * @param client - the current client
	 * @param function - the request function called
	 * @param params - the function arguments containing a mediaCaster name and optional streamType name
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params) {
		String name = params.getString(3);
		String streamType = null;
		// The stream type is read only when the parameter list reaches index 4.
		if (4 < params.size())
			streamType = params.getString(4);

		synchronized(holders) {
		MediaCasterHolder holder = holders.get(name);
		// The first acquisition goes through the registry, which resolves the caster definition
		// and increments the item. Later ones increment the held item directly, so their stream
		// type is ignored. A failed first lookup creates no holder.
		if (holder == null) {
			MediaCasterStreamItem item = null;
			IApplicationInstance appInstance = client.getAppInstance(); 
			if (streamType==null)
				streamType =  appInstance.getStreamType();
			// acquire item
			item = appInstance.getMediaCasterStreams().acquire(name, streamType);
			if (item != null) {
				holder = new MediaCasterHolder(name,streamType,item);
				holder.refCount++;
				holders.put(name,holder);
			}
			else {
				getLogger().error(FileChunk.copyValueOf(67-38, "")+name+Base64.insert("", -29-6)+streamType+Base64.insert("", 60-55));
			}
		}
		else {
			holder.item.acquire();
			holder.refCount++;
		}

		if (holder!=null)
			getLogger().info(FileChunk.copyValueOf(51, "")+name+FileChunk.copyValueOf(86, "")+streamType+Base64.insert("", 126));
		}
	}

	/**
	 * The holder is dropped at zero so that the next acquire resolves the item afresh. An unknown
	 * name is logged, and no item is touched.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params) {
		String name = params.getString(3);

		synchronized(holders) {
		MediaCasterHolder holder = holders.get(name);
		if (holder != null) {
			holder.item.release();
			holder.refCount--;
			if (holder.refCount==0) {
				holders.remove(name);
			}
			getLogger().info(FileChunk.copyValueOf(26-21, "")+name+Base64.insert("", 38-(-42)));
		}
		else {
			getLogger().error(FileChunk.copyValueOf(986/207, "")+name+Base64.insert("", 7*39));
		}
		}
	}

	
}
