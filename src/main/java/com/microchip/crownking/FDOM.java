/*
 * Stateless static helpers for walking the element children of a DOM node and reading its
 * attributes, with optional conversion. first, next and previous step through sibling chains, look
 * only at element nodes and stop at the first one an ElementPredicate accepts. Their short forms
 * build that predicate from the namespace of the node passed in, and children repeats first and
 * then next into a list. get2 reads attributes in the element's own namespace and getLocal2 reads
 * them by plain name; when an attribute is absent, each either throws MissingAttributeException or
 * returns a default, and may pass the text through a shared STRING2* converter.
 */
package com.microchip.crownking;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//TODO:  local attributes, local elements
//TODO:  exception handling.  Where do exceptions occur?  How relevant are they?
//TODO:  first, next implemented two different ways (specialized to local versus namespace handling).
//       FDOM(.., boolean namespaceAware)?
//TODO:  types:  1.  return Node vs Element;   2.  parms Node vs Element.   These mostly apply
//       to APIs for single attributes that return or store a string.  But also quirky for parms
//       given element to <element, attribute> API patterns.  i.e. Why would I want the attribute
//       owner to be an Element instead of a Node?

public class FDOM {

//=====================================================================
// Types

	public static interface ElementPredicate {
		/**
		 * The first, next and previous scans call this only with element nodes.
		 */
		public boolean isSatisfiedBy(Node elem);
	}

	public static interface AttributeValueTransformer<T> {
		public T call(String value);
	}

	/**
	 * Unchecked, so callers need not declare it; catching this type covers both the
	 * missing-attribute and the bad-value cases.
	 */
	public static class XMLContentException extends RuntimeException { }
	public static class MissingAttributeException extends XMLContentException { }

	public static class AttributeValueException extends XMLContentException { }


//=====================================================================
// Patterns

	public static class IsElement implements ElementPredicate {
		private String namespaceURI = null;
		public IsElement() { }
		public IsElement(String namespaceURI) { this.namespaceURI = namespaceURI; }
		/**
		 * Example: IsElement("urn:a") accepts an element in "urn:a" and rejects one with no
		 * namespace, while IsElement() accepts both.
		 */
		public boolean isSatisfiedBy(Node aNode) {
			if (this.namespaceURI == null)
				return Node.ELEMENT_NODE == aNode.getNodeType();
			return Node.ELEMENT_NODE == aNode.getNodeType() && this.namespaceURI.equals(aNode.getNamespaceURI());
		}
	}


	public static class IsElementWithLocalName implements ElementPredicate {
		private String namespaceURI;
		private String localName;
		public IsElementWithLocalName(String namespaceURI, String localName) {
			this.namespaceURI = namespaceURI;
			this.localName = localName;
		}
		/**
		 * With a null namespace only the local name is compared, so elements of that name from any
		 * namespace match.
		 */
		public boolean isSatisfiedBy(Node aNode) {
			if (namespaceURI == null)
				return Node.ELEMENT_NODE == aNode.getNodeType() && localName.equals(aNode.getLocalName());
			return Node.ELEMENT_NODE == aNode.getNodeType() && namespaceURI.equals(aNode.getNamespaceURI()) && localName.equals(aNode.getLocalName());
		}
	}


//=====================================================================
// Converters

	public static class String2Boolean implements AttributeValueTransformer<Boolean> {
		public Boolean call(String value) {
			// Lower-casing makes the match case-insensitive, e.g. "True" gives true; "1" and "0"
			// throw AttributeValueException.
			String key = value.toLowerCase();
			if (key.equals("false")) return false;
			if (key.equals("true")) return true;
			throw new AttributeValueException();
		}
	}
	public static String2Boolean STRING2BOOLEAN = new String2Boolean();


	public static class String2Long implements AttributeValueTransformer<Long> {
		public Long call(String value) {
			try {
				// Hex needs "0x" or "0X" plus at least one digit, e.g. "0xff" gives 255; anything
				// else, including "0x" alone, goes to the decimal parse.
				if (value.length() >= 3 && value.charAt(0)=='0' && (value.charAt(1)=='x' || value.charAt(1)=='X'))
					return UnsignedLong.parseUnsignedLong(value.substring(2), 16);
				return Long.parseLong(value);		// parse decimal only
			}
			catch (NumberFormatException x) {
				// NumberFormatException from either parse becomes AttributeValueException, so
				// every conversion failure here shares one unchecked type.
				throw new AttributeValueException();
			}
		}
	}
	public static String2Long STRING2LONG = new String2Long();


