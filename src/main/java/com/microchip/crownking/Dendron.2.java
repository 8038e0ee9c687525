/*
 * Reads and navigates a namespace-aware DOM tree for one XML namespace, which is fixed at
 * construction, and reads, converts and writes attributes in that namespace. Navigation rests on
 * first and next, which scan the child or following-sibling chain for the first node a
 * NodePredicate accepts. children loops over them, and walk chains calls to first down a slash
 * path. Most operations have one overload that takes an explicit node and one that acts on the
 * current node held in the node field. Typed getters parse attribute text with the static str2*
 * converters, and the text methods flatten an element's content before handing it to Paragraph.
 */
package com.microchip.crownking;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

//=============================================================================
//  Dendron - XML document object model inspection, traversal, access
//=============================================================================

public class Dendron {
	/**
	 * Filter that first, next and children apply to each candidate node; the scan stops at the
	 * first node for which it returns true.
	 */
	public static interface NodePredicate {
		public boolean test(Node node);
	}


	protected String strNSURI;			// XML name space URI
	protected String strNSPrefix;		// XML name space prefix used for created elements and attributes
	/**
	 * Current node used by every overload that takes no node argument; all of them dereference it,
	 * so they throw NullPointerException while it is null.
	 */
	protected Node node;
	/**
	 * Default predicate, built once from the namespace URI, for the overloads that take neither a
	 * predicate nor a local name.
	 */
	protected NodePredicate fIsElement;

	// Dendron provides a running current "node" so you don't have to keep passing it around.
	// Users of this class are free to not use it.

	public Dendron(String strNSURI, String strNSPrefix) {
		this.strNSURI = strNSURI;
		this.strNSPrefix = strNSPrefix;
		this.fIsElement = new IsElement(strNSURI);
	}


// Local node functions

	// Node-centric:

	public boolean is(Node node, String strLocalName) {
		// Compares only the local name and does not check the namespace, so a same-named element
		// from another namespace also matches.
		return node.getLocalName().contentEquals(strLocalName);
	}
	public boolean is(String strLocalName) {
		return this.node.getLocalName().contentEquals(strLocalName);
	}

	/**
	 * The path must be absolute, e.g. "/a/b/c": "a" must be the document element's local name in
	 * strNSURI, then "b" and "c" are each found as the first matching child of the previous step.
	 * Any mismatch returns null instead of throwing, and the node field is left unchanged because
	 * the local variable shadows it.
	 */
	public Node walk(Document doc, String strPath) {
		// Walk a path through the document.  Return Element node if no parse error.
		Node node;
		if (!strPath.startsWith("/"))
			return null;
		// A bare "/" splits to an empty array, so the length check rejects it along with anything
		// that has no first step.
		String[] vstrStep = strPath.split("/");
		if (vstrStep.length < 2)
			return null;
		// Assume the document element is entry point:
		node = doc.getDocumentElement();
		if (node == null)
			return null;
		// equals is called on strNSURI, so a root element with no namespace gives false rather
		// than an exception.
		if (!this.strNSURI.equals(node.getNamespaceURI()))
			return null;
		if (!node.getLocalName().contentEquals(vstrStep[1]))
			return null;
		// Steps start at index 2 because index 0 is the text before the leading slash and index 1
		// was matched against the root.
		for (int n=2; n < vstrStep.length; ++n) {
			node = this.first(node, vstrStep[n]);
			if (node == null)
				return null;
			// Re-checks the type, namespace and local name of what first returned, so the walk
			// does not depend on how that predicate filters.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				return null;
			if (!this.strNSURI.equals(node.getNamespaceURI()))
				return null;
			if (!node.getLocalName().contentEquals(vstrStep[n]))
				return null;
		}
		return node;
	}

