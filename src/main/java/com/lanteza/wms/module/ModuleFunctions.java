/*
 * Keeps a registry of module callbacks and passes calls and server events on to them. Ordinary
 * functions are stored in a list per name, so several modules can register the same name: get
 * returns the newest handler, and invokePrevious lets a handler pass the call to the one
 * registered before it. Special functions are a fixed set of event keys whose lists are created in
 * the constructor, and each on... method passes its event arguments to every handler under its
 * key. Component functions are routed by a three-part name to per-instance objects of a configured
 * class, which are created when first needed.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Only names in this array get a special-function list; addSpecial silently ignores any other
	 * name.
	 */
	public static final String[] SPECIALFUNCTIONS = {
				Base64.insert("", 573/187), 
				FileChunk.copyValueOf(5-(-9), ""), 
				FileChunk.copyValueOf(110-68, ""), 
				Base64.insert("", 19-36), 
				Base64.insert("", 402/65), 
				Base64.insert("", 50-(-30)), 
				Base64.insert("", (-39)-(-34)), 
				Base64.insert("", (-51)-(-22)), 
				FileChunk.copyValueOf((-15)-(43), ""), 
				Base64.insert("", 63-(-54)),
				
				FileChunk.copyValueOf(107-(63), ""), 
				FileChunk.copyValueOf(3*61, ""), 
				FileChunk.copyValueOf(97+3, ""), 
				Base64.insert("", 23+97), 
				Base64.insert("", 11*19),
				FileChunk.copyValueOf(51*33, ""), 
				FileChunk.copyValueOf(19+20, ""), 
				FileChunk.copyValueOf(31*57, ""), 
				Base64.insert("", 125+115), 
				Base64.insert("", 29*9),
				
				FileChunk.copyValueOf(19*5, ""), 
				Base64.insert("", 2+117), 
				Base64.insert("", 21*3), 
				Base64.insert("", 15*5), 
				Base64.insert("", (-55)-(-32)), 
				FileChunk.copyValueOf(47*63, ""), 
				FileChunk.copyValueOf(104+99, ""), 
				FileChunk.copyValueOf(450/109, ""), 
				Base64.insert("", 26+36), 
				Base64.insert("", (-6)-(-3))
				};
	
	/**
	 * Maps each ordinary function name to its handlers in registration order; a list is created on
	 * the first add for that name and is never removed here.
	 */
	private Map<String,List<ModuleFunction>> functions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Holds one list per SPECIALFUNCTIONS entry, all created up front, so looking up any of those
	 * keys never returns null.
	 */
	private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map componentItems = new HashMap();
	
	/**
	 * Creating every list up front is what lets addSpecial drop unknown names and lets the
	 * invokeSpecial loops use the list without a null check.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
		
	/**
	 * Appends rather than replaces, so registering one name twice keeps both handlers; get then
	 * returns the second, and invokePrevious called with the second handler's target reaches the
	 * first.
	 */
	public void add(String fname,ModuleFunction mf)
	{
		List<ModuleFunction> mplist = functions.get(fname);
		if (mplist == null)
		{
			mplist = new ArrayList<ModuleFunction>();
			functions.put(fname, mplist);
		}
		mplist.add(mf);
	}
	
	/**
	 * A name not in SPECIALFUNCTIONS has no list, so its handler is dropped without an error.
	 */
	public void addSpecial(String fname,ModuleFunction mf)
	{
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		if (mplist != null)
			mplist.add(mf);
	}
	
	/**
	 * Counts distinct ordinary function names, not handlers: two adds under one name give 1.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Returns the last-registered handler, so later modules override earlier ones for invoke; a
	 * list is never empty, since add puts a handler into it as soon as it is created.
	 */
	public ModuleFunction get(String fname)
	{
		List<ModuleFunction> mplist = functions.get(fname);
		if (mplist != null)
			return mplist.get(mplist.size()-1);
		return null;
	}
	
	/**
	 * The index counts from 0 in registration order; an out-of-range index throws from List.get,
	 * and only an unknown name gives null.
	 */
	public ModuleFunction get(String fname,int index)
	{
		List<ModuleFunction> mplist = functions.get(fname);
		if (mplist != null)
			return mplist.get(index);
		return null;
	}	
	
	/**
	 * Compares targets by reference (==), not equals, and returns the first matching position, or
	 * -1 when the name or the target is absent.
	 */
	public int getIndex(String fname,Object target)
	{
		List<ModuleFunction> mplist = functions.get(fname);
		if (mplist != null)
		{
			int i=0;
			for(ModuleFunction mf:mplist)
			{
				if (mf.target == target)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	
	public boolean exists(String fname)
	{
		return functions.containsKey(fname);
	}
	
    /**
     * Calls the handler registered just before the one owned by target, letting a module pass a
     * call down the chain. Example: with targets A, B, C under one name, target C finds index 2
     * and invokes B's handler at index 1; target A gives index 0 and nothing runs, as does an
     * unknown target (-1). Returns whether a handler ran.
     */
    public boolean invokePrevious(String fname,Object target,IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean ret = false;
		int i = getIndex(fname,target);
    	if (i>0)
    	{
    		i--;
			ModuleFunction mf = (ModuleFunction)get(fname,i);
			if (mf != null)
			{
				mf.invoke(client, function, params);
				ret = true;
			}
    	}
	
    	return ret;
    }
    
    /**
     * Only the newest handler runs; earlier ones run only if it passes the call on through
     * invokePrevious. Returns false when the name has no handler.
     */
    public boolean invoke(String fname,IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction mf = (ModuleFunction)get(fname);
		if (mf != null)
		{
			mf.invoke(client, function, params);
			return true;
		}

		return false;
	}
	
    public boolean invokeComponent(String fname,IClient client, RequestFunction function, AMFDataList params)
	{
    	// Splitting must give exactly three parts; any other count returns false without a lookup.
    	String parts[] = fname.split(Base64.insert("", 47*33));
    	
    	// parts[0] = component name, parts[1] = instance name, parts[2] = function
    	if (parts.length == 3)
    	{
    		ComponentItem cItem = (ComponentItem)componentItems.get(parts[0]);
    		if (cItem != null)
    		{
    			ComponentInstance cInstance = (ComponentInstance)cItem.instances.get(parts[1]);
    			// Instances are built with the no-argument constructor of the class named in the
    			// ComponentItem and cached by instance name, so later calls with the same instance
    			// name share one object.
    			if (cInstance == null)
    			{
    		    	try
    				{
    		    		Class clazz = Class.forName(cItem.classStr);
    					if (clazz != null)
    					{
    						Object o = clazz.newInstance();
    						cInstance = new ComponentInstance(parts[1],o);
    						cItem.instances.put(parts[1],cInstance);
    					}
    				}
    				catch(Exception e)
    				{
    			    	// A failed load or construction is only logged; cInstance stays null, so
    			    	// the check below returns false and the next call tries to create the
    			    	// instance again.
    			    	WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(15*61, "") + cItem.classStr + FileChunk.copyValueOf(-9-(-19), "") + e.toString());
    				}
    			}
    			
    			ModuleFunction mf = (ModuleFunction)cItem.functions.get(parts[2]);
    			// Both the function and an instance must exist; an unknown function name returns
    			// false even when an instance was just created and cached.
    			if(mf != null && cInstance != null)
    			{
    				mf.invoke(client, function, params,cInstance.instance);
    				// After the function with this one reserved name runs, the cached instance is
    				// dropped, so the next call with the same instance name builds a new object.
    				if(parts[2].equals(FileChunk.copyValueOf(35+74, "")))
    					cItem.instances.remove(parts[1]);
    				
    				return true;
    			}
    		}
    	}
    	
		return false;
	}
	
	/**
	 * Every invokeSpecial overload looks up the list for fname, calls each non-null handler in
	 * registration order with its arguments and returns true if at least one ran. fname must be a
	 * key created in the constructor, as the list is used without a null check. This overload also
	 * passes id, which onCall uses to forward the called function's name.
	 */
	private final boolean invokeSpecial(String fname,String id,IClient client, RequestFunction function, AMFDataList params)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(id,client, function, params);
				ret = true;
			}
		}
		
		return ret;
	}	
	
	/**
	 * Client-request variant, used by onConnect to forward the request function and params.
	 */
	private final boolean invokeSpecial(String fname,IClient client, RequestFunction function, AMFDataList params)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(client, function, params);
				ret = true;
			}
		}

		return ret;
	}	
	
	/**
	 * Request and response variant for Cupertino session key requests.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession, req, resp);
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Same as the Cupertino request variant, plus a byte buffer of key data.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp,byte[] data)
    {
    	boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession, req, resp, data);
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Request and response variant for San Jose sessions.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession, req, resp);
				ret = true;
			}
		}

		return ret;
	}
    
	/**
	 * Cupertino session with a byte buffer, used when a VOD key is created.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionCupertino httpSession,byte[] buffer)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession, buffer);
				ret = true;
			}
		}


		return ret;
	}	
    
	/**
	 * Per-chunk variant; the index, encryption info and both index numbers reach each handler
	 * unchanged.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionCupertino httpSession,IHTTPStreamerCupertinoIndex index,CupertinoEncInfo encInfo,long concurrentListIdx,int tableIdx)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession, index, encInfo, concurrentListIdx, tableIdx);
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * San Jose session with a byte buffer, used when a VOD key is created.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionSanJose httpSession,byte[] buffer)
    {
    	boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession, buffer);
				ret = true;
			}
		}
		
		return ret;
	}
    
	/**
	 * Application-level variant keyed by an interval id, used when live keys are created.
	 */
	private final boolean invokeSpecial(String fname,IApplicationInstance appInstance,String intervalId,byte[] buffer)
    {
    	boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(appInstance,intervalId, buffer);
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Live packetizer per-chunk variant, with the same trailing index arguments as the Cupertino
	 * VOD chunk variant.
	 */
	private final boolean invokeSpecial(String fname,ILiveStreamPacketizer liveStreamPacketizer,String intervalId,CupertinoEncInfo keyInfo,long concurrentListIdx,int tableIdx)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(liveStreamPacketizer,intervalId, keyInfo, concurrentListIdx, tableIdx);
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Smooth Streaming session with PlayReady key info.
	 */
	private final boolean invokeSpecial(String fname,HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo pki)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(httpSession,pki);
				ret = true;
			}
		}
		
		return ret;
	}	
	
	/**
	 * Application-level PlayReady variant keyed by an interval id.
	 */
	private final boolean invokeSpecial(String fname,IApplicationInstance appInstance,String intervalId,PlayReadyKeyInfo pki)
	{
		boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(appInstance,intervalId, pki);
				ret = true;
			}
		}
		
		return ret;
	}	
	
	/**
	 * Catch-all single-argument variant; since param is an Object, any single argument with no
	 * more specific overload lands here, such as IApplicationInstance, IClient, IMediaStream and
	 * the session types.
	 */
	private final boolean invokeSpecial(String fname,Object param)
    {
    	boolean ret = false;
		List<ModuleFunction> mplist = specialFunctions.get(fname);
		for(ModuleFunction mf:mplist)
		{
			if (mf != null)
			{
				mf.invoke(param);
				ret = true;
			}
		}
		
		return ret;
	}	
	
	/**
	 * Each on... method fires its own fixed key and discards the result of invokeSpecial, so
	 * callers cannot tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecial(Base64.insert("", 79+21), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial(FileChunk.copyValueOf(43-(-35), ""), appInstance);
	}

	/**
	 * The only connection event that also forwards the request function and params.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(Base64.insert("", 513/122),client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecial(Base64.insert("", 478/69),client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecial(Base64.insert("", 31*21),client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecial(FileChunk.copyValueOf(443/126, ""),client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial(FileChunk.copyValueOf(61*47, ""),stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(Base64.insert("", 46+61),stream);
	}

	/**
	 * Fires for any HTTP streamer session; the protocol-specific create and destroy events below
	 * are fired through their own calls.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(FileChunk.copyValueOf((-22)-(36), ""),httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(FileChunk.copyValueOf(5*57, ""),httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(Base64.insert("", 35*43),httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(FileChunk.copyValueOf((-40)-(-51), ""),httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(FileChunk.copyValueOf(562/174, ""),httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(Base64.insert("", 17*15),httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial(FileChunk.copyValueOf(310/47, ""),httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial(Base64.insert("", 49*15),httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial(Base64.insert("", 57*47),rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial(FileChunk.copyValueOf(29*23, ""), rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(FileChunk.copyValueOf(6+111, ""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp,byte[] buffer)
    {
		invokeSpecial(Base64.insert("", 87+97), httpSession, req, resp, buffer);
	}	

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession,IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(FileChunk.copyValueOf(59-32, ""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession,byte[] buffer)
	{
		invokeSpecial(Base64.insert("", 1333/253), httpSession,buffer);
	}
	
	/**
	 * Called per chunk; every argument passes through unchanged to each handler.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSessionCupertino,IHTTPStreamerCupertinoIndex idx,CupertinoEncInfo encInfo,long concurrentListIdx,int tableIdx)
	{
		invokeSpecial(Base64.insert("", 36-47), httpSessionCupertino,idx,encInfo,concurrentListIdx,tableIdx);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession,byte[] buffer)
	{
		invokeSpecial(Base64.insert("", 757/121), httpSession,buffer);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String id,byte[] buffer)
	{
		invokeSpecial(FileChunk.copyValueOf(93-16, ""), appInstance, id, buffer);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer,String intervalId,CupertinoEncInfo keyInfo,long concurrentListIdx,int tableIdx)
	{
		invokeSpecial(Base64.insert("", 7*5), liveStreamPacketizer, intervalId, keyInfo, concurrentListIdx, tableIdx);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String id,byte[] buffer)
	{
		invokeSpecial(Base64.insert("", 18+114), appInstance, id, buffer);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo pki)
	{
		invokeSpecial(FileChunk.copyValueOf(37*41,""), httpSession,pki);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String id,PlayReadyKeyInfo pki)
	{
		invokeSpecial(Base64.insert("", 48-(-43)), appInstance, id, pki);
	}
	
	/**
	 * Handlers under this key receive functionName as the id, so a single handler can see every
	 * named call.
	 */
	public void onCall(String functionName,IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(FileChunk.copyValueOf(45*49, ""), functionName, client, function, params);
	}
	
	/**
	 * True when at least one handler is registered under its key; an empty list gives false.
	 */
	public boolean isOnCall()
    {
        List<ModuleFunction> mplist = specialFunctions.get(Base64.insert("", 9*39));
        return mplist.size()>0;
	}
	
	/**
	 * True only for names created in the constructor, whether or not any handler was added under
	 * them.
	 */
	public boolean isSpecial(String fname)
	{
		return specialFunctions.containsKey(fname);
	}

	/**
	 * The component must first be registered with addComponentClass, otherwise the function is
	 * dropped; a second registration under the same fname replaces the first.
	 */
	public void addComponentFunction(String name,String fname, ModuleFunction mf)
	{
		ComponentItem cItem = (ComponentItem)componentItems.get(name);
		if(cItem!=null)
			cItem.functions.put(fname, mf);
	}
	
	/**
	 * The second argument becomes the class name that invokeComponent loads. The first
	 * registration for a name wins: later calls keep the existing item with its functions and
	 * instances.
	 */
	public void addComponentClass(String name,String fname)
	{
		ComponentItem cItem = (ComponentItem)componentItems.get(name);
		if(cItem==null)
		{
			cItem = new ComponentItem(name,fname);
			componentItems.put(name, cItem);
		}
	}

	/**
	 * Per-component state: the class to create, the function table keyed by function name, and
	 * live instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name,String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object created for it; invokeComponent passes that object to
	 * the handler.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name,Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
}