	public static class String2Float implements AttributeValueTransformer<Float> {
		public Float call(String value) {
			try {
				return Float.parseFloat(value);
			}
			catch (NumberFormatException x) {
				throw new AttributeValueException();
			}
		}
	}
	public static String2Float STRING2FLOAT = new String2Float();


//=====================================================================
// Highest-order functions


	// Example for xml below:
	// Node dtCameraControlSettings = FDOM.first(dtFeaturesDirecting);
	// List<Node> dtFeatureS = FDOM.children(dtCameraControlSettings, "Feature");

	// <featuresDirecting>
	//   <cameraControlSettings>
	//     <Feature label="f1">
	//         <t1 label="">15</t1> <dt1 label="">0</dt1>
	//         <t2 label="">20</t2> <dt2 label="">0</dt2>
	//         <t3 label="">48</t3> <dt3 label="">0</dt3>
	//     </Feature>
	//     <Feature label="f2">
	//     </Feature>
	//   </cameraControlSettings>
	// </featuresDirecting>


	// "First" and "next" to traverse the elements in element-order.

	public static Node first(Node parentElement) {
		// A namespaced parent yields only children in its own namespace; a parent with no
		// namespace passes a null URI, which matches any element child.
		return FDOM.first(parentElement, new IsElement(parentElement.getNamespaceURI()));
	}
	public static Node first(Node parentElement, String localName) {
		return FDOM.first(parentElement, new IsElementWithLocalName(parentElement.getNamespaceURI(), localName));
	}
	/**
	 * A null parent throws IllegalArgumentException, and null is returned when no child matches;
	 * text and comment children are skipped before the predicate is asked.
	 */
	public static Node first(Node parentElement, ElementPredicate elemPredicate) {
		if (parentElement == null)
			throw new IllegalArgumentException();
		Node childElement;
		for (childElement = parentElement.getFirstChild(); childElement != null; childElement = childElement.getNextSibling())
			if (childElement.getNodeType() == Node.ELEMENT_NODE)
				if (elemPredicate.isSatisfiedBy(childElement))
					break;
		return childElement;
	}


	public static Node next(Node siblingElement) {
		return FDOM.next(siblingElement, new IsElement(siblingElement.getNamespaceURI()));
	}
	public static Node next(Node siblingElement, String localName) {
		return FDOM.next(siblingElement, new IsElementWithLocalName(siblingElement.getNamespaceURI(), localName));
	}
	public static Node next(Node siblingElement, ElementPredicate elemPredicate) {
		if (siblingElement == null)
			throw new IllegalArgumentException();
		// The parameter is reused as the cursor, so the starting sibling itself is never tested.
		for (siblingElement = siblingElement.getNextSibling(); siblingElement != null; siblingElement = siblingElement.getNextSibling())
			if (siblingElement.getNodeType() == Node.ELEMENT_NODE)
				if (elemPredicate.isSatisfiedBy(siblingElement))
					break;
		return siblingElement;
	}

	public static Node previous(Node siblingElement) {
		return FDOM.previous(siblingElement, new IsElement(siblingElement.getNamespaceURI()));
	}
	public static Node previous(Node siblingElement, String localName) {
		return FDOM.previous(siblingElement, new IsElementWithLocalName(siblingElement.getNamespaceURI(), localName));
	}
	public static Node previous(Node siblingElement, ElementPredicate elemPredicate) {
		if (siblingElement == null)
			throw new IllegalArgumentException();
		for (siblingElement = siblingElement.getPreviousSibling(); siblingElement != null; siblingElement = siblingElement.getPreviousSibling())
			if (siblingElement.getNodeType() == Node.ELEMENT_NODE)
				if (elemPredicate.isSatisfiedBy(siblingElement))
					break;
		return siblingElement;
	}


	// Returns a list of all child elements.  Must return a List type to support coincident access (TODO: what are performance implications?)

	public static List<Node> children(Node parentElement) {
		// Checked here because first(Node) reads the parent's namespace before any null check and
		// would otherwise throw NullPointerException.
		if (parentElement == null)
			throw new IllegalArgumentException();
		List<Node> childElements = new ArrayList<Node>();
		// Each next call filters by the namespace of the element just found, so after the first
		// hit only later elements sharing its namespace are collected.
		for (Node childElement=FDOM.first(parentElement); childElement != null; childElement=FDOM.next(childElement))
			childElements.add(childElement);
		return childElements;
	}


