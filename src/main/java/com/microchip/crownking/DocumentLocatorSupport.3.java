package com.microchip.crownking;

import java.util.logging.Logger;

public class DocumentLocatorSupport {


	/**
	 * This is opt-in, and only the exact, case-sensitive value "true" enables it. Any other value
	 * or an absent property returns null.
	 */
	public static String getWorkingDir() {
		String searchWorkingDir = System.getProperty("crownking.documentlocator.searchworkingdir");
		if (searchWorkingDir == null)
			return null;
		if (!searchWorkingDir.equals("true"))
			return null;
		logger.info("Searching current working directory");
		return ".";
	}


	/**
	 * This needs both the exact property value "true" and the CROWNKING environment variable.
	 * Without the variable it logs and returns null.
	 */
	public static String getDevelopmentDir() {
		String searchDevelopmentDir = System.getProperty("crownking.documentlocator.searchdevelopmentdir");
		if (searchDevelopmentDir == null)
			return null;
		if (!searchDevelopmentDir.equals("true"))
			return null;
		String developmentDir = System.getenv("CROWNKING");
		if (developmentDir == null) {
			logger.severe("No 'CROWNKING' environment variable is set");
			logger.severe("Can't search crownking development tree");
			return null;
		}
		logger.info("Searching crownking development tree: " + developmentDir);
		return developmentDir;
	}


	// The code source location may contain "%20" where spaces should appear; decode it so
	// later file lookups find the directory that actually exists.

	// TODO: log messages here are a bit of a hammer for aberrations.  These may require further thought.

	public static String getJarContainingDir(Class c) {
		try {
			// Example: "file:/a/my%20app.jar!/x" becomes "file:/a/my app.jar" at the last '!',
			// then "file:/a" at the last '/', then "/a".
			String path = c.getProtectionDomain().getCodeSource().getLocation().getFile();
			path = path.replace("%20", " ");
			int indexOfLastBang = path.lastIndexOf('!');		// the location can contain an embedded '!'
			if (indexOfLastBang >= 0)
				path = path.substring(0, path.lastIndexOf('!'));
			path = path.substring(0, path.lastIndexOf('/'));
			if (path.startsWith("file:"))
				path = path.substring("file:".length());
			logger.info("Searching jar-containing directory: " + path);
			return path;
		}
		catch (Exception x) {
			logger.severe(PackageLogging.getStackTraceAsString(x));
		}
		return null;
	}


	private final static Logger logger = PackageLoggingImpl.getInstance().getLogger();

}
