/*
 * Extends Dendron under the "opt" namespace to decode documentation text and version-support
 * history from DOM nodes, and to load extension classes by name. Class loading runs as a chain:
 * createVersionFactoryByName calls instantiateClassByName, which calls loadClassByName, and each
 * step logs any failure to Stream and returns null instead of throwing. Support history is decoded
 * by decode_supportHistory, which builds one range per version node through decode_version and the
 * supplied Version.Factory. It then validates those ranges with Version.isGoodRange and
 * Version.isGoodRangeList before returning them.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class optDendron extends Dendron
    {
    public static final String
        nsURI       = "http://crownking/opt",
        nsPrefix    = "opt";

    /**
     * Starts as the system class loader; setClassLoader keeps it non-null, but subclasses can
     * still assign the protected field directly.
     */
    protected ClassLoader classLoader = ClassLoader.getSystemClassLoader();
    /**
     * Defaults to plain Version parsing; the decode methods take their factory as a parameter
     * rather than reading this field.
     */
    protected Version.Factory versionFactory = new Version.Factory.Default();

    public optDendron()
        { super(nsURI,nsPrefix); }

    /**
     * Passing null restores the system class loader instead of leaving no loader.
     */
    public void    setClassLoader(ClassLoader cl)
        {
        if (cl == null)
            classLoader = ClassLoader.getSystemClassLoader();
        else
            classLoader = cl;
        }

    public ClassLoader    getClassLoader() { return classLoader; }

    protected Class    loadClassByName(String className)
        {
        if (classLoader == null)
            {
            Stream.format(-2,
                "Failed to load extension class '%s'.", className);

            Stream.format(-2,
                "Reason: there is no ClassLoader.\n");

            return null;
            }

        // A null name is treated as "nothing configured" and returns null without logging, unlike
        // the empty name below.
        if (className == null)
            {
            return null;
            }
        else if ("".equals(className))
            {
            Stream.format(-2,
                "Failed to load nameless extension class.\n");
            Thread.dumpStack();
            return null;
            }
        else
            {
            try
                {
                // Only loads the class; instantiation happens separately in
                // instantiateClassByName.
                Class klass = classLoader.loadClass(className);

                Stream.println(1,
                    "Loaded extension class '" + className + "'.");

                return klass;
                }
            catch (ClassNotFoundException x)
                {
                Stream.println(-2,
                    "Failed to load extension class '" + className + "'.  "
                  + "Reason: " + x + ".");
                return null;
                }
            }
        }

    protected Object    instantiateClassByName(String className)
        {
        Class klass = loadClassByName(className);

        if (klass == null)
            /* className might have been == null, which is OK. */
            return null;

        try {
            // Class.newInstance needs an accessible no-argument constructor; a missing one
            // surfaces as InstantiationException or IllegalAccessException below.
            Object obj = klass.newInstance();

            Stream.println(1,
                "Instantiated extension class '" + className + "'.");

            return obj;
            }
        catch (InstantiationException x)
            {
            Stream.println(-2,
                "Failed to instantiate extension class '" + className + "'.  "
              + "Reason: " + x + ".");
            return null;
            }
        catch (IllegalAccessException x)
            {
            Stream.println(-2,
                "Failed to instantiate extension class '" + className + "'.  "
              + "Reason: " + x + ".");
            return null;
            }
        catch (Exception x)
            {
            // Other failures, including exceptions thrown by the constructor, also get a stack
            // trace on Stream.err.
            Stream.println(-2,
                "Failed to instantiate extension class '" + className + "'.  "
              + "Reason: " + x + ".");
            x.printStackTrace(Stream.err);
            return null;
            }
        }

    /**
     * Returns null for a null name, a class that fails to load or instantiate, or an object that
     * does not implement Version.Factory.
     */
    protected Version.Factory    createVersionFactoryByName(String className)
        {
        Object obj = instantiateClassByName(className);

        if (obj == null)
            /* className might have been == null, which is OK. */
            return null;

        Version.Factory factory = null;

        try {
            // The cast is what checks the type, so a class of the wrong type is reported here,
            // after it has already been instantiated.
            factory = (Version.Factory) obj;
            return factory;
            }
        catch (ClassCastException x)
            {
            Stream.format(-2,
                "Failed to cast version factory '%s'.\n", className);
            Stream.println(-2, x.toString());
            return null;
            }
        }

    /**
     * A missing browseinfo child yields an empty string rather than null.
     */
    public String decode_browseinfo(Node node)
        {
        Node documentation_node = first(node,"browseinfo");
        if (null == documentation_node)
            {
            return "";
            }
        else
            {
            return getNormalizedParagraphs(documentation_node);
            }
        }

    /**
     * Falls back to normalizing the given node itself when it has no xhtml child.
     */
    public String decode_documentation(Node node)
        {
        Node documentation_node = first(node,"xhtml");
        if (documentation_node == null)
            /* try passed node as backstop on the assumption that the caller
            passed in the documentation node
            */
            documentation_node = node;

        return getNormalizedParagraphs(documentation_node);
        }

    @Deprecated
    public String getDocumentation(Node node) { return decode_documentation(node); }

    /**
     * Collects one range per version child in document order, or one range from
     * fromversion/toversion attributes on the node itself. Any error returns an empty list, which
     * Version.isInRangeList treats as matching every version.
     */
    public List<Pair<Version,Version>>    decode_supportHistory(Node node, Version.Factory versionFactory)
        {
        List<Pair<Version,Version>> result = new ArrayList<Pair<Version,Version>>();

        for (Node version_node : children(node,"version"))
            result.add(decode_version(version_node, versionFactory));

        if (has(node,"fromversion")  ||  has(node,"toversion"))
            {
            Stream.println(-1,
                "Warning: Prefer version elements to version attributes.");

            // Attribute and element forms are mutually exclusive; mixing them discards both.
            if (result.size() > 0)
                {
                Stream.println(-2,
                    "ERROR: Version attributes and elements must not be copresent.");
                return new ArrayList<Pair<Version,Version>>();
                }

            result.add(decode_version(node,versionFactory));
            }

        // Each range is checked on its own first, so an inverted range is reported with its bounds
        // before the list-ordering check runs.
        for (Pair<Version,Version> versionRange : result)
            {
            if (!Version.isGoodRange(versionRange))
                {
                Stream.format(-2,
                    "ERROR: Version range [%s, %s) is invalid.\n",
                    versionRange.first, versionRange.second);
                return new ArrayList<Pair<Version,Version>>();
                }
            }

        if (!Version.isGoodRangeList(result))
            {
            Stream.format(-2,
                "ERROR: A Version range list must be both ascending and disjoint.\n");
            return new ArrayList<Pair<Version,Version>>();
            }

        return result;
        }

    /**
     * An absent attribute leaves that bound null, meaning open-ended, so fromversion="2.0" alone
     * yields [2.0, ...).
     */
    protected Pair<Version,Version> decode_version(Node node, Version.Factory versionFactory)
        {
        Version fromVersion = null;
        if (has(node,"fromversion"))
            {
            String s = get(node,"fromversion");
            fromVersion = versionFactory.create(s);
            // The failure is only logged, and the bound stays null, so an unparsable version
            // widens the range to open-ended on that side.
            if (fromVersion == null)
                Stream.format(-2, "Factory failed to parse version '%s'.", s);
            }

        Version toVersion = null;
        if (has(node,"toversion"))
            {
            String s = get(node,"toversion");
            toVersion = versionFactory.create(s);
            if (toVersion == null)
                Stream.format(-2, "Factory failed to parse version '%s'.", s);
            }

        return new Pair<Version,Version>(fromVersion, toVersion);
        }

    }
