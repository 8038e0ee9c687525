/*
 * Keeps a per-folder cache of parsed third-party compiler descriptions and generates the two XML
 * files that describe a new custom compiler. getThirdPartyCompiler loads a folder only when both
 * languagetoolchain.xml and deviceSupport.xml exist, parses the toolchain file into an
 * mpThirdPartyCompiler and stores it in the shared static map. removeThirdPartyCompiler drops the
 * entry and deletes both files. writeXMLFilesForNewCustomCompiler fills the format templates below
 * from a ThirdPartyCompilerXMLFilesDescriptor, so a folder it has written passes hasNeededXMLFiles
 * afterwards.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.opt.StringListOption;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Caches the third party compilers available on the system and writes the XML files describing a new custom compiler.
 */
public class ThirdPartyCompilersCache 
{
    /**
     * Both names are compared case-sensitively and looked up directly under the compiler folder.
     * These fields are public and not final, so reassigning one changes every lookup.
     */
    public static String COMPILER_IDENTIFICATION_XML_FILE_NAME = "languagetoolchain.xml";
    public static String DEVICE_SUPPORT_IDENTIFICATION_XML_FILE_NAME = "deviceSupport.xml";

    /**
     * Templates for deviceSupport.xml; DS_XML_FAMILY is written once per supported family name,
     * with %s replaced by that name.
     */
    static final String DS_XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
    static final String DS_XML_ROOT = "<mp:deviceSupport xmlns:mp=\"http://crownking/mplab\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://crownking/mplab%20mplab/deviceSupport\" >";
    static final String DS_XML_FAMILY = "<mp:family mp:family=\"%s\" />";
    static final String DS_XML_END = "</mp:deviceSupport>";

    /**
     * Templates for languagetoolchain.xml; each %s is filled by String.format from descriptor
     * fields, and LT_XML_CNODE_START and LT_XML_CNODE_END wrap the three indented assembler,
     * compiler and linker customizer nodes.
     */
    static final String LT_XML_HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
    static final String LT_XML_ROOT = "<mp:languageToolchain xsi:schemaLocation=\"http://crownking/mplab mplab/languageToolchain.xsd\" mp:id=\"%s\" mp:name=\"%s\" mp:hostplatforms=\"windows,linux,unix,mac,none\" xmlns:opt=\"http://crownking/opt\" xmlns:mp=\"http://crownking/mplab\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    static final String LT_XML_VERSION = "<mp:version mp:name=\"%s\"/>";
    static final String LT_XML_CNODE_START = "<mp:customizerNode mp:idref=\"Generic\" mp:name=\"%s\" >";
    static final String LT_XML_CNODE_A = "  <mp:customizerNode mp:idref=\"GenericAssembler\" mp:name=\"%s\" />";
    static final String LT_XML_CNODE_C = "  <mp:customizerNode mp:idref=\"GenericCompiler\" mp:name=\"%s\" />";
    static final String LT_XML_CNODE_L = "  <mp:customizerNode mp:idref=\"GenericLinker\" mp:name=\"%s\" />";
    static final String LT_XML_CNODE_END = "</mp:customizerNode>";
    static final String LT_XML_MAKEFILE_WRITER_START = "<mp:makefileWriter>";
    static final String LT_XML_MAKEFILE_WRITER_EXT_MAP_ELEMENT = "  <mp:inputToOutputExtensionMap mp:src=\"%s\" mp:dst=\"%s\" />";
    static final String LT_XML_MAKEFILE_WRITER_FORMAT_PROD_BUILD = "<mp:outputFilenameSuffixProvider mp:value=\"%s\" />";
    static final String LT_XML_MAKEFILE_WRITER_FORMAT_DEBUG_BUILD = "<mp:debuggableextension mp:value=\"%s\" />";
    static final String LT_XML_MAKEFILE_WRITER_END = "</mp:makefileWriter>";
    static final String LT_XML_IPATH = "<mp:includepaths mp:value=\"%s\" />";
    static final String LT_XML_BINARY_A = "<mp:assembler mp:file=\"%s\" />";
    static final String LT_XML_BINARY_C = "<mp:cCompiler mp:file=\"%s\" />";
    static final String LT_XML_BINARY_L = "<mp:linker mp:file=\"%s\" />";
    static final String LT_XML_END = "</mp:languageToolchain>";

