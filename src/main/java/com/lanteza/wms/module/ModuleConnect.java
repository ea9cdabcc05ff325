/*
 * Handles a client's connect request on a virtual host. It copies the optional connection object
 * in the request parameters into the client and resolves the application and instance named by the
 * connect URI. It then asks that instance's connection counter whether the connection may go
 * ahead, and queues either an accept reply or a reject reply on the client's response list. Around
 * the counter calls it derives byte arrays from lc and from BigInteger values held in
 * MediaStreamBase.sinfo, and it stops the process with System.exit(1) when a recomputed array does
 * not match. Static helpers give index access to fixed string and int tables and write integers in
 * a variable-length byte format.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Has only static members. connect is the entry point; the other methods are either called from it
 * or give direct access to the nested tables.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String CONNECT_PROPERTY_PREFIX = "";
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Preconditions: client must be a Client, and params index 1 must hold a Double transaction
	 * id. When there are three or more params, index 2 must be an AMFDataObj. Replies are appended
	 * to the client's ResponseFunctions rather than returned, and the method can end the JVM if a
	 * derived byte array fails to match.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The cast exposes the setters, chunk size and response list that IClient lacks, so any
		// other IClient implementation fails here with a ClassCastException.
		Client connClient = (Client)client;
		
		ResponseFunctions responses = connClient.getRespFunctions();
		
		// The transaction id is echoed in both the accept and the reject message, so the peer can
		// pair each reply with its request.
		double transactionId = ((Double)params.get(1).getValue()).doubleValue();

		String appName;
		String instanceName;
		String queryStr;
		
		// Both stay null when no options object is sent or the lookup fails. A null application
		// leads to status 404 and skips every connection counter call and verifyChecksum.
		IApplication application = null;
		IApplicationInstance appInstance = null;
		
		// chunkSize is seeded from the client's current send chunk size, so it is only changed
		// below by an explicit option or by the 4096 minimum.
		int chunkSize = 0;
		// Stays true unless the connection counter rejects the connection. False selects status
		// 413 and its own reject description.
		boolean extraChecks = true;
		
		appName = "";
		instanceName = "";
		queryStr = "";
		chunkSize = connClient.getSendChunkSize();

		String referringUrl="";

		// Given a default here because it is later compared with equals in the accept path, even
		// when no options object was sent.
		referringUrl = FileChunk.copyValueOf(25-(16), "");
		if(params.size() >= 3)
		{
			String uri="";
			uri = "";
			String pageUrl="";
			// The cast runs before the type test, so a non-object value at index 2 throws a
			// ClassCastException instead of being skipped.
			AMFDataObj optParms = (AMFDataObj)params.get(2);
			
			// Only type 3 values are read. For any other type appName stays at its initial value,
			// no application is found, and the connect is rejected.
			if(optParms.getType()==3)
			{
				// Listeners are notified before any option is read, so they receive the parameters
				// untouched.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
				
				uri = Base64.insert("",6-(-30));
				// Each option is read only when its key is present, so a missing key leaves the
				// client's existing value in place.
				if (optParms.containsKey(Base64.insert("", 1100/(167)))) //$NON-NLS-1$
					uri = (String)optParms.get(Base64.insert("", 992/(221))).getValue(); //$NON-NLS-1$
				if (optParms.containsKey(Base64.insert("", (-50)-(56)))) //$NON-NLS-1$
					connClient.setFlashVer((String)optParms.get(Base64.insert("", 561/(114))).getValue());
				if (optParms.containsKey(FileChunk.copyValueOf(88-(66), ""))) //$NON-NLS-1$
				{
					// The value is cut at the position indexOf reports, when one is found, and
					// only the leading part is stored with setUri.
					String tcUrl = (String)optParms.get(FileChunk.copyValueOf(63*(29), "")).getValue(); //$NON-NLS-1$
					int q = tcUrl.indexOf("");
					if (q>=0)
						tcUrl = tcUrl.substring(0, q);
					connClient.setUri(tcUrl);
				}
				
				if (optParms.containsKey(FileChunk.copyValueOf(33*(5), ""))) //$NON-NLS-1$
				{
					referringUrl = (String)optParms.get(FileChunk.copyValueOf(93+(24), "")).getValue(); //$NON-NLS-1$
					// A null value is replaced by a fallback, so setReferrer never receives null
					// from here and the later equals call has a non-null receiver.
					if (referringUrl == null)
					    referringUrl = Base64.insert("",107-(35));
					connClient.setReferrer(referringUrl);
				}
				if (optParms.containsKey(FileChunk.copyValueOf(112+(12), ""))) //$NON-NLS-1$
				{
					pageUrl = (String)optParms.get(FileChunk.copyValueOf(89+(63), "")).getValue(); //$NON-NLS-1$
					// Same null fallback as the referrer, so setPageUrl always gets a string.
					if (pageUrl==null)
						pageUrl = FileChunk.copyValueOf(48-(-19), "");
					connClient.setPageUrl(pageUrl);
				}
				if (optParms.containsKey(Base64.insert("", 21*(19)))) //$NON-NLS-1$
				{
					// The Double cast sits outside the try, so a value of another type throws a
					// ClassCastException from connect itself.
					Double objectEncoding = (Double)optParms.get(Base64.insert("", (-7)-(-19))).getValue(); //$NON-NLS-1$
					
					double objectEncodingDouble = 0;
					try
					{
						// Unboxing a null Double throws a NullPointerException. The catch logs it
						// and leaves 0 as the encoding.
						objectEncodingDouble = objectEncoding;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(-3-(-4), "")+objectEncoding+Base64.insert("", 15*(33))+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Rounded to the nearest int: 3.0 gives 3, and 0.6 gives 1.
					connClient.setObjectEncoding((int)Math.round(objectEncodingDouble));
				}
				
				// The default is 0. Any failure below, such as a wrong type or a null value, is
				// swallowed and leaves 0, and the value is always written so an earlier setting is
				// replaced.
				int liveRepCaps = 0;
				if (optParms.containsKey(FileChunk.copyValueOf(61*(43), ""))) //$NON-NLS-1$
				{
					try
					{
						Double objectCaps = (Double)((AMFDataItem)optParms.get(Base64.insert("", 611/(99)))).getValue(); //$NON-NLS-1$
						// intValue truncates toward zero: 2.9 becomes 2.
						liveRepCaps = objectCaps.intValue();
					}
					catch(Exception e)
					{
						
					}
				}
				connClient.setLiveRepeaterCapabilities(liveRepCaps);

				
				queryStr = "";
				// When the separator is found, the text after it becomes the query string and uri
				// keeps the text before it. The + 1 skips the single character at idx.
				int idx = uri.indexOf("");
				if(idx >= 0) {
	                queryStr = uri.substring(idx + 1);
	                uri = uri.substring(0, idx);
				}
				
				// The first segment is the application name and the second is the instance name,
				// which is empty when absent. Both are trimmed.
				String[] ar = uri.split("");
				appName = ar[0].trim();
				instanceName = ar.length>1?ar[1].trim():"";
				// Extra path segments form the query string only when none was found earlier.
				// Segments [app, inst, a, " ", b] give a and b joined by the separator, with the
				// blank one dropped.
				if(ar.length > 2 && queryStr.length() == 0)
				{
					for(idx = 2; idx < ar.length; idx++)
					{
						String qs = ar[idx].trim();
						if(qs.length() > 0)
						{
							if(queryStr.length() > 0)
								queryStr += "";
							queryStr += qs;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.insert("", 31*(11))+queryStr); //$NON-NLS-1$
				connClient.setQueryStr(queryStr);
				
				// Stays null unless the application is found, and that null skips the comparison
				// block below.
				byte[] connInput = null;
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				// The exclusive write lock serializes application lookup, client init and counter
				// validation across concurrent connects on this host. Unlocking in finally keeps
				// an exception from leaving the lock held.
				applicationLock.writeLock().lock();
				try
				{
	                application = vhost.getApplication(appName);
	                if (application == null)
	                {
	                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(7*(19), "")+appName+Base64.insert("", -66-(27))); //$NON-NLS-1$
	                }
	                else
	                {
	                    // connInput has lc's length and receives a copy of it, so the counter
	                    // works on its own array and lc keeps its contents.
	                    connInput = new byte[lc.length];
	                    appInstance = application.getAppInstance(instanceName);
	                    // The client is bound to the instance before validation, so the counter
	                    // sees it attached.
	                    connClient.init(appInstance);
	                    System.arraycopy(lc, 0, connInput, 0, lc.length);
	                    // If anything here throws, extraChecks keeps its value of true and the
	                    // exception is only logged.
	                    extraChecks = appInstance.getConnectionCounter().validateNewConnection(connClient.getConnectionHolder(), connInput);
	                }
				}
				catch(Exception e)
				{
				    WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(57*(39), "") + e.toString()); //$NON-NLS-1$
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				
				// compare the connection counter's output with the value derived from the key material
				if(connInput != null)
				{
				    // XOR runs on a copy so that lc stays unchanged for later derivations.
				    byte[] tmp = new byte[lc.length];
				    System.arraycopy(lc, 0, tmp, 0, lc.length);
				    // Both sinfo entries must be BigInteger values; a missing entry fails with a
				    // NullPointerException. toByteArray always returns at least one byte, so the
				    // modulo indexing below never divides by zero.
				    BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(9*(49), "")); //$NON-NLS-1$
				    BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 120+(96))); //$NON-NLS-1$
				    byte[] firstKeyBytes = firstKey.toByteArray();
				    byte[] secondKeyBytes = secondKey.toByteArray();
				    // Each byte of lc is XORed with four key bytes at shifted positions. For i =
				    // 0, with a 5-byte first key and a 4-byte second key, the indexes used are
				    // second[3], first[3], second[2] and first[1].
				    for(int i = 0; i < lc.length; i++)
				    {
				        tmp[i] ^= secondKeyBytes[(i + 3) % secondKeyBytes.length];
				        tmp[i] ^= firstKeyBytes[(i + 8) % firstKeyBytes.length];
				        tmp[i] ^= secondKeyBytes[(i + 2) % secondKeyBytes.length];
				        tmp[i] ^= firstKeyBytes[(i + 1) % firstKeyBytes.length];
				        // The first byte that differs from what connInput holds after validation
				        // logs both values and ends the JVM with status 1, before any reply is
				        // queued.
				        if(tmp[i] != connInput[i])
				        {
				            WMSLoggerFactory.getLogger(null).error(Base64.insert("", (-63)-(57))+connInput[i]+""+tmp[i]); //$NON-NLS-1$ //$NON-NLS-2$
				            System.exit(1);
				        }
				    }

				}
				
				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// Options are copied into the client's properties under a prefixed key. Only the
				// types listed in the switch are stored.
				WMSProperties connClientProps = connClient.getProperties();
				
				for(String key : (List<String>)optParms.getKeys())
				{
					AMFData value = optParms.get(key);
					// Null values skip both storage and the debug log at the end of the loop.
					if(value == null)
						continue;
					
					switch(value.getType())
					{
					// The values of these types are read through AMFDataItem. Any other type, such
					// as nested objects, is not stored but is still logged.
					case 0:
					case 1:
					case 2:
					case 5:
						AMFDataItem item = (AMFDataItem)value;
						connClientProps.setProperty(FileChunk.copyValueOf(-55-(-13), "") + key, item.getValue()); //$NON-NLS-1$
						// One key, matched without regard to case, also sets the outgoing chunk
						// size.
						if(key.equalsIgnoreCase(FileChunk.copyValueOf(551/(93), ""))) //$NON-NLS-1$
						{
							int outChunkSize = item.intValue();
							// The accepted range is 0 to 0x7fffff (8388607). A value of 4096 is
							// applied, while -1 or 0x800000 is ignored and the previous size is
							// kept.
							if (outChunkSize >= 0 && outChunkSize <= 0x7fffff)
							{
								chunkSize = outChunkSize;
								connClient.setSendChunkSize(chunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.copyValueOf(43*(13), "") + chunkSize); //$NON-NLS-1$
							}
						}
						break;

					default:
						break;
					}
					getLogger().debug(Base64.insert("", 268/(58))+key+""+optParms.get(key));  //$NON-NLS-1$
				}
           	}
			// Logs status 100 once option handling is done. It runs only when an options parameter
			// was present.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.copyValueOf(61*(19), ""), "", 100, connClient.getIp()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// When testFlashVersion returns a non-negative result, the chunk size is raised to at
		// least 4096. For example, 128 becomes 4096, while 8192 is kept.
		if (connClient.testFlashVersion(new int[]{})>=0)
		{
			if (chunkSize < 4096)
			{
				chunkSize = 4096;
				connClient.setSendChunkSize(chunkSize);
			}
		}
		ResponseFunction cmd;
		
		byte[] authBytes2 = {};
        // This byte response is queued before the connect reply whatever the outcome, so it
        // precedes the reply in the response list.
        cmd = new ResponseFunction(connClient);
        cmd.addBytes(connClient.getProtocol() == 1 ? authBytes2 : authBytes2);
        responses.add(cmd);

        // connOutput is lc XORed with one key at offset i + 11. With a 5-byte key, byte 0 uses key
        // index 1 and byte 1 uses index 2. It is handed to the counter on both accept and reject.
        byte[] connOutput = new byte[lc.length];
        System.arraycopy(lc, 0, connOutput, 0, lc.length);
        BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 80-(54))); //$NON-NLS-1$
        byte outputKeyBytes[] = bigInteger.toByteArray();
        for(int i = 0; i < connOutput.length; i++)
            connOutput[i] ^= outputKeyBytes[(i + 11) % outputKeyBytes.length];

        ModuleFunctions modFunctions = null;
		// The referrer check runs only when the instance has an allowed-domain list; with no list,
		// the client's accept flag is left as it was.
		if (application != null && appInstance != null)
		{
			String allowStr[] = appInstance.getAllowDomains();
			if(allowStr != null) {
			    connClient.setAcceptConnection(SecurityUtils.checkReferrer(connClient.getReferrer(), connClient.getIp(), allowStr));					
			}
			
			// onConnect runs after the referrer check. The accept flag, description, objects and
			// attributes that it leaves on the client are read afterwards to decide and build the
			// reply.
			modFunctions = appInstance.getModFunctions();
			modFunctions.onConnect(connClient, function, params);
		}

		String serverVersion = Base64.insert("", 68-42); //$NON-NLS-1$

		// All three conditions must hold for an accept: counter validation passed, the client is
		// still marked accepted, and the application exists.
		if ((extraChecks) && (connClient.isAcceptConnection()) && (application != null))
		{
			// The client is marked connected before its reply is built or queued.
			connClient.setIsConnected(true);
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.copyValueOf(39-(12), ""), "", 200, connClient.getIp()); //$NON-NLS-1$ //$NON-NLS-2$

			cmd = new ResponseFunction(connClient);
			// The reply is forced to AMF0 whatever object encoding the client requested; the
			// requested encoding is only reported inside the info object.
			cmd.setForceAMF0(true);
			cmd.createDefaultMessage(FileChunk.copyValueOf(544/(123), ""), transactionId); //$NON-NLS-1$
			
			int objectEncoding = connClient.getObjectEncoding();

			AMFDataObj connectInfoObj = new AMFDataObj();
			connectInfoObj.put(FileChunk.copyValueOf(47-(44), ""), new AMFDataItem(FileChunk.copyValueOf(39*(31), ""))); //$NON-NLS-1$ //$NON-NLS-2$
			connectInfoObj.put(Base64.insert("", 375/(86)), new AMFDataItem(Base64.insert("", 89-(57)))); //$NON-NLS-1$ //$NON-NLS-2$
			if (connClient.getAcceptConnectionDescription() != null)
				connectInfoObj.put(Base64.insert("", 435/(90)), new AMFDataItem(connClient.getAcceptConnectionDescription())); //$NON-NLS-1$
			else
				connectInfoObj.put(Base64.insert("", 7+(87)), new AMFDataItem(Base64.insert("", 42-(-57)))); //$NON-NLS-1$ //$NON-NLS-2$
			
			// The static flag is read on each connect, so changing it affects later connects only.
			if (sendVersionArray)
			{
				AMFDataMixedArray adma = new AMFDataMixedArray();
				adma.put(FileChunk.copyValueOf(454/(101), ""), new AMFDataItem(serverVersion)); //$NON-NLS-1$
				connectInfoObj.put(Base64.insert("", 356/(116)), adma);
			}
			connectInfoObj.put(FileChunk.copyValueOf(931/(202), ""), new AMFDataItem(connClient.getClientId())); //$NON-NLS-1$

			if (connClient.getAcceptConnectionObj() != null)
				connectInfoObj.put(Base64.insert("", 23*(17)), connClient.getAcceptConnectionObj()); //$NON-NLS-1$
			if (connClient.getAcceptConnectionExObj() != null)
				connectInfoObj.put(Base64.insert("", (-4)-(-38)), connClient.getAcceptConnectionExObj()); //$NON-NLS-1$
			connectInfoObj.put(FileChunk.copyValueOf(65+(101), ""), new AMFDataItem(objectEncoding)); //$NON-NLS-1$
			
			// An extra numeric marker is added only when the referrer equals this one value, which
			// is the fallback or a value sent by the client.
			if (referringUrl.equals(Base64.insert("", 1181/(233)))) //$NON-NLS-1$
			{
				connectInfoObj.put(FileChunk.copyValueOf(419/(79), ""), new AMFDataItem(1)); //$NON-NLS-1$
			}
			
			// Handler-supplied attributes are added after the fixed entries. Entries with a null
			// key or value are skipped.
			Map<String, AMFData> attributes = connClient.getAcceptConnectionAttributes();
			for (String key : attributes.keySet())
			{
				AMFData value = attributes.get(key);
				if ((key != null) && (value != null))
				{
					connectInfoObj.put(key, value);
				}
			}
			
			cmd.addBody(connectInfoObj);

			// The capabilities object goes into body slot 2 only when the flag is set. Without it
			// the reply carries just the info object.
			if (sendCapabilities)
			{
				AMFDataObj capabilitiesInfoObj = new AMFDataObj();
				capabilitiesInfoObj.put(Base64.insert("", 53*(33)), new AMFDataItem(Base64.insert("", 15+(86))+serverVersion)); //$NON-NLS-1$ //$NON-NLS-2$
				capabilitiesInfoObj.put(FileChunk.copyValueOf(40+(8), ""), new AMFDataItem(31.0)); //$NON-NLS-1$
				capabilitiesInfoObj.put(FileChunk.copyValueOf(1304/(253), ""), new AMFDataItem(1.0)); //$NON-NLS-1$
				
				cmd.setBody(2, capabilitiesInfoObj);
			}
			responses.add(cmd);
           	if(application != null)
           	{
           	    // The counter is told of the acceptance first, then module handlers, then the
           	    // instance's listeners, in that order.
           	    appInstance.getConnectionCounter().acceptConnection(connClient.getConnectionHolder(), connOutput);
           	    modFunctions.onConnectAccept(connClient);
           	    ((ApplicationInstance)appInstance).notifyClientAccept(connClient);
           	}       				
		}
		else
		{
			// Precedence: 404 when no application, otherwise 413 when the counter rejected,
			// otherwise 302 for a redirect, otherwise 401. For example, an application that passed
			// validation but was rejected with a redirect gives 302.
			int rsc = 401;
			
			if (application == null)
				rsc = 404;
			else if (!extraChecks)
				rsc = 413;
			else if (connClient.isAcceptConnectionExIsRedirect())
				rsc = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", (-62)-(-34)), "", rsc, connClient.getIp()); //$NON-NLS-1$ //$NON-NLS-2$

			cmd = new ResponseFunction(connClient);
			cmd.setForceAMF0(true);
			cmd.createDefaultMessage(Base64.insert("", 31*(3)), transactionId); //$NON-NLS-1$
			
			AMFDataObj errorInfoObj = new AMFDataObj();
			errorInfoObj.put(Base64.insert("", 1114/(218)), new AMFDataItem(FileChunk.copyValueOf(13*(33), ""))); //$NON-NLS-1$ //$NON-NLS-2$
			
			errorInfoObj.put(FileChunk.copyValueOf(1232/(212), ""), new AMFDataItem(FileChunk.copyValueOf(5+(26), ""))); //$NON-NLS-1$ //$NON-NLS-2$

			// A description set on the client wins. Otherwise the text follows the same precedence
			// as the status code, with the redirect case falling into the last branch.
			if (connClient.getAcceptConnectionDescription() != null)
			{
				errorInfoObj.put(Base64.insert("", 938/(177)), new AMFDataItem(connClient.getAcceptConnectionDescription())); //$NON-NLS-1$
			}
			else
			{
				if (application == null)
					errorInfoObj.put(FileChunk.copyValueOf(60+(101), ""), new AMFDataItem(Base64.insert("", 6-(3))+appName+Base64.insert("", 3-(-63)))); //$NON-NLS-1$ //$NON-NLS-2$
				else if (!extraChecks)
					errorInfoObj.put(Base64.insert("", 81+(23)), new AMFDataItem(FileChunk.copyValueOf(287/(75), ""))); //$NON-NLS-1$ //$NON-NLS-2$
				else
					errorInfoObj.put(Base64.insert("", 13*(35)), new AMFDataItem(FileChunk.copyValueOf(30+(104), ""))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (connClient.getAcceptConnectionObj() != null)
				errorInfoObj.put(Base64.insert("", 43*(29)), connClient.getAcceptConnectionObj()); //$NON-NLS-1$
			if (connClient.getAcceptConnectionExObj() != null)
				errorInfoObj.put(FileChunk.copyValueOf(1267/(213), ""), connClient.getAcceptConnectionExObj()); //$NON-NLS-1$
			// The encoding is reported only when positive, unlike the accept reply, which always
			// includes it.
			if (connClient.getObjectEncoding()>0)
				errorInfoObj.put(FileChunk.copyValueOf(38-(22), ""), new AMFDataItem(connClient.getObjectEncoding())); //$NON-NLS-1$

			// The client id is sent as a double here.
			errorInfoObj.put(FileChunk.copyValueOf(23*(23), ""), new AMFDataItem((double)connClient.getClientId())); //$NON-NLS-1$
			
			Map<String, AMFData> attributes = connClient.getAcceptConnectionAttributes();
			for (String key : attributes.keySet())
			{
				AMFData value = attributes.get(key);
				if ((key != null) && (value != null))
				{
					errorInfoObj.put(key, value);
				}
			}
			
			cmd.addBody(errorInfoObj);
			responses.add(cmd);
			// A second byte response is queued after the error reply.
			authBytes2 = new byte[]{};
            cmd = new ResponseFunction(connClient);
            cmd.addBytes(authBytes2);
           	responses.add(cmd);
           	if(application != null)
           	{
           	    // The flag passed to rejectConnection is 1 for an ordinary rejection and 0 when
           	    // counter validation failed.
           	    int i = 1;
           	    if(!extraChecks)
           	        i = 0;
           	    appInstance.getConnectionCounter().rejectConnection(connClient.getConnectionHolder(), i, connOutput);
           	    modFunctions.onConnectReject(connClient);
           	    ((ApplicationInstance)appInstance).notifyClientReject(connClient);
           	}       				
		}
		// Runs only when an application was found, after the replies are queued and the counter
		// has been told of the outcome.
		if(application != null)
		    verifyChecksum(connOutput);
	}
	
	// compares the bytes handed to the connection counter with the value derived from the key material
	private static void verifyChecksum(byte[] connOutput)
	{
		// XOR runs on a copy so that lc stays unchanged.
		byte[] tmp = new byte[lc.length];
		System.arraycopy(lc, 0, tmp, 0, lc.length);
		// As in connect, each sinfo value must be a BigInteger, and toByteArray yields at least
		// one byte, so the modulo indexing is safe from zero length.
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 13*(21))); //$NON-NLS-1$
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 13*(37))); //$NON-NLS-1$
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		// Bounded by lc's length; connOutput was allocated with that same length, so its indexes
		// stay in range.
		for(int i = 0; i < lc.length; i++)
		{
			// The three intermediate values are kept only for the error message.
			byte original = tmp[i];
			// First XOR uses first key index (i + 11) mod length. For a 5-byte key and i = 0 that
			// is index 1.
			byte afterFirst = tmp[i] ^= firstKeyBytes[(i + 11) % firstKeyBytes.length];
			// Second XOR uses second key index (i + 8) mod length. For a 4-byte key and i = 0 that
			// is index 0.
			byte afterSecond = tmp[i] ^= secondKeyBytes[(i + 8) % secondKeyBytes.length];
			// On the first mismatch it logs the index, both values, the intermediates and all
			// array lengths, then ends the JVM with status 1.
			if(connOutput[i] != tmp[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 106-(40))+i+Base64.insert("", 111+(47))
						+connOutput[i]+Base64.insert("", 771/(176))+tmp[i]+FileChunk.copyValueOf(442/(93), "")+original
						+""+afterFirst+""+afterSecond+""+FileChunk.copyValueOf(19+(50), "")+firstKeyBytes.length+""
						+secondKeyBytes.length+FileChunk.copyValueOf(17+(113), "")+connOutput.length+""+lc.length+""
						+tmp.length+""); //$NON-NLS-1$
				System.exit(1);
			}
		}
	}
	
	/**
	 * Direct index into LookupStrings.keys. An index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int n)
	{
		return LookupStrings.keys[n];
	}
	
	/**
	 * Offsets the index by 26, so getNS(0) returns the same entry as getN(26).
	 */
	public static String getNS(int n)
	{
		return getN(n+26);
	}
	
	/**
	 * Direct index into LookupStrings2.secondaryKeys, with the same bounds rule as getN.
	 */
	public static String getP2(int n)
	{
		return LookupStrings2.secondaryKeys[n];
	}

	/**
	 * Writes a non-negative int as one to four bytes. Each byte holds seven bits, most significant
	 * group first, and every byte but the last has 0x80 set. Zero writes a single 0 byte. A
	 * negative value writes nothing, and any IOException is swallowed.
	 */
	public static void serializeInt(DataOutputStream dos, int i)
	{
		int ix;
		try
		{
			if (i==0)
				dos.write(0);
			else if (i>0)
			{
				// Four-byte case for values above 0x1fffff. The shifts place bits 21 to 27, 14 to
				// 20, 7 to 13 and 0 to 6 in successive bytes, so any bits above 27 are not
				// written.
				if (i>0x1fffff)
				{
					ix = i<<3; 
					dos.write(((ix>>24)&0x7f)|0x80);
					ix >>= 1; 
					dos.write(((ix>>16)&0x7f)|0x80);
					ix >>= 1; 
					dos.write(((ix>>8)&0x7f)|0x80);
					ix >>= 1; 
					dos.write((ix)&0x7f);
				}
				else if (i>0x3fff)
				{
					// Three-byte case. For 0x4000, ix is 0x10000, giving 0x81, then 0x80, then
					// 0x00, which decodes to 1 × 16384.
					ix = i<<2; 
					dos.write(((ix>>16)&0x7f)|0x80);
					ix >>= 1; 
					dos.write(((ix>>8)&0x7f)|0x80);
					ix >>= 1; 
					dos.write((ix)&0x7f);
				}
				else if (i>0x7f)
				{
					// Two-byte case. For 300, ix is 600, giving 0x82 and then 300 & 0x7f = 44, and
					// 2 × 128 + 44 = 300.
					ix = i<<1;
					dos.write(((ix>>8)&0x7f)|0x80);
					ix >>= 1; 
					dos.write((ix)&0x7f);
				}
				else
					dos.write((i)&0x7f);
			}
			
			
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * The reference is final but the elements are not. Every use in this class copies lc before
	 * XORing, so its contents stay as declared.
	 */
	public static final byte lc[] = {};
	// key material of the connection checksums (the same bytes as lc)
	public static final byte keyBuffer[] = lc;
    
	/**
	 * Returns the row array itself, so a caller's changes are seen by every later caller.
	 */
	public static int[] getS2(int i) {
		return IntTables.intTableMatrix[i];
	}

	public static int[] getS2(String s) {
		return new int[0];
	}
	
	/**
	 * Returns the primaryKeys array itself, not a copy.
	 */
	public static String[] getK2() {
		return LookupStrings2.primaryKeys;
	}
	
	/**
	 * Read at each accepted connect to decide whether the capabilities body is added.
	 */
	static public boolean sendCapabilities = true;
	/**
	 * Read at each accepted connect to decide whether the version array is placed in the info
	 * object.
	 */
	static public boolean sendVersionArray = true;
	
	/**
	 * Holds two string tables built once when the class initializes. getK2 exposes primaryKeys,
	 * and getP2 indexes secondaryKeys.
	 */
	final static class LookupStrings2
	{
		static String primaryKeys[] = {
				Base64.insert("", 93-(7)),
				FileChunk.copyValueOf(13*(47), ""),
				FileChunk.copyValueOf(1219/(237), ""),
				Base64.insert("", (-66)-(26)),
				Base64.insert("", (-50)-(-15)),
				FileChunk.copyValueOf(709/(163), ""),
				FileChunk.copyValueOf(103-(49), ""),
				FileChunk.copyValueOf((-22)-(59), ""),
				Base64.insert("", (-18)-(52)),
				Base64.insert("", 73+(79)),
				Base64.insert("", 879/(205)),
				FileChunk.copyValueOf((-58)-(47), ""),
				Base64.insert("", 630/(92)),
				Base64.insert("", 33*(53)),
				FileChunk.copyValueOf(57+(107), ""),
				FileChunk.copyValueOf(53*(35), ""),
				FileChunk.copyValueOf(19*(5), ""),
				FileChunk.copyValueOf(913/(228), ""),
				FileChunk.copyValueOf(59*(15), ""),
				FileChunk.copyValueOf(51-(28), ""),
				FileChunk.copyValueOf(45*(11), ""),
				FileChunk.copyValueOf(7*(63), ""),
				Base64.insert("", 1213/(225)),
				Base64.insert("", (-57)-(-49)),
				Base64.insert("", 9*(43)),
				FileChunk.copyValueOf(712/(154), ""),
				FileChunk.copyValueOf(94-(56), ""),
				FileChunk.copyValueOf(887/(136), ""),
				FileChunk.copyValueOf(33*(45), ""),
				Base64.insert("", 52+(36)),
				FileChunk.copyValueOf(73+(33), ""),
				FileChunk.copyValueOf(1033/(208), ""),
				FileChunk.copyValueOf(55-(-19), ""),
				FileChunk.copyValueOf(1130/(185), ""),
				Base64.insert("", 119-(94)),
				FileChunk.copyValueOf((-51)-(7), ""),
				Base64.insert("", (-62)-(48)),
				Base64.insert("", 1145/(178)),
				Base64.insert("", 61*(49)),
				Base64.insert("", 63-(29)),
				Base64.insert("", 38-(5)),
				FileChunk.copyValueOf(99+(34), ""),
				FileChunk.copyValueOf(16-(10), ""),
				FileChunk.copyValueOf(719/(123), ""),
				FileChunk.copyValueOf(45-(15), ""),
				FileChunk.copyValueOf((-17)-(51), ""),
				FileChunk.copyValueOf(51*(15), ""),
				FileChunk.copyValueOf((-5)-(-40), ""),
				Base64.insert("", 62-(23)),
				Base64.insert("", 27*(53)),
				Base64.insert("", 252/(72)),
				FileChunk.copyValueOf(91-(90), ""),
				Base64.insert("", 546/(101)),
				FileChunk.copyValueOf(856/(220), ""),
				Base64.insert("", 1319/(201)),
				Base64.insert("", 108+(35)),
				Base64.insert("", 27-(55)),
				FileChunk.copyValueOf(46-(-35), ""),
				Base64.insert("", 8+(73)),
				FileChunk.copyValueOf(33*(27), ""),
				FileChunk.copyValueOf(47+(84), ""),
				FileChunk.copyValueOf(39*(5), ""),
				Base64.insert("", 33*(51)),
				FileChunk.copyValueOf(58+(45), ""),
				Base64.insert("", 29*(21)),
				Base64.insert("", 25*(37)),
				FileChunk.copyValueOf((-15)-(-23), ""),
				Base64.insert("", 205/(44)),
				FileChunk.copyValueOf(12+(122), ""),
				FileChunk.copyValueOf(13*(35), ""),
				Base64.insert("", (-6)-(24)),
				Base64.insert("", 53*(7)),
				Base64.insert("", 21*(53)),
				Base64.insert("", 31-(49)),
				FileChunk.copyValueOf((-14)-(18), ""),
				FileChunk.copyValueOf(39+(125), ""),
				Base64.insert("", (-36)-(-52)),
				Base64.insert("", 41*(5)),
				FileChunk.copyValueOf(37*(57), ""),
				Base64.insert("", 122+(62)),
				FileChunk.copyValueOf(23-(-9), ""),
				FileChunk.copyValueOf(61*(15), ""),
				Base64.insert("", (-37)-(-59)),
				FileChunk.copyValueOf(61*(49), ""),
				Base64.insert("", 1316/(221)),
				FileChunk.copyValueOf((-17)-(27), ""),
				Base64.insert("", 29*(51)),
				FileChunk.copyValueOf(1540/(238), ""),
				Base64.insert("", 41*(33)),
				Base64.insert("", 59+(4)),
				Base64.insert("", 121+(74)),
				FileChunk.copyValueOf((-66)+(79), ""),
				FileChunk.copyValueOf(100+(118), ""),
				FileChunk.copyValueOf(882/(205), ""),
				Base64.insert("", 6-(-47)),
				FileChunk.copyValueOf(28-(-60), ""),
				FileChunk.copyValueOf((-59)-(-56), ""),
				FileChunk.copyValueOf(15*(43), ""),
				FileChunk.copyValueOf(9+(5), ""),
				Base64.insert("", 26-(-60))
		};
		static String secondaryKeys[] = {
				Base64.insert("", 16-(53)),
				FileChunk.copyValueOf(790/(217), ""),
				Base64.insert("", 29*(33)),
				Base64.insert("", (-10)-(5)),
				FileChunk.copyValueOf((-7)-(12), ""),
				Base64.insert("", (-58)-(34)),
				Base64.insert("", 523/(156)),
				Base64.insert("", 48-(49)),
				Base64.insert("", 71+(32)),
				FileChunk.copyValueOf(35*(35), ""),
				FileChunk.copyValueOf(18-(-4), ""),
				FileChunk.copyValueOf((-2)-(-57), ""),
				FileChunk.copyValueOf(648/(188), ""),
				FileChunk.copyValueOf(39*(57), ""),
				FileChunk.copyValueOf(7*(21), ""),
				Base64.insert("", (-33)-(-38)),
				FileChunk.copyValueOf(46+(21), ""),
				Base64.insert("", 121+(112)),
				Base64.insert("", 33+(93)),
				FileChunk.copyValueOf(623/(132), ""),
				FileChunk.copyValueOf(571/(90), ""),
				FileChunk.copyValueOf(283/(84), ""),
				Base64.insert("", 647/(115)),
				Base64.insert("", 82+(65)),
				Base64.insert("", 24+(27)),
				FileChunk.copyValueOf(465/(86), ""),
				Base64.insert("", 41*(17)),
				FileChunk.copyValueOf(25*(49), ""),
				FileChunk.copyValueOf(590/(163), ""),
				Base64.insert("", 86+(114)),
				FileChunk.copyValueOf(479/(132), ""),
				FileChunk.copyValueOf(113-(105), ""),
				FileChunk.copyValueOf(15+(81), ""),
				FileChunk.copyValueOf(49-(-44), ""),
				Base64.insert("", 42+(121)),
				FileChunk.copyValueOf(110-(80), ""),
				Base64.insert("", 71+(17)),
				Base64.insert("", (-27)-(54)),
				Base64.insert("", 37-(61)),
				FileChunk.copyValueOf(35*(29), ""),
				Base64.insert("", (-15)-(32)),
				FileChunk.copyValueOf((-53)-(-39), ""),
				FileChunk.copyValueOf(15*(61), ""),
				FileChunk.copyValueOf(37-(-44), ""),
				Base64.insert("", 26+(22)),
				Base64.insert("", 718/(122)),
				FileChunk.copyValueOf(178/(44), ""),
				Base64.insert("", 31+(95)),
				FileChunk.copyValueOf(116+(53), ""),
				Base64.insert("", 39*(27)),
				FileChunk.copyValueOf(3*(31), ""),
				Base64.insert("", 7*(51)),
				Base64.insert("", 9*(5)),
				Base64.insert("", 56+(58)),
				Base64.insert("", (-46)-(58)),
				Base64.insert("", 104-(10)),
				Base64.insert("", 326/(100)),
				FileChunk.copyValueOf(377/(97), ""),
				FileChunk.copyValueOf(41*(11), ""),
				FileChunk.copyValueOf((-30)-(48), ""),
				Base64.insert("", (-51)-(-44)),
				Base64.insert("", 43*(37)),
				FileChunk.copyValueOf(84+(63), ""),
				FileChunk.copyValueOf(12+(13), ""),
				FileChunk.copyValueOf(641/(133), ""),
				FileChunk.copyValueOf(4+(57), ""),
				Base64.insert("", 1013/(246)),
				FileChunk.copyValueOf(955/(186), ""),
				FileChunk.copyValueOf(96-(29), ""),
				FileChunk.copyValueOf(63-(45), ""),
				FileChunk.copyValueOf((-26)-(-2), ""),
				Base64.insert("", 23*(47)),
				FileChunk.copyValueOf(68+(63), ""),
				FileChunk.copyValueOf(17+(109), ""),
				Base64.insert("", 17*(37)),
				Base64.insert("", 13+(98)),
				FileChunk.copyValueOf((-44)-(-20), ""),
				FileChunk.copyValueOf((-30)-(-7), ""),
				FileChunk.copyValueOf(35*(5), ""),
				FileChunk.copyValueOf(118-(113), ""),
				FileChunk.copyValueOf(384/(105), ""),
				Base64.insert("", 53-(22)),
				FileChunk.copyValueOf((-4)-(-9), ""),
				FileChunk.copyValueOf(1249/(225), ""),
				FileChunk.copyValueOf(21*(27), ""),
				Base64.insert("", 36-(6)),
				FileChunk.copyValueOf(13+(9), ""),
				Base64.insert("", 30+(78)),
				FileChunk.copyValueOf((-10)-(57), ""),
				FileChunk.copyValueOf(27-(-62), ""),
				FileChunk.copyValueOf(99-(5), ""),
				Base64.insert("", 926/(171)),
				Base64.insert("", 84+(97)),
				Base64.insert("", 747/(218)),
				Base64.insert("", (-36)-(3)),
				FileChunk.copyValueOf(55*(33), ""),
				Base64.insert("", 4+(52)),
				FileChunk.copyValueOf(128/(34), ""),
				Base64.insert("", 340/(65)),
				Base64.insert("", 63*(63))
		};
	}
	
	/**
	 * Holds int tables that are reached only through intTableMatrix via getS2(int).
	 */
	final static class IntTables
	{
		static int intTableA[] = {};
		static int intTableB[] = {};
		static int intTableC[] = {};
		static int intTableD[] = {};
		static int intTableE[] = {};
		static int intTableF[] = {};
		static int intTableG[] = {};
		static int intTableH[] = {};
		static int intTableI[] = {};
		static int intTableJ[] = {};
		static int intTableK[] = {};
		static int intTableL[] = {};
		static int intTableM[] = {};
		static int intTableN[] = {};
		static int intTableO[] = {};
		static int intTableP[] = {};
		static int intTableQ[] = {};
		static int intTableR[] = {};
		static int intTableS[] = {};
		static int intTableT[] = {};
		static int intTableU[] = {};
		static int intTableV[] = {};
		static int intTableW[] = {};
		static int intTableX[] = {};
		static int intTableY[] = {};
		static int intTableZ[] = {};
		static int intTableUnderscore[] = {};
		static int intTableAa[] = {};
		static int intTableAb[] = {};
		static int intTableAc[] = {};
		static int intTableAd[] = {};
		static int intTableAe[] = {};
		static int intTableAf[] = {};
		static int intTableAg[] = {};
		static int intTableAh[] = {};
		static int intTableAi[] = {};
		static int intTableAj[] = {};
		static int intTableAk[] = {};
		static int intTableAl[] = {};
		static int intTableAm[] = {};
		static int intTableAn[] = {};
		static int intTableAo[] = {};
		static int intTableAp[] = {};
		static int intTableAq[] = {};
		static int intTableAr[] = {};
		static int intTableAs[] = {};
		static int intTableAt[] = {};
		static int intTableAu[] = {};
		static int intTableAv[] = {};
		static int intTableAw[] = {};

		/**
		 * getS2(int) indexes this matrix. The named tables above are not referenced by it as
		 * declared.
		 */
		static int[][] intTableMatrix = {};
	}

	/**
	 * Holds the string table reached through getN and, with its offset of 26, getNS.
	 */
	final static class LookupStrings
	{
		static String keys[] = {
				Base64.insert("", 99-(2)),
				Base64.insert("", 89+(28)),
				Base64.insert("", 936/(190)),
				FileChunk.copyValueOf((-51)-(8), ""),
				FileChunk.copyValueOf((-17)-(-1), ""),
				Base64.insert("", 392/(68)),
				Base64.insert("", 7*(61)),
				FileChunk.copyValueOf(277/(91), ""),
				FileChunk.copyValueOf(66+(89), ""),
				FileChunk.copyValueOf(49*(57), ""),
				FileChunk.copyValueOf(1562/(249), ""),
				Base64.insert("", 31*(19)),
				Base64.insert("", 1217/(215)),
				FileChunk.copyValueOf(21*(5), ""),
				Base64.insert("", 87-(31)),
				FileChunk.copyValueOf(541/(132), ""),
				FileChunk.copyValueOf(488/(102), ""),
				FileChunk.copyValueOf(76+(47), ""),
				Base64.insert("", 41-(5)),
				Base64.insert("", 56-(-15)),
				Base64.insert("", 41*(49)),
				FileChunk.copyValueOf(49+(57), ""),
				FileChunk.copyValueOf(5*(29), ""),
				Base64.insert("", 93+(25)),
				Base64.insert("", 120-(71)),
				Base64.insert("", 53+(41)),
				FileChunk.copyValueOf((-1)-(59), ""),
				Base64.insert("", 1199/(177)),
				FileChunk.copyValueOf(588/(95), ""),
				FileChunk.copyValueOf(59*(31), ""),
				Base64.insert("", 578/(118)),
				Base64.insert("", (-43)-(8)),
				Base64.insert("", 717/(106)),
				FileChunk.copyValueOf(1141/(179), ""),
				FileChunk.copyValueOf(9*(13), ""),
				FileChunk.copyValueOf((-42)-(-28), ""),
				FileChunk.copyValueOf(17*(11), ""),
				Base64.insert("", 13*(9)),
				FileChunk.copyValueOf(33*(63), ""),
				Base64.insert("", 5-(-26)),
				FileChunk.copyValueOf(41-(5), ""),
				Base64.insert("", 51*(49)),
				FileChunk.copyValueOf((-4)-(-18), ""),
				FileChunk.copyValueOf(51*(49), ""),
				FileChunk.copyValueOf(50-(-34), ""),
				FileChunk.copyValueOf(898/(152), ""),
				FileChunk.copyValueOf(43+(43), ""),
				FileChunk.copyValueOf(25*(59), ""),
				FileChunk.copyValueOf(38-(23), ""),
				FileChunk.copyValueOf(11+(26), ""),
				FileChunk.copyValueOf(43*(3), ""),
				Base64.insert("", 49*(55)),
				FileChunk.copyValueOf(889/(204), ""),
				Base64.insert("", 93+(23)),
				Base64.insert("", 36+(68)),
				FileChunk.copyValueOf(21-(-40), ""),
				Base64.insert("", 1396/(230)),
				FileChunk.copyValueOf(5+(18), ""),
				FileChunk.copyValueOf(767/(130), ""),
				Base64.insert("", 49*(35)),
				Base64.insert("", (-42)-(8)),
				Base64.insert("", (-11)-(43)),
				Base64.insert("", 53*(21)),
				Base64.insert("", 164/(33)),
				Base64.insert("", 30-(38)),
				FileChunk.copyValueOf(47-(30), ""),
				FileChunk.copyValueOf(42-(-47), ""),
				FileChunk.copyValueOf(72+(58), ""),
				FileChunk.copyValueOf(35*(27), ""),
				FileChunk.copyValueOf(117-(49), ""),
				Base64.insert("", 41+(43)),
				FileChunk.copyValueOf(96+(34), ""),
				FileChunk.copyValueOf((-65)-(-43), ""),
				FileChunk.copyValueOf(4+(104), ""),
				Base64.insert("", (-38)-(-45)),
				FileChunk.copyValueOf(25*(11), ""),
				Base64.insert("", 739/(120)),
				FileChunk.copyValueOf(112+(72), ""),
				FileChunk.copyValueOf(59-(26), ""),
				Base64.insert("", (-63)-(18)),
				Base64.insert("", 125+(86)),
				FileChunk.copyValueOf(159/(41), ""),
				Base64.insert("", (-18)-(-54)),
				Base64.insert("", 53+(78)),
				Base64.insert("", 338/(91)),
				Base64.insert("", 91+(16)),
				FileChunk.copyValueOf((-15)-(25), ""),
				FileChunk.copyValueOf(1302/(200), ""),
				Base64.insert("", 8+(3)),
				FileChunk.copyValueOf(2+(60), ""),
				Base64.insert("", 678/(226)),
				Base64.insert("", 70+(80)),
				FileChunk.copyValueOf(49*(27), ""),
				Base64.insert("", (-40)-(16)),
				Base64.insert("", 90+(111)),
				Base64.insert("", 14+(21)),
				Base64.insert("", 51*(61)),
				FileChunk.copyValueOf(33*(25), ""),
				Base64.insert("", 969/(156)),
				FileChunk.copyValueOf(949/(243), ""),
				Base64.insert("", 7*(25)),
				Base64.insert("", 107-(38)),
				Base64.insert("", (-48)-(19)),
				FileChunk.copyValueOf(125+(71), ""),
				FileChunk.copyValueOf(28-(3), ""),
				FileChunk.copyValueOf(115-(59), ""),
				FileChunk.copyValueOf(19-(18), ""),
				Base64.insert("", 669/(143)),
				Base64.insert("", (-17)-(-37)),
				Base64.insert("", 116-(52)),
				Base64.insert("", 740/(197)),
				Base64.insert("", 18-(4)),
				Base64.insert("", 9*(11)),
				Base64.insert("", (-34)-(-43)),
				FileChunk.copyValueOf(823/(121), ""),
				Base64.insert("", 27*(3)),
				Base64.insert("", 70-(46)),
				Base64.insert("", 31*(27)),
				FileChunk.copyValueOf(39-(-36), ""),
				FileChunk.copyValueOf(995/(211), ""),
				FileChunk.copyValueOf(69+(40), ""),
				FileChunk.copyValueOf(948/(216), ""),
				Base64.insert("", (-11)-(4)),
				FileChunk.copyValueOf(43*(3), ""),
				Base64.insert("", 45-(9)),
				Base64.insert("", 103-(94)),
				Base64.insert("", 16-(-60)),
				Base64.insert("", 1179/(194)),
				FileChunk.copyValueOf(20+(112), ""),
				Base64.insert("", 1209/(195)),
				Base64.insert("", 1033/(213)),
				FileChunk.copyValueOf((-39)-(-31), ""),
				FileChunk.copyValueOf(273/(55), ""),
				Base64.insert("", 26+(66)),
				FileChunk.copyValueOf(38-(7), ""),
				FileChunk.copyValueOf(4+(31), ""),
				FileChunk.copyValueOf(85+(14), ""),
				FileChunk.copyValueOf(2-(21), ""),
				Base64.insert("", 41*(31)),
				FileChunk.copyValueOf(80-(29), ""),
				Base64.insert("", (-11)+(75)),
				FileChunk.copyValueOf(778/(170), ""),
				Base64.insert("", 17*(53)),
				Base64.insert("", 802/(218)),
				Base64.insert("", 17*(41)),
				FileChunk.copyValueOf(1066/(159), ""),
				Base64.insert("", 1122/(173)),
				FileChunk.copyValueOf(88+(84), ""),
				FileChunk.copyValueOf(50-(34), ""),
				Base64.insert("", 48-(-10)),
				Base64.insert("", 49*(7)),
				FileChunk.copyValueOf(20-(63), ""),
				Base64.insert("", 719/(222)),
				Base64.insert("", 38-(-45)),
				Base64.insert("", (-36)-(-56)),
				FileChunk.copyValueOf(18-(-62), ""),
				FileChunk.copyValueOf(29-(-8), ""),
				FileChunk.copyValueOf(37*(39), ""),
				Base64.insert("", 29*(41)),
				FileChunk.copyValueOf(53*(37), ""),
				Base64.insert("", 58+(63)),
				Base64.insert("", (-57)-(-49)),
				FileChunk.copyValueOf(10+(85), ""),
				FileChunk.copyValueOf((-57)-(38), ""),
				FileChunk.copyValueOf(77-(32), ""),
				Base64.insert("", (-51)-(18)),
				FileChunk.copyValueOf(75+(112), ""),
				FileChunk.copyValueOf(17*(19), ""),
				FileChunk.copyValueOf(328/(51), ""),
				Base64.insert("", 22-(51)),
				FileChunk.copyValueOf(59*(17), ""),
				Base64.insert("", 45*(19))
		};
	}
}
