/*
 * Evaluates an XPath expression over an XML file, parsed afresh on each call, and returns the
 * matching nodes. The prefix con is bound to the namespace in SOAPUI_NAMESPACE, so expressions can
 * name that namespace's elements as con:name. Every other prefix resolves to no namespace.
 */
package com.utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLParser {

	private static final String SOAPUI_NAMESPACE = "http://eviware.com/soapui/config";

	public static NodeList getNodeList(String expression, File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, elements in that namespace would not match prefixed steps
		// such as con:name.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(file);
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return "con".equals(prefix) ? SOAPUI_NAMESPACE : XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		try {
			return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			// A bad expression becomes an unchecked IllegalArgumentException, while parse and I/O
			// errors stay checked.
			throw new IllegalArgumentException(e);
		}
	}

}
