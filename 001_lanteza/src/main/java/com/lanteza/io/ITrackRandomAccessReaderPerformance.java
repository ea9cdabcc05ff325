package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads into the performance counters of the client and the stream.
 */
public interface ITrackRandomAccessReaderPerformance
{

}
