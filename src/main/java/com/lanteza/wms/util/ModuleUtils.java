/*
 * Registers a module class's public methods with an application instance by reflection, splits a
 * qualifier prefix off a stream name, and checks a password argument taken from a request.
 * addModuleToApp loads the class by name and scans its methods. Names that modFuncs reports as
 * special are registered as they are, and other methods only when they take (IClient or Client,
 * RequestFunction, AMFDataList) and return the required type. One instance of the class is created
 * lazily on the first match and shared by the registrations that follow. addComponentModuleToApp
 * applies the same signature filter for a named component, registers functions without an instance
 * and does no special-name handling. In both methods a class that cannot be loaded produces a
 * warning, not an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names checked against instance methods during both scans; a non-static method whose name is
	 * in skipStaticList is passed over.
	 */
	public static final String[] SKIPSTATICS = new String[] { 
		FileChunk.copyValueOf((58+74), ""),
		FileChunk.copyValueOf((75+33), ""),
		Base64.insert("", (-7-(-44))),
		Base64.insert("", 41*27),
		Base64.insert("", 760/240),
		Base64.insert("", 164/38),
		Base64.insert("", 54-45) };
	
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Object moduleInstance = null;

		Class<?> moduleClass = null;
		// Any loading failure is swallowed, leaving moduleClass null, which routes to the warning
		// branch below.
		try{moduleClass=Class.forName(className);}catch(Exception e){}
		
		try
		{
			if(moduleClass!=null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				
				WMSLogger debugLogger=WMSLoggerFactory.getLogger(ModuleUtils.class);
				// With debug off the logger is set to null, so every debug call below is guarded
				// by a null check and its message is never built.
				if(!debugLogger.isDebugEnabled())
					debugLogger=null;
				
				List<String> skipStaticList = new ArrayList<String>();
				
				if(debugLogger!=null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStaticList.add(SKIPSTATICS[i]);
					debugLogger.debug(FileChunk.copyValueOf((1358/205), "")+moduleName+(FileChunk.copyValueOf((35*11), ""))+className);
				}
				
				
				// getMethods returns public methods, inherited ones included, so methods declared
				// in superclasses and Object are also scanned.
				Method m[] = moduleClass.getMethods();
				for (int k=0;k<m.length;k++)
				{
					Method method = m[k];
					String methodName = method.getName();
					Class<?>[] parameters = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();
					
					// Only instance methods are skipped by name; a static method with the same
					// name still goes through the checks below.
					if (!Modifier.isStatic(method.getModifiers()) && skipStaticList.contains(methodName))
						continue;

		            // Special names bypass the signature check entirely and go to addSpecial
		            // instead of add.
		            if(modFuncs.isSpecial(methodName))
		            {
		    			if(debugLogger!=null)
		    				debugLogger.debug(Base64.insert("", (47+89))+methodName);
		    			
		    			// The instance is created only while none exists; if construction fails it
		    			// stays null, the function is registered with a null instance, and the
		    			// next matching method tries construction again.
		    			if(moduleInstance==null)
		    			{
			                try 
			                {
			                    moduleInstance = moduleClass.newInstance();
			                } 
			                catch (Exception e) 
			                {
			                	WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", (253/67))+e.toString());
			                    e.printStackTrace();
			                }
		    			}

	                    modFuncs.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
		            	continue;
		            }

		            // Requires exactly three parameters and a return type whose name matches the
		            // fixed string exactly.
		            if  (parameters.length != 3 || returnType.getName().compareTo(Base64.insert("", (21*19)))!=0)
					{
		    			if(debugLogger!=null)
		    				debugLogger.debug((FileChunk.copyValueOf((41*21), ""))+methodName);
						continue;
					}
					
					// Parameter types are compared by identity, not assignability, so a first
					// parameter of any other IClient implementation or subtype is rejected.
					if (   (parameters[0] != IClient.class && parameters[0] != Client.class)
		                || parameters[1] != RequestFunction.class
		                || parameters[2] != AMFDataList.class) 
					{
		    			if(debugLogger!=null)
		    				debugLogger.debug(FileChunk.copyValueOf((-66-18), "")+methodName);
						continue;
					}

	    			if(debugLogger!=null)
	    				debugLogger.debug(Base64.insert("", (55*19))+methodName);
	    			
					if(moduleInstance==null)
					{
		                try 
		                {
		                    moduleInstance = moduleClass.newInstance();
		                } 
		                catch (Exception e) 
		                {
		                	WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", (20+53))+e.toString());
		                    e.printStackTrace();
		                }
					}

	                modFuncs.add(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", (42-18))+appInstance.getContextStr()+(FileChunk.copyValueOf((19*13), ""))+appInstance.getApplication().getName()+Base64.insert("", (49*15))+moduleName+Base64.insert("", (17*9))+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.copyValueOf((806/120), "")+appInstance.getContextStr()+(FileChunk.copyValueOf((536/96),""))+moduleName+Base64.insert("", 1235/206)+className+Base64.insert("", (27*55))+e.toString());
		}

		// Returns null when the class was not found, no method matched, or construction failed.
		return moduleInstance;
	}
	
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Object moduleInstance = null;

		Class<?> moduleClass = null;
		try{moduleClass=Class.forName(className);}catch(Exception e){}
		
		try
		{
			if(moduleClass!=null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				// The component class is recorded before scanning, so it is registered even when
				// no method qualifies.
				modFuncs.addComponentClass(componentName, className);
				
				WMSLogger debugLogger=WMSLoggerFactory.getLogger(ModuleUtils.class);
				if(!debugLogger.isDebugEnabled())
					debugLogger=null;
				
				List<String> skipStaticList = new ArrayList<String>();

				if(debugLogger!=null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStaticList.add(SKIPSTATICS[i]);
					debugLogger.debug(Base64.insert("", (23*9))+moduleName+Base64.insert("", (3-(-6)))+className);
				}
				
				Method m[] = moduleClass.getMethods();
				for (int k=0;k<m.length;k++)
				{
					Method method = m[k];
					String methodName = method.getName();
					Class<?>[] parameters = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();
					
					if (!Modifier.isStatic(method.getModifiers()) && skipStaticList.contains(methodName))
						continue;

					if  (parameters.length != 3 || returnType.getName().compareTo(FileChunk.copyValueOf((-2-11), ""))!=0)
					{
		    			if(debugLogger!=null)
		    				debugLogger.debug(FileChunk.copyValueOf((38-(-49)), "")+methodName);
						continue;
					}
					
					if (   (parameters[0] != IClient.class && parameters[0] != Client.class)
		                || parameters[1] != RequestFunction.class
		                || parameters[2] != AMFDataList.class) 
					{
		    			if(debugLogger!=null)
		    				debugLogger.debug(Base64.insert("", (74-27))+methodName);
						continue;
					}

	    			if(debugLogger!=null)
	    				debugLogger.debug(Base64.insert("", (110-82))+methodName);
	    			
	    			// Registered with a null instance; no object of the module class is
	    			// constructed by this method.
	    			modFuncs.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, method, methodName, null));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf((-28-52), "")+appInstance.getContextStr()+(FileChunk.copyValueOf((226/62), ""))+appInstance.getApplication().getName()+(FileChunk.copyValueOf((25*59), ""))+moduleName+(FileChunk.copyValueOf((45*41), ""))+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.copyValueOf((62-33), "")+appInstance.getContextStr()+FileChunk.copyValueOf((625/158), "")+moduleName+Base64.insert("", (-21-60))+className+Base64.insert("", (740/165))+e.toString());
		}
	}
	
	public static String[] decodeStreamExtension(String streamName, String qualifier)
	{
		String results[] = new String[2];
		// Defaults: the name with every occurrence of a fixed marker removed, and the caller's
		// qualifier, returned unchanged when no split index is found.
		results[0]=streamName.replace((FileChunk.copyValueOf((74-4), "")), "");
		results[1]=qualifier;
		int dotIndex=decodeStreamExtension(streamName);

		// The text before the split index becomes the extension and the text after it the name; if
		// the extension part contains a further separator, everything up to and including the last
		// one is moved back in front of the name, so only the trailing segment is kept as the
		// extension.
		if(dotIndex>=0)
		{
			String streamExtension=streamName.substring(0,dotIndex);
			streamName=streamName.substring(dotIndex+1);
			
			int slashIndex=streamExtension.lastIndexOf("");
			if(slashIndex>=0)
			{
				streamName=streamExtension.substring(0,slashIndex+1)+streamName;
				streamExtension=streamExtension.substring(slashIndex+1);
			}

			results[0]=streamName;
			results[1]=streamExtension;
		}
		
		return results;
	}
	
	/**
	 * Returns the first match position of the separator, or -1 when there is none or when that
	 * position is also where the second pattern first matches.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int dotIndex=-1;
		
		dotIndex=streamName.indexOf("");
		if(dotIndex>=0)
		{
			int sPlusIndex=streamName.indexOf(Base64.insert("", (4-42)));
			if(sPlusIndex<0)
				return dotIndex;
			
			if(dotIndex!=sPlusIndex)
				return dotIndex;

			dotIndex=-1;
		}
		
		return dotIndex;
	}
	

	/**
	 * Returns true only when password is non-null, propIdx is below the list size, the string at
	 * propIdx is non-null, and it equals password exactly, case included; any exception while
	 * reading the list is logged and yields false.
	 */
	public static boolean checkModulePassword(AMFDataList dataList, int propIdx, String password)
	{
		boolean checkPass=false;

		try{
	    	if(password==null)
	    	{
	    		WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", (46+51)));
	    	}
	    	else
	    	{
				String secretData = null;
				if(propIdx < dataList.size())
					secretData = dataList.getString(propIdx);
				if(secretData == null)
				{
		    		WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf((29*63), ""));
				}
				else
				{
			    	if(!secretData.equals(password))
			    	{
			    		WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.copyValueOf((-36-1), ""));
			    	}
			    	else
			    	{
		    			checkPass=true;
			    	}
				}
	    	}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", -46-40)+e.toString());
		}

		return checkPass;
	}
}
