/*
 * Utility class with no members.
 */
package com.lanteza.wms.util;

public class ServerUtils
{
}
