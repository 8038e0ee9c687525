/*
 * Resolves the client name, IPE client name and version. The constructor first reads three JVM
 * system properties. If any of them is null, it reads mplabinfo.properties from the directory
 * holding the jar and fills only the values still missing. validateVersion then checks the full
 * version and derives the short major.minor form. Failures are logged as severe and raised as
 * ClientInfoException; a missing file is the exception, since it only supplies a fallback version
 * and leaves unset names null.
 */
package com.microchip.crownking.mplabinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expose name(s) of this library, get the version from overriding values
 * or mplabinfo.properties. The latter expects to finds a file
 * mplabinfo.properties in the same directory as mplabinfo.jar
 *
 */
public class ClientInfo {
    
    private static final Logger LOGGER = PackageLoggingImpl.getInstance().
            getLogger();
    public static final String PROPERTY_NAME_FOR_CLIENT_NAME = "mplabinfo.clientname";
    public static final String PROPERTY_NAME_FOR_IPECLIENT_NAME = "mplabinfo.ipeclientname";
    public static final String PROPERTY_NAME_FOR_CLIENT_VERSION = "mplabinfo.clientversion";
    private static final String PROPERTY_FORMAT_OF_PROPERTY_NAME =
            "(\\d+)\\.(\\d+)\\.(.*)";
    public static final String PROPERY_FILE_NAME = "mplabinfo.properties";
    private static final String VERSION_STRING_FOR_MISSING_PROPERTY_FILE = "0.00.00";

    private String fullVersion;
    private String version;
    private String name;
    private String ipename;

    public ClientInfo() {
        readVersionFromOverridingProperties();
        if (fullVersion == null 
                || name == null
                || ipename == null)
            readVersionFromPropertyFile();
        validateVersion();
    }

    /**
     * Requires digits, a dot, digits, a dot, then anything. For example "5.10.2b" gives major 5,
     * minor 10, patch "2b" and version "5.10". A null or non-matching value throws after logging.
     */
    private void validateVersion() {
        if (fullVersion == null)
            throw new ClientInfoException("Could not resolve version");
        Pattern p = Pattern.compile(PROPERTY_FORMAT_OF_PROPERTY_NAME);
        Matcher m = p.matcher(fullVersion);
        if (!m.matches() || m.groupCount() != 3) {
            logAndDie(String.format("Malformed value in property %s: %s\n", PROPERTY_NAME_FOR_CLIENT_VERSION, fullVersion));
        } else {
            String majorValue = m.group(1);
            String minorValue = m.group(2);
            validateVersionValues(majorValue, minorValue);
            version = String.format("%s.%s", majorValue ,minorValue);
            String patch = m.group(3);
            LOGGER.log(Level.INFO, 
                    String.format("Using version %s.%s.%s\n", majorValue, minorValue, patch));
        }
    }

    /**
     * The pattern already ensures digits, so parsing fails only when a part overflows int, such as
     * a major part of 3000000000.
     */
    private void validateVersionValues(String majorValue, String minorValue) {
        try {
            Integer.parseInt(majorValue);
            Integer.parseInt(minorValue);
        } catch (NumberFormatException ex) {
            logAndDie(String.format("Malformed number values in property %s: %s\n", PROPERTY_NAME_FOR_CLIENT_VERSION, fullVersion));
        }
    }

    /**
     * System properties take precedence; any of them left unset stays null and is filled from the
     * file later.
     */
    void readVersionFromOverridingProperties() {
        name = System.getProperty(ClientInfo.PROPERTY_NAME_FOR_CLIENT_NAME);
        ipename = System.getProperty(ClientInfo.PROPERTY_NAME_FOR_IPECLIENT_NAME);
        fullVersion = System.getProperty(ClientInfo.PROPERTY_NAME_FOR_CLIENT_VERSION);
    }
    
    public static String cleanPath(String inputPath) {
        return cleanPath(inputPath, isOsWin());
    }

