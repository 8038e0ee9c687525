package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentLocator;
import com.microchip.crownking.DocumentLocatorSupport;
import com.microchip.packslib.IDevice;
import com.microchip.packslib.IPackManager;
import com.microchip.packslib.parsers.PackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 *  A class used to locate an EDC document.
 *  First looks in the working folder.
 *  Then looks for the development builds
 *  Then looks in the folder containing the jar
 *  Lastly examines the jar file.
 */


public class edcDocumentLocator implements DocumentLocator {

    // Package logger
    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();

    /**
     * The device name as given when a packs folder is configured, otherwise the converted device
     * file name. For edc:PIC it may be an "acName:picName" pair.
     */
    protected String key;
    protected String flavor;
    /**
     * Looked up once at construction. When it is null, every pack-manager lookup throws Anomaly.
     */
    protected IDevice device;

    /**
     * Field initialisers run before the constructor body, so packManager is already set when the
     * constructor calls getDevice.
     */
    IPackManager packManager = PackManager.getInstance();

    public edcDocumentLocator( String strDevice) {
        this(strDevice, "edc:PIC", null, null, null);
    }

    public edcDocumentLocator(String key, String flavor) {
        this(key, flavor, null, null, null);
    }

    public edcDocumentLocator(String key, String packName, String packVendor, String packVersion) {
        this(key, "edc:PIC", packName, packVendor, packVersion);
    }

    public edcDocumentLocator(String key, String flavor, String packName, String packVendor, String packVersion) {
        // Without a configured packs repository, convert the key to its device file name
        String packslibPacksFolderPath = System.getProperties().getProperty("packslib.packsfolder");
        // With no packs folder, the name is converted for file-system matching. With one, the pack
        // manager is queried with the name exactly as supplied. An empty property counts as unset.
        if ((packslibPacksFolderPath == null) || (packslibPacksFolderPath.length() <= 0)) {
            key = PICNameFixer.getDeviceFileName(key);
        }
        // Key and flavor must be stored before getDevice runs, because it reads both fields.
        this.key = key;
        this.flavor = flavor;
        // This runs even when no packs folder is configured, so the pack manager is queried on
        // every construction.
        this.device = getDevice(packName, packVendor, packVersion);
    }


    /**
     * Returns null for an unknown flavor or when a lookup throws Anomaly. The anomaly is printed,
     * not rethrown. Flavor must not be null.
     */
    public InputStream locateDoc(){
        InputStream fis = null;
        try{
            if (flavor.equals("edc:AC"))
                fis = this.locateAC();
            else if(flavor.equals("edc:PIC")) {
                // A colon marks an acName:picName pair. That form is served only from the pack
                // manager, whatever the packs folder setting.
                if (key.contains(":"))
                    fis = this.locateACAsPIC();
                else
                    fis = this.locatePIC();
            } else if(flavor.equals("edc:Module"))
                fis = this.locateModule();
            else if(flavor.equals("edc:InstructionSet"))
                fis = this.locateInstructionSet();
            else if(flavor.equals("edc:PinList"))
                fis = this.locatePinList();
        }catch (Anomaly a) {
            a.printStackTrace();
        }
        return fis;
    }

