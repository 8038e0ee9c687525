/*
 * Base class for emitters built from XML nodes. After the ConditionalElement setup, init reads the
 * onlydebug, onlyproduction and macroDetectionExclude flags from the inherited emitterNode. It
 * fails with MakefileXMLException when onlydebug and onlyproduction are both true. The flag
 * getters report what init stored, so init must run before they mean anything.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Stream;

import org.w3c.dom.Node;

public abstract class BasicEmitter extends ConditionalElement
{
   protected String separator;
   protected String text;
   protected static final String ATTRIBUTE_SEPARATOR = "separator";
   protected static final String ATTRIBUTE_PREFIX = "prefix";
   private static final String ATTRIBUTE_ONLYDEBUG = "onlydebug";
   private static final String ATTRIBUTE_ONLYPRODUCTION = "onlyproduction";
   public static final String ATTRIBUTE_EXCLUDE = "macroDetectionExclude";
   private boolean onlyDebug;
   private boolean onlyProduction;
   private boolean compilerMacroRelevant;

   public boolean isOnlyDebug()
   {
      return onlyDebug;
   }

   public boolean isOnlyProduction()
   {
      return onlyProduction;
   }

   public boolean isRelevantForCompilerMacros()
   {
      return compilerMacroRelevant;
   }

   public BasicEmitter(Node emitterNode)
   {
      super(emitterNode);
   }

   @Override
   void init() throws MakefileXMLException
   {
      super.init();
      onlyDebug = getAsBooleanElse(emitterNode, ATTRIBUTE_ONLYDEBUG, false);
      onlyProduction = getAsBooleanElse(emitterNode, ATTRIBUTE_ONLYPRODUCTION, false);
      // Relevance is the inverse of the exclude flag. With false as the fallback, an element that
      // lacks macroDetectionExclude counts as relevant for compiler macros.
      compilerMacroRelevant = !getAsBooleanElse(emitterNode, ATTRIBUTE_EXCLUDE, false);
      if (onlyDebug && onlyProduction)
      {
         quit("TextEmitter::init, textemitter, found both onlydebug and onlyproduction both set to true");
      }
   }

   public String getText()
   {
      return text;
   }

   /**
    * Prints the message and then throws, so this method never returns normally. A conflicting flag
    * pair therefore aborts init.
    */
   protected void quit(String message) throws MakefileXMLException
   {
      Stream.println(0, message);
      throw new MakefileXMLException(message);
   }

   public String getSeparatorAttribute()
   {
      return separator;
   }
}
