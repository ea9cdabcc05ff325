/*
 * Counts messages and bytes received, sent and lost, plus file bytes in and out, and reports each
 * as a per-second rate. The counters are split into three groups (in, out, loss), each guarded by
 * its own lock. The increment methods update one group, and clone, add, addDifference, doSet and
 * clear touch each group in turn under that group's lock. Each rate getter passes its counter to
 * computeRate, which keeps a sliding start point per rate in the window arrays. Reading a rate can
 * move that start point forward.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, the message and byte increment methods print a label, the amount and the expected
	 * new total to standard output before taking the lock.
	 */
	private boolean debugLog = false;
    private long messagesInCount = 0;
    private long messagesOutCount = 0;
    private long messagesLossCount = 0;

    private long messagesInBytes = 0;
    private long fileInBytes = 0;
    private long messagesOutBytes = 0;
    private long fileOutBytes = 0;
    private long messagesLossBytes = 0;

    /**
     * The in lock guards messagesInCount, messagesInBytes and fileInBytes; the out and loss locks
     * guard their own groups. Each rate slot is read and written only under the lock of the
     * counter it measures.
     */
    private Object inLock = new Object();
    private Object outLock = new Object();
    private Object lossLock = new Object();

    /**
     * Age in milliseconds that a window start, and then a pending start, must pass before
     * computeRate advances it.
     */
    private long rateWindowMillis = 2000;

    /**
     * One slot per rate: 0 in count, 1 out count, 2 loss count, 3 in bytes, 4 out bytes, 5 loss
     * bytes, 6 file-in bytes, 7 file-out bytes. A pending start time of -1 means no pending start
     * has been recorded.
     */
    private long[] windowStartValues = new long[8];
    private long[] pendingStartValues = new long[8];
    private long[] windowStartTimes = new long[8];
    private long[] pendingStartTimes = new long[8];

	public IOPerformanceCounter()
	{
		// Every window starts at construction with value 0, so the first rate reads average over
		// the object's lifetime.
		long startTime = System.currentTimeMillis();
		for(int i=0;i<8;i++)
		{
			windowStartValues[i] = 0;
			pendingStartValues[i] = 0;
			windowStartTimes[i] = startTime;
			pendingStartTimes[i] = -1;
		}
	}
	
	/**
	 * Copies both the current and the pending window of slot i into dest. The caller must hold the
	 * lock that guards slot i.
	 */
	private final void copyWindow(int i, IOPerformanceCounter dest)
	{
		dest.windowStartValues[i] = windowStartValues[i];
		dest.pendingStartValues[i] = pendingStartValues[i];
		dest.windowStartTimes[i] = windowStartTimes[i];
		dest.pendingStartTimes[i] = pendingStartTimes[i];
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// Each group is copied under its own lock, so each group is consistent in itself, but two
		// groups may come from slightly different moments.
		IOPerformanceCounter copy = new IOPerformanceCounter();

		synchronized (inLock)
		{
			copy.messagesInCount = messagesInCount;
			copy.messagesInBytes = messagesInBytes;
			copy.fileInBytes = fileInBytes;

			copyWindow(0, copy);
			copyWindow(3, copy);                    
		}
		
		synchronized (outLock)
		{
			copy.messagesOutCount = messagesOutCount;
			copy.messagesOutBytes = messagesOutBytes;
			copy.fileOutBytes = fileOutBytes;
			
			copyWindow(1, copy);
			copyWindow(4, copy);
		}
		
		synchronized (lossLock)
		{
			copy.messagesLossCount = messagesLossCount;
			copy.messagesLossBytes = messagesLossBytes;

			copyWindow(2, copy);
			copyWindow(5, copy);
		}
		
		return copy;
	}
    
	@NoMBean
    public void addDifference(IOPerformanceCounter count, IOPerformanceCounter prev)
    {
		synchronized (inLock)
		{
			messagesInCount += count.messagesInCount - (prev == null ? 0 : prev.messagesInCount);
			messagesInBytes += count.messagesInBytes - (prev == null ? 0 : prev.messagesInBytes);
			fileInBytes += count.fileInBytes - (prev == null ? 0 : prev.fileInBytes);
		}
		
		synchronized (outLock)
		{
			messagesOutCount += count.messagesOutCount - (prev == null ? 0 : prev.messagesOutCount);
			messagesOutBytes += count.messagesOutBytes - (prev == null ? 0 : prev.messagesOutBytes);
			fileOutBytes += count.fileOutBytes - (prev == null ? 0 : prev.fileOutBytes);
		}
		
		synchronized (lossLock)
		{
			messagesLossCount += count.messagesLossCount - (prev == null ? 0 : prev.messagesLossCount);
			messagesLossBytes += count.messagesLossBytes - (prev == null ? 0 : prev.messagesLossBytes);
		}
    }

	@NoMBean
    public void clear()
    {
		synchronized (inLock)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		
		synchronized (outLock)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}

		synchronized (lossLock)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
    }

	@NoMBean
    public void add(IOPerformanceCounter count)
    {
		// Each getter on count takes count's own matching lock while this object's lock is held.
		synchronized (inLock)
		{
			messagesInCount += count.getMessagesInCount();
			messagesInBytes += count.getMessagesInBytes();
			fileInBytes += count.getFileInBytes();
		}

		synchronized (outLock)
		{
			messagesOutCount += count.getMessagesOutCount();
			messagesOutBytes += count.getMessagesOutBytes();
			fileOutBytes += count.getFileOutBytes();
		}

		synchronized (lossLock)
		{
			messagesLossCount += count.getMessagesLossCount();
			messagesLossBytes += count.getMessagesLossBytes();
		}
    }
	
	@NoMBean
    public void doSet(IOPerformanceCounter count)
    {
		synchronized (inLock)
		{
			messagesInCount = count.getMessagesInCount();
			messagesInBytes = count.getMessagesInBytes();
			fileInBytes = count.getFileInBytes();
		}

		synchronized (outLock)
		{
			messagesOutCount = count.getMessagesOutCount();
			messagesOutBytes = count.getMessagesOutBytes();
			fileOutBytes = count.getFileOutBytes();
		}

		synchronized (lossLock)
		{
			messagesLossCount = count.getMessagesLossCount();
			messagesLossBytes = count.getMessagesLossBytes();
		}
    }

	@NoMBean
    public long incrementMessagesIn(long n)
    {
    	// The print reads messagesInBytes outside the lock, so under concurrency the printed total
    	// can differ from the value returned.
    	if (debugLog)
    		System.out.println(Base64.insert("", 9 * 9)+n+""+(messagesInBytes+n));
    	
		synchronized (inLock)
	    {
			// Records one message of n bytes and returns the new byte total, not the message
			// count.
			messagesInCount++;
			messagesInBytes += n;        	
			return messagesInBytes;
	    }
    }

	@NoMBean
    public long incrementFileIn(long n)
    {
		synchronized (inLock)
	    {
	        fileInBytes += n;
	        return fileInBytes;
	    }
    }
	
	@NoMBean
    public long incrementMessagesIn(long n, long count)
    {
    	if (debugLog)
    		System.out.println(Base64.insert("", 41 * 27)+n+""+(messagesInBytes+n));
    	
		synchronized (inLock) 
		{
			messagesInCount += count;
			messagesInBytes += n;
			return messagesInBytes;
		}
    }

	@NoMBean
    public long incrementBytesIn(long n)
    {
    	if (debugLog)
    		System.out.println(Base64.insert("", 62 + 34)+n+""+(messagesInBytes+n));

		synchronized (inLock) 
	    {
			messagesInBytes += n;
	        return messagesInBytes;
	    }
    }

	@NoMBean
    public long incrementMessagesIn()
    {
		synchronized (inLock) 
		{
			messagesInCount++;
			return messagesInCount;
		}
    }

	@NoMBean
    public long incrementMessagesOut(long n)
    {
    	if (debugLog)
    		System.out.println(Base64.insert("", 47 + 116)+n+""+(messagesOutBytes+n));
    	
		synchronized (outLock) 
	    {
			messagesOutCount++;
			messagesOutBytes += n;
			return messagesOutBytes;
	    }
    }

	@NoMBean
    public long incrementFileOut(long n)
    {
		synchronized (outLock) 
	    {
		    fileOutBytes += n;
	        return fileOutBytes;
	    }
    }
	
	@NoMBean
    public long incrementMessagesLoss(long n)
    {
		synchronized (lossLock) 
	    {
			messagesLossCount++;
			messagesLossBytes += n;
			return messagesLossBytes;
	    }
    }

	@NoMBean
    public long incrementMessagesOut(long n, long count)
    {
    	if (debugLog)
    		System.out.println(FileChunk.copyValueOf(56 - -1, "")+n+""+(messagesOutBytes+n));
    	
		synchronized (outLock)
		{
			messagesOutCount += count;
			messagesOutBytes += n;
			return messagesOutBytes;
		}    }
	
	@NoMBean
    public long incrementMessagesLoss(long n, long count)
    {
		synchronized (lossLock)
		{
			messagesLossCount += count;
			messagesLossBytes += n;
			return messagesLossBytes;
		}
    }

	@NoMBean
    public long incrementBytesOut(long n)
    {
    	if (debugLog)
    		System.out.println(Base64.insert("", 824 / 149)+n+""+(messagesOutBytes+n));
    	
		synchronized (outLock) 
		{
	        messagesOutBytes += n;
	        return messagesOutBytes;
		}
    }

	@NoMBean
    public long incrementBytesLoss(long n)
    {
		synchronized (lossLock) 
		{
	        messagesLossBytes += n;
	        return messagesLossBytes;
		}
    }

	@NoMBean
    public long incrementMessagesOut()
    {
		synchronized (outLock)
		{
			messagesOutCount++;
			return messagesOutCount;                    
		}
    }

	@NoMBean
    public long incrementMessagesLoss()
    {
		synchronized (lossLock)
		{
			messagesLossCount++;
			return messagesLossCount;
		}
    }

    /**
     * Reading under the lock keeps 64-bit reads whole and makes the latest increment from another
     * thread visible.
     */
    public long getMessagesInCount()
    {
    	synchronized (inLock) {
            return messagesInCount;
    	}
    }

    public long getMessagesOutCount()
    {
    	synchronized (outLock) {
		    return messagesOutCount;
    	}
    }

    public long getMessagesLossCount()
    {
    	synchronized (lossLock) {
		    return messagesLossCount;
    	}
    }

    public long getMessagesInBytes()
    {
    	synchronized (inLock) {
            return messagesInBytes;
    	}
    }

    public long getFileInBytes()
    {
    	synchronized (inLock) {
	        return fileInBytes;
    	}
    }

    public long getMessagesOutBytes()
    {
    	synchronized (outLock) {
            return messagesOutBytes;
    	}
    }
    
    @NoMBean
    public long getFileOutBytes()
    {
    	synchronized (outLock) {
		    return fileOutBytes;
    	}
    }

    public long getMessagesLossBytes()
    {
    	synchronized (lossLock) {
		    return messagesLossBytes;
    	}
    }
    
	/**
	 * Returns (curVal - window start value) * 1000 / elapsed ms, rounded. Example: start value
	 * 100, current 600, 2500 ms elapsed gives 200 per second. The caller must hold the slot's
	 * lock.
	 */
	private final long computeRate(int index, final long curVal)
    {
		long curTime = System.currentTimeMillis();
		long curRate = 0; 

		// An unset start records this sample as the window start and reports 0.
		if (windowStartTimes[index] == -1)
		{
			windowStartTimes[index] = curTime;
			windowStartValues[index] = curVal;
		}
		else
		{
			long windowTime = curTime - windowStartTimes[index];
			// A zero-millisecond window leaves the rate at 0 instead of dividing by zero.
			if (windowTime > 0)
				curRate = Math.round((double)(curVal - windowStartValues[index]) * 1000.0 / (double)(windowTime));
			
			// After the window is older than rateWindowMillis, the current sample becomes a
			// pending start. Once that pending start is itself older than rateWindowMillis, it
			// replaces the window start. The window therefore moves in steps rather than growing
			// from creation, and how far back it reaches depends on how often rates are read.
			if (pendingStartTimes[index] == -1)
			{
				if (curTime - windowStartTimes[index] > rateWindowMillis)
				{
					pendingStartTimes[index] = curTime;
					pendingStartValues[index] = curVal;
				}
			}
			else
			{
				if (curTime - pendingStartTimes[index] > rateWindowMillis)
				{
					windowStartTimes[index] = pendingStartTimes[index];
					windowStartValues[index] = pendingStartValues[index];
					pendingStartTimes[index] = -1;
					pendingStartValues[index] = 0;
				}
			}
		}
		
		return curRate;
    }
    
    /**
     * Calling this advances slot 0's window, so reading a rate has side effects.
     */
    public long getMessagesInCountRate()
	{
    	synchronized (inLock) {
    		return computeRate(0, messagesInCount);
    	}
    }

    public long getMessagesOutCountRate()
	{
    	synchronized (outLock) {
    		return computeRate(1, messagesOutCount);
    	}
    }

    public long getMessagesLossCountRate()
	{
    	synchronized (lossLock) {
    		return computeRate(2, messagesLossCount);
    	}
    }

    /**
     * The double rate getters return computeRate's rounded long, so their values are always whole
     * numbers.
     */
    public double getMessagesInBytesRate()
	{
    	synchronized (inLock) {
    		return computeRate(3, messagesInBytes);
    	}
    }

    public double getFileInBytesRate()
	{
    	synchronized (inLock) {
    		return computeRate(6, fileInBytes);
    	}
    }

    public double getMessagesOutBytesRate()
	{
    	synchronized (outLock) {
    		return computeRate(4, messagesOutBytes);
    	}
    }

	@NoMBean
    public double getFileOutBytesRate()
	{
    	synchronized (outLock) {
    		return computeRate(7, fileOutBytes);
    	}
    }
    
    public double getMessagesLossBytesRate()
	{
    	synchronized (lossLock) {
    		return computeRate(5, messagesLossBytes);
    	}
    }

	public void dummy(){}
	
	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
