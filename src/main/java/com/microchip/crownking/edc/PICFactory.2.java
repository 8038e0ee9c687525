package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 * Factory class for loading and caching (sharing) of PIC objects.  Manages
 * a simple reference counter for each PIC shared by multiple consumers.
 * Calls to get( [acName], picName ) with the same case-insensitive names
 * return the same object to each caller; each such call should be balanced
 * by a call to release( pic ).
 */
public class PICFactory {

	private static PICFactory theOne = null;

	protected static Map<String, Pair<Integer, PIC>> cache = new HashMap<String, Pair<Integer, PIC>>();

	protected PICFactory() {
		// singleton; use getInstance()
	}

	public static PICFactory getInstance() {
		if (theOne == null) {
			theOne = new PICFactory();
		}
		return theOne;
	}

	public PIC get(String acName, String picName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		// The key is the lowercased AC name plus a colon, then the lowercased pic name. For
		// example, "AC1" and "PIC16F84" give "ac1:pic16f84", and a null acName gives "pic16f84".
		// Lookups are therefore case-insensitive.
		String deviceKey = String.format("%s%s", acName == null ? "": (acName.toLowerCase()+":"), picName.toLowerCase());

		PIC res = null;
		if (cache.containsKey(deviceKey)) {
			Pair<Integer, PIC> p = cache.get(deviceKey);
			// A cache hit hands out the shared instance and counts one more holder.
			res = p.second; p.first++;
		} else {
			res = create(acName, picName);
			Pair<Integer, PIC> p = new Pair<Integer, PIC>(1, res);
			cache.put(deviceKey, p);
		}
		return res;
	}

	public PIC get(String picName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		return get(null, picName);
	}

	protected PIC create(String acName, String picName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		if (acName == null) {
			return new PIC(picName);
		}
		return new AC(acName, picName).getPIC();
	}

	protected Map<String, Pair<Integer, PIC>> getCache() {
		return cache;
	}

	public void release(PIC pic) {
		String deviceKey = String.format("%s%s", pic.getAC() == null ? "": (pic.getAC().getAcName().toLowerCase()+":"), pic.getName().toLowerCase());
		if (cache.containsKey(deviceKey)) {
			Pair<Integer, PIC> p = cache.get(deviceKey);
			// A PIC that is not the instance cached under its key is ignored, and the count stays
			// as it is.
			if (p.second != pic) {
				return;
			}
			p.first--;
			// Once the last holder releases it, the entry is dropped, so the next get creates a
			// new PIC.
			if (p.first == 0) {
				cache.remove(deviceKey);
				p.second = null;
			}
		}
	}
}
