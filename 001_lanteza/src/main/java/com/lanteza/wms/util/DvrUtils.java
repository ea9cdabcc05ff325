package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import org.w3c.dom.Element;

public class DvrUtils
{
	public static void loadConfigFile(IVHost vhost, String path)
	{
		try
		{
			for (Element element : StreamUtils.loadDefinitionElements(path, "DvrRecorder"))
			{
				String name = StreamUtils.childValue(element, "Name");
				String baseClass = StreamUtils.childValue(element, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				DvrRecorderItem item = new DvrRecorderItem(name, baseClass);
				String desc = StreamUtils.childValue(element, "Description");
				if (desc != null)
					item.setDescription(desc);
				XMLUtils.loadConfigProperies(element, StreamUtils.PROPERTIES_XPATH, item.getProperties());
				vhost.getDvrRecorderList().getDvrRecorderDefs().put(name, item);
			}
			for (Element element : StreamUtils.loadDefinitionElements(path, "DvrStore"))
			{
				String name = StreamUtils.childValue(element, "Name");
				if (name == null)
					continue;
				DvrStoreItem item = new DvrStoreItem(name);
				String value = StreamUtils.childValue(element, "BaseClass");
				if (value != null)
					item.setBaseClass(value);
				value = StreamUtils.childValue(element, "Description");
				if (value != null)
					item.setDescription(value);
				XMLUtils.loadConfigProperies(element, StreamUtils.PROPERTIES_XPATH, item.getProperties());
				vhost.getDvrStoreList().getDvrStoreDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrUtils.class).error("DvrUtils.loadConfigFile: " + path + ": " + e.toString());
		}
	}
}
