package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Static helpers for module handlers: they read invoke parameters out of an AMFDataList and queue
 * replies on the client.
 */
public abstract class ModuleBase
{
	/**
	 * Index 0 holds the method name and index 1 the transaction id (see sendResult). User
	 * parameters start at 3, so PARAM1 is 3 and PARAM10 is 12.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1=3;
	public static final int PARAM2=4;
	public static final int PARAM3=5;
	public static final int PARAM4=6;
	public static final int PARAM5=7;
	public static final int PARAM6=8;
	public static final int PARAM7=9;
	public static final int PARAM8=10;
	public static final int PARAM9=11;
	public static final int PARAM10=12;

	/**
	 * Callback lists carry no method-name or transaction slots, so their first user parameter sits
	 * at index 1.
	 */
	public static final int CALLBACK_PARAM1=1;
	public static final int CALLBACK_PARAM2=2;
	public static final int CALLBACK_PARAM3=3;
	public static final int CALLBACK_PARAM4=4;
	public static final int CALLBACK_PARAM5=5;
	public static final int CALLBACK_PARAM6=6;
	public static final int CALLBACK_PARAM7=7;
	public static final int CALLBACK_PARAM8=8;
	public static final int CALLBACK_PARAM9=9;
	public static final int CALLBACK_PARAM10=10;

	public static final String PLAYTRANSITIONSTR_APPEND="";
	public static final String PLAYTRANSITIONSTR_RESET="";
	public static final String PLAYTRANSITIONSTR_STOP="";
	public static final String PLAYTRANSITIONSTR_SWAP="";
	public static final String PLAYTRANSITIONSTR_SWITCH="";
	public static final String PLAYTRANSITIONSTR_UNKNOWN="";
    
	/**
	 * These codes are not contiguous: 4 to 9 and 11 are unassigned, so don't treat them as a
	 * range.
	 */
	public static final int PLAYTRANSITION_APPEND=0;
	public static final int PLAYTRANSITION_RESET=1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE=2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE=3;

	public static final int PLAYTRANSITION_STOP=10;
	public static final int PLAYTRANSITION_SWAP=12;
	public static final int PLAYTRANSITION_SWITCH=13;

	public static final int PLAYTRANSITION_UNKNOWN=14;


	/**
	 * Counts only user parameters. A list of 5 entries gives 2, and a list shorter than 3 gives a
	 * negative count.
	 */
	protected static int getParamCount(AMFDataList list)
	{
		return (list.size()-3);
	}

	/**
	 * A callback list of 4 entries gives 3 parameters.
	 */
	protected static int getCallbackParamCount(AMFDataList list)
	{
		return (list.size()-1);
	}

	/**
	 * Falls back to type 5 both past the end of the list and for a null entry.
	 */
	protected static int getParamType(AMFDataList list, int param)
	{
		int type = 5;
		if(list.size()>param)
		{
			AMFData amfData = list.get(param);
			if(amfData != null)
				type = amfData.getType();
		}
		return type;
	}

	/**
	 * Returns the item at the specified position in this list.
	 * 
	 * @return the AMFData object at the specified position in this list
	 */
	protected static AMFData getParam(AMFDataList list, int param)
	{
		// Past the end this returns null rather than throwing.
		AMFData retval = null;
		if(list.size() > param)
			retval = list.get(param);
		return retval;
	}

	/**
	 * Returns the item at the specified position in this list.
	 * 
	 * @return the AMFDataMixedArray object at the specified position in this list
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList list, int param)
	{
		AMFDataMixedArray retval = null;
		// Past the end this returns null; an entry of another AMF type throws ClassCastException
		// here.
		if(list.size() > param)
			retval = (AMFDataMixedArray)list.get(param);
		return retval;
	}

	/**
	 * Returns an AMFDataObj at the specified position in this list.
	 * 
	 * @return the AMFDataObj at the specified position in this list
	 */
	protected static AMFDataObj getParamObj(AMFDataList list, int param)
	{
		AMFDataObj retval = null;
		// Past the end this returns null; an entry of another AMF type throws ClassCastException.
		if(list.size() > param)
			retval = (AMFDataObj)list.get(param);
		return retval;
	}

	/**
	 * Returns a String at the specified position in this list.
	 * 
	 * @return a string value at the specified position in this list or null if this value was not of the requested type
	 */
	protected static String getParamString(AMFDataList list, int param)
	{
		return getParamString(list, param, null);
	}

