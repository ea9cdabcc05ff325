/*
 * Base class for HTTP providers. It keeps the configured properties, the path filters and the
 * authentication hook. Filters come from a delimited string given through setRequestFilters and
 * become QuickFilter objects when init runs. The authenticator is created in onBind from
 * authenticationMethod, so both setters must be called before init and onBind for their values to
 * apply.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * setProperties merges into this object rather than replacing it, so repeated calls add up.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled by init; the list is never cleared, so calling init twice adds each filter twice.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Default method name; setAuthenticationMethod changes it only for onBind calls that come
	 * later.
	 */
	protected String authenticationMethod = Base64.insert("", 46 - -19);

	public void init()
	{
		parseRequestFilters();
	}

	/**
	 * Splits the filter string on a separator, trims each piece and drops blank ones. A null
	 * string leaves the list empty.
	 */
	private final void parseRequestFilters()
	{
		if (requestFilters == null)
			return;
		String[] filterStrings = requestFilters.split(FileChunk.copyValueOf(56 + 95, ""));
		for (int i = 0; i < filterStrings.length; i++)
		{
			String filter = filterStrings[i].trim();
			if (filter.length() > 0)
				filters.add(new QuickFilter(filter));
		}
	}

	/**
	 * True on the first matching filter. With no filters it always returns false, so the
	 * dispatcher never routes a request to this provider.
	 */
	public boolean canHandle(String resPath)
	{
		int n = resPath.indexOf("");
		if (n >= 0)
			resPath = resPath.substring(0, n);
		Iterator<QuickFilter> allFilters = filters.iterator();
		while (allFilters.hasNext())
		{
			QuickFilter filter = (QuickFilter) allFilters.next();
			if (filter.matches(resPath))
				return true;
		}
		return false;
	}

	/**
	 * The path is read from a request header, and a missing header becomes "". With applyFilters
	 * set, only the first matching filter's affix is removed. For example, a prefix filter with a
	 * 4-character affix turns a 10-character path into its last 6 characters.
	 */
	public String getPath(IHTTPRequest req, boolean applyFilters)
	{
		String resPath = req.getHeader(Base64.insert("", 70 + 54));
		if (resPath == null)
			resPath = "";
		if (applyFilters)
		{
			Iterator<QuickFilter> allFilters = filters.iterator();
			while (allFilters.hasNext())
			{
				QuickFilter filter = (QuickFilter) allFilters.next();
				if (filter.matches(resPath))
				{
					resPath = filter.stripMatch(resPath);
					break;
				}
			}
		}

		return resPath;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	/**
	 * Only an authenticator implementing IAuthenticateHTTPProvider is kept. Any other result
	 * leaves the earlier handler in place, which is null if none was set.
	 */
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authenticate instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authenticate;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}
	
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * With no handler, every request is allowed. Otherwise the handler alone decides and receives
	 * the response so it can answer a refusal.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}

	/**
	 * Sorts a filter pattern into match-all, suffix or prefix by checks made in order, so a
	 * pattern passing an earlier check never reaches a later one. Patterns passing none stay
	 * unknown and are logged as a warning.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;

		public QuickFilter(String filter)
		{
			this.pattern = filter;

			if (this.pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (this.pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				// The suffix affix is the pattern without its first character.
				affix = this.pattern.substring(1);
			}
			else if (this.pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				// The prefix affix is the pattern without its last character.
				affix = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.insert("", 53 * 51) + filter);
			}
		}

		/**
		 * An unknown filter never matches.
		 */
		final boolean matches(String input)
		{
			switch (matchType)
			{
				case FILTER_STARTSWITH:
					return input.startsWith(affix);
				case FILTER_ENDSWITH:
					return input.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
				case FILTER_UNKNOWN:
				default:
					break;
			}
			return false;
		}

		/**
		 * Removes as many characters as the affix is long, from the front for a prefix and from
		 * the end for a suffix. For example, a 3-character suffix on a 10-character input leaves
		 * the first 7. All other types return the input unchanged.
		 */
		final String stripMatch(String input)
		{
			switch (matchType)
			{
				case FILTER_STARTSWITH:
					return input.substring(affix.length());
				case FILTER_ENDSWITH:
					return input.substring(0, input.length() - affix.length());
				case FILTER_REGEX:
				case FILTER_MATCHALL:
				case FILTER_UNKNOWN:
				default:
					break;
			}
			return input;
		}
	}

}
