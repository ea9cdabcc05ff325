// Small stand-in for a class that the patched backport-util-concurrent library added (not in 3.0),
// written from its callers in this project: a reentrant read-write lock, built on backport's ReentrantReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