	/**
	 * Returns a String at the specified position in this list.
	 * 
	 * @return a string value at the specified position in this list or the specified default value if this value was not of the requested type
	 */
	protected static String getParamString(AMFDataList list, int param, String defaultValue)
	{
		String retval = defaultValue;
		if(list.size() > param)
		{
			AMFData v = list.get(param);
			// Only a string entry replaces the default, and an AMF null entry returns null even
			// when a default was given. Any other type keeps the default.
			if(v.getType() == AMFData.DATA_TYPE_STRING)
			{
				retval = (String)v.getValue();
			}
			else if(v.getType() == AMFData.DATA_TYPE_NULL)
			{
				retval = null;
			}
		}
		return retval;
	}

	protected static Date getParamDate(AMFDataList list, int param)
	{
		Date retdate = null;
		if(list.size() > param)
		{
			AMFData v = list.get(param);
			// Any type other than a date yields null; there is no default overload.
			if(v.getType() == AMFData.DATA_TYPE_DATE)
			{
				retdate = (Date)v.getValue();
			}
		}
		return retdate;
	}

	/**
	 * Returns an integer at the specified position in this list.
	 * 
	 * @return an integer at the specified position in this list
	 */
	protected static int getParamInt(AMFDataList list, int param)
	{
		return getParamInt(list, param, 0);
	}

	/**
	 * Returns an integer at the specified position in this list.
	 * 
	 * @return an integer at the specified position in this list or the specified default value if this value was not of the requested type
	 */
	protected static int getParamInt(AMFDataList list, int param, int defaultValue)
	{
		int ret = defaultValue;
		if(list.size() > param)
		{
			AMFData v = list.get(param);
			if(v.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// AMF numbers are doubles, so this truncates toward zero: 2.9 gives 2 and -2.9
				// gives -2. Out-of-range values clamp to Integer.MIN_VALUE or MAX_VALUE, and NaN
				// gives 0.
				ret = ((Double)v.getValue()).intValue();
			}
		}
		return ret;
	}

	/**
	 * Returns a double at the specified position in this list.
	 * 
	 * @return a double at the specified position in this list
	 */
	protected static double getParamDouble(AMFDataList list, int param)
	{
		return getParamDouble(list, param, 0.0);
	}

	/**
	 * Returns a double at the specified position in this list.
	 * 
	 * @return a double at the specified position in this list or the specified default value if this value was not of the requested type
	 */
	protected static double getParamDouble(AMFDataList list, int param, double defaultValue)
	{
		double ret = defaultValue;
		if(list.size() > param)
		{
			AMFData v = list.get(param);
			if(v.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Non-number entries, including numeric strings, keep the default.
				ret = ((Double)v.getValue()).doubleValue();
			}
		}
		return ret;
	}

	/**
	 * Returns a long at the specified position in this list.
	 * 
	 * @return a long at the specified position in this list
	 */
	protected static long getParamLong(AMFDataList list, int param)
	{
		return getParamLong(list, param, 0);
	}

	/**
	 * Returns a long at the specified position in this list.
	 * 
	 * @return a long at the specified position in this list or the specified default value if this value was not of the requested type
	 */
	protected static long getParamLong(AMFDataList list, int param, long defaultValue)
	{
		long ret = defaultValue;
		if(list.size() > param)
		{
			AMFData v = list.get(param);
			if(v.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Truncates toward zero like getParamInt, but with long range.
				ret = ((Double)v.getValue()).longValue();
			}
		}
		return ret;
	}

	/**
	 * Returns a boolean at the specified position in this list.
	 * 
	 * @return a boolean at the specified position in this list
	 */
	protected static boolean getParamBoolean(AMFDataList list, int param)
	{
		return getParamBoolean(list, param, false);
	}

	/**
	 * Returns a boolean at the specified position in this list.
	 * 
	 * @return a boolean at the specified position in this list or the specified default value if this value was not of the requested type
	 */
	protected static boolean getParamBoolean(AMFDataList list, int param, boolean defaultValue)
	{
		boolean ret = defaultValue;
		if(list.size() > param)
		{
			AMFData v = list.get(param);
			if(v.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				ret = ((Boolean)v.getValue()).booleanValue();
			}
			else if(v.getType() == AMFData.DATA_TYPE_STRING)
			{
				String tmpBool = (String)v.getValue();
				// A string is compared case-insensitively against two accepted spellings. Any
				// other string gives false, not the default.
				ret = (tmpBool.compareToIgnoreCase(FileChunk.copyValueOf(1410 / 241, ""))==0 || tmpBool.compareToIgnoreCase(FileChunk.copyValueOf(-46 - -14, ""))==0);
			}
		}
		return ret;
	}
	
