package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Creator of PIC instances.
 * 
 * PIC instances are cached with a reference count, so that equal requests
 * share one instance until all users have released it.
 * 
 */
public class PICFactory {
	private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
	private static PICFactory theOne = null;
	/**
	 * Maps a device key to (reference count, PIC). It is static, so every factory instance shares
	 * one cache.
	 */
	protected static Map<String, Pair<Integer, PIC>> cache = new HashMap<>();

	/**
	 * Factory method
	 * 
	 * @return unique instance of PICFactory.
	 */
	public static PICFactory getInstance() {
		if (theOne == null)
			theOne = new PICFactory();

		return theOne;
	}

	/**
	 * @param acName name of the AC containing the chip, or null.
	 * @param picName the name of the chip to create.
	 * @throws Anomaly
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @return instance of PIC model.
	 */
	public synchronized PIC get(String acName, String picName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		// The pack fields are null here, so the key holds only the AC and pic parts, and create
		// takes the non-pack path.
		return get(acName, picName, null, null, null);
	}

	/**
	 * @param picName the name of the chip to create.
	 * @throws Anomaly
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @return instance of PIC model.
	 */
	public PIC get(String picName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		return get(null, picName);
	}

	/**
	 * @param picName     the name of the chip to create.
	 * @param packName    name of the package
	 * @param packVendor  vendor of the package
	 * @param packVersion version of the package
	 * @throws Anomaly
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @return instance of PIC model.
	 */
	public PIC get(String picName, String packName, String packVendor, String packVersion)
			throws Anomaly, SAXException, IOException, ParserConfigurationException {
		return get(null, picName, packName, packVendor, packVersion);
	}
	
	/**
	 * @param acName      name of the AC containing the chip, or null.
	 * @param picName     the name of the chip to create.
	 * @param packName    name of the package
	 * @param packVendor  vendor of the package
	 * @param packVersion version of the package
	 * @throws Anomaly
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @return instance of PIC model.
	 */
	public synchronized PIC get(String acName, String picName, String packName, String packVendor, String packVersion)
			throws Anomaly, SAXException, IOException, ParserConfigurationException {
		// The key covers AC, pack name, pack version and pic name, but not pack vendor. Requests
		// that differ only in vendor share one cached PIC.
		String deviceKey = getDeviceKey(acName, picName, packName, packVersion);
		Pair<Integer, PIC> p;
		PIC res = null;
		if (cache.containsKey(deviceKey)) {
			logger.fine("QQQQ Reusing cache for " + deviceKey);
			p = cache.get(deviceKey);
			res = p.second;
			// Each get that returns a cached PIC must be matched by one release, or the entry is
			// never removed.
			p.first++;
		} else {
			logger.fine("QQQQ Creating PIC for " + deviceKey);
			// If create throws, nothing is put in the cache and no count changes.
			res = create(acName, picName, packName, packVendor, packVersion);
			p = new Pair<>(1, res);
			cache.put(deviceKey, p);
		}
		logger.fine("QQQQ Out of createPIC");
		return res;
	}

	/**
	 * Creates a new, uncached PIC.
	 *
	 * @param acName  name of the AC containing the chip, or null.
	 * @param picName model of pic to create
	 * @return newly created pic
	 * @throws Anomaly
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Deprecated
	protected PIC create(String acName, String picName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		if (acName == null)
			return new PIC(picName);
		return new AC(acName, picName).getPIC();
	}

	/**
	 * Creates a new, uncached PIC.
	 *
	 * @param acName      name of the AC containing the chip, or null.
	 * @param picName     model of pic to create
	 * @param packName    name of the package
	 * @param packVendor  vendor of the package
	 * @param packVersion version of the package
	 * @return newly created pic
	 * @throws Anomaly
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	protected PIC create(String acName, String picName, String packName, String packVendor, String packVersion)
			throws Anomaly, SAXException, IOException, ParserConfigurationException {
		// Without a pack name, the pack vendor and version are ignored and the older create path
		// is used.
		if (packName == null)
			return create(acName, picName);
		if (acName == null)
			return new PIC(picName, packName, packVendor, packVersion);
		return new AC(acName, picName).getPIC(packName, packVendor, packVersion);
	}

	/**
	 * @return the internal cache
	 */
	protected Map<String, Pair<Integer, PIC>> getCache() {
		return cache;
	}

	/**
	 * Let PICFactory know that the pic is not used anymore.
	 * 
	 * The cache decrements the counter and forgets any pic that
	 * is not used.
	 * 
	 * @param pic the pic to be released.
	 */
	public synchronized void release(PIC pic) {
		Pair<Integer, PIC> p;
		// The key is rebuilt from the PIC's own getters. It has to come out equal to the one get
		// built, or the release is logged as not contained and has no effect.
		String deviceKey = getDeviceKey(pic);
		logger.fine("QQQQ releaseMe " + deviceKey);
		if (cache.containsKey(deviceKey)) {
			logger.fine("QQQQ releaseMe CONTAINS " + deviceKey);
			p = cache.get(deviceKey);
			// This is an identity comparison: a different PIC instance stored under the same key
			// is not counted down.
			if (p.second == pic) {
				logger.fine("QQQQ releaseMe same device " + deviceKey);
				p.first--;
				// At zero the entry is removed, so a later get creates a fresh PIC instead of
				// reusing this one.
				if (p.first == 0) {
					logger.fine("QQQQ Releasing " + deviceKey);
					cache.remove(deviceKey);
					p.second = null;
				}
			}
		} else {
			logger.fine("QQQQ releaseMe DOES NOT CONTAIN " + deviceKey);
		}
		logger.fine("QQQQ Out of releaseMe");
	}

	/**
	 * Each part that is present is lowercased and followed by a colon, and the pic name comes
	 * last. For example, (null, "PIC18F", "P", "1.0") gives "p:1.0:pic18f".
	 */
	private String getDeviceKey(String acName, String picName, String packName, String packVersion) {
		StringBuilder deviceKey = new StringBuilder();
		deviceKey.append(acName == null ? "" : acName.toLowerCase() + ":");
		deviceKey.append(packName == null ? "" : packName.toLowerCase() + ":");
		deviceKey.append(packVersion == null ? "" : packVersion.toLowerCase() + ":");
		deviceKey.append(picName == null ? "" : picName.toLowerCase());

		return deviceKey.toString();
	}

	private String getDeviceKey(PIC pic) {
		// A null PIC yields the empty key.
		if (pic == null)
			return "";
		StringBuilder deviceKey = new StringBuilder();
		deviceKey.append(pic.getAC() == null ? "" : pic.getAC().getAcName().toLowerCase() + ":");
		deviceKey.append(pic.getPackName() == null ? "" : pic.getPackName().toLowerCase() + ":");
		deviceKey.append(pic.getPackVersion() == null ? "" : pic.getPackVersion().toLowerCase() + ":");
		deviceKey.append(pic.getName() == null ? "" : pic.getName().toLowerCase());

		return deviceKey.toString();
	}

	/**
	 * Enforce singleton.
	 */
	protected PICFactory() {
	}
}
