package com.microchip.crownking;

/**
 * Provide standard defaults for a base directory to search for resources
 */
public class DocumentLocatorSupport {

    /**
     * The current working directory.
     *
     * System property 'crownking.documentlocator.searchworkingdir' must be set
     * to 'true'.  No environment variable is needed.
     */
    public static String getWorkingDir() {
        // Only the exact, case-sensitive string "true" enables the search; an unset property or
        // any other value returns null.
        String searchWorkingDir = System.getProperty("crownking.documentlocator.searchworkingdir");
        if (searchWorkingDir == null) return null;
        if (!searchWorkingDir.equals("true")) return null;
        Stream.println(0, "Searching current working directory");
        return ".";
    }

    /**
     * A development directory.
     *
     * The root of the crownking development tree, as given by the
     * value of CROWNKING.
     *
     * System property 'crownking.documentlocator.searchdevelopmentdir' must be
     * set to 'true'. Environment variable
     * CROWNKING must be present and be the home to
     * the crownking tree. Note: this is not the same as CROWNKING_HOME.
     */
    public static String getDevelopmentDir() {
        String searchDevelopmentDir = System.getProperty("crownking.documentlocator.searchdevelopmentdir");
        if (searchDevelopmentDir == null) return null;
        if (!searchDevelopmentDir.equals("true")) return null;
        // The caller gets null both when the property is off and when CROWNKING is unset, but only
        // the second case writes to Stream.err.
        String developmentDir = System.getenv("CROWNKING");
        if (developmentDir == null) {
            Stream.err.println("No 'CROWNKING' environment variable is set");
            Stream.err.println("Can't search crownking development tree");
            return null;
        }
        Stream.println(0, "Searching crownking development tree: " +
                           developmentDir);
        return developmentDir;
    }

    /**
     * The directory containing a given java class.
     *
     * This method attempts to handle java classes that are found in
     * a jar as well as classes that aren't.  When embedded in a jar
     * a bang ("!") is used to surround the name of the entry.  In
     * this case we want to return the part of the name before the bang.
     */
    public static String getJarContainingDir(Class c) {
        // Any failure here, such as a missing code source or a path with no slash, is printed and
        // returns null.
        try {
            //Name of the entry in the jar.
            String path = c.getProtectionDomain().
                            getCodeSource().getLocation().getFile();

            //If there are spaces in the path they are represented by the %20 encoding.
            //Replace with spaces
            path = path.replace("%20", " ");

            //There is a !/ before the entry.  Remove so not to cause any problems
            int indexOfLastBang = path.lastIndexOf('!');
            // The last bang is used, so "file:/opt/ck/lib.jar!/" becomes "file:/opt/ck/lib.jar",
            // and the slash cut below then leaves "file:/opt/ck".
            if (indexOfLastBang >= 0)
                path = path.substring(0, path.lastIndexOf('!'));

            //Remove the entry.
            path = path.substring(0, path.lastIndexOf('/'));

            //Remove the preceding file:
            if (path.startsWith("file:"))
                path = path.substring("file:".length());

            Stream.println(0, "Searching jar-containing directory: " + path);

            return path;
        } catch (Exception x) {
            System.err.println(x);
            return null;
        }
    }
}