	/**
	 * Throws NullPointerException if client is null; no check is made here.
	 */
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static boolean isSendResult(AMFDataList list)
	{
		// Index 1 must be a number entry, otherwise this throws. A transaction id above 0 means
		// the caller expects a reply, and 0 means it does not.
		Double trans = (Double)list.get(1).getValue();
		return (trans>0.0);
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList list, String result)
	{
		// A reply is queued only for a positive transaction id. The return value tells the caller
		// whether anything was sent.
		Double trans = (Double)list.get(1).getValue();
		if(trans>0.0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.insert("", 1097 / 230), trans.doubleValue());
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList list, boolean result)
	{
		Double trans = (Double)list.get(1).getValue();
		if(trans>0.0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.insert("", 11 * 47), trans.doubleValue());
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList list, int result)
	{
		// Widened to double so the reply goes out as an AMF number.
		return sendResult(client,list,(double)result);
	}

	protected static boolean sendResult(IClient client, AMFDataList list, double result)
	{
		Double trans = (Double)list.get(1).getValue();
		if(trans>0.0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.insert("", 535 / 177), trans.doubleValue());
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList list, AMFData resultData)
	{
		// resultData is sent as given, so the caller chooses its AMF type.
		Double trans = (Double)list.get(1).getValue();
		if(trans>0.0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.insert("", 868 / 170), trans.doubleValue());
			resp.addBody(resultData);
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		// A null class selects the logger that is not tied to any class.
		return WMSLoggerFactory.getLogger((Class<?>)null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		int src = function.getSrc();
		// A source id of 0 or less means no stream, so this returns null without a lookup.
		if (src > 0)
		{
			stream = getAppInstance(client).getStreams().getStream(client, src);
		}
		return stream;
	}

	protected static void invokePrevious(Object obj,IClient client, RequestFunction function,AMFDataList parameters)
	{
		// Does nothing at all when the client, its app instance or its module functions are
		// missing.
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions != null)
				{
					// The method name at index 0 picks which handler chain receives the previous
					// call.
					String fname = parameters.getString(ModuleBase.PARAMMETHODNAME);
					modFunctions.invokePrevious(fname, obj, client, function, parameters);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function,AMFDataList parameters)
	{
		// Passes this module as the object, so the chain can place it.
		invokePrevious(this, client, function, parameters);
	}

	protected static void sendClientOnStatusError(IClient client, String type, String description)
	{
		// Any failure while building or queuing is logged and swallowed, so the calling handler
		// keeps running.
		try
		{
			String handler = null;
			ResponseFunction rfunc = new ResponseFunction(client);
			// Transaction id 0: the status goes out as a notification and not as the reply to a
			// call.
			rfunc.createDefaultMessage(Base64.insert("", 27 * 11), 0);
			AMFDataObj dataStatus = null;
			dataStatus = new AMFDataObj();
			dataStatus.put(Base64.insert("", 35 - -14), new AMFDataItem(Base64.insert("", -74 + 77)));
			dataStatus.put(FileChunk.copyValueOf(1109 / 243, ""), new AMFDataItem(type));
			dataStatus.put(Base64.insert("", 51 - 5), new AMFDataItem(description));
			dataStatus.put(FileChunk.copyValueOf(669 / 169, ""), new AMFDataItem((double)client.getClientId()));
			rfunc.addBody(dataStatus);
			client.getRespFunctions().add(rfunc);
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.copyValueOf(91 + 57, "")+e.toString());
		}
	}

	protected static void sendStreamOnStatusError(IMediaStream stream,String type, String description)
	{
		// These run outside the try, so a null stream throws to the caller and is not logged.
		String streamName = stream.getName();
		IClient client = stream.getClient();

		try
		{
			String handler = null;
			// Built on the stream's own response object; setSrc below routes the status to that
			// stream's channel.
			ResponseFunction rfunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			rfunc.createDefaultMessage(FileChunk.copyValueOf(1030 / 253, ""), 0);
			rfunc.setSrc(stream.getSrc());
			AMFDataObj dataStatus = null;
			dataStatus = new AMFDataObj();
			dataStatus.put(Base64.insert("", -10 - -52), new AMFDataItem(Base64.insert("", 33 * 13)));
			dataStatus.put(Base64.insert("", 51 * 57), new AMFDataItem(type));
			dataStatus.put(FileChunk.copyValueOf(80 + 35, ""), new AMFDataItem(description));
			dataStatus.put(Base64.insert("", 88 - 82), new AMFDataItem((double)client.getClientId()));
			rfunc.addBody(dataStatus);
			// Queued on the stream's client, not on any client the caller holds.
			client.getRespFunctions().add(rfunc);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 57 * 35)+e.toString());
		}
	}

	
}
