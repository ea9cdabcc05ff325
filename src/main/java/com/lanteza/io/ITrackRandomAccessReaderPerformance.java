/*
 * Declares no members, so RandomAccessReaderBase gains no methods from it.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{

}
