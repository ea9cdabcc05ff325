/*
 * An empty JMX standard MBean interface exposing no attributes or operations.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
