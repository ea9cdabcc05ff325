package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RTMP connect to an application over a bound host port, then module calls.
 */
public class RTMPConnectTest
{
	private static RTMPTestClient.TestVHost testVHost;

	/** a custom module: one client callable method */
	public static class EchoModule extends ModuleBase
	{
		public void t2Echo(IClient client, RequestFunction function, AMFDataList params)
		{
			sendResult(client, params, "echo:" + params.getString(PARAM1));
		}
	}

	/** a later module with the same method: it answers, then hands the call to the earlier one */
	public static class ShoutModule extends ModuleBase
	{
		public void t2Echo(IClient client, RequestFunction function, AMFDataList params)
		{
			sendResult(client, params, "shout:" + params.getString(PARAM1).toUpperCase());
			invokePrevious(client, function, params);
		}
	}

	/** a module that calls the client back and keeps the client's answer */
	public static class AskModule extends ModuleBase
	{
		static final java.util.concurrent.BlockingQueue<String> answers = new java.util.concurrent.LinkedBlockingQueue<String>();

		public void t2Ask(IClient client, RequestFunction function, AMFDataList params)
		{
			client.call("t2ClientMethod", new com.lanteza.wms.module.IModuleCallResult()
			{
				public void onResult(IClient client, RequestFunction function, AMFDataList params)
				{
					answers.add(params.getString(0) + ":" + params.getString(3));
				}
			}, params.getString(PARAM1));
		}
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		testVHost = RTMPTestClient.startVHost("rtmpConnect", "live");
	}

	@AfterClass
	public static void tearDown()
	{
		RTMPTestClient.stopVHost(testVHost);
	}

	static byte[] command(String name, double txn, Object... args)
	{
		AMFDataList list = new AMFDataList();
		list.add(name);
		list.add(txn);
		for (Object arg : args)
			list.add(arg instanceof AMFData ? (AMFData)arg : arg == null ? new AMFDataItem() : new AMFDataItem((String)arg));
		return list.serialize();
	}

	/**
	 * The part of ModuleUtils.addModuleToApp behind its return type test (whose type name is a hidden
	 * string, so it takes no method): client callable methods go to the module functions, the module
	 * to the module list.
	 */
	static void addModule(IApplicationInstance appInstance, String name, Class<?> moduleClass) throws Exception
	{
		assertNull(ModuleUtils.addModuleToApp(appInstance, name, moduleClass.getName()));
		Object instance = moduleClass.getDeclaredConstructor().newInstance();
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		for (Method method : moduleClass.getMethods())
		{
			Class<?>[] p = method.getParameterTypes();
			if (p.length == 3 && method.getReturnType() == void.class && (p[0] == IClient.class || p[0] == Client.class)
				&& p[1] == RequestFunction.class && p[2] == AMFDataList.class)
				modFunctions.add(method.getName(), new ModuleFunction(moduleClass, method, method.getName(), instance));
		}
		ModuleItem item = new ModuleItem(name, moduleClass.getName());
		item.setInstance(instance);
		appInstance.getModuleList().put(name, item);
	}

	static Client connect(RTMPTestClient rtmp) throws Exception
	{
		rtmp.handshake();
		rtmp.finishHandshake(3, 20, 0, RTMPTestClient.connectCommand("live"));
		Client client = rtmp.serverClient(testVHost.vhost);
		assertNotNull(client);
		for (int i = 0; i < 100 && client.getHandshake() < 3; i++)
			Thread.sleep(20);
		Thread.sleep(100);
		return client;
	}

	/** brings the client into the application instance the way ModuleConnect.connect does when it finds the application */
	static IApplicationInstance joinApplication(Client client) throws Exception
	{
		IApplicationInstance appInstance = testVHost.vhost.getApplication("live").getAppInstance("_definst_");
		client.init(appInstance);
		return appInstance;
	}

	static AMFDataList call(RTMPTestClient rtmp, int type, byte[] body) throws Exception
	{
		rtmp.send(3, type, 0, body);
		RTMPTestClient.Message m = rtmp.readType(20);
		return new AMFDataList(m.body);
	}

	@Test
	public void connectAndCallModules() throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			Client client = connect(rtmp);
			// S0 is the plain RTMP version; with a zero C1 version field S2 echoes C1
			assertEquals(3, rtmp.s0s1s2[0]);
			assertArrayEquals(rtmp.c1, Arrays.copyOfRange(rtmp.s0s1s2, 1537, 3073));
			assertEquals(3, client.getHandshake());
			assertEquals("127.0.0.1", client.getIp());
			// connect stops where the connect object is read: its property names and the uri separators
			// are hidden strings; the client stays outside any application
			assertFalse(client.isConnected());
			assertNull(client.getAppInstance());

			IApplicationInstance appInstance = joinApplication(client);
			addModule(appInstance, "base", ModuleCore.class);
			addModule(appInstance, "echo", EchoModule.class);
			assertEquals(2, appInstance.getModuleList().size());

