package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * An application's say on its media casters: whether one may (re)connect, and whether one may be reset.
 */
public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, MediaCaster mediaCaster);
	public boolean onResetMediaCaster(IApplicationInstance appInstance, MediaCaster mediaCaster);
}
