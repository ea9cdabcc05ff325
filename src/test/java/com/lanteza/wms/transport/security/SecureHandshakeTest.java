package com.lanteza.wms.transport.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPTestClient;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTMP handshake with digests and the encrypted handshake (RTMPE) of the secure handshake provider.
 */
public class SecureHandshakeTest
{
	private static RTMPTestClient.TestVHost testVHost;

	@BeforeClass
	public static void setUp() throws Exception
	{
		testVHost = RTMPTestClient.startVHost("secureHandshake");
	}

	@AfterClass
	public static void tearDown()
	{
		RTMPTestClient.stopVHost(testVHost);
	}

	static byte[] hmac(byte[] key, int keyLen, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	/** offset of the digest of a block for location 1 (from bytes 8..11) or 0 (from bytes 772..775) */
	static int digestOffset(byte[] block, int location)
	{
		int base = location > 0 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += block[base + i] & 0xff;
		return sum % 728 + base + 4;
	}

	static byte[] digestOfBlock(byte[] block, int offset, byte[] key, int keyLen) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(block, 0, offset);
		bos.write(block, offset + RequestConnectHandshake.DIGEST_SIZE, RequestConnectHandshake.HANDSHAKE_SIZE - offset - RequestConnectHandshake.DIGEST_SIZE);
		byte[] msg = bos.toByteArray();
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	/** a Flash Player 9+ C1: non-zero version and a digest (player key) at the given location */
	static byte[] signedC1(int location) throws Exception
	{
		byte[] c1 = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
		new Random(7).nextBytes(c1);
		System.arraycopy(new byte[]{0, 0, 0, 0, 9, 0, 124, 2}, 0, c1, 0, 8);
		int off = digestOffset(c1, location);
		System.arraycopy(digestOfBlock(c1, off, RequestConnectHandshake.playerKey, RequestConnectHandshake.PLAYER_KEY_TEXT_LEN), 0, c1, off, RequestConnectHandshake.DIGEST_SIZE);
		return c1;
	}

	static Client serverClient(RTMPTestClient rtmp) throws Exception
	{
		Client client = rtmp.serverClient(testVHost.vhost);
		assertNotNull(client);
		return client;
	}

	@Test
	public void digestAndEncryptedHandshakes() throws Exception
	{
		// C1 with its digest in the second half (location 0): S1 and S2 carry digests the client can check
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			byte[] c1 = signedC1(0);
			byte[] s = rtmp.handshakeStart(3, c1);
			assertEquals(3, s[0]);
			byte[] s1 = Arrays.copyOfRange(s, 1, 1537);
			byte[] s2 = Arrays.copyOfRange(s, 1537, 3073);
			int s1Off = digestOffset(s1, 1);
			assertArrayEquals(digestOfBlock(s1, s1Off, RequestConnectHandshake.serverKey, RequestConnectHandshake.SERVER_KEY_TEXT_LEN), Arrays.copyOfRange(s1, s1Off, s1Off + RequestConnectHandshake.DIGEST_SIZE));

			int c1Off = digestOffset(c1, 0);
			byte[] key = hmac(RequestConnectHandshake.serverKey, 68, c1, c1Off, RequestConnectHandshake.DIGEST_SIZE);
			assertArrayEquals(hmac(key, RequestConnectHandshake.DIGEST_SIZE, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, RequestConnectHandshake.HANDSHAKE_SIZE));
		}
		finally
		{
			rtmp.close();
		}

		// RTMPE (C0 = 6): the provider is loaded and answers with S0 = 6; its Diffie-Hellman and HMAC
		// algorithm names are hidden strings, so no cipher is set up for the client
		assertTrue(RequestConnectHandshake.getSecureHandshakeProvider() instanceof RTMPTransportSecureHandshakeProvider);
		rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			byte[] s = rtmp.handshakeStart(6, signedC1(1));
			assertEquals(6, s[0]);
			Client client = serverClient(rtmp);
			assertTrue(client.isEncrypted());
			assertNull(client.getRTMPEncryptHandlerIn());
			assertNull(client.getRTMPEncryptHandlerOut());
		}
		finally
		{
			rtmp.close();
		}
	}

	static byte[] ping(int time)
	{
		return new byte[]{0, 6, (byte)(time >> 24), (byte)(time >> 16), (byte)(time >> 8), (byte)time};
	}

	static void assertPong(RTMPTestClient rtmp, int time) throws Exception
	{
		RTMPTestClient.Message m = rtmp.readType(4);
		assertArrayEquals(new byte[]{0, 7, (byte)(time >> 24), (byte)(time >> 16), (byte)(time >> 8), (byte)time}, m.body);
	}

	/**
	 * Behind the provider's key agreement: with the client's ciphers set as the provider sets them up
	 * (the out cipher moved on by one handshake block), C2 and the messages after it are decrypted, both
	 * in the handshake and afterwards, and the answers go out encrypted.
	 */
	@Test
	public void encryptedDataBothWays() throws Exception
	{
		RTMPTestClient rtmp = new RTMPTestClient(testVHost.port);
		try
		{
			byte[] s = rtmp.handshakeStart(6, signedC1(1));
			Client client = serverClient(rtmp);
			byte[] keyIn = new byte[16];
			byte[] keyOut = new byte[16];
			new Random(3).nextBytes(keyIn);
			new Random(4).nextBytes(keyOut);
			client.setRTMPEncryptHandlerIn(new RC4(keyIn));
			RC4 serverOut = new RC4(keyOut);
			serverOut.encrypt(new byte[RequestConnectHandshake.HANDSHAKE_SIZE], 0, RequestConnectHandshake.HANDSHAKE_SIZE);
			client.setRTMPEncryptHandlerOut(serverOut);

			RC4 clientOut = new RC4(keyIn);
			RC4 clientIn = new RC4(keyOut);
			clientIn.encrypt(new byte[RequestConnectHandshake.HANDSHAKE_SIZE], 0, RequestConnectHandshake.HANDSHAKE_SIZE);
			rtmp.setInCipher(clientIn);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(s, 1, RequestConnectHandshake.HANDSHAKE_SIZE);
			bos.write(RTMPTestClient.chunk(2, 4, 0, ping(0x01020304)));
			byte[] data = bos.toByteArray();
			clientOut.encrypt(data, 0, data.length);
			rtmp.sendRaw(data);
			assertPong(rtmp, 0x01020304);

			data = RTMPTestClient.chunk(2, 4, 0, ping(0x0a0b0c0d));
			clientOut.encrypt(data, 0, data.length);
			rtmp.sendRaw(data);
			assertPong(rtmp, 0x0a0b0c0d);
		}
		finally
		{
			rtmp.close();
		}
	}
}