    /**
     *  Bring in a .AC file<br>
     *  
     *  @return an InputStream connected to the AC file or null if the file cannot be opened
     */
    public InputStream locateAC() throws Anomaly {
        String packslibPacksFolderPath = System.getProperties().getProperty("packslib.packsfolder");
        // When a packs folder is configured, the pack manager is the only source and the directory
        // and jar searches are skipped.
        if ((packslibPacksFolderPath != null) && (packslibPacksFolderPath.length() > 0)) {
            return getACFromPackManager();
        }

        InputStream is;

        // Option A: look in the working directory
        String workingDir = com.microchip.crownking.DocumentLocatorSupport.getWorkingDir();
        if(workingDir != null) {
            is = searchDirForAC(workingDir);
            if(is != null)
                return is;
        }

        // Check development dir.  Skipped when developmentDir is null.
        String developmentDir = com.microchip.crownking.DocumentLocatorSupport.getDevelopmentDir();
        if(developmentDir != null) {
            String dir = developmentDir + "/content/edc/AC/";
            logger.info("Searching directory: " + dir);
            is = searchDirForAC(dir);
            if(is != null)
                return is;
        }

        // Option B: look in the directory containing this jar.
        String jarContainingDir = com.microchip.crownking.DocumentLocatorSupport.getJarContainingDir(com.microchip.crownking.edc.edcDocumentLocator.class);
        if(jarContainingDir != null) {
            is = searchDirForAC(jarContainingDir);
            if(is != null)
                return is;
        }

        // Option C: look in the jar file
        return searchJarForAC();
    }

    /**
     *  Bring in a .PIC file disguised as an .AC file<br>
     *  
     *  @return an InputStream connected to the PIC file or null if the file cannot be opened<br>
     */
    public InputStream locateACAsPIC() throws Anomaly {
        // The key must be an acName:picName pair; anything else throws Anomaly.
        return getACAsPICFromPackManager();
    }

    /**
     *  Bring in a .PIC file<br>
     *      
     *  @return an InputStream connected to the PIC file or null if it cannot be found<br>
     */
    public InputStream locatePIC() throws Anomaly {
        // Allow use of the file system or MPLAB X's Packs Repository, based on MPLAB's configuration
        String packslibPacksFolderPath = System.getProperties().getProperty("packslib.packsfolder");
        if ((packslibPacksFolderPath != null) && (packslibPacksFolderPath.length() > 0)) {
            return getPICFromPackManager();
        }

        InputStream fis;

        // first, search the user's working directory
        String path = DocumentLocatorSupport.getWorkingDir();
        if (path != null) {
            fis = searchDirForPIC(path);
            if (fis != null) return fis;
        }

        // next, search the family folders of the development build
        path = DocumentLocatorSupport.getDevelopmentDir();
        if (path != null) {
            for (String familyDir : familyDirs) {
                String dir = path + "/content/edc/" + familyDir + "/";
                logger.info("Searching directory: " + dir);
                fis = searchDirForPIC(dir);
                if (fis != null) return fis;
            }
        }

        // next, search the flat PACKS folder structure configured by crownking.edc.packsfolder
        String edcPacksFolderPath = System.getProperties().getProperty("crownking.edc.packsfolder");
        // An empty value counts as unset. This step sits between the development build and the jar
        // folder, so a development build file is preferred.
        if ((edcPacksFolderPath != null) && (edcPacksFolderPath.length() > 0)) {
            fis = searchPacksForPIC(edcPacksFolderPath);
            if (fis != null) return fis;
        }
 
        // then, look in the folder containing the jar of this class
        path = DocumentLocatorSupport.getJarContainingDir(edcDocumentLocator.class);
        if (path != null) {
            fis = searchDirForPIC(path);
            if (fis != null) return fis;
        }

        // last, use the class loader to search for the file inside a jar
        return searchJarForPIC();
    }
    
 

    /**
     *  Attempt to locate the .Module file.
     *
     *  @return an InputStream connected to the file or null if it cannot be found<br>
     */
    public InputStream locateModule(){
        // Module, InstructionSet and PinList lookups never consult the pack manager, even when a
        // packs folder is configured.
        InputStream fis;
        String path;

        //  first, search the user's working directory
        path = DocumentLocatorSupport.getWorkingDir();
        if(path!= null) {
            fis = searchDirForModule(path);
            if(fis != null) return fis;
        }

        // next, search the Module folder of the development build
        path = DocumentLocatorSupport.getDevelopmentDir();
        if(path != null){
            String dir = path + "/content/edc/Module";
            fis = searchDirForModule(dir);
            if(fis != null) return fis;
        }

        // then, look in the folder containing the jar of this class
        path = DocumentLocatorSupport.getJarContainingDir(edcDocumentLocator.class);
        if(path != null) {
            fis = searchDirForModule(path);
            if (fis != null) return fis;
        }

        // last, use the class loader to search for the file inside a jar
        return searchJarForModule();
    }

