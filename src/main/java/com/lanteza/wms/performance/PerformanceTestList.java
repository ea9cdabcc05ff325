/*
 * Registry of tests keyed by name, guarded by a lock, keeping insertion order; putting an existing
 * name replaces the entry in its original position.
 */
package com.lanteza.wms.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest test)
	{
		this.tests.put(name, test);
	}

}
