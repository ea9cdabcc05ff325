package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Source of user names and passwords: gives the password of a user (null if the user has
 * none) and tells if a user exists. The caller sets the context it asks for.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setVHost(IVHost vhost);
	public void setRTPSession(RTPSession rtpSession);
}