	/**
	 * Collects, in document order, every child the predicate accepts by calling first once and
	 * then next from each hit; an empty list means nothing matched.
	 */
	public List<Node> children(Node nodeParent, NodePredicate fPred) {
		List<Node> vnode = new ArrayList<Node>();
		for (Node node = this.first(nodeParent, fPred); node != null; node = this.next(node,fPred))
			vnode.add(node);
		return vnode;
	}
	public List<Node> children(Node nodeParent, String strLocalName) {
		IsElementWithName fPred = new IsElementWithName(this.strNSURI, strLocalName);
		return this.children(nodeParent, fPred);
	}
	public List<Node> children(Node nodeParent) {
		return children(nodeParent, this.fIsElement);
	}
	public List<Node> children(NodePredicate fPred) {
		return this.children(this.node, fPred);
	}
	public List<Node> children(String strLocalName) {
		return this.children(this.node, strLocalName);
	}
	public List<Node> children() {
		return this.children(this.node);
	}

	public List<Node> descendants(Node nodeParent, NodePredicate fPred) {
		// TODO: Can't quite remember what "descendants" means here.  Children,
		// then children of children.  In which order?  Children at all levels
		// going down a level, or all progeny?  Etc.
		List<Node> vnode = new ArrayList<Node>();

		return vnode;
	}
	public List<Node> descendants(Node nodeParent, String strLocalName) {
		IsElementWithName fPred = new IsElementWithName(this.strNSURI, strLocalName);
		return this.descendants(nodeParent, fPred);
	}
	public List<Node> descendants(Node nodeParent) {
		return descendants(nodeParent, this.fIsElement);
	}

	/**
	 * Returns the first child the predicate accepts, or null when none does or there are no
	 * children; every node type is offered to the predicate, not just elements.
	 */
	public Node first(Node nodeParent, NodePredicate fPred) {
		Node node;
		for (node = nodeParent.getFirstChild(); node != null; node = node.getNextSibling())
			if (fPred.test(node))
				break;
		return node;
	}
	public Node first(Node nodeParent, String strLocalName) {
		IsElementWithName fPred = new IsElementWithName(this.strNSURI, strLocalName);
		return this.first(nodeParent, fPred);
	}
	public Node first(Node nodeParent) {
		return this.first(nodeParent, this.fIsElement);
	}
	public Node first(NodePredicate fPred) {
		return this.first(this.node, fPred);
	}
	public Node first(String strLocalName) {
		return this.first(this.node, strLocalName);
	}
	public Node first() {
		return this.first(this.node);
	}

	/**
	 * Same scan as first, but it starts after nodeSibling, so repeated calls from each result step
	 * through all matches; the sibling itself is never tested.
	 */
	public Node next(Node nodeSibling, NodePredicate fPred) {
		Node node;
		for (node = nodeSibling.getNextSibling(); node != null; node = node.getNextSibling())
			if (fPred.test(node))
				break;
		return node;
	}
	public Node next(Node nodeSibling, String strLocalName) {
		IsElementWithName fPred = new IsElementWithName(this.strNSURI, strLocalName);
		return this.next(nodeSibling, fPred);
	}
	public Node next(Node nodeSibling) {
		return this.next(nodeSibling, this.fIsElement);
	}
	public Node next(NodePredicate fPred) {
		return this.next(this.node, fPred);
	}
	public Node next(String strLocalName) {
		return this.next(this.node, strLocalName);
	}
	public Node next() {
		return this.next(this.node);
	}

	/**
	 * Creates the element in the current node's owner document with the qualified name
	 * prefix:localName, e.g. prefix "p" and "item" give "p:item"; it is not attached to the tree.
	 */
	public Node make(String localName) {
		// Create an element node in the document.
		return node.getOwnerDocument().createElementNS(this.strNSURI, this.strNSPrefix + ":" + localName);
	}

// Element attribute access functions.