    /**
     *  Attempt to locate the .InstructionSet file.
     *
     *  @return an InputStream connected to the file or null if it cannot be found<br>
     */
    public InputStream locateInstructionSet(){
        InputStream fis;
        String path;

        //  first, search the user's working directory
        path = DocumentLocatorSupport.getWorkingDir();
        if(path!= null) {
            fis = searchDirForInstructionSet(path);
            if(fis != null) return fis;
        }

        // next, search the InstructionSet folder of the development build
        path = DocumentLocatorSupport.getDevelopmentDir();
        if(path != null){
            String dir = path + "/content/edc/InstructionSet";
            fis = searchDirForInstructionSet(dir);
            if(fis != null) return fis;
        }

        // then, look in the folder containing the jar of this class
        path = DocumentLocatorSupport.getJarContainingDir(edcDocumentLocator.class);
        if(path != null) {
            fis = searchDirForInstructionSet(path);
            if (fis != null) return fis;
        }

        // last, use the class loader to search for the file inside a jar
        return searchJarForInstructionSet();
    }

    /**
     *  Attempt to locate the .PinList file.
     *
     *  @return an InputStream connected to the file or null if it cannot be found<br>
     */
    public InputStream locatePinList(){
        InputStream fis;
        String path;

        //  first, search the user's working directory
        path = DocumentLocatorSupport.getWorkingDir();
        if(path!= null) {
            fis = searchDirForPinList(path);
            if(fis != null) return fis;
        }

        // next, search the family folders of the development build
        path = DocumentLocatorSupport.getDevelopmentDir();
        if(path != null){
            for (String familyDir : familyDirs) {
                String dir = path + "/content/edc/" + familyDir + "/";
                logger.info("Searching directory: " + dir);
                fis = searchDirForPinList(dir);
                if (fis != null) return fis;
            }
        }

        // then, look in the folder containing the jar of this class
        path = DocumentLocatorSupport.getJarContainingDir(edcDocumentLocator.class);
        if(path != null) {
            fis = searchDirForPinList(path);
            if (fis != null) return fis;
        }

        // last, use the class loader to search for the file inside a jar
        return searchJarForPinList();
    }

    /**
     *  Look in the given directory for the .AC file whose name matches the key, ignoring case.
     *  */
    public InputStream searchDirForAC(String path){
        String [] filenames;
        FileInputStream fis;

        logger.info("Searching: " + path);
        
        File workingDirectory = new File(path);
        if(workingDirectory == null) return null;
        if(!workingDirectory.exists() || !workingDirectory.isDirectory()) return null;
        filenames = workingDirectory.list();
        for(String filename : filenames){
            if(filename.endsWith(".AC")) {
                int dotIndex = filename.indexOf('.');
                // The text before the first dot must equal key, ignoring case. With key
                // "PIC16F84A", "pic16f84a.AC" matches (dot at 9, key length 9), but
                // "PIC16F84A1.AC" does not.
                if((key.length() == dotIndex) && filename.regionMatches(true,0, key,0,dotIndex)){
                    try{
                        fis = new FileInputStream(workingDirectory.getPath() + "/" + filename);
                        return fis;
                    }catch (FileNotFoundException fnfe){
                        ;
                    }
                }
            }
        }
        return null;
    }


