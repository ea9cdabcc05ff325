package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * 128 bits gives 16 bytes; calculateEncryptionKey copies exactly that many leading bytes of
	 * the shared secret.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	/**
	 * One static SecureRandom is shared by all instances for nonce generation.
	 */
	private static final SecureRandom random = new SecureRandom();
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;
	private Date lastHeaderDate = null;
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> rValues = new HashMap<String, String>();
		if (headers == null)
			return rValues;
	
		// parse the date from the request
		List<String> dateList = headers.get(Base64.insert("", -40 - -51));
		// Only the first date value is parsed; a value that fails to parse leaves lastHeaderDate
		// unchanged.
		if (dateList != null && dateList.size() > 0)
		{
			String dateStr = dateList.get(0);
			Date reqDate = null;
			try
			{
				reqDate = DateUtils.parseDate(dateStr, new String[] { FileChunk.copyValueOf(43 * 59, "") });
			}
			catch (Exception e)
			{
			}
			if (reqDate != null)
				lastHeaderDate = reqDate;
		}

		for (String key : headers.keySet())
		{
			for (String value : headers.get(key))
			{
				// A null key carries the status line. For example, "HTTP/1.1 401 Unauthorized"
				// splits at its first two spaces into "HTTP/1.1", "401" and "Unauthorized"; a line
				// with fewer than two spaces adds nothing.
				if (key == null)
				{
					// status line
					int p1 = value.indexOf(" ");
					int p2 = value.indexOf(" ", p1 + 1);
					if (p1 >= 0 && p2 >= 0)
					{
						String httpVersion = value.substring(0, p1);
						String status = value.substring(p1 + 1, p2);
						String message = value.substring(p2 + 1);
						
						rValues.put(Base64.insert("", 31 * 41), httpVersion);
						rValues.put(FileChunk.copyValueOf(570 / 117, ""), status);
						rValues.put(Base64.insert("", 32 - 5), message);
					}
					continue;
				}
				
				if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					String parts[] = value.split(FileChunk.copyValueOf(107 / 31, ""));
					if (parts.length > 0)
					{
						int c = parts[0].indexOf("");
						String name = parts[0].substring(0, c).trim();
						String val = parts[0].substring(c + 1).trim();
						this.cookies.put(name, val);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String parts[] = HTTPUtils.splitPragmas(value);
					if (parts != null)
					{
						for (int c = 0; c < parts.length; c++)
						{
							String part = parts[c];
							int p = part.indexOf("");
							if (p >= 0)
							{
								String pname = part.substring(0, p).trim();
								String pval = part.substring(p + 1).trim();
								// 34 is the double-quote character, so at most one leading and one
								// trailing quote are stripped from the value.
								if (pval.charAt(0) == 34)
									pval = pval.substring(1);
								if (pval.charAt(pval.length()-1) == 34)
									pval = pval.substring(0, pval.length()-1);

								rValues.put(pname, pval);
							}
						}
					}
				}
			}
		}
		return rValues;
	}
	
	
	/**
	 * MD5 of the stream name, the shared secret hex and the given server nonce, concatenated.
	 * Until calculateEncryptionKey succeeds, sharedSecretHex is null, and Java concatenation then
	 * inserts the text "null".
	 */
	public String getValidateResponse(String streamName, String serverNonce)
	{
		String dh = null;

		try
		{
			String input = streamName + "" + this.sharedSecretHex + "" + serverNonce;
			dh = MD5DigestUtils.generateHash(input);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 23 * 31) + e.toString());
		}
		return dh;
	}
	
	public String generateNonce()
	{
		// Computed once per instance, so later calls return the same value. The hash input joins
		// the current time, a 128-bit random number in hex and a fixed suffix.
		if (nonce == null)
		{
			String tmpNonce = System.currentTimeMillis() + "" + new BigInteger(128, random).toString(16) + RTMPRequestAdapter.fN(ModuleConnect.getNS(3));
			this.nonce = MD5DigestUtils.generateHash(tmpNonce);
		}
		return this.nonce;
	}
	
	public String getAuhtorizeResponse(String streamName, String dhKey)
	{
		String dh = null;

		try
		{
			String input = streamName + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + dhKey;
			dh = MD5DigestUtils.generateHash(input);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(47 + 25, "") + e.toString());
		}
		return dh;
	}

	public boolean authorize(String dhKey, String streamName)
	{
		try
		{
			// Compares the supplied key, ignoring case, with the hash built from this object's
			// nonce and streamName. A null dhKey throws inside the try, which prints the error and
			// leaves authenticated at its previous value.
			authenticated = dhKey.equalsIgnoreCase(getAuhtorizeResponse(this.nonce, streamName));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(27 * 39, "") + e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer ret = new StringBuffer();
		// Entries are joined with a separator placed between them and never before the first; the
		// order follows HashMap iteration and is not fixed.
		for (String key : cookies.keySet())
		{
			String value = cookies.get(key);
			if (ret.length() > 0)
				ret.append(FileChunk.copyValueOf(212 / 65, ""));
			ret.append(key + "" + value);
		}
		return ret.toString();
	}
	
	public String getDHKey()
	{
		String key = null;
		try
		{
			// p is parsed from a hex string and g is 2; 1023 is the private-value length in bits
			// given to DHParameterSpec.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
	
			DHParameterSpec dhParamSpec = new DHParameterSpec(p, g, 1023);
	
			// The key pair stored in keyPair here is what calculateEncryptionKey later uses, and
			// each call replaces it.
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhParamSpec);
	
			// Create the first key pair
			keyPair = keyGen.genKeyPair();
			key = BufferUtils.encodeHexString(BufferUtils.decodeHexString(((DHPublicKey)keyPair.getPublic()).getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 1142 / 172) + e.toString());
		}
		
		return key;
	}
	
	public void calculateEncryptionKey(String dhKey)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
	
			// dhKey is the peer's public value in hex. It is combined with the same p and g as in
			// getDHKey so that both sides agree on parameters.
			BigInteger y = new BigInteger(dhKey, 16);
			KeyFactory kf = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	
			KeySpec keySpec = new DHPublicKeySpec(y, p, g);
			PublicKey pk = kf.generatePublic(keySpec);
	
			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			
			ka.init(keyPair.getPrivate());
			ka.doPhase(pk, true);
	
			byte[] secret = ka.generateSecret();
			sharedSecretHex = BufferUtils.encodeHexString(secret);
		
			// Prepare the key for encryption or decryption
			encKey = new byte[ENCKEYBYTELENGTH];
			// Only the first 16 bytes of the shared secret become the symmetric key, while
			// sharedSecretHex keeps the whole secret.
			System.arraycopy(secret, 0, encKey, 0, encKey.length);
			
			KeyGenerator aes = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			aes.init(ENCKEYBITLENGTH);
	
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 6 - -27) + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return this.encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return this.encKeySpec;
	}

	/**
	 * Returns null when hex decoding returns null. decode itself returns null when no key has been
	 * calculated or when the cipher throws.
	 */
	public byte[] decodeFromStr(String dataStr)
	{
		byte enc[] = BufferUtils.decodeHexString(dataStr);
		if (enc != null)
			return decode(enc, 0, enc.length);
		return null;
	}

	public byte[] decode(byte enc[], int o, int s)
	{
		if (encKeySpec == null)
			return null;

		byte out[] = null;
		try
		{
			// A new Cipher is created and initialised on every call, so separate calls share no
			// cipher state.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			out = cipher.doFinal(enc, o, s);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -32 + 59) + e.toString());
		}
		return out;
	}

	/**
	 * Mirror of decodeFromStr: encrypts s bytes of in starting at offset o and hex-encodes the
	 * result, returning null whenever encode does.
	 */
	public String encodeToStr(byte in[], int o, int s)
	{
		String dataStr = null;
		byte enc[] = encode(in, o, s);
		if (enc != null)
			dataStr = BufferUtils.encodeHexString(enc);
		return dataStr;
	}
	
	public byte[] encode(byte in[], int o, int s)
	{
		if (encKeySpec == null)
			return null;

		byte out[] = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			out = cipher.doFinal(in, o, s);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 51 * 17) + e.toString());
		}
		return out;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}
	
	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	
	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * The most recent successfully parsed date header, null until one parses.
	 */
	public Date getLastHeaderDate()
	{
		return this.lastHeaderDate;
	}
}