    /**
     * Keyed by the folder string exactly as passed, so "dir" and "dir/" are separate entries; only
     * successful parses are stored, never null.
     */
    private static Map<String, mpThirdPartyCompiler> thirdPartyCompilers = new HashMap<String, mpThirdPartyCompiler>();
    
    /**
     * Returns the cached compiler for a folder, or parses and caches it on first use. Returns null
     * when either XML file is absent or parsing fails, and because failures are not cached, the
     * next call tries again.
     */
    public static mpThirdPartyCompiler getThirdPartyCompiler(String folder)
    {
    	mpThirdPartyCompiler compilerParser = thirdPartyCompilers.get(folder);
       	if (null == compilerParser)
       	{           
       	    if(hasNeededXMLFiles(folder)) // cache the third party compiler only if it has the 2 XML files
       	    {
       	        compilerParser = parseThirdPartyCompiler(folder);
       	    }
       	}
       	
       	return compilerParser;
    }
    
    /**
     * Exact, case-sensitive match against the two required file names, e.g. "deviceSupport.xml" is
     * true but "devicesupport.xml" is false.
     */
    public static boolean matchesNeededXMLFileNames(String fileName)
    {
    	return COMPILER_IDENTIFICATION_XML_FILE_NAME.equals(fileName) 
                || DEVICE_SUPPORT_IDENTIFICATION_XML_FILE_NAME.equals(fileName);
    }
    
    /**
     * Files are deleted only when the folder is in the cache; a folder that was never loaded, or
     * whose parse failed, keeps its files.
     */
    public static void removeThirdPartyCompiler(String folder)
    {
    	if(thirdPartyCompilers.containsKey(folder))
    	{
    		thirdPartyCompilers.remove(folder);
    		
    		// delete both XML files
    		File toolchainXML = new File(folder, COMPILER_IDENTIFICATION_XML_FILE_NAME);
    		if(toolchainXML.exists())
    		{
    			toolchainXML.delete();
    		}
    		
    		File deviceSupportXML = new File(folder, DEVICE_SUPPORT_IDENTIFICATION_XML_FILE_NAME);
    		if(deviceSupportXML.exists())
    		{
    			deviceSupportXML.delete();
    		}
    	}
    }
    
    /**
     * Bundle of final fields holding everything writeXMLFilesForNewCustomCompiler needs. The
     * arrays are stored as given, so later changes the caller makes to them show through.
     */
    public static class ThirdPartyCompilerXMLFilesDescriptor
    {
    	public final String baseDirectory;
    	public final String name;
    	public final String version;
    	public final String globalOptionsNodeName;
    	public final String compilerOptionsNodeName;
    	public final String assemblerOptionsNodeName;
    	public final String linkerOptionsNodeName;
    	public final String compilerBinaryFileName;
    	public final String assemblerBinaryFileName;
    	public final String linkerBinaryFileName;
    	public final String[] includePaths;
    	public final String[] supportedDeviceFamilyNames;
    	public final String ioExtensionMap; // in the form of "c,o;S,o" which maps c -> o and S -> o
    	public final String productionBuildOutputFileFormat;
    	public final String debugBuildOutputFileFormat;
    	
    	public ThirdPartyCompilerXMLFilesDescriptor(String baseDirectory, String name,
                String version, String globalOptionsNodeName, String compilerOptionsNodeName,
                String assemblerOptionsNodeName, String linkerOptionsNodeName,
                String compilerBinaryFileName, String assemblerBinaryFileName, String linkerBinaryFileName,
                String[] includePaths, String[] supportedDeviceFamilyNames, String ioExtensionMap, 
                String productionBuildOutputFileFormat, String debugBuildOutputFileFormat)
    	{
    		this.baseDirectory = baseDirectory;
    		this.name = name;
    		this.version = version;
    		this.globalOptionsNodeName = globalOptionsNodeName;
    		this.compilerOptionsNodeName = compilerOptionsNodeName;
    		this.assemblerOptionsNodeName = assemblerOptionsNodeName;
    		this.linkerOptionsNodeName = linkerOptionsNodeName;
    		this.compilerBinaryFileName = compilerBinaryFileName;
    		this.assemblerBinaryFileName = assemblerBinaryFileName;
    		this.linkerBinaryFileName = linkerBinaryFileName;
    		this.includePaths = includePaths;
    		this.supportedDeviceFamilyNames = supportedDeviceFamilyNames;
    		this.ioExtensionMap = ioExtensionMap;
    		this.productionBuildOutputFileFormat = productionBuildOutputFileFormat;
    		this.debugBuildOutputFileFormat = debugBuildOutputFileFormat;
    	}
    }
    
