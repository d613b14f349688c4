package com.cyvoria.eReader.util.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML text into a DOM and reads child values of the elements named rootTag. Tag names
 * are matched as written, prefix included (e.g. "dc:title").
 */
public class DomXmlParser {
	private final NodeList roots;

	public DomXmlParser(String xml, String rootTag) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		roots = doc.getElementsByTagName(rootTag);
	}

	/** Text of the first tagName element inside the index-th root element; "" when there is none. */
	public String getTextValue(int index, String tagName) {
		if (index >= roots.getLength()) return "";
		NodeList nodes = ((Element) roots.item(index)).getElementsByTagName(tagName);
		if (nodes.getLength() == 0) return "";
		return nodes.item(0).getTextContent().trim();
	}
}
