/*
 * Decrypts a text token in 8-byte blocks. The input is decoded from hex or Base64, each block is
 * decrypted in place over 32 rounds with a 128-bit key taken from the secret, then trailing zero
 * bytes are stripped and the rest is read as UTF-8. Empty input, or input that does not decode to
 * a multiple of 8 bytes, raises IllegalArgumentException.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	public static String decrypt(String cipherText, String secret)
	{
		byte[] data = toBytes(cipherText.trim());
		if (data == null || data.length == 0 || (data.length % 8) != 0)
			throw new IllegalArgumentException("TEA.decrypt: cipher text must be a multiple of 8 bytes");
		int[] key = keyFromSecret(secret);
		for (int off = 0; off < data.length; off += 8)
			decryptBlock(data, off, key);
		int len = data.length;
		// Trailing zero bytes are treated as padding, so a plaintext that really ends in zero
		// bytes loses them.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static byte[] toBytes(String str)
	{
		// Input counts as hex only when it is non-empty, has even length and every char is a hex
		// digit, as with "0a1B"; otherwise it is decoded as Base64.
		boolean isHex = str.length() > 0 && (str.length() % 2) == 0;
		for (int i = 0; isHex && i < str.length(); i++)
			isHex = Character.digit(str.charAt(i), 16) >= 0;
		return isHex ? BufferUtils.decodeHexString(str) : Base64.decode(str);
	}

	private static int[] keyFromSecret(String secret)
	{
		byte[] keyBytes = new byte[16];
		byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
		// The secret's UTF-8 bytes are cut or zero-padded to 16, then read as four ints.
		System.arraycopy(secretBytes, 0, keyBytes, 0, Math.min(16, secretBytes.length));
		int[] key = new int[4];
		for (int i = 0; i < 4; i++)
			key[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4);
		return key;
	}

	private static void decryptBlock(byte[] data, int off, int[] key)
	{
		int v0 = BufferUtils.byteArrayToInt(data, off, 4);
		int v1 = BufferUtils.byteArrayToInt(data, off + 4, 4);
		// The rounds run in reverse, so sum starts at DELTA times CYCLES, wrapping in int
		// arithmetic, and drops by DELTA after each round.
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
			v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
			sum -= DELTA;
		}
		BufferUtils.intToByteArray(v0, data, off, 4);
		BufferUtils.intToByteArray(v1, data, off + 4, 4);
	}
}
