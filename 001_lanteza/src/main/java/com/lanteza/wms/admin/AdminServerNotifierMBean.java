package com.lanteza.wms.admin;

/**
 * Management interface of the server notifier: it has no attributes or operations, it only sends notifications.
 */
public interface AdminServerNotifierMBean
{
}