	public static List<Node> children(Node parentElement, String localName) {
		if (parentElement == null)
			throw new IllegalArgumentException();
		List<Node> childElements = new ArrayList<Node>();
		for (Node childElement=FDOM.first(parentElement, localName); childElement != null; childElement=FDOM.next(childElement, localName))
			childElements.add(childElement);
		return childElements;
	}

	public static List<Node> children(Node parentElement, ElementPredicate elemPredicate) {
		if (parentElement == null)
			throw new IllegalArgumentException();
		List<Node> childElements = new ArrayList<Node>();
		// Unlike the other two forms, the given predicate is used unchanged at every step.
		for (Node childElement=FDOM.first(parentElement, elemPredicate); childElement != null; childElement=FDOM.next(childElement, elemPredicate))
			childElements.add(childElement);
		return childElements;
	}

	// examples:
	//   <Feature label="f1">
	//   <Feature numOfVals="24">
	//   <Feature min_f="16" max_f="20" deltaFrameRng_f="0" numOfVals="24">



	public static boolean has(Node element, String attrLocalName) {
		if (element == null)
			throw new IllegalArgumentException();
		// Attributes are looked up in the element's namespace: on a namespaced element only
		// attributes qualified into that namespace count, and on an element with no namespace the
		// null URI selects unprefixed attributes.
		return ((Element)element).hasAttributeNS(element.getNamespaceURI(), attrLocalName);
	}
	public static String get2(Node element, String attrLocalName) {
		if (element == null)
			throw new IllegalArgumentException();
		// Presence is tested first, so an absent attribute throws MissingAttributeException before
		// getAttributeNS is reached.
		if (!((Element)element).hasAttributeNS(element.getNamespaceURI(), attrLocalName))
			throw new MissingAttributeException();
		return ((Element)element).getAttributeNS(element.getNamespaceURI(), attrLocalName);
	}
	public static String get2(Node element, String attrLocalName, String defaultValue) {
		if (element == null)
			throw new IllegalArgumentException();
		if (!((Element)element).hasAttributeNS(element.getNamespaceURI(), attrLocalName))
			return defaultValue;
		return ((Element)element).getAttributeNS(element.getNamespaceURI(), attrLocalName);
	}
	public static <T> T get2(Node element, String attrLocalName, AttributeValueTransformer<T> transformer) {
		if (element == null)
			throw new IllegalArgumentException();
		if (!((Element)element).hasAttributeNS(element.getNamespaceURI(), attrLocalName))
			throw new MissingAttributeException();
		String value = ((Element) element).getAttributeNS(element.getNamespaceURI(), attrLocalName);
		// Conversion errors come from the transformer, e.g. STRING2LONG throws
		// AttributeValueException for "12a".
		return transformer.call(value);
	}
	public static <T> T get2(Node element, String attrLocalName, AttributeValueTransformer<T> transformer, T defaultValue) {
		if (element == null)
			throw new IllegalArgumentException();
		if (!((Element)element).hasAttributeNS(element.getNamespaceURI(), attrLocalName))
			return defaultValue;
		String value = ((Element) element).getAttributeNS(element.getNamespaceURI(), attrLocalName);
		// The default is returned without conversion; only a present value goes through the
		// transformer.
		return transformer.call(value);
	}


	// API for local attribute access

	public static String getLocal2(Node element, String attrName) {
		if (element == null)
			throw new IllegalArgumentException();
		// hasAttribute and getAttribute match the attribute's full name with no namespace lookup,
		// so a prefixed attribute must be named as "prefix:name".
		if (!((Element)element).hasAttribute(attrName))
			throw new MissingAttributeException();
		return ((Element)element).getAttribute(attrName);
	}
	public static String getLocal2(Node element, String attrName, String defaultValue) {
		if (element == null)
			throw new IllegalArgumentException();
		if (!((Element)element).hasAttribute(attrName))
			return defaultValue;
		return ((Element)element).getAttribute(attrName);
	}
	public static <T> T getLocal2(Node element, String attrName, AttributeValueTransformer<T> transformer) {
		if (element == null)
			throw new IllegalArgumentException();
		if (!((Element)element).hasAttribute(attrName))
			throw new MissingAttributeException();
		String value = ((Element) element).getAttribute(attrName);
		return transformer.call(value);
	}
	public static <T> T getLocal2(Node element, String attrName, AttributeValueTransformer<T> transformer, T defaultValue) {
		if (element == null)
			throw new IllegalArgumentException();
		if (!((Element)element).hasAttribute(attrName))
			return defaultValue;
		String value = ((Element) element).getAttribute(attrName);
		return transformer.call(value);
	}



}
