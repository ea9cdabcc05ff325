package com.lanteza.wms.vhost;

/**
 * Fixed record of a configured vhost: name, config directory and connection limit. equalsConfig
 * compares all three, treating two null strings as equal, and VHostList uses it to decide whether
 * a replaced entry counts as an update.
 */
public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;

	public VHostItem(String name, String configDir, int connectionLimit)
	{
		this.name = name;
		this.configDir = configDir;
		this.connectionLimit = connectionLimit;
	}

	public String getName()
	{
		return this.name;
	}

	public String getConfigDir()
	{
		return this.configDir;
	}

	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}

	public boolean equalsConfig(VHostItem other)
	{
		if (other == null)
			return false;
		return stringEquals(this.name, other.name) && stringEquals(this.configDir, other.configDir) && this.connectionLimit == other.connectionLimit;
	}

	private static boolean stringEquals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public String toString()
	{
		return "VHostItem[" + this.name + "]";
	}
}
