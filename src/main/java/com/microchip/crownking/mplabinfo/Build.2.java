/*
 * Models a build XML element. init reads the outputextension and debuggableextension attributes,
 * falling back to empty strings. It also wraps each buildStep child in a BuildStep and runs that
 * step's init in document order. The provider getters return the class attribute of the first
 * matching child element, or null when there is no such child.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Stream;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Build extends DeviceDendron {

   private org.w3c.dom.Node build;
   private List<BuildStep> buildSteps;
   public static final String ELEMENT_BUILDSTEP = "buildStep";
   public static final String ATTRIBUTE_OUTPUT_EXTENSION = "outputextension";
   public static final String ATTRIBUTE_DEBUGGABLE_EXTENSION = "debuggableextension";
   private String outputExtension;
   private String debuggableExtension;

   public String getOutputFilenameSuffix() {
      return outputExtension;
   }

   public String getDebuggableFilenameSuffix() {
      return debuggableExtension;
   }

   /**
    * A null result means there is no outputFilenameSuffixProvider child. The debuggable variant
    * below works the same way.
    */
   public String getOutputFilenameSuffixProvider() {
      Node provider_node = first("outputFilenameSuffixProvider");
      if (provider_node != null) {
         return get(provider_node, "class");
      }
      return null;
   }

   public String getDebuggableFilenameSuffixProvider() {
      Node provider_node = first("debuggableFilenameSuffixProvider");
      if (provider_node != null) {
         return get(provider_node, "class");
      }
      return null;
   }

   /**
    * Builds a fresh list on each call, in build-step order. The list is empty until init has run.
    */
   public List<String> getBuildStepsIDs() {
      List<String> res = new ArrayList<String>();
      for (BuildStep bs : buildSteps) {
         res.add(bs.getID());
      }
      return res;
   }

   /**
    * Returns the internal list itself, so changes a caller makes to it show up in this Build.
    */
   public List<BuildStep> getBuildSteps() {
      return buildSteps;
   }

   Build(Node build) {
      this.build = build;
      node = build;
      buildSteps = new ArrayList<BuildStep>();
   }

   protected void quit(String message) throws MakefileXMLException {
      Stream.println(0, message);
      throw new MakefileXMLException(message);
   }

   void init() throws MakefileXMLException
   {
      outputExtension = getElse(build, ATTRIBUTE_OUTPUT_EXTENSION, "");
      debuggableExtension = getElse(build, ATTRIBUTE_DEBUGGABLE_EXTENSION, "");
      List<Node> buildStepsXML = children(build, new SpecificNodePredicate(ELEMENT_BUILDSTEP));
      // If a step's init throws, the loop stops and the exception propagates. Steps already added
      // stay in the list.
      for (Node step : buildStepsXML) {
         BuildStep buildStep = new BuildStep(step);
         buildStep.init();
         buildSteps.add(buildStep);
      }


   }
}
