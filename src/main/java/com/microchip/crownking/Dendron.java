package com.microchip.crownking;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An object to represent a reference into 
 * an XML document tree, providing easier access
 * to some of the traversal and parse functions
 * of DOM.
 * <p>
 * A "field" is a field in the object represented by the
 * tree node, stored as an attribute of the element in this
 * dendron's namespace.
 * Fields are accessed with the "get/put" methods.
 */
public class Dendron
  {
  /**
   * The base URI of this namespace.
   */
  protected String strNSURI;

  /**
   * The preferred prefix for this namespace.
   */
  protected String strNSPrefix;

  /**
   * The attached node.
   */
  protected Node node;


  /**
   * A function that tests a Node predicate.
   */
  public static interface NodePredicate 
    { public boolean test(org.w3c.dom.Node node); } // end of NodePredicate

  /**
   * A NodePredicate that tests for elements in this namespace.
   */
  protected NodePredicate fIsElement;

  /**
   * Create a dendron for a particular namespace.
   * @param strNSURI   The namespace base URI.
   * @param strNSPrefix   The preferred prefix for this namespace.
   */
  public Dendron(String strNSURI, String strNSPrefix)
    {
    // strNSURI must be non-null, because walk calls equals on it. The prefix is used only to build
    // qualified names in make and put.
    this.strNSURI    = strNSURI;
    this.strNSPrefix = strNSPrefix;
    // One element predicate is built here and shared by every overload that takes neither a
    // predicate nor a name.
    this.fIsElement  = new IsElement(strNSURI);
    } // end of dendron()


  //==========================================================
  // Node testing functions.
  //==========================================================

  /**
   * Test to see if an arbitrary node is an element with
   * a particular local-name, without regard to namespace.
   * Expected usage:<br><pre>
   * public someClass
   *   {
   *     Dendron den = new Dendron(strNSURI,"some");
   *     public method()
   *       {
   *         if(den.is(node,"something") ...
   *       }
   *   }
   * </pre>
   * @param node   The node to test.
   * @param strLocalName   An element local-name.
   * @return   true iff node is an element with a matching local name.
   */
  public boolean is(Node node, String strLocalName)
    { return node.getLocalName().contentEquals(strLocalName); }
    
  /**
   * Test to see if the attached node is an element with
   * a particular local-name, without regard to namespace.
   * @param strLocalName   An element local-name.
   * @return   true iff node is an element with a matching local name.
   */
  public boolean is(String strLocalName)
    { return node.getLocalName().contentEquals(strLocalName); }


  //==========================================================
  // Navigation in the tree: node<-->node<-->node...
  //==========================================================


  /**
   * Given a string representing an XPath for a node,
   * walk from document's root to the twig.
   * @param doc   The document.
   * @param strPath   A string representing the xpath to a node.
   * @return   The node addressed by strPath, 
   * or null if the path is invalid or the node is not found.
   */
  public Node walk(Document doc, String strPath)
    {
    // Only absolute paths are accepted; a relative path such as "root/a" returns null rather than
    // being resolved from any node.
    if(!strPath.startsWith("/"))    { return null; }
    // "/root/a/b" splits to ["", "root", "a", "b"]. Index 0 is the empty text before the leading
    // slash, so the first real step is index 1. Trailing empty parts are dropped, so "/root/"
    // behaves like "/root".
    String[] vstrStep = strPath.split("/");
    // "/" alone splits to an empty array and is rejected here, so every accepted path names at
    // least the document element.
    if(vstrStep.length < 2)         { return null; }
    Node node;

    // --------------------------------------------------------
    // Get the node, make sure it is an element
    // with the correct namespace URI and local name.
    // --------------------------------------------------------
    node = doc.getDocumentElement();
    // A document without a root element yields null here, before the root is dereferenced below.
    if(node == null)                                            { return null; }
    // The root must be in this dendron's namespace. A root with no namespace never matches,
    // because equals(null) is false.
    if(!strNSURI.equals(node.getNamespaceURI()))                { return null; }
    // Step 1 is compared against the root itself, not searched for among children, so "/other/a"
    // fails when the root has a different name.
    if(!node.getLocalName().contentEquals(vstrStep[1]))         { return null; }

    // Each remaining step descends exactly one level. Steps carry no index or wildcard, so "*" is
    // compared literally as a local name.
    for(int n = 2;  n<vstrStep.length;  n++)
      {
        // ------------------------------------------------------
        // Get the next node on the path, make sure it,
        // like the top-level one, is an element node,
        // has the correct namespace URI,
        // and has the correct local name.
        // ------------------------------------------------------
        node = first(node, vstrStep[n]);
        // Only the first child with the step's name is tried, with no backtracking. In "/r/a/b",
        // if the first "a" has no "b" child, null is returned even when a later "a" has one.
        if(node == null)                                        { return null; }
        // The type, namespace and name are rechecked here regardless of what the predicate in
        // first accepted. A non-null result is therefore always an element in strNSURI carrying
        // the last step's local name.
        if(node.getNodeType() != Node.ELEMENT_NODE)             { return null; }
        if(!strNSURI.equals(node.getNamespaceURI()))            { return null; }
        if(!node.getLocalName().contentEquals(vstrStep[n]))     { return null; }
        } // end of for(n...)

    // For a one-step path such as "/root", the loop never runs and the root element itself is
    // returned.
    return node;
    } // end of walk(doc,path)

      
  /**
   * Get a list of all of the children with nodes with a particular
   * node property, in order.
   * @param nodeParent   The node whose children we want.
   * @param fPred   The predicate to apply to the nodes.
   * @return   A list of the nodes.
   */
  public List<Node> children(Node nodeParent, NodePredicate fPred)
    {
    // A new list is built on every call, so callers may change it without touching the tree. It is
    // empty, never null, when no child matches.
    List<Node> vnode = new ArrayList<Node>();
    // Only direct children are tested, never grandchildren, and they come in document order.
    for(Node node = first(nodeParent,fPred);  node!=null;  node = next(node,fPred))
      { vnode.add(node); }
    return vnode;
    } // end of children(nodeParent, node property)

  public List<Node> children(Node nodeParent, String strLocalName)
    { return children(nodeParent, new IsElementWithName(strNSURI, strLocalName)); }

  public List<Node> children(Node nodeParent)
    { return children(nodeParent, fIsElement); }

  /**
   * Overloads without a Node argument act on the attached node field, which must be set first.
   */
  public List<Node> children(NodePredicate fPred)
    { return children(node, fPred); }

  public List<Node> children(String strLocalName)
    { return children(node, strLocalName); }

  public List<Node> children()
    { return children(node); }

  /**
   * Get a list of the descendants with a particular node property.
   * Currently this always returns an empty list.
   * @param nodeParent   The node whose descendants we want.
   * @param fPred   The predicate to apply to the nodes.
   * @return   A list of the nodes.
   */
  public List<Node> descendants(Node nodeParent, NodePredicate fPred)
    {
    List<Node> vnode = new ArrayList<Node>();
    return vnode;
    } // end of getDescendants(nodeParent, node property)

  public List<Node> descendants(Node nodeParent, String strLocalName)
    { return descendants(nodeParent, new IsElementWithName(strNSURI, strLocalName)); }

  public List<Node> descendants(Node nodeParent)
    { return descendants(nodeParent, fIsElement); }

      
  /**
   * Get the first child with a particular property.
   * @param nodeParent   The node whose children we search.
   * @param fPred   The property.
   * @return   The first such child, or null if none.
   */
  public Node first(Node nodeParent, NodePredicate fPred)
    {
    // --------------------------------------------------------
    // Find the first child of nodeParent with the property.
    // --------------------------------------------------------
    Node node;
    node = nodeParent.getFirstChild();
    // If no child passes, the loop runs off the end and null is returned. fPred is called once per
    // child only up to the first match.
    while((node!=null) && !fPred.test(node)) { node = node.getNextSibling(); }
    return node;
    } // end of first(nodeParent, node property)
      
  public Node first(Node nodeParent, String strLocalName)
    { return first(nodeParent, new IsElementWithName(strNSURI, strLocalName)); }

  public Node first(Node nodeParent)
    { return first(nodeParent, fIsElement); }

  public Node first(NodePredicate fPred)
    { return first(node, fPred); }

  public Node first(String strLocalName)
    { return first(node, strLocalName); }

  public Node first()
    { return first(node); }

  /**
   * Get the next element in a list of siblings with a particular property.
   * @param nodeSibling   One of the siblings we want.
   * @param fPred   The property.
   * @return   The next such following sibling, or null if none.
   */
  public Node next(Node nodeSibling, NodePredicate fPred)
    {
    // --------------------------------------------------------
    // Find the next sibling with the property.
    // --------------------------------------------------------
    Node node;
    // The search starts after nodeSibling, so nodeSibling itself is never returned even if it
    // passes fPred. This is what lets children() advance without repeating a node.
    node = nodeSibling.getNextSibling();
    while((node!=null) && !fPred.test(node)) { node = node.getNextSibling(); }
    return node;
    } // end of next(node, node property)

  public Node next(Node nodeSibling, String strLocalName)
    { return next(nodeSibling, new IsElementWithName(strNSURI, strLocalName)); }

  public Node next(Node nodeSibling)
    { return next(nodeSibling, fIsElement); }

  public Node next(NodePredicate fPred)
    { return next(node, fPred); }

  public Node next(String strLocalName)
    { return next(node, strLocalName); }

  public Node next()
    { return next(node); }


  //==========================================================
  // Node creation.
  //==========================================================

  /**
   * Create a new element with the specified local name.
   * The namespace URI is automatically applied.
   * The namespace prefix is provided automatically.
   * @param localName   The local name.
   * @return   The new element.
   */
  public Node make(String localName)
    {
    // The attached node supplies only the owner document, so it must be set. The new element is
    // not inserted anywhere; the caller must append it. Prefix "some" with localName "item" gives
    // the qualified name "some:item".
    return node.getOwnerDocument().createElementNS(strNSURI, strNSPrefix + ":" + localName);
    } // end of make(localName)

  //==========================================================
  // Field access.
  //==========================================================

  /**
   * Does the element have a particular field?
   * @param node   The relevant element.
   * @param strLocalName   The local name for the field.
   * @return   true if it has such a field, false otherwise.
   */
  public boolean has(Node node, String strLocalName)
    {
    // node must be an Element; any other node type throws ClassCastException here. Lookup is by
    // namespace URI and local name, so the prefix used in the document does not matter.
    Element elem = (Element)node;
    return elem.hasAttributeNS(strNSURI, strLocalName);
    } // end of has(node, localName)

  /**
   * Does the attached element have a particular field?
   * @param strLocalName   The local name for the field.
   * @return   true if it has such a field, false otherwise.
   */
  public boolean has(String strLocalName)
    { return has(node, strLocalName); }

  /**
   * Get the string value of the named field.
   * @param node   The element.
   * @param strLocalName   The field's local name.
   * @return   The value, or an empty string if the field does not exist.
   */
  public String get(Node node, String strLocalName)
    {
    Element elem = (Element)node;
    return elem.getAttributeNS(strNSURI, strLocalName);
    } // end of get(node, local name)

  /**
   * Get the string value of the named field in the given namespace.
   * @param node   The element.
   * @param nsURI   The namespace URI of the field.
   * @param strLocalName   The field's local name.
   * @return   The value, or an empty string if the field does not exist.
   */
  public String get(Node node, String nsURI, String strLocalName)
    {
    Element elem = (Element)node;
    // This overload ignores the dendron namespace. Passing null for nsURI reads an attribute that
    // has no namespace.
    return elem.getAttributeNS(nsURI, strLocalName);
    } // end of get(node, nsuri, local name)

  public String get(String strLocalName)
    { return get(node,strLocalName); }

  /**
   * Get the string value of the named field.
   * @param node   The node element.
   * @param strLocalName   The field's local name.
   * @param strDefault   The default string if the field has no such field.
   * @return   The string value of the named field, or default if no such field.
   */
  public String getElse(Node node, String strLocalName, String strDefault)
    {
    Element elem = (Element)node;
    // A field that is present with an empty value returns that empty string, not strDefault. The
    // default applies only when the attribute is absent.
    if(!elem.hasAttributeNS(strNSURI, strLocalName))    { return strDefault; }
    return elem.getAttributeNS(strNSURI, strLocalName);
    } // end of getElse(node, local name, default)

  /**
   * Get the string value of the named field of the attached node.
   * @param strLocalName   The field's local name.
   * @param strDefault   The default string if the field has no such field.
   * @return   The string value of the named field, or default if no such field.
   */
  public String getElse(String strLocalName, String strDefault)
    { return getElse(node, strLocalName, strDefault); }

  /**
   * Get the numeric value of the named field.
   * Throw an exception if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @return   The numeric value.
   */
  public Long getAsLong(Node node, String strLocalName)
    {
    Element elem = (Element)node;
    // A missing field reads as empty, which str2long rejects with NumberFormatException. This is
    // the exception the javadoc refers to.
    return str2long(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsLong(node, local name)

  /**
   * Get the numeric value of the named field from the attached node.
   * Throw an exception if the field does not exist.
   * @param strLocalName   The field name.
   * @return   The numeric value.
   */
  public Long getAsLong(String strLocalName)
    { return getAsLong(node,strLocalName); }

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @param nDefault   The default value.
   * @return   The numeric value.
   */
  public Long getAsLongElse(Node node, String strLocalName, Long nDefault)
    {
    Element elem = (Element)node;
    // A present but unparseable value still throws, because the default covers absence only. A
    // null default is returned as is.
    if(!elem.hasAttributeNS(strNSURI, strLocalName))   { return nDefault; }
    return str2long(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsLongElse(node, local name)

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param strLocalName   The field name.
   * @param nDefault   The default value.
   * @return   The numeric value.
   */
  public Long getAsLongElse(String strLocalName, Long nDefault)
    { return getAsLongElse(node, strLocalName, nDefault); }

  /**
   * Get the numeric value of the named field.
   * Throw an exception if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @return   The numeric value.
   */
  public Integer getAsInteger(Node node, String strLocalName)
    {
    Element elem = (Element)node;
    // As with getAsLong, a missing field reaches str2int as empty and throws
    // NumberFormatException.
    return str2int(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsInteger(node, local name)

  /**
   * Get the numeric value of the named field from the attached node.
   * Throw an exception if the field does not exist.
   * @param strLocalName   The field name.
   * @return   The numeric value.
   */
  public Integer getAsInteger(String strLocalName)
    { return getAsInteger(node,strLocalName); }

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @param nDefault   The default value.
   * @return   The numeric value.
   */
  public Integer getAsIntegerElse(Node node, String strLocalName, Integer nDefault)
    {
    Element elem = (Element)node;
    if(!elem.hasAttributeNS(strNSURI, strLocalName))   { return nDefault; }
    return str2int(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsIntegerElse(node, local name)

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param strLocalName   The field name.
   * @param nDefault   The default value.
   * @return   The numeric value.
   */
  public Integer getAsIntegerElse(String strLocalName, Integer nDefault)
    { return getAsIntegerElse(node, strLocalName, nDefault); }

  /**
   * Get the boolean value of the named field.
   * Throw an exception if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @return   The boolean value.
   */
  public Boolean getAsBoolean(Node node, String strLocalName)
    {
    Element elem = (Element)node;
    // A missing field fails the exact match in str2boolean and throws NumberFormatException.
    return str2boolean(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsBoolean(node, local name)

  /**
   * Get the boolean value of the named field of the attached node.
   * Throw an exception if the field does not exist.
   * @param strLocalName   The field name.
   * @return   The boolean value.
   */
  public Boolean getAsBoolean(String strLocalName)
    { return getAsBoolean(node,strLocalName); }

  /**
   * Get the boolean value of the named field.
   * Return the given default if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @param bDefault   The default value.
   * @return   The boolean value.
   */
  public Boolean getAsBooleanElse(Node node, String strLocalName, Boolean bDefault)
    {
    Element elem = (Element)node;
    if(!elem.hasAttributeNS(strNSURI, strLocalName))   { return bDefault; }
    return str2boolean(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsBooleanElse(node, local name)

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param strLocalName   The field name.
   * @param bDefault   The default value.
   * @return   The boolean value.
   */
  public Boolean getAsBooleanElse(String strLocalName, Boolean bDefault)
    { return getAsBooleanElse(node, strLocalName, bDefault); }

  /**
   * Get the numeric value of the named field.
   * Throw an exception if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @return   The numeric value.
   */
  public float getAsFloat(Node node, String strLocalName)
    {
    Element elem = (Element)node;
    // The result is unboxed to a primitive float. "NaN" and "Infinity" parse as values rather than
    // errors.
    return str2float(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsFloat(node, local name)

  /**
   * Get the numeric value of the named field from the attached node.
   * Throw an exception if the field does not exist.
   * @param strLocalName   The field name.
   * @return   The numeric value.
   */
  public float getAsfloat(String strLocalName)
    { return getAsFloat(node,strLocalName); }

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param node   The element.
   * @param strLocalName   The field name.
   * @param fDefault   The default value.
   * @return   The numeric value.
   */
  public Float getAsFloatElse(Node node, String strLocalName, Float fDefault)
    {
    Element elem = (Element)node;
    if(!elem.hasAttributeNS(strNSURI, strLocalName))   { return fDefault; }
    return str2float(elem.getAttributeNS(strNSURI, strLocalName));
    } // end of getAsFloatElse(node, local name)

  /**
   * Get the value of the named field.
   * Return the given default if the field does not exist.
   * @param strLocalName   The field name.
   * @param fDefault   The default value.
   * @return   The numeric value.
   */
  public Float getAsFloatElse(String strLocalName, Float fDefault)
    { return getAsFloatElse(node, strLocalName, fDefault); }

  /**
   * Add / change a field value.
   * @param node   The relevant element.
   * @param localName   The local name of the field.
   * @param value   The value to put into the field.
   */
  public void put(Node node, String localName, String value)
    {
    Element elem = (Element)node;
    // The attribute is stored under strNSURI with a prefixed qualified name, so has and get find
    // it by local name alone. Prefix "some" with localName "id" writes "some:id". An existing
    // attribute with the same namespace and local name is replaced.
    elem.setAttributeNS(strNSURI, strNSPrefix + ":" + localName, value);
    } // end of put(node, name, value)


  //------------------------------------------------------------------------------
  // Various string-to-x conversion functions.
  //------------------------------------------------------------------------------

  /**
   * Convert a string to a long.
   * It is OK to prefix hex strings with a 0x;
   * anything else is parsed as decimal.
   * This is a fairly low-level function and probably
   * should not be used outside of the CrownKing package.
   * @param str   The string to convert.
   * @return   The value.
   */
  public static long str2long(String str)
    {
    // Only a lowercase "0x" with at least one digit after it selects hex. "0x" alone, "0X1F" and
    // "-0x1" go to the decimal parse and throw NumberFormatException. Decimal values may carry a
    // sign and must fit a signed long.
    if( (str.length() >= 3) && str.startsWith("0x"))   { return UnsignedLong.parseUnsignedLong(str.substring(2),16); }
    else                                               { return Long.parseLong(str,10); }
    } // end of str2long(str)


  /**
   * Convert a string to an integer.
   * It is OK to prefix hex strings with a 0x;
   * anything else is parsed as decimal.
   * This is a fairly low-level function and probably
   * should not be used outside of the CrownKing package.
   * @param str   The string to convert.
   * @return   The value.
   */
  public static int str2int(String str)
    {
    // Hex goes through parseUnsignedInt, so up to eight hex digits are accepted and a set top bit
    // wraps to negative: "0xFFFFFFFF" gives -1 and "0x80000000" gives -2147483648. Decimal accepts
    // only -2147483648 to 2147483647.
    if( (str.length() >= 3) && str.startsWith("0x"))   { return Integer.parseUnsignedInt(str.substring(2),16); }
    else                                               { return Integer.parseInt(str,10); }
    } // end of str2int(str)


  /**
   * Convert a string to a boolean.
   * Accepts "0", "false", "1" and "true";
   * anything else throws a NumberFormatException.
   * @param str   The string to convert.
   * @return   The value.
   */
  public static boolean str2boolean(String str)
    {
    // Matching is exact and case-sensitive, so "True", "yes", " 1" and an empty value all throw.
    if(str.equals("0")||str.equals("false"))        { return false; }
    if(str.equals("1")|| str.equals("true"))        { return true; }
    throw new NumberFormatException();
    }


  /**
   * Convert a string to a float.
   * @param str   The string to convert.
   * @return   The value.
   */
  public static float str2float(String str)
    {
    // Whitespace is trimmed before parsing. Float.valueOf also accepts "1e3" (1000.0), "0x1p4"
    // (16.0) and a trailing "f". Values past float range, such as "1e40", become Infinity rather
    // than throwing.
    return Float.valueOf(str.trim());
    } // end of str2float(str)
  

  //--------------------------------------------------------------------
  // Content normalization.
  //--------------------------------------------------------------------

  /**
   * Get the text content of a node as a string.
   * Text children are appended as they are; child elements
   * without a namespace are appended recursively,
   * wrapped in their start and end tags.
   * Other children are skipped.
   * @param node   The node.
   * @return   The collected text.
   */
  public static String getTextRecursively(Node node)
    {
    String strOut = "";
    // Only TEXT_NODE children add text directly; CDATA sections, entity references, comments and
    // processing instructions are skipped. Elements with a namespace are left out, together with
    // all text beneath them. Wrapped no-namespace elements keep no attributes, and an empty one
    // becomes a pair like "<br></br>".
    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
      {     
      // ------------------------------------------------------------------
      // If we have a real text element, append it to the output.
      // ------------------------------------------------------------------
      if(n.getNodeType() == Node.TEXT_NODE)        { strOut += n.getNodeValue(); }

      // ------------------------------------------------------------------
      // If we have an element without a namespace, add it with its tags.
      // ------------------------------------------------------------------
      if( (n.getNodeType() == Node.ELEMENT_NODE)
          && (n.getNamespaceURI() == null ) )      { strOut += "<" + n.getLocalName() + ">"; strOut += getTextRecursively(n); strOut += "</" + n.getLocalName() + ">"; }
      } // end of for(n...)
    return strOut;
    } // end of getTextRecursively(node)


  /**
   * Get the text of a node, broken into paragraphs with
   * whitespace compacted, the paragraphs separated by blank lines.
   * @param node   The top-level node.
   * @return   The normalized paragraphs.
   */
  public static String getNormalizedParagraphs(Node node)
    {
    // This method is static, so it uses neither a namespace nor an attached node. The markup of
    // no-namespace elements is gathered along with the text.
    String strCurrent = getTextRecursively(node);
    // Trimming first keeps the outer whitespace of the whole text away from breakParagraphs.
    strCurrent = strCurrent.trim();
    List<String> para = Paragraph.breakParagraphs(strCurrent);
    
    // ----------------------------------------------------------
    // Piece the paragraphs back together.
    // Each paragraph is separated from its neighboring paragraphs
    // with a blank line.
    // ----------------------------------------------------------
    String strOut = "";
    for(int n=0;  n<para.size();  n++)
      {
      // The separator goes only between paragraphs: ["a", "b"] becomes "a\n\nb", with nothing
      // before the first or after the last. An empty list gives "".
      if(n > 0)          { strOut += "\n\n"; }
      strOut += para.get(n);
      }

    return strOut;
    } // end of getNormalizedParagraph(node)

    
   /**
    * Get the text of a node, broken into paragraphs with
    * whitespace compacted, and each paragraph filled.
    * @param node   The top-level node.
    * @param nWidth   The page width in characters.
    * @param nLeftBorder   The number of blanks on the left hand side.
    * @return   The filled paragraphs.
    */
  public String getFilledParagraphs(Node node, int nWidth, int nLeftBorder)
    {
    String strCurrent = getTextRecursively(node);
    strCurrent = strCurrent.trim();
    List<String> para = Paragraph.breakParagraphs(strCurrent);

    // ----------------------------------------------------------
    // Fill each paragraph, separating them with a newline.
    // ----------------------------------------------------------
    String strOut = "";
    for(int n=0;  n<para.size();  n++)
      {
      // A single newline separates filled paragraphs, unlike the blank line in
      // getNormalizedParagraphs. Any further spacing comes from what fillParagraph returns.
      if(n > 0)          { strOut += "\n"; }
      // nWidth and nLeftBorder are passed unchanged for every paragraph.
      strOut += Paragraph.fillParagraph(para.get(n), nWidth, nLeftBorder);
      }
    
    return strOut;
    } // end of getFilledParagraph(node, nWidth, nLeftBorder)

    
  } // end of class Dendron
