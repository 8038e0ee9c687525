/*
 * Translates between the listed RF device names and their device file names, returning any other
 * name unchanged.
 */
package com.microchip.crownking.edc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps rfPIC device names to their device file names (PICRF...) and back.
 */
public class PICNameFixer {

	private static final Map<String, String> mapOfRFDeviceNameToFileName
			= new LinkedHashMap<String, String>()
	{{
		put("rfPIC12C509AF", "PICRF509AF");
		put("rfPIC12C509AG", "PICRF509AG");
		put("rfPIC12F675F", "PICRF675F");
		put("rfPIC12F675H", "PICRF675H");
		put("rfPIC12F675K", "PICRF675K");
	}};

	public static String getDeviceFileName(String deviceName) {
		// The prefix test ignores case and the rest of the name is upper-cased, so RFPIC12f675f
		// becomes rfPIC12F675F and then PICRF675F.
		if ((deviceName.toLowerCase().startsWith("rfpic") && deviceName.length() > 6)) {
			String fixedName = "rfPIC" + deviceName.substring(5).toUpperCase();
			if (mapOfRFDeviceNameToFileName.containsKey(fixedName)) {
				deviceName = mapOfRFDeviceNameToFileName.get(fixedName);
			}
		}
		return deviceName;
	}

	public static String getDeviceName(String fileName) {
		String res = fileName;
		// The PICRF prefix check is case-sensitive, but the value match ignores case; for example,
		// PICRF509ag gives rfPIC12C509AG.
		if (res.startsWith("PICRF")) {
			for (Map.Entry<String, String> entry : mapOfRFDeviceNameToFileName.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(res)) {
					res = entry.getKey();
					break;
				}
			}
		}
		return res;
	}
}
