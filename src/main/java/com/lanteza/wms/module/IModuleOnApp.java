/*
 * Declares no methods; implementing it only marks a type with this interface.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

public interface IModuleOnApp
{
}
