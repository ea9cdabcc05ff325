package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.request.RTMPTestClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Authentication methods of a vhost (basic, block) and password files.
 */
public class AuthenticationTest
{
	/**
	 * One vhost serves every test of the class, so entries put into its authentication list stay
	 * there for the later tests.
	 */
	private static RTMPTestClient.TestVHost testVHost;

	@BeforeClass
	public static void setUp() throws Exception
	{
		testVHost = RTMPTestClient.startVHost("authentication");
	}

	@AfterClass
	public static void tearDown()
	{
		RTMPTestClient.stopVHost(testVHost);
	}

	/**
	 * Writes the text as UTF-8 to a new temporary file, deleted when the JVM exits.
	 */
	static File passwordFile(String text) throws Exception
	{
		File file = File.createTempFile("authPasswords", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** an HTTP request carrying one header value, for the header name the authenticator asks for */
	static IHTTPRequest request(final String authorization)
	{
		// Every getHeader call gives the same value, whatever header name is asked for; all other
		// methods return null.
		return (IHTTPRequest)Proxy.newProxyInstance(IHTTPRequest.class.getClassLoader(), new Class<?>[]{IHTTPRequest.class},
			(proxy, method, args) -> method.getName().equals("getHeader") ? authorization : null);
	}

	/** an HTTP response that records its response code and headers */
	static IHTTPResponse response(final Map<String, Object> recorded)
	{
		return (IHTTPResponse)Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class<?>[]{IHTTPResponse.class},
			(proxy, method, args) ->
			{
				// Each call overwrites the previous entry, so only the last response code and
				// header are kept.
				if (method.getName().equals("setResponseCode"))
					recorded.put("code", args[0]);
				else if (method.getName().equals("setHeader"))
					recorded.put("header", args[1]);
				// A proxy that returns null for a primitive result throws NullPointerException, so
				// int methods answer 0.
				return method.getReturnType() == int.class ? 0 : null;
			});
	}

	/**
	 * The vhost's authentication list (Authentication.xml, whose names are hidden, would fill it) names the
	 * basic method; the factory makes and initializes it; a wrong password is refused with a 401 and a challenge.
	 */
	@Test
	public void basicMethodRefusesWrongPassword() throws Exception
	{
		File file = passwordFile("alice secret\n");
		AuthenticationItem item = new AuthenticationItem("authBasic", AuthenticateBasic.class.getName());
		// the setting of the password file path, under the (hidden) property name the method reads
		item.getProperties().setProperty("", file.getAbsolutePath());
		testVHost.vhost.getAuthenticationList().put("authBasic", item);

		IAuthenticate authenticate = AuthenticationFactory.createInstance(testVHost.vhost, "authBasic");
		assertTrue(authenticate instanceof AuthenticateBasic);

		// Basic credentials are user:password, Base64 encoded; the password file below holds
		// "secret" for alice.
		String credentials = java.util.Base64.getEncoder().encodeToString("alice:wrong".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> recorded = new HashMap<String, Object>();
		assertFalse(((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(testVHost.vhost, request("Basic " + credentials), response(recorded)));
		assertEquals(401, recorded.get("code"));
		assertTrue(recorded.containsKey("header"));

		recorded.clear();
		// A request without an authorization header is refused with 401 as well.
		assertFalse(((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(testVHost.vhost, request(null), response(recorded)));
		assertEquals(401, recorded.get("code"));
	}

	/**
	 * Methods the vhost doesn't name give no authenticator; the block method refuses everyone with a 403.
	 */
	@Test
	public void unknownAndBlockMethods() throws Exception
	{
		// A method name absent from the list gives null, not an exception.
		assertNull(AuthenticationFactory.createInstance(testVHost.vhost, "authNoSuchMethod"));
		AuthenticationItem notAnAuthenticator = new AuthenticationItem("authWrongClass", String.class.getName());
		testVHost.vhost.getAuthenticationList().put("authWrongClass", notAnAuthenticator);
		// A listed class that is not an IAuthenticate also gives null.
		assertNull(AuthenticationFactory.createInstance(testVHost.vhost, "authWrongClass"));

		testVHost.vhost.getAuthenticationList().put("authBlock", new AuthenticationItem("authBlock", AuthenticateBlock.class.getName()));
		IAuthenticate block = AuthenticationFactory.createInstance(testVHost.vhost, "authBlock");
		Map<String, Object> recorded = new HashMap<String, Object>();
		String credentials = java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
		// The block method is set up without a password file and refuses even these credentials.
		assertFalse(((IAuthenticateHTTPProvider)block).authenticateHTTPProvider(testVHost.vhost, request("Basic " + credentials), response(recorded)));
		assertEquals(403, recorded.get("code"));
	}

	/**
	 * Password files: one object a file; comment and empty lines skipped; a user without a password.
	 */
	@Test
	public void passwordFileLines() throws Exception
	{
		// A comment line, an empty line, several spaces between user and password, and a user line
		// with no password.
		File file = passwordFile("# users\n\nalice   secret\nbob\n");
		AuthenticationPasswordFile passwords = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		// A new File object for the same absolute path gives back the same instance.
		assertSame(passwords, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getAbsolutePath())));

		assertEquals("secret", passwords.getPassword("alice"));
		assertTrue(passwords.userExists("bob"));
		assertNull(passwords.getPassword("bob"));
		// A line starting with # is a comment, so "#" is no user.
		assertFalse(passwords.userExists("#"));
		assertFalse(passwords.userExists("carol"));
	}
}
