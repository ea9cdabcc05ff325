/*
 * Dispatches complete incoming messages for one client. processFunctions takes each finished
 * RequestFunction out of the shared list and sends types 19 and 16 to shared-object handling. It
 * decodes types 20 and 17 as calls: connect goes to ModuleConnect, replies go to the client's
 * pending call results, and other names go to the application's module functions. A shared-object
 * message names one object and then carries a run of events, each checked against the client's
 * access.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions
{
	public static final String FUNCTION_CONNECT = "connect";
	public static final String FUNCTION_RESULT = "_result";
	public static final String FUNCTION_ERROR = "_error";

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator it = functions.iterator();
		while (it.hasNext())
		{
			RequestFunction function = (RequestFunction)it.next();
			// Partial messages stay in the list so later chunks can complete them.
			if (function.isPartial())
				continue;
			// Removed before processing, so a message that throws is logged and dropped rather
			// than retried on the next call.
			it.remove();

			try
			{
				int type = function.getType();
				if (type == 19 || type == 16)
				{
					processSharedObjectMessage(client, function);
					continue;
				}
				// Any other type is removed and ignored.
				if (type != 20 && type != 17)
					continue;

				AMFDataList params = function.getMessage();
				// Only calls whose first value is a string name are dispatched.
				if (params == null || params.size() < 1 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
					continue;

				String name = params.getString(0);
				if (name.equals(FUNCTION_CONNECT))
				{
					ModuleConnect.connect(vhost, client, function, params);
					continue;
				}

				if (name.equals(FUNCTION_RESULT) || name.equals(FUNCTION_ERROR))
				{
					client.getCallResults().handleResult(client, function, params);
					continue;
				}

				IApplicationInstance appInstance = client.getAppInstance();
				if (appInstance == null)
					continue;

				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions == null)
					continue;

				// Module functions are tried first; only when invoke returns false is the name
				// offered to invokeComponent.
				if (!modFunctions.invoke(name, client, function, params))
					modFunctions.invokeComponent(name, client, function, params);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: "+e.toString());
			}
		}
	}

	public static final int SO_EVENT_USE = 1;
	public static final int SO_EVENT_RELEASE = 2;
	public static final int SO_EVENT_REQUEST_CHANGE = 3;
	public static final int SO_EVENT_SEND_MESSAGE = 6;
	public static final int SO_EVENT_REQUEST_REMOVE = 10;
	public static final int SO_FLAG_PERSISTENT = 0x02;
	public static final String SO_ACCESS_DENIED = "access denied";

	private static void processSharedObjectMessage(Client client, RequestFunction function) throws Exception
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		byte[] data = function.getData();
		// A type 16 payload may start with a zero byte, which is skipped, just as getMessage does
		// for types 17 and 15.
		int offset = (function.getType() == 16 && data.length > 0 && data[0] == 0) ? 1 : 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));

		// The header is a name with a 2-byte length prefix, an ignored int, the flags int and
		// another ignored int; a short header throws EOFException, which processFunctions logs.
		String name = in.readUTF();
		in.readInt();
		int flags = in.readInt();
		in.readInt();
		boolean persistent = (flags & SO_FLAG_PERSISTENT) != 0;

		ISharedObjects sharedObjects = appInstance.getSharedObjects(persistent);
		if (sharedObjects == null)
			return;
		// Access is looked up once per message: index 0 gates use, and index 1 gates slot changes,
		// sends and removals.
		boolean[] access = SharedObject.getAccess(client, name);

		// Each event needs at least 5 bytes, a type byte and a 4-byte length: with 11 bytes left
		// holding type 3 and length 6, all 6 are read. A negative length, or one past the
		// remaining bytes, ends the loop.
		while (in.available() >= 5)
		{
			int eventType = in.readUnsignedByte();
			int eventLen = in.readInt();
			if (eventLen < 0 || eventLen > in.available())
				break;
			byte[] eventData = new byte[eventLen];
			in.readFully(eventData);

			switch (eventType)
			{
				case SO_EVENT_USE:
				{
					// A denied use sends an error back and leaves the object untouched; an allowed
					// use creates the object if needed.
					if (!access[0])
					{
						SharedObject.writeError(client, name, persistent, SO_ACCESS_DENIED, false);
						break;
					}
					ISharedObject so = sharedObjects.getOrCreate(name);
					so.addClient(client);
					break;
				}
				case SO_EVENT_RELEASE:
				{
					// Release needs no access check and does nothing for unknown names.
					ISharedObject so = sharedObjects.get(name);
					if (so != null)
						so.removeClient(client);
					break;
				}
				case SO_EVENT_REQUEST_CHANGE:
				{
					SharedObject so = (SharedObject)sharedObjects.get(name);
					if (so == null)
						break;
					// The event holds the slot name and then the raw value bytes, which the object
					// decodes with this message's context.
					DataInputStream ein = new DataInputStream(new ByteArrayInputStream(eventData));
					String slotName = ein.readUTF();
					byte[] value = new byte[ein.available()];
					ein.readFully(value);
					if (access[1])
						so.setSlotValue(client, slotName, value, function.getDeserializeContext());
					else
						so.writeSetValueError(client, name, persistent, slotName, SO_ACCESS_DENIED);
					break;
				}
				case SO_EVENT_SEND_MESSAGE:
				{
					SharedObject so = (SharedObject)sharedObjects.get(name);
					// A send needs at least 3 bytes, the string type marker and a 2-byte name
					// length; otherwise it is dropped, and unlike changes and removals a denied
					// send gets no error.
					if (so == null || !access[1] || eventData.length < 3 || eventData[0] != AMFData.DATA_TYPE_STRING)
						break;
					DataInputStream ein = new DataInputStream(new ByteArrayInputStream(eventData, 1, eventData.length - 1));
					String handlerName = ein.readUTF();
					byte[] args = new byte[ein.available()];
					ein.readFully(args);
					so.sendInternal(client, handlerName, args, function.getDeserializeContext());
					break;
				}
				case SO_EVENT_REQUEST_REMOVE:
				{
					SharedObject so = (SharedObject)sharedObjects.get(name);
					if (so == null)
						break;
					// A removal event holds only the slot name.
					String slotName = new DataInputStream(new ByteArrayInputStream(eventData)).readUTF();
					if (access[1])
						so.deleteSlot(client, slotName);
					else
						so.writeDeleteError(client, name, persistent, slotName, SO_ACCESS_DENIED);
					break;
				}
				// Unknown event types are skipped; their bytes were already consumed.
				default:
					break;
			}
		}
	}
}
