/*
 * Wraps a reflected method so it can be called with loosely typed arguments. invokeOn checks them
 * with accepts and calls the method only when they fit, logging any exception instead of throwing.
 * The three-argument invoke supplies the receiver on each call, while the varargs invoke uses the
 * stored target.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ModuleFunction
{
	public Class<?> moduleClass = null;
	public Method method = null;
	public String name = null;
	public Object target = null;

	public ModuleFunction(Class<?> moduleClass, Method method, String name, Object target)
	{
		this.moduleClass = moduleClass;
		this.method = method;
		this.name = name;
		this.target = target;
	}

	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object instance)
	{
		invokeOn(instance, new Object[]{client, function, params});
	}

	public void invoke(Object... args)
	{
		invokeOn(this.target, args);
	}

	/**
	 * Counts must match; null fits any reference parameter but no primitive, and a boxed value
	 * fits its primitive, e.g. an Integer for an int. A null array counts as zero arguments.
	 */
	public boolean accepts(Object[] args)
	{
		Class<?>[] paramTypes = this.method.getParameterTypes();
		int argCount = args == null ? 0 : args.length;
		if (paramTypes.length != argCount)
			return false;
		for (int i = 0; i < argCount; i++)
		{
			Object arg = args[i];
			Class<?> paramType = paramTypes[i];
			if (arg == null)
			{
				if (paramType.isPrimitive())
					return false;
				continue;
			}
			if (!wrap(paramType).isInstance(arg))
				return false;
		}
		return true;
	}

	/**
	 * Maps a primitive type to its wrapper so isInstance can test boxed arguments; reference types
	 * pass through unchanged.
	 */
	private static Class<?> wrap(Class<?> type)
	{
		if (!type.isPrimitive())
			return type;
		if (type == Integer.TYPE)
			return Integer.class;
		if (type == Long.TYPE)
			return Long.class;
		if (type == Boolean.TYPE)
			return Boolean.class;
		if (type == Double.TYPE)
			return Double.class;
		if (type == Float.TYPE)
			return Float.class;
		if (type == Short.TYPE)
			return Short.class;
		if (type == Byte.TYPE)
			return Byte.class;
		if (type == Character.TYPE)
			return Character.class;
		return Void.class;
	}

	private void invokeOn(Object instance, Object[] args)
	{
		// Arguments that do not fit are skipped without logging, so Method.invoke never sees them.
		if (this.method == null || !accepts(args))
			return;

		try
		{
			this.method.invoke(instance, args);
		}
		catch (InvocationTargetException e)
		{
			// Logs the exception thrown inside the called method when there is one, not the
			// reflection wrapper.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("ModuleFunction.invoke[" + this.name + "]: " + cause.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("ModuleFunction.invoke[" + this.name + "]: " + e.toString());
		}
	}

}
