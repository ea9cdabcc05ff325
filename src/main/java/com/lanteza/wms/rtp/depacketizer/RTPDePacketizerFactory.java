package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		return createInstance(rtpContext, item, null);
	}

	/**
	 * Builds a chain of depacketizers from a '|'-separated class list. The last non-empty name is
	 * created first and is the innermost; each earlier name must be a wrapper and wraps the chain
	 * built so far. Any exception returns null.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item, IApplicationInstance appInstance)
	{
		IRTPDePacketizer ret = null;
		try
		{
			String[] classNames = item.getClassName().split("\\|");
			// Walks right to left so that each wrapper already has its inner depacketizer when it
			// is reached.
			for (int i = classNames.length - 1; i >= 0; i--)
			{
				String className = classNames[i].trim();
				if (className.length() == 0)
					continue;
				IRTPDePacketizer instance = (IRTPDePacketizer)Class.forName(className).newInstance();
				WMSProperties props = new WMSProperties();
				// Application RTP properties are copied first, then the item's own properties, so
				// item values take precedence.
				if (appInstance != null)
					WMSProperties.cloneProperties(appInstance.getRTPProperties(), props);
				WMSProperties.cloneProperties(item.getProperties(), props);
				instance.setProperties(props);
				if (ret != null)
				{
					if (instance instanceof IRTPDePacketizerWrapper)
						((IRTPDePacketizerWrapper)instance).setDePacketizer(ret);
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).warn("RTPDePacketizerFactory.createInstance: not a wrapper: " + className);
						// A non-wrapper after the first instance is skipped, and the chain built
						// so far is kept.
						continue;
					}
				}
				ret = instance;
			}
			// Only the outermost instance is initialized.
			if (ret != null)
				ret.init(rtpContext, item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error("RTPDePacketizerFactory.createInstance[" + item.getName() + "]: " + e.toString());
			ret = null;
		}
		return ret;
	}
}
