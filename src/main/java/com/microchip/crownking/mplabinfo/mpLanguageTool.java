/*
 * Wraps one language-tool element of a toolchain description and reads its settings through the
 * inherited helpers get, first, children and is. The constructor compiles each sourceOntoObject
 * child's srcexpr into a Pattern paired with its objsuffix, and isSource and
 * deriveObjectFromSource then test and rewrite file names against those patterns. getKind turns
 * the element into a numeric kind. The executable-name methods combine the file and oldfiles
 * values to locate the tool on disk. Single-valued provider getters give null when their element
 * is absent, and list-valued ones give an empty list.
 */
package com.microchip.crownking.mplabinfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class mpLanguageTool extends DeviceDendron {

  /**
   * Maps each source-name pattern to its object suffix. As a HashMap its iteration order is
   * unspecified, so when a name matches several patterns, which one deriveObjectFromSource uses is
   * not fixed.
   */
  private Map<Pattern, String> sourceOntoObject;
  public mpLanguageTool(Node node) {
    this.node = node;
    sourceOntoObject = new HashMap<Pattern, String>();
    // A null node leaves the map empty, so isSource returns false and deriveObjectFromSource
    // returns null for every name.
    if (this.node != null) {
      for (Node childNode : children("sourceOntoObject")) {
        sourceOntoObject.put(Pattern.compile(get(childNode,"srcexpr")), get(childNode,"objsuffix"));
      }
    }
  }

  /**
   * The first true test picks the code, and anything else gives 3. These are the codes that
   * getLanguageTool in mpLanguageToolchain maps back to element names.
   */
  public int getKind() {
    if (is("cCompiler"))
      return 0;
    else if(is("ccCompiler"))
      return 1;
    else if(is("basicCompiler"))
      return 11;
    else if (is("assembler"))
      return 4;
    else if (is("linker"))
      return 9;
    else if (is("archiver"))
      return 10;
    else
      return 3;
  }

  public String getID() {
    return get("file");
  }
  public String getExecutableFilename() {
    return get("file");
  }
  public List<String> getOldExecutableFilenames() {
    // Trims the value, then splits it on runs of spaces, so " xc8  picc " gives [xc8, picc]. A
    // blank value gives one empty string, and the returned list is fixed-size.
    return Arrays.asList(get("oldfiles").trim().split(" +"));
  }
  public List<String> getAllExecutableFilenames() {
    // The current name goes first, so findActualExecutableFilename prefers it over old names.
    List<String> allNames =  new ArrayList<String>();
    allNames.add(getExecutableFilename());
    allNames.addAll(getOldExecutableFilenames());
    return allNames;
  }
  /**
   * Returns the absolute path of the first candidate that exists and is not a directory, or null
   * if there is none. With names [xc8, picc] the probes run xc8, xc8.exe, picc, picc.exe.
   */
  public String findActualExecutableFilename(String dir) {
     List<String> filenames = getAllExecutableFilenames();
     for(String filename : filenames) {
        File file =  new File(dir+File.separator + filename);
        if(file != null && file.exists() && !file.isDirectory())
            return file.getAbsolutePath();
        file =  new File(dir + File.separator + filename + ".exe"); // On Windows, an executable may not have ".exe" on the end
        if(file != null && file.exists() && !file.isDirectory())
            return file.getAbsolutePath();
    }
    return null;
  }
  public String getName() {
    return get("name");
  }
  public String getFlavor() {
    return node.getLocalName();
  }
  public String getVersionProviderClassName() {
    Node versionProvider_node = first("versionProvider");
    if (versionProvider_node != null) {
      return get(versionProvider_node, "class");
    } else {
      return null;
    }
  }
  /**
   * Collects one class per child, in document order. The other list-valued provider getters below
   * work the same way.
   */
  public List<String> getSystemIncludeProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("systemIncludeProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }
  public List<String> getStartupFilesProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("startupFilesProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }
  public List<String> getSystemDefineProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("systemDefineProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }
  public List<String> getBuiltinsProviderClassNames() {
    List<String> results = new ArrayList<String>();
    List<Node> children = children("builtinProvider");
    for(Node childNode : children) {
      results.add(get(childNode,"class"));
    }
    return results;
  }

  public List<String> getUserIncludeProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("userIncludeProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }
  public String getUserIncludeModifierClassName() {
    Node userIncludeModifier_node = first("userIncludeModifier");
    if (userIncludeModifier_node != null) {
      return get(userIncludeModifier_node, "class");
    } else {
      return null;
    }
  }

  public List<String> getLinkerLibrariesProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("linkerLibrariesProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }
  public String getLinkerLibrariesModifierClassName() {
    Node linkerLibrariesModifier_node = first("linkerLibrariesModifier");
    if (linkerLibrariesModifier_node != null) {
      return get(linkerLibrariesModifier_node, "class");
    } else {
      return null;
    }
  }

  public String getAdditionalOptionsProviderClassName() {
    Node additionalOptionsProvider_node = first("additionalOptionsProvider");
    if (additionalOptionsProvider_node != null) {
      return get(additionalOptionsProvider_node, "class");
    } else {
      return null;
    }
  }
  public String getAdditionalOptionsModifierClassName() {
    Node additionalOptionsModifier_node = first("additionalOptionsModifier");
    if (additionalOptionsModifier_node != null) {
      return get(additionalOptionsModifier_node, "class");
    } else {
      return null;
    }
  }

  public String getUserDefineModifierClassName() {
    Node userDefineModifier_node = first("userDefineModifier");
    if (userDefineModifier_node != null) {
      return get(userDefineModifier_node, "class");
    } else {
      return null;
    }
  }
  public List<String> getUserDefineProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("userDefineProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }
  public List<String> getDependencyExtraOptionsProviderClassNames() {
    List<String> results = new ArrayList<String>();
    for(Node childNode : children("dependencyExtraOptionsProvider")) {
      results.add(get(childNode,"class"));
    }
    return results;
  }

  /**
   * matches() requires the whole name to fit a pattern, not just a substring.
   */
  public boolean isSource(String source) {
    for (Pattern pattern : sourceOntoObject.keySet()) {
      Matcher matcher = pattern.matcher(source);
      if(matcher.matches())
        return true;
    }
    return false;
  }

  /**
   * Replaces the text of group 1 of the first matching pattern with the object suffix. With
   * srcexpr .*(\.c) and objsuffix .o, "main.c" has group 1 at 4..6, giving "main" + ".o" + "" =
   * "main.o".
   */
  public String deriveObjectFromSource(String source) {
    for (Map.Entry<Pattern, String> entry : sourceOntoObject.entrySet()) {
      Pattern pattern = entry.getKey();
      Matcher matcher = pattern.matcher(source);
      if (matcher.matches()) {
        // A matching pattern that does not have exactly one group ends the search with null, and
        // later patterns are not tried.
        if(matcher.groupCount() != 1)
          return null;
        String objectSuffix = entry.getValue();
        return source.substring(0,matcher.start(1))+objectSuffix+source.substring(matcher.end(1));
      }
    }
    return null;
  }


}