    /**
     *  Look in the given directory for the .PIC file whose name matches the key, ignoring case.
     *  */
    public InputStream searchDirForPIC(String path){
        String [] filenames;
        FileInputStream fis;

        File workingDirectory = new File(path);
        if(workingDirectory == null) return null;
        if(!workingDirectory.exists() || !workingDirectory.isDirectory()) return null;
        // The listing order is not defined, so when several names match ignoring case, which file
        // opens is not fixed.
        filenames = workingDirectory.list();
        for(int i=0; i < filenames.length; i++){
            String filename = filenames[i];
            if(filename.endsWith(".PIC")) {
                int dotIndex = filename.indexOf('.');
                if((key.length() == dotIndex) && filename.regionMatches(true,0, key,0,dotIndex)){
                    try{
                        fis = new FileInputStream(workingDirectory.getPath() + "/" + filename);
                        return fis;
                    }catch (FileNotFoundException fnfe){
                        ;
                    }
                }
            }
        }
        return null;
    }

    /**
     *  Look in the given directory for the .Module file named by the key (which carries the extension).
     *  */
    public InputStream searchDirForModule(String path){
        String [] filenames;
        FileInputStream fis;

        File workingDirectory = new File(path);
        if(workingDirectory == null) return null;
        if(!workingDirectory.exists() || !workingDirectory.isDirectory()) return null;
        filenames = workingDirectory.list();
        for(int i=0; i < filenames.length; i++){
            String filename = filenames[i];
            if(filename.endsWith(".Module")) {
                // Exact, case-sensitive match with the whole name, so the key must already end in
                // ".Module", e.g. "X.Module".
                if(filename.equals(key)){
                    try{
                        fis = new FileInputStream(workingDirectory.getPath() + "/" + filename);
                        return fis;
                    }catch (FileNotFoundException fnfe){
                        ;
                    }
                }
            }
        }
        return null;
    }

    /**
     *  Look in the given directory for the .InstructionSet file whose name matches the key, ignoring case.
     *  */
    public InputStream searchDirForInstructionSet(String path){
        String [] filenames;
        FileInputStream fis;

        File workingDirectory = new File(path);
        if(workingDirectory == null) return null;
        if(!workingDirectory.exists() || !workingDirectory.isDirectory()) return null;
        filenames = workingDirectory.list();
        for(int i=0; i < filenames.length; i++){
            String filename = filenames[i];
            if(filename.endsWith(".InstructionSet")) {
                int dotIndex = filename.indexOf('.');
                if((key.length() == dotIndex) && filename.regionMatches(true,0, key,0,dotIndex)){
                    try{
                        fis = new FileInputStream(workingDirectory.getPath() + "/" + filename);
                        return fis;
                    }catch (FileNotFoundException fnfe){
                        ;
                    }
                }
            }
        }
        return null;
    }

