/*
 * Creates and destroys instances of T for a generic pool.
 */
package com.lanteza.util;

public interface IGenericPoolFactory<T>
{
	public T createInstance();

	public void destroyInstance(T instance);
}
