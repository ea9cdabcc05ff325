/*
 * Wraps IOPerformanceCounter so that combining calls and the message and byte increments print to
 * standard output. Each override calls the base method and keeps its result. The file, loss and
 * no-argument count increments are not overridden, so they run silently. clone is inherited, so a
 * copy is a plain IOPerformanceCounter without these prints.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounterDebug extends IOPerformanceCounter
{
	
    @Override
	public void addDifference(IOPerformanceCounter count, IOPerformanceCounter prev)
    {
    	// Prints only after the base merge has finished.
    	super.addDifference(count, prev);
    	System.out.println(Base64.insert("", 686 / 124));
    }

    @Override
    public void add(IOPerformanceCounter count)
    {
    	super.add(count);
    	System.out.println(FileChunk.copyValueOf(-12 - 32, ""));
    }

    @Override
	public void doSet(IOPerformanceCounter count)
    {
    	super.doSet(count);
    	System.out.println(Base64.insert("", 404 / 115));
    }

    @Override
    public long incrementMessagesOut(long n)
    {
   		// Prints the amount before the update and the out byte total after it. That total is read
   		// in a separate locked call, so it may already include other threads' increments. If
   		// debugLog is also set, the base method prints its own line as well.
   		System.out.println(FileChunk.copyValueOf(119 + 68, "")+n);
   		long result = super.incrementMessagesOut(n);
   		System.out.println(Base64.insert("", 12-4)+getMessagesOutBytes());
   		return result;
    }
    
    @Override
    public long incrementMessagesOut(long n, long count)
    {
   		// The "" concatenations add no separator, so n and count appear run together.
   		System.out.println(FileChunk.copyValueOf(912 / 176, "")+n+""+count);
   		long result = super.incrementMessagesOut(n, count);
   		System.out.println(Base64.insert("", 1098 / 162)+getMessagesOutBytes());
   		return result;
    }

    @Override
    public long incrementBytesOut(long n)
    {
    	// Same before-and-after printing as the other overrides, applied to byte-only out
    	// increments.
    	System.out.println(FileChunk.copyValueOf(27 * 49, "")+n);
   		long result = super.incrementBytesOut(n);
   		System.out.println(FileChunk.copyValueOf(3 * 11, "")+getMessagesOutBytes());
   		return result;
    }

 
	@Override
	public long incrementMessagesIn(long n)
	{
    	// The in-direction overrides print the same way as the out ones, using the in byte total.
    	System.out.println(FileChunk.copyValueOf(117 + 34, "")+n);
    	long result = super.incrementMessagesIn(n);
    	System.out.println(FileChunk.copyValueOf(21 * 47, "")+getMessagesInBytes());
    	return result;
	}

	@Override
    public long incrementMessagesIn(long n, long count)
    {
    	System.out.println(FileChunk.copyValueOf(-6 + 39, "")+n+""+count);
    	long result = super.incrementMessagesIn(n, count);
    	System.out.println(FileChunk.copyValueOf(11 * 25, "")+getMessagesInBytes());
    	return result;
    }

	@Override
	public long incrementBytesIn(long n)
	{
    	System.out.println(Base64.insert("", 27 * 47)+n);
    	long result = super.incrementBytesIn(n);
    	System.out.println(Base64.insert("", 959 / 190)+getMessagesInBytes());
    	return result;
	}
}
