/*
 * Snapshot of the parser's current start tag: its name, its attributes copied into a map, and
 * optionally its text content, with printAttrs formatting the attributes for display.
 */
package com.cyvoria.eReader.parser.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTagData {
	public String name;
	public Map<String, String> attrs = new HashMap<String, String>();
	public String text;
	
	/**
	 * Expects the parser to sit on a start tag. With getText, nextText advances it to the matching
	 * end tag, and a parse or I/O failure leaves text empty. A null parser leaves name and text
	 * null.
	 */
	public XmlTagData(XmlPullParser parser, boolean getText) {
		if (parser != null) {
			name = parser.getName();
			
			int count = parser.getAttributeCount();
			for (int i=0; i<count; ++i) {
				attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			
			if (getText) {
				try {
					text = parser.nextText();
				} catch (XmlPullParserException parserException) {
					text = "";
				} catch (IOException ioe) {
					text = "";
				}
			} else {
				text = "";
			}
		}
	}
	
	public String printAttrs() {
		String out = "";
		if (attrs != null) {
			if (attrs.size() > 0) {
				Iterator<Entry<String, String>> iter = attrs.entrySet().iterator(); 
		        while (iter.hasNext()) { 
		            Map.Entry<String, String> entry = iter.next();
		            // Joins the pairs in HashMap order, e.g. "id => c1, href => a.html"; the comma
		            // is skipped only while out is still empty.
		            out = out + ("".equals(out) ? "" : ", ") + entry.getKey() + " => " + entry.getValue();
		        }
			}
		}
		return out;
	}
}