    /**
     * Writes each file only if it does not exist yet, so an existing deviceSupport.xml is left as
     * is while a missing languagetoolchain.xml beside it is still created. The method is
     * synchronized on the class, so two calls to it never write at the same time.
     */
    public static synchronized void writeXMLFilesForNewCustomCompiler(ThirdPartyCompilerXMLFilesDescriptor data) throws IOException
    { 
        BufferedWriter bw;

        // deviceSupport.xml
        File f = new File(new File(data.baseDirectory), DEVICE_SUPPORT_IDENTIFICATION_XML_FILE_NAME);
        if(!f.exists())
        {
            f.createNewFile();
            // Encoded as UTF-8 to match the encoding declared in DS_XML_HEADER.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
            bw.write(DS_XML_HEADER);
            bw.newLine();
            bw.write(DS_XML_ROOT);
            bw.newLine();
            bw.newLine();
            // Families such as {"A","B"} yield two mp:family lines between the root tags; an empty
            // array yields a root with only blank lines inside.
            for(String family : data.supportedDeviceFamilyNames)
            {
                bw.write(String.format(DS_XML_FAMILY, family));
                bw.newLine();
            }
            bw.newLine();
            bw.write(DS_XML_END);
            bw.newLine();
            bw.close();
        }

        // languagetoolchain.xml
        f = new File(new File(data.baseDirectory), COMPILER_IDENTIFICATION_XML_FILE_NAME);
        if(!f.exists())
        {
            f.createNewFile();
            // ISO-8859-1 here matches the encoding declared in LT_XML_HEADER.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1));
            bw.write(LT_XML_HEADER);
            bw.newLine();
            // The id joins name and version with no separator, e.g. name "mycc" and version "v2"
            // give mp:id="myccv2", while mp:name gets only "mycc".
            bw.write(String.format(LT_XML_ROOT, data.name+data.version, data.name));
            bw.newLine();
            bw.newLine();
            // version
            bw.write(String.format(LT_XML_VERSION, data.version));
            bw.newLine();
            bw.newLine();
            // node info
            bw.write(String.format(LT_XML_CNODE_START, data.globalOptionsNodeName == null ? "" : data.globalOptionsNodeName));
            bw.newLine();
            // Like the global node above, a null node name is written as an empty mp:name rather
            // than the text "null" that String.format would produce.
            bw.write(String.format(LT_XML_CNODE_A, data.assemblerOptionsNodeName == null ? "" : data.assemblerOptionsNodeName));
            bw.newLine();
            bw.write(String.format(LT_XML_CNODE_C, data.compilerOptionsNodeName == null ? "" : data.compilerOptionsNodeName));
            bw.newLine();
            bw.write(String.format(LT_XML_CNODE_L, data.linkerOptionsNodeName == null ? "" : data.linkerOptionsNodeName));
            bw.newLine();
            bw.write(LT_XML_CNODE_END);
            bw.newLine();
            bw.newLine();
            // The includepaths element appears only for a non-empty array; the blank lines after
            // it are written either way.
            if(data.includePaths != null && data.includePaths.length > 0)
            {
                String paths = "";
                
                for(String includePath : data.includePaths)
                {
                    // Null and empty entries are skipped and each kept path gets a trailing
                    // semicolon, e.g. {"inc", null, "", "lib"} becomes "inc;lib;". If every entry
                    // is skipped, the attribute value is empty.
                    if(includePath != null && !includePath.isEmpty())
                    {
                        paths += includePath + ";";
                    }
                }

                bw.write(String.format(LT_XML_IPATH, paths));
            }
            bw.newLine();
            bw.newLine();
            // Binaries are written C compiler first, then assembler, then linker, each with null
            // turned into an empty mp:file.
            bw.write(String.format(LT_XML_BINARY_C, data.compilerBinaryFileName == null ? "" : data.compilerBinaryFileName));
            bw.newLine();
            bw.write(String.format(LT_XML_BINARY_A, data.assemblerBinaryFileName == null ? "" : data.assemblerBinaryFileName));
            bw.newLine();
            bw.write(String.format(LT_XML_BINARY_L, data.linkerBinaryFileName == null ? "" : data.linkerBinaryFileName));
            bw.newLine();
            bw.newLine();
            // makefile writer
            bw.write(LT_XML_MAKEFILE_WRITER_START);
            bw.newLine();
            // Splits "c,o;S,o" into "c,o" and "S,o", each giving one mp:inputToOutputExtensionMap
            // with src c or S and dst o.
            String[] extensionMap = data.ioExtensionMap.split(";");
            if(extensionMap != null)
            {
                for(String mapping : extensionMap)
                {
                    String[] extensions = mapping.split(",");
                    // Pieces that do not split into exactly two parts are dropped silently, e.g.
                    // "c" or "c,o,x"; an empty piece between two semicolons is dropped the same
                    // way.
                    if(extensions != null && extensions.length == 2)
                    {
                        bw.write(String.format(LT_XML_MAKEFILE_WRITER_EXT_MAP_ELEMENT, extensions[0], extensions[1]));
                        bw.newLine();
                    }
                }
            }
            bw.write(String.format(LT_XML_MAKEFILE_WRITER_FORMAT_PROD_BUILD, data.productionBuildOutputFileFormat));
            bw.newLine();
            bw.write(String.format(LT_XML_MAKEFILE_WRITER_FORMAT_DEBUG_BUILD, data.debugBuildOutputFileFormat));
            bw.newLine();
            bw.write(LT_XML_MAKEFILE_WRITER_END);
            bw.newLine();
            bw.newLine();
            bw.write(LT_XML_END);
            bw.newLine();
            bw.close();
        }
    }
    
