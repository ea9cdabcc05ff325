// Small stand-in for a type that the patched backport-util-concurrent library added (not in 3.0),
// written from its callers in this project: a read-write lock used through readLock()/writeLock() lock and unlock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
