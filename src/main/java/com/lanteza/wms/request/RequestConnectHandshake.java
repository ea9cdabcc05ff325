/*
 * Builds and checks the digest-signed handshake blocks of an RTMP connection. Each 1536-byte block
 * holds a 32-byte HMAC-SHA256 digest at an offset taken from four bytes in one of two regions, and
 * the digest covers the other 1504 bytes. getClientHandshakeLocation finds the client's region by
 * verifying with the player key. The server's first block is signed with the server key, and its
 * second block with a key derived from the client's digest. A provider loaded by name may pick the
 * reply type and add bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshake
{
	/**
	 * These two sizes fix the block layout: every signed message is 1536 - 32 = 1504 bytes.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };

	/**
	 * This key is the 36 text bytes followed by KEY_TAIL, 68 bytes in all. Signing the server's
	 * first block uses only the text part, while deriving the second-block key uses all 68.
	 */
	public static final byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	public static final int SERVER_KEY_TEXT_LEN = 36;

	/**
	 * This key is 62 bytes in all; verifying a client block uses only its first 30.
	 */
	public static final byte[] playerKey = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	public static final int PLAYER_KEY_TEXT_LEN = 30;

	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
		"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
		"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
		"FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	public static final byte[] SERVER_VERSION = { 3, 5, 1, 1 };

	public static final String SECURE_HANDSHAKE_PROVIDER_CLASS = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	/**
	 * One shared SecureRandom fills every generated block.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Null when the provider class is absent or cannot be built, which turns off the paths that
	 * need it.
	 */
	private static IRTMPTransportSecureHandshakeProvider secureHandshakeProvider = loadSecureHandshakeProvider();

	/**
	 * Static fields initialize in textual order, so this must stay below random, serverKey and the
	 * provider; above them it would run while they are still null. With a null client it is a
	 * plain signed first block with no provider bytes.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerHandshake1(null, null, 0, 1, false);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static IRTMPTransportSecureHandshakeProvider loadSecureHandshakeProvider()
	{
		try
		{
			return (IRTMPTransportSecureHandshakeProvider)Class.forName(SECURE_HANDSHAKE_PROVIDER_CLASS).getDeclaredConstructor().newInstance();
		}
		catch (Throwable e)
		{
			// Throwable is caught so a missing class or a linkage error leaves the provider null
			// instead of failing class initialization.
			return null;
		}
	}

	public static IRTMPTransportSecureHandshakeProvider getSecureHandshakeProvider()
	{
		return secureHandshakeProvider;
	}

	public static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmacSHA256: "+e.toString());
		}
		// On failure the error is logged and 32 zero bytes are returned, so callers always receive
		// a digest-sized array.
		return new byte[DIGEST_SIZE];
	}

	public static int getDigestOffset(byte[] block, int offset, int location)
	{
		// A location above 0 sums bytes 8 to 11 and yields offsets 12 to 739; otherwise it sums
		// bytes 772 to 775 and yields 776 to 1503, so the 32-byte digest stays in its region. For
		// example, bytes 1, 2, 3 and 4 at base 8 sum to 10, giving 10 + 8 + 4 = 22.
		int base = location > 0 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += block[offset + base + i] & 0xFF;
		return (sum % 728) + base + 4;
	}

	private static byte[] computeBlockDigest(byte[] block, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// Joins the bytes before and after the digest into one 1504-byte message and signs it with
		// the first keyLen bytes of key.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(block, offset, message, 0, digestOffset);
		System.arraycopy(block, offset + digestOffset + DIGEST_SIZE, message, digestOffset, HANDSHAKE_SIZE - digestOffset - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, message, 0, message.length);
	}

	/**
	 * Recomputes the digest with the 30-byte player key and compares it byte by byte with the
	 * digest stored in the block.
	 */
	private static boolean verifyDigest(byte[] block, int offset, int location)
	{
		int digestOffset = getDigestOffset(block, offset, location);
		byte[] digest = computeBlockDigest(block, offset, digestOffset, playerKey, PLAYER_KEY_TEXT_LEN);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != block[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	public static int getClientHandshakeLocation(byte[] bytes, int offset)
	{
		// Tries location 1 first, then 0; a buffer too short for a full block, or a block matching
		// neither, defaults to 1.
		if (bytes.length < offset + HANDSHAKE_SIZE)
			return 1;
		if (verifyDigest(bytes, offset, 1))
			return 1;
		if (verifyDigest(bytes, offset, 0))
			return 0;
		return 1;
	}

	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// Client types 6 and 8 go to the provider when it is loaded; any other type, or no
		// provider, gets 3.
		if ((clientHandshakeType == 6 || clientHandshakeType == 8) && secureHandshakeProvider != null)
			return secureHandshakeProvider.getServerHandshakeType(clientHandshakeType);
		return 3;
	}

	/**
	 * Builds the server's second block: random bytes whose last 32 bytes hold a signature over the
	 * first 1504.
	 */
	public static byte[] generateServerHandshake(byte[] bytes, int offset, int location, boolean encrypted)
	{
		byte[] s2 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s2);

		int clientDigestOffset = getDigestOffset(bytes, offset, location);
		byte[] clientDigest = new byte[DIGEST_SIZE];
		System.arraycopy(bytes, offset + clientDigestOffset, clientDigest, 0, DIGEST_SIZE);

		// The signing key is the HMAC of the client's digest under the full 68-byte server key;
		// its signature fills bytes 1504 to 1535.
		byte[] key = hmacSHA256(serverKey, serverKey.length, clientDigest, 0, DIGEST_SIZE);
		byte[] signature = hmacSHA256(key, key.length, s2, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, s2, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return s2;
	}

	/**
	 * Delegates to createServerHandshake1, so this overload yields the server's first block.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] bytes, int offset, int location, boolean encrypted)
	{
		return createServerHandshake1(client, bytes, offset, location, encrypted);
	}

	private static byte[] createServerHandshake1(Client client, byte[] bytes, int offset, int location, boolean encrypted)
	{
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s1);
		// Bytes 0 to 3 are zeroed and 4 to 7 carry SERVER_VERSION; the rest stays random.
		for (int i = 0; i < 4; i++)
			s1[i] = 0;
		System.arraycopy(SERVER_VERSION, 0, s1, 4, SERVER_VERSION.length);

		// the server's key goes into the half without the digest: the digest is at location 1 (first half)
		if (encrypted && client != null && bytes != null && secureHandshakeProvider != null)
			secureHandshakeProvider.generateServerHandshake(s1, client, bytes, offset, location);

		// Signing runs last so the digest covers any bytes the provider wrote; it uses only the 36
		// text bytes of the server key.
		int digestOffset = getDigestOffset(s1, 0, 1);
		byte[] digest = computeBlockDigest(s1, 0, digestOffset, serverKey, SERVER_KEY_TEXT_LEN);
		System.arraycopy(digest, 0, s1, digestOffset, DIGEST_SIZE);
		return s1;
	}
}
