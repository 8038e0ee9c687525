package com.microchip.crownking;

import java.io.PrintStream;

/**
 * A class for printing controlled by a verbosity level.
 */
public class Stream
  {

  /**
   * The stream to use for error messages.
   */
  public static PrintStream err = System.err;
  
  /**
   * The stream to use for messages to the log.
   */
  public static PrintStream out = System.out;

  /**
   * Print a line to the output stream if the verbosity level
   * is at least minVerbosity.
   * @param minVerbosity   The lowest verbosity level at which to print.
   * @param s   The string to print.
   */
  public static void println(int minVerbosity, String s) {
    // A message prints when the level is at least minVerbosity. At level 0, println(0, s) and
    // println(-2, s) print, but println(1, s) does not.
    int verbosityLevel = Stream.getVerbosityLevel();
    if (verbosityLevel < minVerbosity) {
      return;
    }
    out.println(s);
  }


  /**
   * Alias for out.format() that respects our
   * verbosity setup.
   */
  public static void format(int minVerbosity, String s, Object... args) {
    int verbosityLevel = Stream.getVerbosityLevel();
    if (verbosityLevel < minVerbosity) {
      return;
    }
    out.format(s, args);
  }


  private static Integer verbosityLevel = null;
  private static String verbositySource = null;

  /**
   * Get the verbosity level, read from the "crownking.stream.verbosity"
   * system property whenever it changes: a number, or one of "very-quiet" (-2),
   * "quiet" (-1), "verbose" (1), "very-verbose" (2).  The default is 0.
   */
  public static int getVerbosityLevel() {
    // The property is read on every call. The cached level is parsed again only when the string
    // differs from the last one seen.
    String s = System.getProperty("crownking.stream.verbosity");
    // A value from setVerbosityLevel holds until the property value next changes.
    if (verbosityLevel == null || !java.util.Objects.equals(s, verbositySource)) {
      int res = 0;
      verbositySource = s;
      if (s == null) {
        res = 0;
      } else {
        boolean keepLooking = false;
        try {
          // A number takes precedence over the names, so "3" gives 3. An unknown word such as
          // "loud" gives 0.
          res = Integer.parseInt(s);
        } catch (NumberFormatException x) {
          keepLooking = true;
        }
        if (keepLooking) {
          if (s.equals("very-quiet")) {
            res = -2;
          } else if (s.equals("quiet")) {
            res = -1;
          } else if (s.equals("verbose")) {
            res = 1;
          } else if (s.equals("very-verbose")) {
            res = 2;
          }
        }
      }
      verbosityLevel = res;
    }
    return verbosityLevel;
  }

  public static void setVerbosityLevel(int value) {
    verbosityLevel = value;
  }


  /**
   * @deprecated
   * Print a line unless the "crownking.stream.verbosity"
   * system property is "quiet".
   * @param s   The string to print.
   */
  @Deprecated
  public static void println1(String s) {
    String verbosity = System.getProperty("crownking.stream.verbosity");
    // The comparison is exact, so only "quiet" suppresses output and "very-quiet" still prints.
    if (verbosity == null || !verbosity.equals("quiet")) {
      out.println(s);
    }
  }

  /**
   * @deprecated
   * Print a line only if the "crownking.stream.verbosity"
   * system property is "verbose".
   * @param s   The string to print.
   */
  @Deprecated
  public static void println2(String s) {
    String verbosity = System.getProperty("crownking.stream.verbosity");
    // Only the exact value "verbose" prints; "very-verbose" does not.
    if (verbosity != null && verbosity.equals("verbose")) {
      out.println(s);
    }
  }

  }