    /**
     * Builds a default extension map in the same semicolon-and-comma form as the descriptor's
     * ioExtensionMap: c, C, cpp, s and S sources each map to o.
     */
    public static StringListOption createDefaultIOExtensionMap()
    {
        StringListOption option = new StringListOption("", "", "", "", "", false, false, "none", false, null);
        
        option.load("c,o;C,o;cpp,o;s,o;S,o");
        
        return option;
    }
    
    /**
     * Opens languagetoolchain.xml from the folder and caches the parsed compiler only after
     * construction succeeds. Any exception, including a missing or malformed file, returns null
     * and leaves the cache unchanged.
     */
    private static mpThirdPartyCompiler parseThirdPartyCompiler(String folder)
    {
    	mpThirdPartyCompiler attempt = null;
        try
        {
            Document doc = DocumentIndex.openDoc(new File(folder + File.separator + COMPILER_IDENTIFICATION_XML_FILE_NAME));
            attempt = new mpThirdPartyCompiler(doc);
            thirdPartyCompilers.put(folder, attempt);
        }
        catch (Exception x)
        {
        	// folder probably does not contain a third party compiler
        	return null;
        }
        return attempt;
    }
    
    /**
     * Checks only that both files exist, not that they are readable or well-formed;
     * languagetoolchain.xml is checked first, and the second check is skipped when it is missing.
     */
    private static boolean hasNeededXMLFiles(String folder)
    {    	
    	File file = new File(folder + File.separator + COMPILER_IDENTIFICATION_XML_FILE_NAME);
    	if(!file.exists())
    	{
    		return false;
    	}
    	
    	file = new File(folder + File.separator + DEVICE_SUPPORT_IDENTIFICATION_XML_FILE_NAME);
    	if(!file.exists())
    	{
    		return false;
    	}
    	
    	return true;
    }
}
