package com.microchip.crownking.edc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For identifying PIC devices, the SW & IDE uses a "pic name", eg. "PIC24FV48KA302" or "PIC12C611A".
 * Unfortunately, the EDC file is not always saved with exactly that name. Instead, a "similar name"
 * is used.
 * 
 * This class has methods for translating the "PIC name" to/from the "file name". 
 * 
 *
 */
public class PICNameFixer {
	/**
	 * Maps pic names to file names. Insertion order is kept, so the reverse scan in getDeviceName
	 * checks entries in this order.
	 */
	private static final Map<String, String> mapOfRFDeviceNameToFileName = new LinkedHashMap<String, String>() {
		{
			put("rfPIC12C509AF", "PICRF509AF");
			put("rfPIC12C509AG", "PICRF509AG");
			put("rfPIC12F675F", "PICRF675F");
			put("rfPIC12F675H", "PICRF675H");
			put("rfPIC12F675K", "PICRF675K");
		}
	};

	/**
	 * Given a deviceName, return the proper filename.
	 * 
	 * @param deviceName
	 * @return a String containing the deviceName to use when finding the file.
	 */
	public static String getDeviceFileName(String deviceName) {
		String fixedName;
		// The prefix check ignores case. The name is then rebuilt as "rfPIC" plus the uppercased
		// remainder, so "RFPIC12f675k" finds "PICRF675K". Names not in the map come back
		// unchanged, with their original casing.
		if (deviceName.toLowerCase().startsWith("rfpic") && deviceName.length() > 6) {
			fixedName = "rfPIC" + deviceName.substring(5).toUpperCase();
			if (mapOfRFDeviceNameToFileName.containsKey(fixedName)) {
				deviceName = mapOfRFDeviceNameToFileName.get(fixedName);
			}
		}
		return deviceName;
	}

	/**
	 * Given a filename of the artifact containing the provided deviceName,
	 * return the deviceName of that file.
	 * 
	 * @param fileName
	 * @return a String containing the deviceName of the file.
	 */
	public static String getDeviceName(String fileName) {
		String res = fileName;
		// The prefix test is case-sensitive, but the match against values is not. A file name that
		// matches no value is returned as given.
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
