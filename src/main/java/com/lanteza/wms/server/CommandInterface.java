/*
 * Receives decoded command requests on a MINA session, optionally authenticates them, hands each
 * accepted request to a command picked by the command handler, and always writes back a response.
 * Authentication joins method, path, protocol, a date header, content length and the admin GUID
 * with newlines, digests that to a hex string, and compares it with the second space-separated
 * token of another header. The same hex string, digested again with the GUID and cut to 16 bytes,
 * becomes a symmetric key. That key decrypts the request body, travels to messageReceived on the
 * response object, and encrypts the reply body.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed clock difference in milliseconds (one minute, early or late), used unless
	 * the server properties override it.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, validateRequest is never called, so no key is set on the response and reply
	 * bodies go out unencrypted.
	 */
	private boolean authEnabled = true;
	
	/**
	 * FastDateFormat is thread-safe, so this one instance can serve every session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(43 * 9, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;		
		// The server must already have its command handler and properties when this runs. Both
		// property lookups fall back to the current field values as defaults.
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		this.messageDateTolerance = props.getPropertyInt(Base64.insert("", -58 - -62), this.messageDateTolerance);
		this.authEnabled = props.getPropertyBoolean(FileChunk.copyValueOf(928 / 249, ""), this.authEnabled);
	}

	public void sessionCreated(IoSession session) 
	{
	}

	public void sessionOpened(IoSession session) 
	{
		// Idle time is in seconds and covers both directions; sessionIdle does nothing, so idle
		// events have no effect here.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception 
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception 
	{
	}
	
	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+Base64.insert("", 105 + 79);
	}
	
	/**
	 * Returns null if the digest step throws; the exception is logged. The digest output must be
	 * at least 16 bytes for the copy to succeed.
	 */
	private static byte[] hashKey(String adminGUID, String message)
	{
		byte[] hashedKey = null;
		
		byte[] key = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.insert("", 141 / 36));
			String text = adminGUID+""+message;
			
			byte[] bytes = text.getBytes(Base64.insert("", -9 - 20));
	
			key = md.digest(bytes);
			
			if (key != null)
			{
				hashedKey = new byte[16];
				System.arraycopy(key, 0, hashedKey, 0, hashedKey.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 75 + 17)+e.toString());
		}
		
		return hashedKey;
	}
	
	/**
	 * Returns null when the digest fails; otherwise each digest byte becomes two hex characters.
	 */
	private static String md5Hex(String text)
	{
		String b64Key = null;
		
		byte[] key = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.copyValueOf(43 * 57, ""));
			key = md.digest(text.getBytes(Base64.insert("", 51 * 13)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", -54 - -32)+e.toString());
		}
		
		if (key != null)
			b64Key = BufferUtils.encodeHexString(key);
		return b64Key;
	}

	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe and this
	 * method is static.
	 */
	public static String httpDate() 
	{
		SimpleDateFormat formatter = new SimpleDateFormat(FileChunk.copyValueOf(51 * 23, ""), Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone(Base64.insert("", 21 * 15)));
        return formatter.format(new Date()) + Base64.insert("", 37 * 25);
    }
	
	/**
	 * Unparseable input is logged and yields null, which validateRequest treats as a rejection.
	 */
	public static Date parseHTTPDate(String dateString)
	{
		Date httpDate = null;
		SimpleDateFormat formatter = new SimpleDateFormat(FileChunk.copyValueOf(-37 - -63, ""), Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone(Base64.insert("", 100 + 118)));
		
		try
		{
			httpDate = formatter.parse(dateString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 588 / 93)+dateString+FileChunk.copyValueOf(30 - -25, "")+e.toString());
		}
		return httpDate;
	}
	
	/**
	 * Any exception from key setup or the cipher yields null; callers treat null as failure.
	 */
	private static byte[] decrypt(byte[] key, byte[] data)
	{
		byte[] decrypted = null;
		try 
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.insert("", 86 + 61));
			Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(57 - 38, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			decrypted = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 101 + 3)+e.toString());
		}
		return decrypted;
	}
	
	private static byte[] encrypt(byte[] key, byte[] data)
	{
		byte[] encrypted = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.insert("", 63 * 7));
			Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(58 - 55, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			encrypted = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 41 * 3)+e.toString());
		}
		return encrypted;
	}

    /**
     * Returns true only if the GUID, request line and date header all exist, the date is within
     * tolerance, and the auth token matches. A request with a body also needs that body to
     * decrypt. Any exception yields false.
     */
    private final boolean validateRequest(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
    	boolean isValid = false;
    	
    	byte[] key = null;
		
		try
		{
			// The server must be a Server instance; otherwise the cast throws, the exception is
			// caught, and the request is rejected.
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID != null)
			{
				String crFileData = "";
				
				String method = request.getMethod();
				
				if (method != null)
				{
					String path = request.getPath();
					if (path != null)
					{
						String httpVersion = request.getProtocolStr();
						if (httpVersion != null)
						{
							String date = request.getHeader(Base64.insert("", 63 * 3));
							if (date != null)
							{
								long contentLen = request.getContentLength();
								
								Date httpDate = parseHTTPDate(date);
								if (httpDate != null)
								{
									Date currDate = new Date();
									// Taking the absolute value rejects both early and late
									// clocks. With tolerance 60000, a date 45 s old gives 45000
									// and passes; 61 s old gives 61000 and fails.
									long timeDiff = Math.abs(currDate.getTime()-httpDate.getTime());
									
									if (messageDateTolerance <= 0 || timeDiff <= messageDateTolerance)
									{
										crFileData = method+"\n";
									
										crFileData += path+"\n";
										crFileData += httpVersion+"\n";
	
										crFileData += date+"\n";	
										
										// The content length comes from the decoder and is 0 when
										// no length header was parsed. The signed text looks like
										// "GET\n/status\nHTTP/1.1\n<date>\n0\n<guid>".
										crFileData += contentLen+"\n";
								
										crFileData += adminGUID;
												
										String authString = CommandInterface.md5Hex(crFileData);
		
										key = CommandInterface.hashKey(adminGUID, authString);
										
										// The key is stored before the token check, so
										// messageReceived can encrypt the reply body with it.
										if (response != null)
											response.setEncryptionKey(key);
										
										String auth = request.getHeader(Base64.insert("", 970 / 224));
										if (auth != null)
										{
											// Exact, case-sensitive match against the token at
											// index 1; a header with a single token fails.
											String[] authParts = auth.trim().split(" ");
											if (authParts.length >= 2)
											{
												if (authParts[1].equals(authString))
												{	
													isValid = true;
													// A bodyless request is valid on the token match
													// alone. With a body, validity depends on
													// decryption, and the plaintext replaces the body so
													// commands see decrypted data.
													if (contentLen > 0)
													{
														isValid = false;
														if (key != null)
														{
															// decrypt and validate
															
															byte[] body = request.getBody();
															
															if (body != null)
															{
																body = decrypt(key, body);
																if (body != null)
																{
																	// update body
																	request.setBody(body);
																	
																	// set validated as true so we respond
																	isValid = true;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 9 + 102)+e.toString());
		}
		
    	return isValid;
    }

	public void messageReceived(IoSession session, Object message) 
	{
		// Other message types get no reply at all.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage response = null;
		request.setIoSession(session);
		response = new CommandInterfaceResponseMessage();
		
		boolean isValid = false;
		
		if (!authEnabled)
		{
			isValid = true;
		}
		else
		{
			isValid = validateRequest(request, response);
		}
		
		// An auth failure answers 404, the same code as an unknown action, so a client cannot tell
		// the two apart.
		if (!isValid)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.copyValueOf(13 * 53, ""));
			response.setResponseCode(404);	
		}
		else
		{
			String action = request.getQueryParam(FileChunk.copyValueOf(26 - 23, ""));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.copyValueOf(1021 / 248, ""));
				response.setResponseCode(404);
			}
			else
			{
				// The action is lowercased before lookup, so commands are only found if registered
				// under lowercase names.
				action = action.toLowerCase();
				
				// Gives the first registered command for this name whose canHandle accepts the
				// request, or null.
				ICommandInterfaceCommand cmd = commandHandler.getCommand(action, request);
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("", -4 - 24)+action);
					response.setResponseCode(404);
				}
				else
				{
					try
					{
						cmd.invoke(request, response);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("", 302 / 81)+e.toString());
						// A failing command still produces a response; it is sent with code 500.
						response.setResponseCode(500);
					}
				}
			}
		}
    	

		if (response != null)
		{
			byte[] body = response.getBody();
			byte[] key = response.getEncryptionKey();
			// Encryption needs both a body and a key. If encryption returns null, the body is left
			// as it was.
			if (body != null && key != null)
			{
				// encrypt response
				body = encrypt(key, body);
				if (body != null)
					response.setBody(body);
			}
			
			try
			{
				// Write errors are only logged; the session stays open.
				session.write(response);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.copyValueOf(-32 - 52, "")+e.toString());
			}		
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		// Close connection when unexpected exception is caught.
		session.close();
	}
	
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}
	
	public void setMessageDateTolerance(int value)
	{
		// A value of zero or less disables the date check for later requests.
		messageDateTolerance = value;
	}
}
