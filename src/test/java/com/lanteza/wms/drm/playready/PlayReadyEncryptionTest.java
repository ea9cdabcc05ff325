package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PlayReadyEncryptionTest
{
	/**
	 * A fixed 16 byte AES-128 key, so the tests can decrypt the results themselves.
	 */
	static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	/**
	 * An encryptor set up by init(); the cipher init() asks for by its transformation and provider names (hidden
	 * strings, so Cipher.getInstance fails and the cipher stays null) is put in behind it: AES/ECB for counter mode
	 * (the encryptor builds the counter blocks itself), AES/CBC for CBC.
	 */
	static PlayReadyEncryptor encryptor(int algorithmId) throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(KEY);
		keyInfo.setAlgorithmId(algorithmId);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		Cipher cipher = Cipher.getInstance(algorithmId == 1 ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
		// Only the ECB cipher gets its key here; the CBC cipher needs the IV of each sample and is
		// left uninitialized.
		if (algorithmId == 1)
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		setField(encryptor, "cipher", cipher);
		setField(encryptor, "keySpec", new SecretKeySpec(KEY, "AES"));
		return encryptor;
	}

	static void setField(Object target, String name, Object value) throws Exception
	{
		// getDeclaredField only finds fields declared in PlayReadyEncryptor itself, not in a
		// superclass.
		Field field = PlayReadyEncryptor.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * The fragments in order make up the whole output sample.
	 */
	static byte[] bytes(PlayReadyEncryptionResult result)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment fragment : result.getFragments().getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return out.toByteArray();
	}

	/**
	 * The 8 byte IV is the high half of the counter block and the low 8 bytes count blocks from 0,
	 * e.g. the third block uses the IV followed by 00 .. 02.
	 */
	static byte[] ctrDecrypt(byte[] iv8, byte[] data) throws Exception
	{
		byte[] iv = new byte[16];
		System.arraycopy(iv8, 0, iv, 0, 8);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	@Test
	public void audioSampleDecryptsWithAesCtr() throws Exception
	{
		byte[] sample = new byte[333];
		new Random(7).nextBytes(sample);
		// Ten bytes ahead of the sample check that the offset argument is honoured.
		byte[] framed = new byte[sample.length + 10];
		System.arraycopy(sample, 0, framed, 10, sample.length);

		PlayReadyEncryptor encryptor = encryptor(1);
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptAudio(encryptor, framed, 10, sample.length);
		byte[] encrypted = bytes(first);
		// Counter mode uses an 8 byte IV; CBC uses a 16 byte one.
		assertEquals(8, first.getIv().length);
		// Counter mode needs no padding: 333 bytes in, 333 bytes out.
		assertEquals(sample.length, encrypted.length);
		assertFalse(java.util.Arrays.equals(sample, encrypted));
		assertArrayEquals(sample, ctrDecrypt(first.getIv(), encrypted));

		// the next sample gets the next IV and its own key stream
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptAudio(encryptor, framed, 10, sample.length);
		// The IV, read as an unsigned number, goes up by one per sample.
		assertEquals(new java.math.BigInteger(1, first.getIv()).add(java.math.BigInteger.ONE), new java.math.BigInteger(1, second.getIv()));
		assertArrayEquals(sample, ctrDecrypt(second.getIv(), bytes(second)));
	}

	static byte[] naluSample(int[] naluSizes)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Random random = new Random(11);
		for (int size : naluSizes)
		{
			byte[] nalu = new byte[size];
			random.nextBytes(nalu);
			// Each NAL unit is preceded by its 4 byte big-endian length; write(int) keeps only the
			// low 8 bits of each shift.
			out.write(size >> 24);
			out.write(size >> 16);
			out.write(size >> 8);
			out.write(size);
			out.write(nalu, 0, size);
		}
		return out.toByteArray();
	}

	@Test
	public void videoSampleEncryptsWholeBlocksAfterClearHeaders() throws Exception
	{
		// three NAL units: a 2 byte one stays clear as a whole; the others keep their 4+1 header bytes clear, followed by
		// the bytes short of whole 16 byte blocks, and the whole blocks after them are encrypted
		int[] sizes = { 2, 100, 40 };
		byte[] sample = naluSample(sizes);
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(1), sample, 0, sample.length, 5);
		byte[] out = bytes(result);
		assertEquals(sample.length, out.length);

		// sub-sample map: the first NAL unit's clear bytes join the next entry's clear bytes
		byte[] map = new byte[result.getSize()];
		result.getBytes(map, 0);
		// 8 leading bytes (skipped below), a 2 byte entry count and 6 bytes per entry: a 2 byte
		// clear count, then a 4 byte encrypted count.
		assertEquals(8 + 2 + 2 * 6, map.length);
		assertEquals(sample.length, result.getSegmentTotal());
		// 6 bytes (4+2) stay clear; 104 bytes (4+100) give 5 header bytes, 3 short of blocks and
		// 96 encrypted; 44 bytes (4+40) give 5 + 7 clear and 32 encrypted; 14+96+12+32 = 154 bytes
		// in all.
		int[][] expected = { { 6 + 5 + 3, 96 }, { 5 + 7, 32 } };
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(map, 8, map.length - 8);
		assertEquals(2, bb.getShort());
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		ByteArrayOutputStream plainOfEncrypted = new ByteArrayOutputStream();
		int pos = 0;
		for (int[] segment : expected)
		{
			assertEquals(segment[0], bb.getShort());
			assertEquals(segment[1], bb.getInt());
			assertArrayEquals(java.util.Arrays.copyOfRange(sample, pos, pos + segment[0]), java.util.Arrays.copyOfRange(out, pos, pos + segment[0]));
			pos += segment[0];
			encrypted.write(out, pos, segment[1]);
			plainOfEncrypted.write(sample, pos, segment[1]);
			pos += segment[1];
		}
		// the encrypted ranges of one sample are one AES-CTR key stream from the sample's IV
		assertArrayEquals(plainOfEncrypted.toByteArray(), ctrDecrypt(result.getIv(), encrypted.toByteArray()));
	}

	@Test
	public void videoSampleWithManyNalUnits() throws Exception
	{
		// Each of the 16 units takes 41 bytes: 5 header bytes and 4 short of a block clear, 32
		// encrypted, so 16 entries of 6 bytes.
		int[] sizes = new int[16];
		java.util.Arrays.fill(sizes, 37);
		byte[] sample = naluSample(sizes);
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(1), sample, 0, sample.length, 5);
		assertEquals(sample.length, result.getSegmentTotal());
		assertEquals(8 + 2 + 16 * 6, result.getSize());
	}

	@Test
	public void cbcEncryptsWholeBlocksOnly() throws Exception
	{
		// 70 bytes: four whole blocks (64 bytes) are encrypted, and the last 6 bytes stay clear.
		byte[] sample = new byte[70];
		new Random(3).nextBytes(sample);
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor(2), sample, 0, sample.length);
		byte[] out = bytes(result);
		assertEquals(16, result.getIv().length);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(result.getIv()));
		assertArrayEquals(java.util.Arrays.copyOf(sample, 64), cipher.doFinal(out, 0, 64));
		assertArrayEquals(java.util.Arrays.copyOfRange(sample, 64, 70), java.util.Arrays.copyOfRange(out, 64, 70));
	}
}
