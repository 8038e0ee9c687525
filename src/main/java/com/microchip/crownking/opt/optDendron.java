/*
 * Decodes opt-namespace elements from a DOM tree into text and version-range lists, and loads
 * extension classes by name through a replaceable class loader. Class loading is layered:
 * loadClassByName resolves a name, instantiateClassByName calls its no-argument constructor, and
 * createVersionFactoryByName casts the result to a version factory. Each step logs and returns
 * null on failure instead of throwing. decode_supportHistory collects ranges through
 * decode_version, then checks the whole list and discards it on any error.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.PackageLogging;
import com.microchip.crownking.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/*
 * optDendron implements the Dendron interface for the opt namespace.
 * 
 * The public decode_*() methods demarcate data extraction. The non-public
 * delegated methods are to be in support of the public decode_*() methods.
 * For example, decode_supportHistory() and its delegated method
 * decode_version().
 * 
 * optDendron holds a class loader, used to load extension classes by name,
 * and a default version factory.
 */

public class optDendron extends Dendron
{
    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();

    public static final String nsURI = "http://crownking/opt";
    public static final String nsPrefix = "opt";
    
    protected ClassLoader classLoader;
    protected Version.Factory versionFactory;

    public optDendron()
    {
        super(nsURI, nsPrefix);
        // The system loader is the default, so loadClassByName has a loader before setClassLoader
        // is ever called.
        this.classLoader = ClassLoader.getSystemClassLoader();
        this.versionFactory = new Version.Factory.Default();
    }
    
    /*
     * A null class loader falls back to the system class loader.
     */
    
    public void setClassLoader(ClassLoader classLoader)
    {
        if (classLoader == null) {
            this.classLoader = ClassLoader.getSystemClassLoader();
        } else {
            this.classLoader = classLoader;
        }
    }

    public ClassLoader getClassLoader()
    {
        return this.classLoader;
    }

    protected Class loadClassByName(String className)
    {
        // The constructor and setClassLoader never store null, so this branch is reached only if
        // the protected field is assigned null directly.
        if (null == classLoader) {
            logger.severe(String.format("Failed to load extension class '%s'.", className));
            logger.severe("Reason: there is no ClassLoader.");
            return null;
        }
        // A null name returns null without logging, while an empty name is logged as an error.
        if (null == className) {
            return null;
        }
        if ("".equals(className)) {
            logger.severe(String.format("Failed to load nameless extension class."));
            return null;
        }

        Class klass;
        try {
            // Only ClassNotFoundException is caught here; anything else thrown by loadClass
            // propagates to the caller.
            klass = classLoader.loadClass(className);
        } catch (ClassNotFoundException x) {
            logger.severe("Failed to load extension class '" + className + "'.  Reason: " + x + ".");
            return null;
        }
        logger.fine("Loaded extension class '" + className + "'.");
        return klass;
    }

    protected Object instantiateClassByName(String className)
    {
        Class klass = loadClassByName(className);
        if (klass == null) {
            return null;
        }

        Object obj;
        try {
            // Class.newInstance runs the no-argument constructor. The generic catch also takes
            // exceptions raised inside that constructor, and only that branch logs a stack trace.
            obj = klass.newInstance();
        } catch (InstantiationException x) {
            logger.severe("Failed to instantiate extension class '" + className + "'.  Reason: " + x + ".");
            return null;
        } catch (IllegalAccessException x) {
            logger.severe("Failed to instantiate extension class '" + className + "'.  Reason: " + x + ".");
            return null;
        } catch (Exception x) {
            logger.severe("Failed to instantiate extension class '" + className + "'.  Reason: " + x + ".");
            logger.severe(PackageLogging.getStackTraceAsString(x));
            return null;
        }
        logger.fine("Instantiated extension class '" + className + "'.");
        return obj;
    }

