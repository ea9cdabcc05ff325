/*
 * Performs the server side of an encrypted RTMP handshake. generateServerHandshake locates key
 * fields inside the server and client handshake blocks using byte sums, writes a fresh
 * Diffie-Hellman public key into the server block, reads the client's key, and derives a shared
 * secret. setupRtmpEncryption then turns that secret, through computeHmac, into two RC4 handlers
 * installed on the Client. Errors are logged rather than thrown, so callers see no exception.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums the four bytes at 1532..1535 past offset12 and maps the total into 772..1403; for
	 * example, bytes summing to 1020 give 1020 % 632 + 772 = 1160.
	 */
	private static int getKeyOffsetSecondHalf(byte[] s1, int offset12)
	{
		int sum = 0;
		for (int i = 1532; i <= 1535; i++)
			sum += s1[i + offset12] & 0xff;
		return sum % 632 + 772;
	}

	/**
	 * Uses the same scheme over bytes 768..771, giving an offset in 8..639; a sum of 100 yields
	 * 108.
	 */
	private static int getKeyOffset(byte[] c1, int offset)
	{
		int sum = 0;
		for (int i = 768; i <= 771; i++)
			sum += c1[i + offset] & 0xff;
		return sum % 632 + 8;
	}

	/**
	 * Returns the MAC of input keyed by keydata, or null after logging if the algorithm or key is
	 * rejected.
	 */
	private static byte[] computeHmac(byte[] input, byte[] keydata)
	{
		byte[] hmac = null;
		try
		{
			Mac mac = Mac.getInstance(FileChunk.copyValueOf(16, ""));
			mac.init(new SecretKeySpec(keydata, FileChunk.copyValueOf(143, "")));
			mac.update(input);

			hmac = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.copyValueOf(133, "") + e.toString());
		}

		return hmac;
	}

	/**
	 * Each direction's key is the MAC of one side's public key, keyed by the shared secret.
	 * Inbound uses the server's own key and outbound uses the client's key.
	 */
	private static void setupRtmpEncryption(Client client, byte[] pubKeyIn, byte[] pubKeyOut, byte[] DHSharedSecretKey)
	{
		try
		{
			byte[] keyIn = RTMPTransportSecureHandshakeProvider.computeHmac(pubKeyOut, DHSharedSecretKey);

			IRTMPEncrypt encryptionIn = new RC4();
			// Only the first 16 bytes of the MAC become the RC4 key.
			encryptionIn.setKey(keyIn, 0, 16);
			client.setRTMPEncryptHandlerIn(encryptionIn);

			byte[] keyOut = RTMPTransportSecureHandshakeProvider.computeHmac(pubKeyIn, DHSharedSecretKey);

			IRTMPEncrypt encryptionOut = new RC4();
			encryptionOut.setKey(keyOut, 0, 16);
			byte[] tmp = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
			// Encrypting a throwaway HANDSHAKE_SIZE buffer moves the outgoing keystream forward by
			// that many bytes before the handler is installed, so outbound data starts past that
			// point.
			encryptionOut.encrypt(tmp, 0, tmp.length);
			client.setRTMPEncryptHandlerOut(encryptionOut);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.copyValueOf(651, "") + e.toString());
		}
	}

	/**
	 * Echoes the requested handshake type unchanged.
	 */
	public byte getServerHandshakeType(byte handshakeType)
	{
		return handshakeType;
	}

	public void generateServerHandshake(byte[] secureS1, Client client, byte[] c1, int offset, int schemaType) {
		try
		{
			// Get randomized server key offset
			int serverKeyOffset = RTMPTransportSecureHandshakeProvider.getKeyOffsetSecondHalf(secureS1, 0);

			// Get randomized key offset
			int keyOffset = schemaType > 0 ? RTMPTransportSecureHandshakeProvider.getKeyOffsetSecondHalf(c1, offset) : RTMPTransportSecureHandshakeProvider.getKeyOffset(c1, offset);

			byte[] pubKeyIn = null;
			byte[] pubKeyOut = null;
			byte[] remotePublicKey = null;
			byte[] DHSharedSecretKey = null;

			// The local key pair and the parsed remote key both use the pHandshake/gHandshake
			// group, which the key agreement requires.
			DHParameterSpec dhParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake,
					RequestConnectHandshake.gHandshake, 1023);

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(FileChunk.copyValueOf(1311, ""));
			keyGen.initialize(dhParamSpec);
			KeyPair keyPair = keyGen.genKeyPair();

			DHPublicKey localPublicKey = (DHPublicKey) keyPair.getPublic();

			String publicKeyStr = localPublicKey.getY().toString(16);

			byte[] publicKey = BufferUtils.decodeHexString(publicKeyStr);

			// When the hex decode yields null, all key work is skipped and the client's encryption
			// handlers are left untouched.
			if (publicKey != null)
			{
				pubKeyOut = new byte[128];
				// A key shorter than 128 bytes is right-aligned with zero padding; for example, a
				// 127-byte key lands at index 1.
				if (publicKey.length < 128)
				{
					System.arraycopy(publicKey, 0, pubKeyOut, 128 - publicKey.length, publicKey.length);
				}
				else
				{
					pubKeyOut = publicKey;
				}

				System.arraycopy(pubKeyOut, 0, secureS1, serverKeyOffset, pubKeyOut.length);

				// remote public key, leading zero bytes skipped
				int leadingZeros = 0;
				// Leading zero bytes are stripped so the hex parsed into BigInteger starts with a
				// significant byte; two zeros give a 126-byte key.
				while (c1[offset + keyOffset + leadingZeros] == 0)
				{
					leadingZeros++;
				}

				remotePublicKey = new byte[128 - leadingZeros];
				System.arraycopy(c1, offset + keyOffset + leadingZeros, remotePublicKey, 0, remotePublicKey.length);

				KeyFactory keyFactory = KeyFactory.getInstance(Base64.insert("", 3));

				DHPublicKeySpec remotePublicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(remotePublicKey), 16),
						RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);

				DHPublicKey remotePublicKeyObj = (DHPublicKey) keyFactory.generatePublic(remotePublicKeySpec);

				KeyAgreement keyAgreement = KeyAgreement.getInstance(Base64.insert("", -20));
				keyAgreement.init(keyPair.getPrivate());
				keyAgreement.doPhase(remotePublicKeyObj, true);

				DHSharedSecretKey = keyAgreement.generateSecret();

				// The MAC input must be the full 128-byte field, so a stripped key is re-read from
				// c1 together with its zeros.
				if (remotePublicKey.length != 128)
				{
					pubKeyIn = new byte[128];
					System.arraycopy(c1, offset + keyOffset, pubKeyIn, 0, pubKeyIn.length);
				}
				else
				{
					pubKeyIn = remotePublicKey;
				}

				RTMPTransportSecureHandshakeProvider.setupRtmpEncryption(client, pubKeyIn, pubKeyOut, DHSharedSecretKey);
			}
		}
		catch (Exception e)
		{
			// Any failure during key generation, parsing or agreement ends here; the server block
			// may already hold the written key.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.insert("", 37) + e.toString());
		}
	}
}
