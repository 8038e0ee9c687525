package com.microchip.crownking;

/**
 * Common locations in the filesystem used to search for 
 * XML documents.
 */
public class DocumentLocatorSupport
  {
  /**
   * Get the current working directory as a search location,
   * if the "crownking.documentlocator.searchworkingdir"
   * system property is "true".
   * @return  ".", or null.
   */
  public static String getWorkingDir()
    { 
    // Only the exact, case-sensitive value "true" turns the search on. An unset property or any
    // other value gives null.
    String sResNS = System.getProperty("crownking.documentlocator.searchworkingdir");
    if(sResNS == null)               { return null; }
    if(!sResNS.equals("true"))       { return null; }
    Stream.println(0, "Searching current working directory");
    return ".";
    }


  /**
   * Get the crownking development tree from the CROWNKING
   * environment variable as a search location, if the
   * "crownking.documentlocator.searchdevelopmentdir"
   * system property is "true".
   * @return  The directory, or null.
   */
  public static String getDevelopmentDir()
    { 
    String sResNS = System.getProperty("crownking.documentlocator.searchdevelopmentdir");
    if(sResNS == null)               { return null; }
    if(!sResNS.equals("true"))       { return null; }
    // The variable's value is returned as given, with no check that the directory exists.
    String sDir = System.getenv("CROWNKING");
    if(sDir == null) {
      Stream.err.println("No 'CROWNKING' environment variable is set");
      Stream.err.println("Can't search crownking development tree");
      return null;
    }
    Stream.println(0, "Searching crownking development tree: " + sDir);
    return sDir;
    }


  /**
   * Locate the directory containing the jar of the class
   * given as the argument.
   * @param c   The class.
   * @return  The directory, or null if it can't be determined.
   */
  public static String getJarContainingDir(Class c)
    { 
    try
      {
      // URL.getFile() keeps percent escapes, so a space in the path stays "%20". For example,
      // "/opt/lib/tools.jar" becomes "/opt/lib".
      String sDir = c.getProtectionDomain().getCodeSource().getLocation().getFile();
      // For a nested location like "file:/a/b.jar!/", the part from the last '!' is cut first,
      // leaving "file:/a/b.jar". The '/' cut then gives "file:/a", and the prefix strip gives
      // "/a".
      if(sDir.lastIndexOf('!') >= 0)     { sDir = sDir.substring(0, sDir.lastIndexOf('!')); }
      sDir = sDir.substring(0, sDir.lastIndexOf('/'));
      if(sDir.startsWith("file:"))       { sDir = sDir.substring("file:".length()); }
      Stream.println(0, "Searching jar-containing directory: " + sDir);
      return sDir;
      }
    catch(Exception x)      { return null; }
    }

  } // end of class DocumentLocatorSupport
