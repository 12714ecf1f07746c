/*
 * Stand-in for the Cordova 2.x Android API (the host program that loads this project's plugins).
 * Only the members this project calls; see README.md.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** Reads res/xml/config.xml: the start page and the plugin class of each service. */
public class Config {

	private static String startUrl;
	private static final Map<String, String> plugins = new HashMap<String, String>();

	public static void init(Context context) {
		int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
		XmlResourceParser xml = context.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("content".equals(xml.getName())) {
					String src = xml.getAttributeValue(null, "src");
					startUrl = src.contains("://") ? src : "file:///android_asset/www/" + src;
				} else if ("plugin".equals(xml.getName())) {
					plugins.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("config.xml cannot be read", e);
		} finally {
			xml.close();
		}
	}

	public static String getStartUrl() {
		return startUrl;
	}

	public static String getPluginClass(String service) {
		return plugins.get(service);
	}
}