			AMFDataList result = call(rtmp, 20, command("getClientID", 2.0, (Object)null));
			assertEquals(2.0, result.getDouble(1), 0);
			assertEquals(client.getClientId(), result.getDouble(3), 0);

			result = call(rtmp, 20, command("t2Echo", 3.0, null, "hi"));
			assertEquals(3.0, result.getDouble(1), 0);
			assertEquals("echo:hi", result.getString(3));
		}
		finally
		{
			rtmp.close();
		}
	}

	/**
	 * Two modules with the same method: the one added last answers and can hand the call on to the
	 * earlier one (invokePrevious); an AMF3 command message (type 17) is dispatched like an AMF0 one;
	 * a call no module has gets no answer.
	 */
	@Test
	public void laterModuleAnswersFirstAndHandsOn() throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			Client client = connect(rtmp);
			IApplicationInstance appInstance = testVHost.vhost.getApplication("live").getAppInstance("connectChain");
			client.init(appInstance);
			addModule(appInstance, "echo", EchoModule.class);
			addModule(appInstance, "shout", ShoutModule.class);

			byte[] amf0 = command("t2Echo", 4.0, null, "hi");
			byte[] amf3 = new byte[amf0.length + 1];
			System.arraycopy(amf0, 0, amf3, 1, amf0.length);
			AMFDataList first = call(rtmp, 17, amf3);
			AMFDataList second = new AMFDataList(rtmp.readType(20).body);
			assertEquals(4.0, first.getDouble(1), 0);
			assertEquals("shout:HI", first.getString(3));
			assertEquals(4.0, second.getDouble(1), 0);
			assertEquals("echo:hi", second.getString(3));

			rtmp.send(3, 20, 0, command("t2NoSuchMethod", 5.0, (Object)null));
			AMFDataList next = call(rtmp, 20, command("t2Echo", 6.0, null, "x"));
			assertEquals(6.0, next.getDouble(1), 0);
			assertEquals("shout:X", next.getString(3));
		}
		finally
		{
			rtmp.close();
		}
	}

	/**
	 * A module calls the client; the client's _result for that transaction reaches the module's result
	 * handler once; answers to unknown transactions are dropped.
	 */
	@Test
	public void serverCallGetsClientResult() throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			Client client = connect(rtmp);
			IApplicationInstance appInstance = testVHost.vhost.getApplication("live").getAppInstance("connectAsk");
			client.init(appInstance);
			addModule(appInstance, "ask", AskModule.class);
			AskModule.answers.clear();

			AMFDataList call = call(rtmp, 20, command("t2Ask", 0.0, null, "question"));
			assertEquals("t2ClientMethod", call.getString(0));
			assertEquals("question", call.getString(3));
			double txn = call.getDouble(1);
			assertTrue(txn > 0);

			rtmp.send(3, 20, 0, command("_result", txn + 100, null, "stray"));
			rtmp.send(3, 20, 0, command("_result", txn, null, "answer"));
			rtmp.send(3, 20, 0, command("_result", txn, null, "again"));
			assertEquals("_result:answer", AskModule.answers.poll(5, java.util.concurrent.TimeUnit.SECONDS));
			Thread.sleep(200);
			assertTrue(AskModule.answers.isEmpty());
		}
		finally
		{
			rtmp.close();
		}
	}

	/**
	 * C0+C1, C2 and the first message arriving in pieces are put together: S0/S1/S2 come once C1 is whole,
	 * and the first message after C2 is run once it is whole.
	 */
	@Test
	public void handshakeInPieces() throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			for (int i = 9; i < c0c1.length; i++)
				c0c1[i] = (byte)(i * 13);
			rtmp.sendRaw(Arrays.copyOfRange(c0c1, 0, 700));
			Thread.sleep(150);
			rtmp.sendRaw(Arrays.copyOfRange(c0c1, 700, 1537));
			byte[] s = rtmp.readRaw(3073);
			assertEquals(3, s[0]);
			assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s, 1537, 3073));

			byte[] ping = RTMPTestClient.chunk(2, 4, 0, new byte[]{0, 6, 0, 0, 0x30, 0x39});
			byte[] rest = new byte[RequestConnectHandshake.HANDSHAKE_SIZE + ping.length];
			System.arraycopy(s, 1, rest, 0, RequestConnectHandshake.HANDSHAKE_SIZE);
			System.arraycopy(ping, 0, rest, RequestConnectHandshake.HANDSHAKE_SIZE, ping.length);
			rtmp.sendRaw(Arrays.copyOfRange(rest, 0, 1000));
			Thread.sleep(150);
			rtmp.sendRaw(Arrays.copyOfRange(rest, 1000, 1541));
			Thread.sleep(150);
			rtmp.sendRaw(Arrays.copyOfRange(rest, 1541, rest.length));
			assertArrayEquals(new byte[]{0, 7, 0, 0, 0x30, 0x39}, rtmp.readType(4).body);
		}
		finally
		{
			rtmp.close();
		}
	}

	/**
	 * A call longer than the chunk size, arriving in pieces split inside a chunk, is joined before it is
	 * run (also in one chunk after the client set a larger chunk size); its long answer comes back in chunks of the client's send chunk size.
	 */
	@Test
	public void longCallInPiecesIsJoined() throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			Client client = connect(rtmp);
			IApplicationInstance appInstance = testVHost.vhost.getApplication("live").getAppInstance("connectLong");
			client.init(appInstance);
			addModule(appInstance, "echo", EchoModule.class);
			// the connect reply would announce the server's chunk size (its control bytes are hidden data)
			rtmp.setInChunkSize(client.getSendChunkSize());

			StringBuilder arg = new StringBuilder();
			for (int i = 0; i < 700; i++)
				arg.append((char)('a' + i % 26));
			byte[] data = RTMPTestClient.chunk(3, 20, 0, command("t2Echo", 7.0, null, arg.toString()));
			int cut = 128 + 12 + 50;
			rtmp.sendRaw(Arrays.copyOfRange(data, 0, cut));
			Thread.sleep(200);
			rtmp.sendRaw(Arrays.copyOfRange(data, cut, data.length));
			RTMPTestClient.Message m = rtmp.readType(20);
			AMFDataList result = new AMFDataList(m.body);
			assertEquals(7.0, result.getDouble(1), 0);
			assertEquals("echo:" + arg, result.getString(3));

			rtmp.send(2, 1, 0, new byte[]{0, 0, 0x10, 0});
			rtmp.sendRaw(RTMPTestClient.chunk(3, 20, 0, command("t2Echo", 8.0, null, arg.toString()), 4096));
			result = new AMFDataList(rtmp.readType(20).body);
			assertEquals(8.0, result.getDouble(1), 0);
			assertEquals("echo:" + arg, result.getString(3));
		}
		finally
		{
			rtmp.close();
		}
	}

	/** a stream looked up again by its id is the same stream: the create notification comes once */
	@Test
	public void clientlessStreamCreatedOnce() throws Exception
	{
		StreamItem streamType = new StreamItem("connectLive");
		streamType.setBaseClass(MediaStreamLive.class.getName());
		testVHost.vhost.getStreamTypes().addStreamDef(streamType);
		MediaStreamMap streams = testVHost.vhost.getApplication("live").getAppInstance("connectStreams").getStreams();
		final java.util.List<IMediaStream> created = new java.util.ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});

		int streamId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamId, "connectLive");
		assertNotNull(stream);
		assertSame(stream, streams.getStreamClientless(streamId, "connectLive"));
		assertEquals(Arrays.asList(stream), created);
	}

	/**
	 * The value types of a connect command survive an AMF0 and an AMF3 round trip.
	 */
	@Test
	public void connectValuesRoundTripAMF0AndAMF3() throws Exception
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", new AMFDataItem("live/_definst_"));
		obj.put("fpad", new AMFDataItem(false));
		obj.put("capabilities", new AMFDataItem(239.0));
		obj.put("videoFunction", new AMFDataItem(1));
		obj.put("pageUrl", new AMFDataItem());
		AMFDataObj nested = new AMFDataObj();
		nested.put("user", new AMFDataItem("ü-name"));
		obj.put("extra", nested);
		// the same string and the same object again: AMF3 writes them as references
		obj.put("again", new AMFDataItem("live/_definst_"));
		obj.put("extraAgain", nested);

		for (int encoding : new int[]{0, 3})
		{
			AMFDataList list = new AMFDataList();
			list.add("connect");
			list.add(1.0);
			list.add(obj);
			list.add(true);
			byte[] bytes = list.serialize(encoding);
			// AMF3: the object goes after the AMF3 switch marker
			int objStart = list.get(0).serialize().length + list.get(1).serialize().length;
			assertEquals(encoding == 3 ? 17 : 3, bytes[objStart]);
			assertEquals(encoding == 3 ? 1 : 2, count(bytes, "live/_definst_".getBytes("UTF-8")));

			AMFDataList back = new AMFDataList(java.nio.ByteBuffer.wrap(bytes), new AMFDataContextDeserialize());
			assertEquals("encoding " + encoding, 4, back.size());
			assertEquals("connect", back.getString(0));
			assertEquals(1.0, back.getDouble(1), 0);
			assertTrue(back.getBoolean(3));
			AMFDataObj o = back.getObject(2);
			assertEquals("live/_definst_", o.getString("app"));
			assertEquals(239.0, o.getDouble("capabilities"), 0);
			assertEquals(1, o.getInt("videoFunction"));
			assertFalse(((AMFDataItem)o.get("fpad")).booleanValue());
			assertEquals(AMFData.DATA_TYPE_NULL, o.get("pageUrl").getType());
			assertEquals("ü-name", ((AMFDataObj)o.get("extra")).getString("user"));
			assertEquals("live/_definst_", o.getString("again"));
			assertEquals("ü-name", ((AMFDataObj)o.get("extraAgain")).getString("user"));
		}
	}

	static int count(byte[] data, byte[] part)
	{
		int n = 0;
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				n++;
		return n;
	}
}
