/*
 * Builds authenticators by method name. The name is looked up in the vhost's authentication list,
 * the item's class name is loaded by reflection and instantiated, and the instance is initialised
 * with either the vhost or an application instance. Any missing piece yields null. An unknown
 * method, a class that fails to load, and a class that isn't an IAuthenticate are each logged.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	private static AuthenticationItem getAuthenticationItem(IVHost vhost, String authenticationMethod)
	{
		if (vhost == null || authenticationMethod == null)
			return null;
		AuthenticationList authenticationList = vhost.getAuthenticationList();
		if (authenticationList == null)
			return null;
		AuthenticationItem authenticationItem = authenticationList.getAuthenticationItem(authenticationMethod);
		if (authenticationItem == null)
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory: authentication method not found: " + authenticationMethod);
		return authenticationItem;
	}

	private static IAuthenticate newInstance(AuthenticationItem authenticationItem)
	{
		try
		{
			// Needs an accessible no-argument constructor. Exceptions from loading or construction
			// are caught and logged, and null is returned.
			Class<?> authenticateClass = Class.forName(authenticationItem.getBaseClass());
			Object obj = authenticateClass.newInstance();
			if (obj instanceof IAuthenticate)
				return (IAuthenticate) obj;
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory: not an IAuthenticate: " + authenticationItem.getBaseClass());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory: " + authenticationItem.getBaseClass() + ": " + e.toString());
		}
		return null;
	}

	public static IAuthenticate createInstance(IVHost vhost, String authenticationMethod)
	{
		AuthenticationItem authenticationItem = getAuthenticationItem(vhost, authenticationMethod);
		if (authenticationItem == null)
			return null;
		IAuthenticate authenticate = newInstance(authenticationItem);
		if (authenticate != null)
			authenticate.init(vhost, authenticationItem);
		return authenticate;
	}

	/**
	 * Looks the method up in the instance's vhost list, but passes the application instance itself
	 * to init.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticationMethod)
	{
		if (appInstance == null)
			return null;
		AuthenticationItem authenticationItem = getAuthenticationItem(appInstance.getVHost(), authenticationMethod);
		if (authenticationItem == null)
			return null;
		IAuthenticate authenticate = newInstance(authenticationItem);
		if (authenticate != null)
			authenticate.init(appInstance, authenticationItem);
		return authenticate;
	}
}
