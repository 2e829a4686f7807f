package com.pribedex.geo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A -k, -p or -c setting of TDGeoImport: NAME=VALUE pairs separated by ';', in the order given. Names are
 * upper-cased, as GeoLayerImportHelper matches them against upper-cased names; nothing is trimmed, so a character
 * mapping may map a space. Values keep their commas (a -p value lists columns).
 */
public class UserSetting {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public UserSetting(String setting) {
		for (String pair : setting.split(";")) {
			int equals = pair.indexOf('=');
			if (equals >= 0) {
				map.put(pair.substring(0, equals).toUpperCase(), pair.substring(equals + 1));
			}
		}
	}

	public Map<String, String> getmap() {
		return map;
	}
}