	public boolean has(Node node, String strLocalName) {
		// Every attribute accessor casts to Element, so a non-element node throws
		// ClassCastException.
		Element elem = (Element)node;
		return elem.hasAttributeNS(this.strNSURI, strLocalName);
	}
	public boolean has(String strLocalName) {
		return this.has(this.node, strLocalName);
	}
	public String get(Node node, String strLocalName) {
		Element elem = (Element)node;
		return elem.getAttributeNS(this.strNSURI, strLocalName);
	}
	public String get(Node node, String nsURI, String strLocalName) {
		Element elem = (Element)node;
		return elem.getAttributeNS(nsURI, strLocalName);
	}
	public String get(String strLocalName) {
		return this.get(this.node, strLocalName);
	}
	/**
	 * The default applies only when the attribute is absent; a present attribute is returned
	 * whatever its value.
	 */
	public String getElse(Node node, String strLocalName, String strDefault) {
		Element elem = (Element)node;
		if (!elem.hasAttributeNS(this.strNSURI, strLocalName))
			return strDefault;
		return elem.getAttributeNS(this.strNSURI, strLocalName);
	}
	public String getElse(String strLocalName, String strDefault) {
		return this.getElse(this.node, strLocalName, strDefault);
	}
	public Long getAsLong(Node node, String strLocalName) {
		Element elem = (Element)node;
		// Unlike getAsLongElse, there is no presence check: the text goes straight to str2long,
		// which throws NumberFormatException if it cannot parse it.
		return str2long(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Long getAsLong(String strLocalName) {
		return this.getAsLong(this.node, strLocalName);
	}
	public Long getAsLongElse(Node node, String strLocalName, Long nDefault) {
		Element elem = (Element)node;
		if (!elem.hasAttributeNS(this.strNSURI, strLocalName))
			return nDefault;
		// A present but unparsable value still throws NumberFormatException; the default covers
		// only absence.
		return str2long(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Long getAsLongElse(String strLocalName, Long nDefault) {
		return this.getAsLongElse(this.node, strLocalName, nDefault);
	}
	public Integer getAsInteger(Node node, String strLocalName) {
		Element elem = (Element)node;
		return str2int(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Integer getAsInteger(String strLocalName) {
		return this.getAsInteger(this.node, strLocalName);
	}
	public Integer getAsIntegerElse(Node node, String strLocalName, Integer nDefault) {
		Element elem = (Element)node;
		if (!elem.hasAttributeNS(this.strNSURI, strLocalName))
			return nDefault;
		return str2int(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Integer getAsIntegerElse(String strLocalName, Integer nDefault) {
		return this.getAsIntegerElse(this.node, strLocalName, nDefault);
	}
	public Boolean getAsBoolean(Node node, String strLocalName) {
		Element elem = (Element)node;
		return str2boolean(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Boolean getAsBoolean(String strLocalName) {
		return this.getAsBoolean(this.node, strLocalName);
	}
	public Boolean getAsBooleanElse(Node node, String strLocalName, Boolean bDefault) {
		Element elem = (Element)node;
		if (!elem.hasAttributeNS(this.strNSURI, strLocalName))
			return bDefault;
		return str2boolean(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Boolean getAsBooleanElse(String strLocalName, Boolean bDefault) {
		return this.getAsBooleanElse(this.node, strLocalName, bDefault);
	}
	/**
	 * Returns a primitive float, while getAsFloatElse returns a Float that can carry a null
	 * default.
	 */
	public float getAsFloat(Node node, String strLocalName) {
		Element elem = (Element)node;
		return str2float(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public float getAsfloat(String strLocalName) {
		return this.getAsFloat(this.node, strLocalName);
	}
	public Float getAsFloatElse(Node node, String strLocalName, Float fDefault) {
		Element elem = (Element)node;
		if (!elem.hasAttributeNS(this.strNSURI, strLocalName))
			return fDefault;
		return str2float(elem.getAttributeNS(this.strNSURI, strLocalName));
	}
	public Float getAsFloatElse(String strLocalName, Float fDefault) {
		return this.getAsFloatElse(this.node, strLocalName, fDefault);
	}
	/**
	 * Writes under strNSURI with the prefixed qualified name, replacing any existing value of that
	 * attribute in the namespace.
	 */
	public void put(Node node, String localName, String value) {
		Element elem = (Element)node;
		elem.setAttributeNS(this.strNSURI, this.strNSPrefix + ":" + localName, value);
	}

	// User-defined conversion functions.  TODO: These don't really belong here.

	public static long str2long(String str) {
		// Hex needs a lower-case "0x" and at least one digit: "0x1F" gives 31, while "0X1F" or
		// "0x" fall through to the decimal parse and throw NumberFormatException.
		if (str.length() >= 3 && str.startsWith("0x"))
			return UnsignedLong.parseUnsignedLong(str.substring(2), 16);
		return Long.parseLong(str, 10);
	}

	public static int str2int(String str) {
		// Same prefix rule as str2long, but the hex digits are parsed as a signed int, so values
		// above 0x7FFFFFFF throw NumberFormatException.
		if (str.length() >= 3 && str.startsWith("0x"))
			return Integer.parseInt(str.substring(2), 16);
		return Integer.parseInt(str, 10);
	}

	public static boolean str2boolean(String str) {
		// Accepts exactly "0", "false", "1" and "true", case-sensitive; anything else, including
		// "TRUE", throws NumberFormatException.
		if (str.equals("0") || str.equals("false"))
			return false;
		else if (str.equals("1") || str.equals("true"))
			return true;
		throw new NumberFormatException();
	}

	public static float str2float(String str) {
		// TODO: I guess we need to support hex exponent?
		return Float.valueOf(str.trim());
	}

	// Some element trees (doc/schema) can have text directly. Concatenate it recursively.
	// Textually preserve subordinate elements of the current element (entire children).
	// This is not the same as recursively searching for text nodes (won't be entity alone)
	// This must be ugly, or there is something easier that I am missing.
	public String getTextRecursively(Node node) {
		// Example: for <p>Hi <b>there</b>!</p> with b in no namespace, the result is "Hi
		// <b>there</b>!". Attributes of wrapped elements are dropped, and namespaced elements,
		// CDATA sections and other node types add nothing.
		String result = "";
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE)
				result += child.getNodeValue();
			else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNamespaceURI() == null) {
				// recursively, wrapping
				result += "<" + child.getLocalName() + ">";
				result += getTextRecursively(child);
				result += "</" + child.getLocalName() + ">";
			}
		}
		return result;
	}
	//=========================================================================
	// getNormalizedParagraphs - concatenate descendant text nodes,
	// and normalize their whitespace.
	//=========================================================================
	public String getNormalizedParagraphs(Node node) {
		String result = "";
		// The trimmed text is split by Paragraph.breakParagraphs, and the pieces are joined with a
		// blank line between them and none after the last.
		String s = getTextRecursively(node).trim();
		List<String> vs = Paragraph.breakParagraphs(s);
		for (int n=0; n < vs.size(); ++n) {
			if (n > 0)
				result += "\n\n";
			result += vs.get(n);
		}
		return result;
	}

	//=========================================================================
	// getFilledParagraphs - concatenate descendant text nodes,
	// fill each paragraph to the indicated width with the
	// indicated amount of left-side margin.
	//=========================================================================
	public String getFilledParagraphs(Node node, int pageWidth, int leftMargin) {
		String result = "";
		String s = getTextRecursively(node).trim();
		List<String> vs = Paragraph.breakParagraphs(s);
		for (int n=0; n < vs.size(); ++n) {
			if (n > 0)
				result += "\n";
			// Pieces are separated by a single newline here, not the blank line used by
			// getNormalizedParagraphs, and each is formatted by Paragraph.fillParagraph with
			// pageWidth and leftMargin.
			result += Paragraph.fillParagraph(vs.get(n), pageWidth, leftMargin);
		}
		return result;
	}
	//=========================================================================
}
