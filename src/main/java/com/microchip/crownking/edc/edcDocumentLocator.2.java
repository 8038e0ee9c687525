/*
 * Finds an EDC content document for a device or key and returns it as an open InputStream, or null
 * when nothing is found. Both constructors normalise the key through
 * PICNameFixer.getDeviceFileName, and the flavor string decides which locate routine locateDoc
 * runs. Each locate routine probes four places in a fixed order: the working directory, the
 * development content tree, the directory holding the jar, and then classpath resources. The first
 * non-null stream wins. Streams are opened here and never closed here, so whoever receives one
 * must close it.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.DocumentLocator;
import com.microchip.crownking.Stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class edcDocumentLocator implements DocumentLocator
{

   /**
    * Device file name produced by PICNameFixer and set only in the constructors shown. Every
    * directory and resource lookup compares names against it.
    */
   protected String key;
   protected String flavor;
   /**
    * Family subdirectories that the PIC and PinList searches probe, in this order. When the same
    * name exists under several of them, the earliest entry in the array wins.
    */
   public static String[] familyDirs = {"AC", "HCS", "SEE", "SST", "16c5x", "16xxxx", "18xxxx", "dsPIC30", "dsPIC33", "32xxxx"};
    
   /**
    * The one-argument form always looks for a PIC document ("edc:PIC").
    */
   public edcDocumentLocator(String strDevice)
   {
      key = com.microchip.crownking.edc.PICNameFixer.getDeviceFileName(strDevice);
      flavor = "edc:PIC";
   }
   
   /**
    * The key goes through the same name fixing as a device name. A Module, InstructionSet or
    * PinList key is therefore also rewritten by PICNameFixer before any lookup.
    */
   public edcDocumentLocator(String key, String flavor)
   {
      this.key = com.microchip.crownking.edc.PICNameFixer.getDeviceFileName(key);
      this.flavor = flavor;
   }

   /**
    * Dispatches on the exact, case-sensitive flavor string. Any other flavor returns null without
    * touching the file system, and a null flavor throws NullPointerException at the first equals.
    */
   public InputStream locateDoc()
   {
      if(flavor.equals("edc:AC"))
         return locateAC();
      if(flavor.equals("edc:PIC"))
         return locatePIC();
      if(flavor.equals("edc:Module"))
         return locateModule();
      if(flavor.equals("edc:InstructionSet"))
         return locateInstructionSet();
      if(flavor.equals("edc:PinList"))
         return locatePinList();
      
      return null;
   }

   /**
    * Check the trial file locations, in descending order of priority:
    *    1.  Current working dir
    *    2.  Development dir (if it exists)
    *    3.  Containing dir
    *    4.  Jar
    *    
    */
   public InputStream locateAC()
   {
      InputStream is;

      // Option A: look in the working directory
      String workingDir = com.microchip.crownking.DocumentLocatorSupport.getWorkingDir();
      // Each stage is skipped when its directory is unknown (null). A stage also falls through to
      // the next when its search returns null, so the jar resource is only the last resort.
      if(workingDir != null)
      {
         is = searchDirForAC(workingDir);
         if(is != null)
            return is;
      }

      // Check development dir.  Skipped when developmentDir is null.
      String developmentDir = com.microchip.crownking.DocumentLocatorSupport.getDevelopmentDir();
      if(developmentDir != null)
      {
         String dir = developmentDir + "/content/edc/AC/";
         Stream.println(0, "Searching directory: " + dir);
         is = searchDirForAC(dir);
         if(is != null)
            return is;
      }
      
      // Option B: look in the directory containing this jar.
      String jarContainingDir = com.microchip.crownking.DocumentLocatorSupport.getJarContainingDir(com.microchip.crownking.edc.edcDocumentLocator.class);
      if(jarContainingDir != null)
      {
         is = searchDirForAC(jarContainingDir);
         if(is != null)
            return is;
      }

      // Option C: look in the jar file
      return searchJarForAC();
   }

   public InputStream locatePIC()
   {
      InputStream is;

      // Option A: look in the working directory
      String workingDir = com.microchip.crownking.DocumentLocatorSupport.getWorkingDir();
      if(workingDir != null)
      {
         is = searchDirForPIC(workingDir);
         if(is != null)
            return is;
      }

      // Check development dir.  Skipped when developmentDir is null.
      String developmentDir = com.microchip.crownking.DocumentLocatorSupport.getDevelopmentDir();
      // The development tree is probed once per family directory, in familyDirs order, e.g.
      // developmentDir + "/content/edc/16xxxx/", and the first match is returned. The working
      // directory and the jar's directory are searched flat, without family subdirectories.
      if(developmentDir != null)
      {
         for(int i = 0; i < familyDirs.length; i++)
         {
            String dir = developmentDir + "/content/edc/" + familyDirs[i] + "/";
            Stream.println(0, "Searching directory: " + dir);
            is = searchDirForPIC(dir);
            if(is != null)
               return is;
         }
      }
      
      // Option B: look in the directory containing this jar.
      String jarContainingDir = com.microchip.crownking.DocumentLocatorSupport.getJarContainingDir(com.microchip.crownking.edc.edcDocumentLocator.class);
      if(jarContainingDir != null)
      {
         is = searchDirForPIC(jarContainingDir);
         if(is != null)
            return is;
      }

      // Option C: look in the jar file
      return searchJarForPIC();
   }
   
   public InputStream locateModule()
   {
      InputStream is;

      // Option A: look in the working directory
      String workingDir = com.microchip.crownking.DocumentLocatorSupport.getWorkingDir();
      if(workingDir != null)
      {
         is = searchDirForModule(workingDir);
         if(is != null)
            return is;
      }

      // Check development dir.  Skipped when developmentDir is null.
      String developmentDir = com.microchip.crownking.DocumentLocatorSupport.getDevelopmentDir();
      if(developmentDir != null)
      {
         // No trailing slash is needed here, because searchDirForModule adds "/" itself when it
         // joins the directory path and the file name.
         String dir = developmentDir + "/content/edc/" + "Module";
         is = searchDirForModule(dir);
         if(is != null)
            return is;
      }
      
      // Option B: look in the directory containing this jar.
      String jarContainingDir = com.microchip.crownking.DocumentLocatorSupport.getJarContainingDir(com.microchip.crownking.edc.edcDocumentLocator.class);
      if(jarContainingDir != null)
      {
         is = searchDirForModule(jarContainingDir);
         if(is != null)
            return is;
      }

      // Option C: look in the jar file
      return searchJarForModule();
   }
   
   public InputStream locateInstructionSet()
   {
      InputStream is;

      // Option A: look in the working directory
      String workingDir = com.microchip.crownking.DocumentLocatorSupport.getWorkingDir();
      if(workingDir != null)
      {
         is = searchDirForInstructionSet(workingDir);
         if(is != null)
            return is;
      }

      // Check development dir.  Skipped when developmentDir is null.
      String developmentDir = com.microchip.crownking.DocumentLocatorSupport.getDevelopmentDir();
      if(developmentDir != null)
      {
         String dir = developmentDir + "/content/edc/" + "InstructionSet";
         is = searchDirForInstructionSet(dir);
         if(is != null)
            return is;
      }
      
      // Option B: look in the directory containing this jar.
      String jarContainingDir = com.microchip.crownking.DocumentLocatorSupport.getJarContainingDir(com.microchip.crownking.edc.edcDocumentLocator.class);
      if(jarContainingDir != null)
      {
         is = searchDirForInstructionSet(jarContainingDir);
         if(is != null)
            return is;
      }

      // Option C: look in the jar file
      return searchJarForInstructionSet();
   }
   
   public InputStream locatePinList()
   {
      InputStream is;

      // Option A: look in the working directory
      String workingDir = com.microchip.crownking.DocumentLocatorSupport.getWorkingDir();
      if(workingDir != null)
      {
         is = searchDirForPinList(workingDir);
         if(is != null)
            return is;
      }

      // Check development dir.  Skipped when developmentDir is null.
      String developmentDir = com.microchip.crownking.DocumentLocatorSupport.getDevelopmentDir();
      if(developmentDir != null)
      {
         // Pin lists are looked up under the same family directories as PIC files, but with the
         // exact, case-sensitive name rule of searchDirForPinList.
         for(int i = 0; i < familyDirs.length; i++)
         {
            String dir = developmentDir + "/content/edc/" + familyDirs[i] + "/";
            Stream.println(0, "Searching directory: " + dir);
            is = searchDirForPinList(dir);
            if(is != null)
               return is;
         }
      }
      
      // Option B: look in the directory containing this jar.
      String jarContainingDir = com.microchip.crownking.DocumentLocatorSupport.getJarContainingDir(com.microchip.crownking.edc.edcDocumentLocator.class);
      if(jarContainingDir != null)
      {
         is = searchDirForPinList(jarContainingDir);
         if(is != null)
            return is;
      }

      // Option C: look in the jar file
      return searchJarForPinList();
   }

   public InputStream searchDirForAC(String dirPath)
   {
      Stream.println(0, "Searching: " + dirPath);
      File dir = new File(dirPath);
      // A missing path, or a path that is a plain file, gives null so that the caller moves on to
      // the next location.
      if(dir == null || !dir.exists() || !dir.isDirectory())
      {
         return null;
      }

      // File.list gives no ordering guarantee. If several names match, which one gets opened is
      // not fixed.
      String [] fileNames = dir.list();
      for (String fileName : fileNames) {
         if(fileName.endsWith(".AC"))
         {
            // Match rule: the text before the first dot must be exactly the key, ignoring case.
            // With key "PIC16F84A" (length 9), "pic16f84a.AC" has dotIndex 9, so the lengths
            // agree, regionMatches succeeds and the file opens. "PIC16F84A1.AC" has dotIndex 10
            // and is rejected. "PIC16F84A.old.AC" matches because only the first dot counts.
            int dotIndex = fileName.indexOf('.');
            if(key.length() == dotIndex &&
               fileName.regionMatches(true,0,key,0,dotIndex))
            {
               // A file that cannot be opened is skipped without a message, and the scan continues
               // with the next name.
               try {
                  return new FileInputStream(dir.getPath()+"/"+fileName);
               } catch (FileNotFoundException x) { }
            }
         }
      }

      return null;
   }

   public InputStream searchDirForPIC(String dirPath)
   {
      File dir = new File(dirPath);
      if(dir == null || !dir.exists() || !dir.isDirectory())
      {
         return null;      
      }
      String [] filenames = dir.list();
      for(int filenameIndex = 0 ; filenameIndex < filenames.length ; filenameIndex++)
      {
         String filename = filenames[filenameIndex];
         if (filename.endsWith(".PIC"))
         {
            // Same case-insensitive rule as the AC search, applied to names ending in ".PIC".
            int dotIndex = filename.indexOf('.');
            if (key.length() == dotIndex &&
                filename.regionMatches(true,0,key,0,dotIndex))
            {
               try
               {
                  return new FileInputStream(dir.getPath()+"/"+filename);
               } catch (FileNotFoundException x) { }
            }
         }
      }
      return null;
   }
   
   public InputStream searchDirForModule(String dirPath)
   {
      File dir = new File(dirPath);
      if(dir == null || !dir.exists() || !dir.isDirectory())
      {
         return null;      
      }
      String [] filenames = dir.list();
      for(int filenameIndex = 0 ; filenameIndex < filenames.length ; filenameIndex++)
      {
         String filename = filenames[filenameIndex];
         if (filename.endsWith(".Module"))
         {
            // Only a case-sensitive, exact match on key + ".Module" is accepted, unlike the AC and
            // PIC searches, which ignore case.
            if (filename.equals(key+".Module"))
            {
               try
               {
                  return new FileInputStream(dir.getPath()+"/"+filename);
               } catch (FileNotFoundException x) { }
            }
         }
      }
      return null;
   }
   
   public InputStream searchDirForInstructionSet(String dirPath)
   {
      File dir = new File(dirPath);
      if(dir == null || !dir.exists() || !dir.isDirectory())
      {
         return null;      
      }
      String [] filenames = dir.list();
      for(int filenameIndex = 0 ; filenameIndex < filenames.length ; filenameIndex++)
      {
         String filename = filenames[filenameIndex];
         if (filename.endsWith(".InstructionSet"))
         {
            // Same case-insensitive rule on the text before the first dot as the AC and PIC
            // searches.
            int dotIndex = filename.indexOf('.');
            if (key.length() == dotIndex &&
                filename.regionMatches(true,0,key,0,dotIndex))
            {
               try
               {
                  return new FileInputStream(dir.getPath()+"/"+filename);
               } catch (FileNotFoundException x) { }
            }
         }
      }
      return null;
   }
   
   public InputStream searchDirForPinList(String dirPath)
   {
      File dir = new File(dirPath);
      if(dir == null || !dir.exists() || !dir.isDirectory())
      {
         return null;      
      }
      String [] filenames = dir.list();
      for(int filenameIndex = 0 ; filenameIndex < filenames.length ; filenameIndex++)
      {
         String filename = filenames[filenameIndex];
         if (filename.endsWith(".PinList"))
         {
            // Exact, case-sensitive match on key + ".PinList", the same rule as the Module search.
            if (filename.equals(key+".PinList"))
            {
               try
               {
                  return new FileInputStream(dir.getPath()+"/"+filename);
               } catch (FileNotFoundException x) { }
            }
         }
      }
      return null;
   }

   public InputStream searchJarForAC()
   {
      // The resource name uses the upper-cased key, so the copy inside the jar must be stored
      // under an upper-case name. The leading slash makes getResourceAsStream resolve from the
      // classpath root, and it returns null when no such resource exists.
      Stream.println(0, "Searching for: " + "/content/edc/AC/"+key.toUpperCase() +".AC");
      return com.microchip.crownking.edc.edcDocumentLocator.class.getResourceAsStream("/content/edc/AC/"+key.toUpperCase() +".AC");
   }

   public InputStream searchJarForPIC()
   {
      for(int i = 0; i < familyDirs.length; i++)
      {
         String name = key;
         // The key "IPSWICH", in any case, keeps the case it was given. Every other key is
         // upper-cased before the resource name is formed.
         if(!key.toUpperCase().equals("IPSWICH"))
         {
            name = key.toUpperCase();
         }
         // Family directories are tried in familyDirs order. For key "pic18f452", the first probe
         // is "/content/edc/AC/PIC18F452.PIC".
         InputStream s = com.microchip.crownking.edc.edcDocumentLocator.class.getResourceAsStream("/content/edc/" + familyDirs[i] + "/"+name+".PIC");
         if(s != null)
         {
            return s;
         }
      }
      return null;
   }   
   
   public InputStream searchJarForModule()
   {
      // The resource name is the key itself, with no extension appended and no change of case.
      return com.microchip.crownking.edc.edcDocumentLocator.class.getResourceAsStream("/content/edc/Module/"+key);
   }
   
   public InputStream searchJarForInstructionSet()
   {
      // The ".InstructionSet" extension is appended, and the key keeps its case as given.
      return com.microchip.crownking.edc.edcDocumentLocator.class.getResourceAsStream("/content/edc/InstructionSet/"+key+".InstructionSet");
   }
   
   public InputStream searchJarForPinList()
   {
      for(int i = 0; i < familyDirs.length; i++)
      {
         // As with the Module resource, the key is used as the whole file name and is probed under
         // each family directory in order.
         InputStream s = com.microchip.crownking.edc.edcDocumentLocator.class.getResourceAsStream("/content/edc/"+familyDirs[i]+"/"+key);
         if(s != null)
         {
            return s;
         }
      }
      return null;
   }
}
