/*
 * Keystream cipher that XORs data in place. setKey rebuilds the permutation and resets both
 * indexes, and encrypt continues the stream across calls, so the same call also decrypts.
 */
package com.lanteza.wms.request;

public class RC4 implements IRTMPEncrypt
{
	private final int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public RC4(byte[] key)
	{
		setKey(key, 0, key.length);
	}

	public synchronized void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			this.state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes are reused in a cycle: with len 5, step i reads key[offset + i % 5].
			j = (j + this.state[i] + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			int tmp = this.state[i];
			this.state[i] = this.state[j];
			this.state[j] = tmp;
		}
		this.x = 0;
		this.y = 0;
	}

	public synchronized void encrypt(byte[] data, int offset, int len)
	{
		// State carries over between calls, so encrypting 10 bytes and then 6 gives the same
		// output as 16 bytes at once.
		int[] s = this.state;
		for (int i = offset; i < offset + len; i++)
		{
			this.x = (this.x + 1) & 0xFF;
			this.y = (this.y + s[this.x]) & 0xFF;
			int tmp = s[this.x];
			s[this.x] = s[this.y];
			s[this.y] = tmp;
			data[i] = (byte)(data[i] ^ s[(s[this.x] + s[this.y]) & 0xFF]);
		}
	}
}
