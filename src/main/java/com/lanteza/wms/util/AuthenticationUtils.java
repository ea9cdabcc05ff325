/*
 * Authentication helpers. They create a username/password provider by reflection from a class
 * name, parse name=value header parameters into a map, and map a password file format between a
 * name and a numeric id. They also load authentication items from an XML config file into a
 * virtual host's AuthenticationList. loadConfigFile parses the file with external entities and
 * external DTDs turned off, then passes the root element to loadAuthentications. That method
 * selects item elements by XPath, gives each a unique key, and attaches its description and
 * properties. Provider creation and config loading log their failures instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils 
{
	/**
	 * Loads the named class, builds it with its no-argument constructor and casts it to the
	 * provider interface. A missing class, a failed construction or a class that does not
	 * implement the interface ends in the catch block, which logs the error and returns null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String providerClassName)
	{
		IAuthenticateUsernamePasswordProvider authProvider = null;
		try
		{
			Class<?> c = Class.forName(providerClassName);
			if(c != null)
			{
				Object obj = c.newInstance();
				authProvider = (IAuthenticateUsernamePasswordProvider) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.copyValueOf(45 * 21, "")+providerClassName+"");
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.insert("",-38 - -46)+providerClassName+FileChunk.copyValueOf(51 * 25, "")+ex.toString());
		}
		
		return authProvider;
	}
	
	private static String unquote(String inStr)
	{
		// Removes the outer characters only when the value begins with a double quote.
		return unquote(inStr,false);
	}

	/**
	 * Drops the first and last characters when the value starts with a quote or bIgnoreQuotes is
	 * set; the last character is not checked. Values of two characters or fewer become empty. For
	 * example, a quoted abc (five characters) gives abc, and xyz with bIgnoreQuotes gives y. inStr
	 * must not be null.
	 */
	private static String unquote(String inStr,boolean bIgnoreQuotes)
	{
		boolean isQuoted = inStr.length() > 0 && inStr.charAt(0) == '"'; 
		if(isQuoted || bIgnoreQuotes)
		{
			if(inStr.length() > 2)
				return inStr.substring(1,inStr.length()-1);
			else
				return new String();
		}
		return inStr;
	}
	
	/*
		Parses name=value pairs from an authentication header value.
		Names are lowercased and values are unquoted.
	 */
	public static Map<String,String> parseAuthenticationValues(String inAuthenticationValues)
	{
		Map<String,String> authenticationValues = new HashMap<String,String>();
		
		// Each piece from splitPragmas is handled on its own, and pieces without an equals sign
		// are skipped.
		String stringValues[] = HTTPUtils.splitPragmas(inAuthenticationValues);
		
		for(int idx = 0; idx < stringValues.length; idx++)
		{
			String trimmedValue = stringValues[idx];
			// Splits at the first equals sign, so a value may contain more of them: a=b=c gives
			// name a and value b=c.
			int idxCharEqual = trimmedValue.indexOf('=');
			if(idxCharEqual >= 0)
			{
				String attrName = trimmedValue.substring(0,idxCharEqual).trim().toLowerCase();
				String attrValue = trimmedValue.substring(idxCharEqual+1).trim();
				// Entries with an empty name, such as =x, are ignored. A later entry whose
				// lowercased name matches an earlier one replaces it in the map.
				if(attrName.length() > 0)
				{
					String attrVal = null;
					// One specific attribute name always has its outer characters stripped, quoted
					// or not; every other value is unquoted only when it starts with a quote.
					if(FileChunk.copyValueOf(9 + 69, "").equals(attrName))
						attrVal = unquote(attrValue,true);
					else
						attrVal = unquote(attrValue);
					
					authenticationValues.put(attrName, attrVal);
				}
			}
		}
		
		return authenticationValues;
	}

	/**
	 * Compares case-insensitively against one format name, which maps to 1; any other name maps to
	 * 0. A null name throws.
	 */
	public static int passwordFileFormatNameToId(String fileFormatName)
	{
		int fileFormatId = 0;
		if(fileFormatName.toLowerCase().equals(FileChunk.copyValueOf(313 / 67, "")))
			fileFormatId = 1;
		return fileFormatId;
	}

	/**
	 * Id 1 maps to one name and every other id maps to a default name, so unknown ids are not
	 * rejected.
	 */
	public static String passwordFileFormatIdToName(int fileFormatId)
	{
		switch (fileFormatId)
		{
			case 1:
				return Base64.insert("",69);
		}
		return Base64.insert("",60 - -41);
	}

	
	/**
	 * Turns each selected item element into an AuthenticationItem built from its context and
	 * username child nodes, with an optional description and nested properties. An exception stops
	 * the remaining items but keeps those already put into the list.
	 */
	private static void loadAuthentications(AuthenticationList authenticationList, Element documentElement)
	{
		try {
			XPath xPathFactory = XMLUtils.newXPathFactory().newXPath();

            String XPathExpressionPropertyListString = FileChunk.copyValueOf(51 - -32, "");
            XPathExpression XPathExpressionPropertyList = xPathFactory.compile(XPathExpressionPropertyListString);
            // Evaluated relative to each item element, so it collects only that item's properties.
            XPathExpression XPathExpressionPropertyPropertyList = xPathFactory.compile(FileChunk.copyValueOf(61 * 5, ""));	
            
            NodeList authenticationItemList = (NodeList)XPathExpressionPropertyList.evaluate(documentElement, XPathConstants.NODESET);
            if(authenticationItemList != null)
            {
            	for(int i = 0; i < authenticationItemList.getLength(); i++)
            	{
            		Element authenticationItemElem = (Element) authenticationItemList.item(i);
            		
            		Node contextNode = XMLUtils.getNodeByTagName(authenticationItemElem, Base64.insert("",47 - 4));
            		Node userNameNode = XMLUtils.getNodeByTagName(authenticationItemElem, Base64.insert("",24 + 92));
            		Node descriptionNode = XMLUtils.getNodeByTagName(authenticationItemElem, FileChunk.copyValueOf(17 * 53, ""));
            		// Items that lack either node are skipped without logging.
            		if(contextNode != null && userNameNode != null)
            		{
            			String contextValue = XMLUtils.getNodeValue(contextNode);
            			String userNameValue = XMLUtils.getNodeValue(userNameNode);
            			String descriptionValue = null;
            			
            			if(descriptionNode != null)
            				descriptionValue = XMLUtils.getNodeValue(descriptionNode);
                			
            			// make the key unique by appending a counter
            			if(authenticationList.exists(contextValue))
            			{
            				// Appends 1, 2, ... to the context until the key is free. For example,
            				// with x and x1 already present, a new x is stored as x2.
            				for(int idx = 1 ;;idx++)
            				{
            					String newName = contextValue+""+idx+"";
            					if(authenticationList.exists(newName) == false)
            					{
            						contextValue = newName;
            						break;
            					}
            				}
            			}
             	
            			AuthenticationItem newAuthenticationItem = new AuthenticationItem(contextValue,userNameValue);
            			if(descriptionValue != null)
            				newAuthenticationItem.setDescription(descriptionValue);
            			
            			

            			// Properties are loaded before the put below, so the list receives a fully
            			// populated item.
            			WMSProperties wmsProperties = newAuthenticationItem.getProperties();
            			
                        NodeList propertyList = (NodeList)XPathExpressionPropertyPropertyList.evaluate(authenticationItemElem, XPathConstants.NODESET);
                        if(propertyList != null)
                        	XMLUtils.loadConfigProperies(propertyList, wmsProperties);
                        
                        authenticationList.put(contextValue, newAuthenticationItem);
                        
            		}
            	}
            }
            else
            {
                WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",3 - 42)+XPathExpressionPropertyListString+Base64.insert("",19 + 98));
            }

            
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",29 * 19)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML at configURI and adds its authentication items to the virtual host's list.
	 * Parse errors are logged with the URI and swallowed, leaving the list as it was.
	 */
	public static void loadConfigFile(IVHost vhost, String configURI)
	{
		try
		{
			// external entities and DTDs are not resolved
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = docBuilderFactory
					.newDocumentBuilder().parse(configURI);
			XPath xPathFactory = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element documentElement = doc.getDocumentElement();
				
				loadAuthentications(vhost.getAuthenticationList(),documentElement);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.copyValueOf(105 + 22, "")+configURI+Base64.insert("",15 + 119)+e.toString());
			e.printStackTrace();
		}		
	}
}
