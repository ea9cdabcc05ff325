package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPTestClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shared objects used over RTMP (message type 19) by two clients of one application instance.
 */
public class SharedObjectRTMPTest
{
	private static RTMPTestClient.TestVHost testVHost;

	@BeforeClass
	public static void setUp() throws Exception
	{
		testVHost = RTMPTestClient.startVHost("sharedObject", "chat");
	}

	@AfterClass
	public static void tearDown()
	{
		RTMPTestClient.stopVHost(testVHost);
	}

	/** one event of a shared object message: type and data */
	static class Event
	{
		int type;
		byte[] data;

		String key() throws IOException
		{
			return new DataInputStream(new ByteArrayInputStream(this.data)).readUTF();
		}

		/** the AMF0 string value after the key */
		String stringValue() throws IOException
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
			in.readUTF();
			assertEquals(2, in.readUnsignedByte());
			return in.readUTF();
		}
	}

	static byte[] soMessage(String name, boolean persistent, int eventType, byte[] eventData) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(persistent ? 2 : 0);
		out.writeInt(0);
		out.writeByte(eventType);
		out.writeInt(eventData.length);
		out.write(eventData);
		return bos.toByteArray();
	}

	static byte[] slotChange(String key, String value) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(key);
		out.write(new AMFDataItem(value).serialize());
		return bos.toByteArray();
	}

	/** reads SO messages (type 19) until one of the named object arrives; returns its events */
	static List<Event> readSO(RTMPTestClient rtmp, String name) throws IOException
	{
		return readSO(rtmp, name, 19);
	}

	/** type 19: AMF0 shared object message; type 16: AMF3 (a leading zero byte) */
	static List<Event> readSO(RTMPTestClient rtmp, String name, int type) throws IOException
	{
		while (true)
		{
			RTMPTestClient.Message m = rtmp.readType(type);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.body));
			if (type == 16)
				assertEquals(0, in.readUnsignedByte());
			if (!in.readUTF().equals(name))
				continue;
			in.readInt();
			in.readInt();
			in.readInt();
			List<Event> events = new ArrayList<Event>();
			while (in.available() >= 5)
			{
				Event e = new Event();
				e.type = in.readUnsignedByte();
				e.data = new byte[in.readInt()];
				in.readFully(e.data);
				events.add(e);
			}
			return events;
		}
	}

	static Event find(List<Event> events, int type)
	{
		for (Event e : events)
			if (e.type == type)
				return e;
		return null;
	}

	/** a connection whose client was brought into the application instance behind connect (see RTMPConnectTest) */
	static RTMPTestClient join(IApplicationInstance appInstance, String soName) throws Exception
	{
		return join(appInstance, soName, 0);
	}

	static RTMPTestClient join(IApplicationInstance appInstance, String soName, int objectEncoding) throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		rtmp.handshake();
		rtmp.finishHandshake(3, 20, 0, RTMPTestClient.connectCommand("chat"));
		Client client = rtmp.serverClient(testVHost.vhost);
		assertNotNull(client);
		for (int i = 0; i < 100 && client.getHandshake() < 3; i++)
			Thread.sleep(20);
		client.init(appInstance);
		// the object encoding the connect command would have set
		client.setObjectEncoding(objectEncoding);
		int type = objectEncoding > 0 ? 16 : 19;
		rtmp.send(3, type, 0, amf3(type, soMessage(soName, false, 1, new byte[0])));
		List<Event> events = readSO(rtmp, soName, type);
		// use: success, then clear (not persistent)
		assertEquals(11, events.get(0).type);
		assertNotNull(find(events, 8));
		return rtmp;
	}

	@Test
	public void propertyChangeReachesOtherClient() throws Exception
	{
		IApplicationInstance appInstance = testVHost.vhost.getApplication("chat").getAppInstance("room1");
		RTMPTestClient a = join(appInstance, "sharedSo");
		RTMPTestClient b = join(appInstance, "sharedSo");
		try
		{
			ISharedObject so = appInstance.getSharedObjects(false).get("sharedSo");
			assertNotNull(so);
			assertEquals(2, so.getClients().size());

			a.send(3, 19, 0, soMessage("sharedSo", false, 3, slotChange("color", "red")));

			// the writer gets a success for its own change, the other client the change itself
			Event own = find(readSO(a, "sharedSo"), 5);
			assertNotNull(own);
			assertEquals("color", own.key());
			Event change = find(readSO(b, "sharedSo"), 4);
			assertNotNull(change);
			assertEquals("color", change.key());
			assertEquals("red", change.stringValue());
			assertEquals("red", ((AMFDataItem)so.getProperty("color")).getValue());

			// a client that goes away leaves the vhost and the shared object
			int aId = a.serverClient(testVHost.vhost).getClientId();
			a.close();
			for (int i = 0; i < 100 && so.getClients().size() > 1; i++)
				Thread.sleep(20);
			assertEquals(1, so.getClients().size());
			assertNull(testVHost.vhost.getClient(aId));
		}
		finally
		{
			a.close();
			b.close();
		}
	}

	@Test
	public void nonAsciiSlotNameReachesOtherClientWhole() throws Exception
	{
		IApplicationInstance appInstance = testVHost.vhost.getApplication("chat").getAppInstance("room4");
		RTMPTestClient a = join(appInstance, "sharedSo4");
		RTMPTestClient b = join(appInstance, "sharedSo4");
		try
		{
			a.send(3, 19, 0, soMessage("sharedSo4", false, 3, slotChange("gr\u00f6\u00dfe\u20ac", "red")));
			Event change = readUntil(b, "sharedSo4", 4);
			assertEquals("gr\u00f6\u00dfe\u20ac", change.key());
			assertEquals("red", change.stringValue());
		}
		finally
		{
			a.close();
			b.close();
		}
	}

	static Event readUntil(RTMPTestClient rtmp, String soName, int type) throws IOException
	{
		while (true)
		{
			Event e = find(readSO(rtmp, soName), type);
			if (e != null)
				return e;
		}
	}

	/**
	 * Write and read access: a client whose write access names other prefixes gets an error for its change
	 * and the property stays unset; one whose read access names other prefixes can't use the object. Removing a slot and sending a message reach the other client; when the
	 * last client releases the object, the non-persistent object is gone.
	 */
	@Test
	public void accessRemoveSendAndRelease() throws Exception
	{
		IApplicationInstance appInstance = testVHost.vhost.getApplication("chat").getAppInstance("room2");
		RTMPTestClient a = join(appInstance, "zq");
		RTMPTestClient b = join(appInstance, "zq");
		try
		{
			ISharedObjects sharedObjects = appInstance.getSharedObjects(false);
			ISharedObject so = sharedObjects.get("zq");
			a.serverClient(testVHost.vhost).setSharedObjectWriteAccess("ab");

			a.send(3, 19, 0, soMessage("zq", false, 3, slotChange("color", "red")));
			List<Event> events = readSO(a, "zq");
			assertEquals("color", find(events, 9).key());
			assertNotNull(find(events, 7));
			assertNull(so.getProperty("color"));

			b.send(3, 19, 0, soMessage("zq", false, 3, slotChange("k", "v")));
			assertEquals("k", readUntil(a, "zq", 4).key());
			b.send(3, 19, 0, soMessage("zq", false, 10, utf("k")));
			assertEquals("k", readUntil(a, "zq", 9).key());
			assertNull(so.getProperty("k"));

			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			msg.write(new AMFDataItem("onMsg").serialize());
			msg.write(new AMFDataItem("hello").serialize());
			b.send(3, 19, 0, soMessage("zq", false, 6, msg.toByteArray()));
			Event sent = readUntil(a, "zq", 6);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.data));
			assertEquals(2, in.readUnsignedByte());
			assertEquals("onMsg", in.readUTF());
			assertEquals(2, in.readUnsignedByte());
			assertEquals("hello", in.readUTF());

			// read access: using an object outside the client's read access is refused, nothing is made
			a.serverClient(testVHost.vhost).setSharedObjectReadAccess("ab");
			a.send(3, 19, 0, soMessage("zr", false, 1, new byte[0]));
			assertNotNull(find(readSO(a, "zr"), 7));
			assertNull(sharedObjects.get("zr"));

			a.send(3, 19, 0, soMessage("zq", false, 2, new byte[0]));
			b.send(3, 19, 0, soMessage("zq", false, 2, new byte[0]));
			for (int i = 0; i < 100 && sharedObjects.get("zq") != null; i++)
				Thread.sleep(20);
			assertNull(sharedObjects.get("zq"));
			assertTrue(so.getClients().isEmpty());
		}
		finally
		{
			a.close();
			b.close();
		}
	}

	static byte[] utf(String s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new DataOutputStream(bos).writeUTF(s);
		return bos.toByteArray();
	}

	static byte[] amf3(int type, byte[] message)
	{
		if (type != 16)
			return message;
		byte[] ret = new byte[message.length + 1];
		System.arraycopy(message, 0, ret, 1, message.length);
		return ret;
	}

	/**
	 * AMF3 clients (object encoding 3) use shared objects with message type 16: an object value sent in AMF3
	 * is stored and passed on in AMF3 to the other AMF3 client.
	 */
	@Test
	public void amf3ClientsShareValues() throws Exception
	{
		IApplicationInstance appInstance = testVHost.vhost.getApplication("chat").getAppInstance("room3");
		RTMPTestClient a = join(appInstance, "sharedSo3", 3);
		RTMPTestClient b = join(appInstance, "sharedSo3", 3);
		try
		{
			ByteArrayOutputStream change = new ByteArrayOutputStream();
			new DataOutputStream(change).writeUTF("color");
			// an object {c: "red"} in AMF3 after the switch marker
			change.write(new byte[]{0x11, 0x0a, 0x0b, 0x01, 0x03, 'c', 0x06, 0x07, 'r', 'e', 'd', 0x01});
			a.send(3, 16, 0, amf3(16, soMessage("sharedSo3", false, 3, change.toByteArray())));

			Event e = null;
			while (e == null)
				e = find(readSO(b, "sharedSo3", 16), 4);
			assertArrayEquals(change.toByteArray(), e.data);
			ISharedObject so = appInstance.getSharedObjects(false).get("sharedSo3");
			assertEquals("red", ((AMFDataObj)so.getProperty("color")).getString("c"));
		}
		finally
		{
			a.close();
			b.close();
		}
	}
}