    protected Version.Factory createVersionFactoryByName(String className)
    {
        Object obj = instantiateClassByName(className);
        if (obj == null) {
            return null;
        }

        Version.Factory factory = null;
        try {
            // An instantiated class that is not a Version.Factory fails here, so the caller gets
            // the same null as for a class that cannot be found.
            factory = (Version.Factory) obj;
        } catch (ClassCastException x) {
            logger.severe(String.format("Failed to cast version factory '%s'.", className));
            logger.severe(PackageLogging.getStackTraceAsString(x));
            return null;
        }
        return factory;
    }

    public String decode_browseinfo(Node node)
    {
        // Only the first browseinfo child is read, and its absence yields an empty string rather
        // than null.
        Node documentation_node = first(node, "browseinfo");
        if (null == documentation_node)
        {
            return "";
        } else {
            return Dendron.getNormalizedParagraphs(documentation_node);
        }
    }

    public String decode_documentation(Node node)
    {
        // Without an xhtml child the node itself is normalized, so documentation written as plain
        // text still produces output.
        Node documentation_node = first(node, "xhtml");
        if (documentation_node == null) {
            documentation_node = node;
        }
        return Dendron.getNormalizedParagraphs(documentation_node);
    }
    @Deprecated 
    public String getDocumentation(Node node)
    {
        return decode_documentation(node);
    }

    /**
     * decode_supportHistory decodes a support history as a list of version
     * ranges, taken from version elements or, if there are none, from the
     * fromversion and toversion attributes of the node itself.
     * 
     * An empty list is returned if both forms are present, if any range is
     * invalid, or if the ranges are not ascending and disjoint.
     */

    public List<Pair<Version, Version>> decode_supportHistory(Node node, Version.Factory versionFactory)
    {
        List<Pair<Version, Version>> result = new ArrayList<Pair<Version, Version>>();

        // Each version element adds one pair in document order, even if one or both of its ends
        // came back null.
        for (Node version_node : children(node, "version")) {
            result.add(decode_version(version_node, versionFactory));
        }

        // The attribute form is used only when there are no version elements. For example, two
        // version children plus a toversion attribute yield an empty list.
        if (has(node, "fromversion") || has(node, "toversion")) {
            logger.warning("Warning: Prefer version elements to version attributes.");
            if (result.size() > 0)
            {
                logger.severe("ERROR: Version attributes and elements must not be copresent.");
                return new ArrayList<Pair<Version, Version>>();
            }
            // The node's own fromversion/toversion attributes form a single range.
            result.add(decode_version(node, versionFactory));
        }
        // Each range is checked on its own before the ordering check. The log message prints it as
        // half-open, [from, to).
        for (Pair<Version, Version> versionRange : result) {
            if (!Version.isGoodRange(versionRange)) {
                logger.severe(String.format("ERROR: Version range [%s, %s) is invalid.", versionRange.first, versionRange.second));
                return new ArrayList<Pair<Version, Version>>();
            }
        }
        // Ranges that are each valid can still fail here if they overlap or are out of order, and
        // then the whole list is dropped.
        if (!Version.isGoodRangeList(result)) {
            logger.severe("ERROR: A Version range list must be both ascending and disjoint.");
            return new ArrayList<Pair<Version, Version>>();
        }
        return result;
    }

    protected Pair<Version, Version> decode_version(Node node, Version.Factory versionFactory)
    {

        // A missing attribute and an unparsable one both leave this null; only the unparsable case
        // is logged.
        Version fromVersion = null;
        if (has(node, "fromversion")) {
            String s = get(node, "fromversion");
            fromVersion = versionFactory.create(s);
            if (fromVersion == null) {
                logger.severe(String.format("Factory failed to parse version '%s'.", s));
            }
        }

        Version toVersion = null;
        if (has(node, "toversion")) {
            String s = get(node, "toversion");
            toVersion = versionFactory.create(s);
            if (toVersion == null) {
                logger.severe(String.format("Factory failed to parse version '%s'.", s));
            }
        }

        // The pair is always (from, to), matching the order decode_supportHistory validates.
        return new Pair<Version, Version>(fromVersion, toVersion);
    }
}