    /**
     * Example on Windows: "file:/C:/my%20tools/mplabinfo.jar!/" becomes "file:/C:/my
     * tools/mplabinfo.jar!/", then "/C:/my tools/mplabinfo.jar!/", then "C:/my
     * tools/mplabinfo.jar!/", and the cut at the last '!' gives "C:/my tools/mplabinfo.jar".
     */
    public static String cleanPath(String inputPath, boolean isWindows) {
        // People might use %20 for spaces
        inputPath = inputPath.replace("%20", " ");

        // If there is a location indicator (Jar resource), remove it
        if (inputPath.startsWith("file:")) {
            inputPath = inputPath.substring("file:".length());
        }

        // On Windows, getPath() might return a "/D:/foo/bar" instead of
        // a "D:/foo/bar" string; drop the leading slash.
        if (isWindows && hasLeadingSlashOnWinDrive(inputPath)) {
            inputPath = inputPath.substring(1);
        }

        // If there is a location indicator (Jar resource) at the end, 
        // remove it
        int indexOfLastBang = inputPath.lastIndexOf('!');
        if (indexOfLastBang >= 0) {
            inputPath = inputPath.substring(0, inputPath.lastIndexOf('!'));
        }

        return inputPath;
    }

    public static boolean isOsWin() {
        // A missing os.name defaults to "windows", so it counts as Windows.
        return System.getProperty("os.name", "windows").toLowerCase().
                contains("win");
    }

    /**
     * Counts only paths of at least four characters, such as "/C:/".
     */
    private static boolean hasLeadingSlashOnWinDrive(String path) {
        // Looks for something like /C:/...
        return path.length() > 3 && path.charAt(0) == '/' && path.charAt(2)
                == ':';
    }

    /**
     * Builds the file path as the parent directory of the code source location joined with
     * mplabinfo.properties. A ClientInfoException thrown by the inner read also lands in this
     * catch and is reported again with this message.
     */
    private void readVersionFromPropertyFile() {
        try {
            String path = cleanPath(ClientInfo.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            String filePath = new File(path).getParent();
            Path propertyFile = Paths.get(filePath, PROPERY_FILE_NAME);
            readVersionFromPropertyFile(new File(propertyFile.toString()));
        } catch (Exception ex) {
            logAndDie(String.format("Could not get access to the path for mplabinfo.jar. Exception: %s", ex.getMessage()));
        }
    }

    /**
     * Sets only the fields still null, so system property values are never replaced. A key that is
     * present but empty in the file is fatal.
     */
    private void readVersionFromPropertyFile(File propertiesFile) {
        Properties properties = new Properties();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(propertiesFile);
            properties.load(fileInputStream);
            if (fullVersion == null) {
                fullVersion = properties.getProperty(ClientInfo.PROPERTY_NAME_FOR_CLIENT_VERSION, "");
                if (fullVersion.length() == 0)
                    logAndDie(String.format(
                            "Property %s missing in file %s", ClientInfo.PROPERTY_NAME_FOR_CLIENT_VERSION, ClientInfo.PROPERY_FILE_NAME));
        }
            if (name == null) {
                name = properties.getProperty(ClientInfo.PROPERTY_NAME_FOR_CLIENT_NAME, "");
                if (name.length() == 0)
                    logAndDie(String.format(
                            "Property %s missing in file %s", ClientInfo.PROPERTY_NAME_FOR_CLIENT_NAME, ClientInfo.PROPERY_FILE_NAME));
        }
            if (ipename == null) {
                ipename = properties.getProperty(ClientInfo.PROPERTY_NAME_FOR_IPECLIENT_NAME, "");
                if (ipename.length() == 0)
                    logAndDie(String.format(
                            "Property %s missing in file %s", ClientInfo.PROPERTY_NAME_FOR_IPECLIENT_NAME, ClientInfo.PROPERY_FILE_NAME));
        }
        } catch (IOException ioEx) {
            // A missing or unreadable file is not fatal: the version falls back to 0.00.00 when
            // unset, and a warning is logged.
            if (fullVersion == null)
                fullVersion = VERSION_STRING_FOR_MISSING_PROPERTY_FILE;
            LOGGER.log(Level.WARNING, 
                    String.format("Missing properties file %s. Using version %s", 
                            propertiesFile.getName(), fullVersion));
        } catch (NumberFormatException | NullPointerException ex) {
            logAndDie(
                String.format("Could not process file %s. Exception: %s", propertiesFile.getAbsolutePath(), ex.getMessage()));
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(ClientInfo.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }
    }

    public String getClientName() {
        return name;
    }

    public String getIPEClientName() {
        return ipename;
    }

    /**
     * Holds only major and minor, such as "5.10", and is set by validateVersion.
     */
    public String getClientVersion() {
        return version;
    }

    public String getClientFullVersion() {
        return fullVersion;
    }

    private static void logAndDie(String message) {
        LOGGER.log(Level.SEVERE, message);
        throw new ClientInfoException(message);
    }
    
}