    /**
     *  Look in the given directory for the .PinList file named by the key (which carries the extension).
     *  */
    public InputStream searchDirForPinList(String path){
        String [] filenames;
        FileInputStream fis;

        File workingDirectory = new File(path);
        if(workingDirectory == null) return null;
        if(!workingDirectory.exists() || !workingDirectory.isDirectory()) return null;
        filenames = workingDirectory.list();
        for(int i=0; i < filenames.length; i++){
            String filename = filenames[i];
            if(filename.endsWith(".PinList")) {
                // Exact, case-sensitive match with the whole name, so the key must already end in
                // ".PinList".
                if(filename.equals(key)){
                    try{
                        fis = new FileInputStream(workingDirectory.getPath() + "/" + filename);
                        return fis;
                    }catch (FileNotFoundException fnfe){
                        ;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return an input stream to the .AC file obtained from the Pack Manager
     */
    public InputStream getACFromPackManager() throws Anomaly {
        // Throws Anomaly when no device was found at construction.
        checkObjectIntegrity(device);
        Path acFilePath = device.getDeviceACLocation();
        // A missing path throws, but a path whose file cannot be opened yields null.
        if (acFilePath == null) {
            throw new Anomaly(String.format("Resource '%s' is unavailable in the local packs repository.", key));
        }

        try {
            return new FileInputStream(acFilePath.toString());
        } catch (FileNotFoundException x) {
            return null;
        }
    }

    /**
     * Return an input stream to the .PIC file disguised as an .AC file
     */
    public InputStream getACAsPICFromPackManager() throws Anomaly {
        // "a:b" gives two tokens, while "a:b:c" gives three and is rejected. Split drops trailing
        // empty parts, so "a:" gives one token and is rejected too.
        String[] tokens = key.split(":");
        if (tokens.length != 2) {
            throw new Anomaly("An acName:picName token must include exactly one colon.");
        }
        String acName = tokens[0];
        String picName = tokens[1];

        checkObjectIntegrity(device);
        // The device was looked up by picName in getDevice. The file location is resolved here by
        // acName.
        Path picFilePath = device.getDeviceACAsPICLocation(acName);
        if (picFilePath == null) {
            throw new Anomaly(String.format("Resource '%s' is unavailable in the local packs repository.", key));
        }

        try {
            return new FileInputStream(picFilePath.toString());
        } catch (FileNotFoundException x) {
            return null;
        }
    }

    /**
     * Return an input stream to the .PIC file obtained from the Pack Manager
     */
    public InputStream getPICFromPackManager() throws Anomaly {
        checkObjectIntegrity(device);
        Path picFilePath = device.getDevicePICLocation();
        // A null path throws the same Anomaly as a missing device.
        checkObjectIntegrity(picFilePath);

        try {
            return new FileInputStream(picFilePath.toString());
        } catch (FileNotFoundException x) {
            return null;
        }
    }

    /**
     * The message names the key, e.g. "Resource 'X' is unavailable in the local packs repository."
     */
    private void checkObjectIntegrity(Object o) throws Anomaly {
        if (o == null) {
            throw new Anomaly(String.format("Resource '%s' is unavailable in the local packs repository.", key));
        }
    }

    /**
     * Search the *flat* PACKS folder structure for the named .PIC file
     * @param packsFolderPath - the root of the PACKS folder
     */
    public InputStream searchPacksForPIC(String packsFolderPath) {
        String picFilePath = searchPacksForPICPath(packsFolderPath);
        if (picFilePath == null) return null;
        try {
            return new FileInputStream(picFilePath);
        } catch (FileNotFoundException x) {
            return null;
        }
    }

    /**
     * Search the *flat* PACKS folder structure for the path of the named .PIC file
     * @param packsFolderPath - the root of the PACKS folder
     */
    public String searchPacksForPICPath(String packsFolderPath) {
        // Expected layout is <packs>/microchip/<dfp>/<version>/edc/<key>.PIC. File.list returns
        // null for a missing or non-directory entry, so such levels are treated as empty and the
        // walk goes on.
        final String[] EMPTY_ARRAY = new String[0];
        File microchipFolder = new File(packsFolderPath, "microchip");
        String[] dfpFolderNames = microchipFolder.list();
        if (dfpFolderNames == null) dfpFolderNames = EMPTY_ARRAY;
        for (String dfpFolderName : dfpFolderNames) {
            File dfpFolder = new File(microchipFolder, dfpFolderName);
            String[] versionFolderNames = dfpFolder.list();
            if (versionFolderNames == null) versionFolderNames = EMPTY_ARRAY;
            // Versions are visited in listing order, which is not defined. When several versions
            // hold the file, which path is returned is not fixed.
            for (String versionFolderName : versionFolderNames) {
                String versionFolderPath = dfpFolder.getPath() + File.separator + versionFolderName;
                File edcFolder = new File(versionFolderPath, "edc");
                String[] fileNames = edcFolder.list();
                if (fileNames == null) fileNames = EMPTY_ARRAY;
                for (String fileName : fileNames)
                    if (fileName.equals(key + ".PIC")) {
                        return edcFolder.getPath() + File.separator + fileName;
                    }
            }
        }
        return null;
    }

    /**
     *  Use the class loader to look for an .AC file in the jar
     *  Location is /content/edc/AC
     */
    public InputStream searchJarForAC(){
        InputStream fis = null;

        logger.info("Searching for: /content/edc/AC/" + key.toUpperCase() + ".AC");
        
        // Jar resource names are case-sensitive. For example, key "pic16f84a" opens
        // "/content/edc/AC/PIC16F84A.AC".
        fis = edcDocumentLocator.class.getResourceAsStream("/content/edc/AC/" + key.toUpperCase() + ".AC");
        return fis;
    }

    /**
    *  Use the class loader to look for a .PIC file in the jar
    *  Each family subfolder within content/edc is tried in turn.
    */
   public InputStream searchJarForPIC() {
       InputStream fis;

       for(String familyDir : familyDirs) {
           // ipswich keys and keys containing "mega" keep their case
           String name = key;
           // The "IPSWICH" test ignores case but the "mega" test does not. So "atmega328p" keeps
           // its case, while "ATMEGA328P" and "pic16f84a" are upper-cased, the latter to
           // "PIC16F84A".
           if(!key.toUpperCase().equals("IPSWICH") && !key.contains("mega"))
               name = key.toUpperCase();  // default to upper case
           fis = edcDocumentLocator.class.getResourceAsStream("/content/edc/" + familyDir + "/" + name + ".PIC");
           if(fis != null) return fis;
       }
       return null;
   }

   /**
    *  Use the class loader to look for a .Module file in the jar
   *  The subfolder within content/edc is Module
   */
    public InputStream searchJarForModule(){
        InputStream fis;

        // The key is used as the whole resource name, so it must carry the ".Module" extension.
        fis = edcDocumentLocator.class.getResourceAsStream("/content/edc/Module/" + key);
        return fis;
    }

    /**
     *  Use the class loader to look for a .InstructionSet file in the jar
     *  The subfolder within content/edc is InstructionSet
     */
    public InputStream searchJarForInstructionSet(){
        InputStream fis;

        fis = edcDocumentLocator.class.getResourceAsStream("/content/edc/InstructionSet/" + key + ".InstructionSet");
        return fis;
    }

    /**
     *  Use the class loader to look for a .PinList file in the jar
     *  Each family subfolder within content/edc is tried in turn.
     */
    public InputStream searchJarForPinList(){
        InputStream fis;

        for(String familyDir : familyDirs) {
            // The key is used as the whole resource name, with no extension appended.
            fis = edcDocumentLocator.class.getResourceAsStream("/content/edc/" + familyDir + "/" + key);
            if(fis != null) return fis;
        }
        return null;
    }

    private IDevice getDevice(String packName, String packVendor, String packVersion) {
        String picOrACName = key;
        switch (flavor) {
            case "edc:PIC":
                // The key may contain an acName:picName token (using PIC in place of AC)
                if (key.contains(":")) {
                    String[] tokens = key.split(":");
                    if (tokens.length == 2) {
                        // Only the picName part selects the device. A key with more than one colon
                        // keeps its full text here and is later rejected by
                        // getACAsPICFromPackManager.
                        picOrACName = tokens[1];
                    }
                }
                break;
            case "edc:AC":
            default:
                // Only the latest version is looked up for the other flavors
                packName = packVendor = packVersion = null;
                break;
        }

        IDevice deviceObject;
        // If any of the three coordinates is null or empty, the latest version is used. For
        // example, a name and vendor without a version still give the latest.
        if ((packName == null) || (packName.isEmpty()) || (packVersion == null) || (packVersion.isEmpty()) || (packVendor == null) || (packVendor.isEmpty())) {
            deviceObject = packManager.getLatestVersionOfDevice(picOrACName);
        } else {
            deviceObject = packManager.getVersionOfDevice(picOrACName, packName, packVendor, packVersion);
        }

        return deviceObject;
    }

    /**
     * Order matters. Families are tried front to back and the first match wins, so "AC" and
     * "masksets" are searched before the device families.
     */
    public static String[] familyDirs = {"AC", "masksets", "HCS", "SEE", "SST", "16c5x", "16xxxx", "18xxxx", "dsPIC30", "dsPIC33", "32xxxx", "arm32bit"};

}
