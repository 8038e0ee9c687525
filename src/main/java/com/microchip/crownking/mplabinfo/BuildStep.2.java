/*
 * Wraps one buildStep element whose idref attribute is required. init throws MakefileXMLException
 * whenever getElse yields an empty idref, whether that comes from the empty fallback or from the
 * attribute itself. getID returns null until init has run.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Stream;

import org.w3c.dom.Node;

public class BuildStep extends ConditionalElement {

   private String id;


   @Override
   void init() throws MakefileXMLException {
      super.init();

      id = getElse(emitterNode, "idref", "");
      if (id.length()==0) {
         quit("Build::init, found buildStep with missing attribute idref");
      }

   }

   public BuildStep(Node emitterNode) {
      super(emitterNode);
   }

   public String getID() {
      return id;
   }

   protected void quit(String message) throws MakefileXMLException {
      Stream.println(0, message);
      throw new MakefileXMLException(message);
   }
}
