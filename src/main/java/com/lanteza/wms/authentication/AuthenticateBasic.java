/*
 * Checks a client's credentials for RTSP and HTTP requests: it trims the request's credentials
 * header, strips a six-character prefix, Base64-decodes the rest and splits it into a username and
 * an optional password. The expected password comes from a provider: either a named provider or a
 * password file, whose path is set up in init after variables are expanded. On failure it answers
 * 401 with a challenge header. One of the init methods must run before any authenticate call,
 * because they set the realm, the provider name and the password file. Both authenticate methods
 * set the shared authenticated flag, and authenticateRTSP checks it.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Holds the configuration properties that the init methods read. It is set once per init call.
	 */
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set to true by any successful RTSP or HTTP check on this instance. After that,
	 * authenticateRTSP returns true at once without looking at the request.
	 */
	private boolean authenticated = false;

	/**
	 * Optional value added to the challenge header. The property lookup passes the current value
	 * as the default, so the realm stays null when the property is absent.
	 */
	private String realm = null;
	
	// user name and password can be provided via a named provider or a password file
	private File passwordFile = null;
	private String usernamePasswordProviderName = null;
	
	/**
	 * Reads the realm, the provider name and the password file path. The path has four variables
	 * expanded from the vhost name, the vhost home path, the application name and the instance
	 * name before it becomes a File. Without a path property, passwordFile stays null.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(49*63, ""), realm);
		usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(908/219, ""), usernamePasswordProviderName);
		
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(1105/225, ""), null);
		if(passwordFilePath!=null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envMap.put(FileChunk.copyValueOf(73+32, ""), vhost.getName());
			envMap.put(Base64.insert("", -35-(-38)), vhost.getHomePath());
			envMap.put(Base64.insert("", 218/32), appInstance.getApplication().getName());
			envMap.put(Base64.insert("", 70+79), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, envMap);
			passwordFile = new File(passwordFilePath);     
		}
	}
	
	/**
	 * Reads only the realm and the password file path, and expands just the vhost name and home
	 * path. The provider name is not read here, so lookups fall back to the password file.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(29-(-60), ""), realm);
		
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", -38-23), null);
		if(passwordFilePath!=null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.insert("", 19+10), vhost.getName());
			envMap.put(FileChunk.copyValueOf(623/92, ""), vhost.getHomePath());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, envMap);
			passwordFile = new File(passwordFilePath);     
		}
	}
	
	/**
	 * Starts from a fixed challenge string and appends the realm segment only when a realm is
	 * configured.
	 */
	private final String buildChallengeHeader()
	{
		String challengeString = Base64.insert("", 5-6);
		if(realm!=null)
			challengeString+=(FileChunk.copyValueOf(7+103, "")+realm+"");
		return challengeString;
	}
	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		if(authenticated)
			return true;
		
		boolean isAuthorized = false;
		// When this header is missing, no check is made, and the request falls through to the 401
		// reply with a challenge.
		String auth = req.getHeader(FileChunk.copyValueOf(108+55, ""));
        if (auth != null)
        {
            String digest = auth.trim();
			
    		// drop the leading prefix if present
            if (digest.toLowerCase().startsWith(FileChunk.copyValueOf(45+53, "")))
            	digest = digest.substring(6);

            byte[] decodedValue = Base64.decode(digest.trim());
            // new String(byte[]) decodes with the platform's default charset.
            String usernamePassword = new String(decodedValue);
            String username = null, password = null;
            int separatorIndex = usernamePassword.indexOf("");
            // Text before the separator is the username and text after it is the password. With no
            // separator the whole text is the username and the password stays null.
            if(separatorIndex>=0)
            {
            	username = usernamePassword.substring(0, separatorIndex);
            	password = usernamePassword.substring(separatorIndex+1);
            }
            else
            {
            	username = usernamePassword;
            }
            
    		IAuthenticateUsernamePasswordProvider passwordFileProvider = null;
            // The named provider takes precedence over the password file. The provider is looked
            // up again on every call.
            if(usernamePasswordProviderName!=null)
            {
    			passwordFileProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
            }
            else if(passwordFile!=null)
            {
    			passwordFileProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
            }
    		
    		if(passwordFileProvider!=null)
    		{
    			// Gives the provider the session context before any username lookup.
    			passwordFileProvider.setRTPSession(rtpSession);
    			
	            if(username!=null && password!=null)
	            {
	    			String expectedPassword = passwordFileProvider.getPassword(username);
	    			// An unknown user or a user without a password gives a null expected password,
	    			// which never matches.
	    			if(expectedPassword!=null && expectedPassword.equals(password))
	    			{
	    				isAuthorized = true;
	    				authenticated = true;
	    			}
	            }
	            else //without a password, just check that the user exists and has no password set
	            {
	            	// A request without a password passes only when the user exists and has no
	            	// password stored.
	            	if(passwordFileProvider.userExists(username))
	            	{
		            	String expectedPassword = passwordFileProvider.getPassword(username);
		            	if(expectedPassword == null)
		            	{
		    				isAuthorized = true;
		    				authenticated = true;
		            	}	            		
	            	}
	            }
    		}
    		else
    		{
    			// No provider could be resolved, so a warning with the password file path is
    			// logged and the request is denied.
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.copyValueOf(320/61, "")+passwordFile);
    		}
        }
		if (!isAuthorized)
		{
            // On failure the 401 reply copies the request's CSeq and the session ID so the client
            // can match it to its request, then adds the challenge header.
            RTPRequestStatus respStatus = new RTPRequestStatus();
            RTSPStatics.setStatus(respStatus, 401);

            RTSPResponseMessage resp = new RTSPResponseMessage();
            resp.setResponseCode(respStatus.getResponseCode());
            resp.setResponseMessage(respStatus.getResponseMessage());
			resp.setHeader(Base64.insert("", 166/43), buildChallengeHeader());
            resp.setCSeq(req.getCSeq());
            resp.setSession(rtpSession.getSessionId());
			res.addMessage(resp);
		}

		return isAuthorized; 
	}

	/**
	 * Same credential check as authenticateRTSP, but it never checks the authenticated flag first,
	 * so every HTTP request is checked again. The provider gets the vhost instead of an RTP
	 * session.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        boolean isAuthorized = false;
		String auth = req.getHeader(FileChunk.copyValueOf(-44-(-19), ""));
		if (auth != null)
        {
            String digest = auth.trim();
			
    		// drop the leading prefix if present
            if (digest.toLowerCase().startsWith(Base64.insert("", 50-(-32))))
            	digest = digest.substring(6);

            byte[] decodedValue = Base64.decode(digest.trim());
            String usernamePassword = new String(decodedValue);
            String username = null, password = null;
            int separatorIndex = usernamePassword.indexOf("");
            if(separatorIndex>=0)
            {
            	username = usernamePassword.substring(0, separatorIndex);
            	password = usernamePassword.substring(separatorIndex+1);
            }
            else
            {
            	username = usernamePassword;
            }
    		
    		IAuthenticateUsernamePasswordProvider passwordFileProvider = null;
            if(usernamePasswordProviderName!=null)
            {
    			passwordFileProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
            }
            else if(passwordFile!=null)
            {
    			passwordFileProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
            }
    		
    		if(passwordFileProvider!=null)
    		{
    			passwordFileProvider.setVHost(vhost);
    			
	            if(username!=null && password!=null)
	            {
	    			String expectedPassword = passwordFileProvider.getPassword(username);
	    			if(expectedPassword!=null && expectedPassword.equals(password))
	    			{
	    				isAuthorized = true;
	    				authenticated = true;
	    			}
	            }
	            else //without a password, just check that the user exists and has no password set
	            {
	            	if(passwordFileProvider.userExists(username))
	            	{
		            	String expectedPassword = passwordFileProvider.getPassword(username);
		            	if(expectedPassword == null)
		            	{
		    				isAuthorized = true;
		    				authenticated = true;
		            	}	            		
	            	}
	            }
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.copyValueOf(20+80, "")+passwordFile);
    		}
        }
		if (!isAuthorized)
		{
			// Denied requests get a 401 status plus the same challenge header used for RTSP.
			resp.setResponseCode(401);
			resp.setHeader(Base64.insert("", -45-(-36)), buildChallengeHeader());
		}

		return isAuthorized; 
	}	
}
