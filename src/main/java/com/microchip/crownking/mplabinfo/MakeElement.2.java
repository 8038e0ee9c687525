package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.Stream;

import org.w3c.dom.Node;

public class MakeElement extends DeviceDendron
{
   protected static final String ATTRIBUTE_RUNTIMECLASS = "runtimepropertiesclass";
   protected static final String ATTRIBUTE_TEXT = "text";
   protected static final String ELEMENT_TEXTEMITTER = "textEmitter";

   protected Node myNode;

   public static class FindNodesPredicate implements Dendron.NodePredicate
   {
      private String[] nodeNames;

      FindNodesPredicate(String[] nodeNames)
      {
         this.nodeNames = nodeNames;
      }

      /**
       * Non-element nodes are rejected before the namespace is read. Local names compare exactly
       * and case-sensitively, and an empty name array matches nothing.
       */
      public boolean test(Node n)
      {
         boolean res = false;
         if (n.getNodeType() == Node.ELEMENT_NODE)
         {
            if (n.getNamespaceURI().contentEquals("http://crownking/mplab"))
            {
               for (String aNodeName : nodeNames)
               {
                  if (n.getLocalName().contentEquals(aNodeName))
                  {
                     res = true;
                     break;
                  }
               }
            }
         }
         return res;
      }
   }

   public MakeElement(Node node)
   {
      myNode = node;
   }
   
   protected void quit(String message) throws MakefileXMLException
   {
      Stream.println(0, message);
      throw new MakefileXMLException(message);
   }
}
