/*
 * Streams a UTF-8 XML file through an XmlPull parser and hands each start tag whose name is a key
 * of the caller's tag map to a listener as an XmlTagData. The map's Boolean value for that name
 * decides whether the tag's text is read as well. The listener's return value can end the walk
 * early. Parse and I/O errors are printed rather than thrown, and both streams are closed in the
 * finally block.
 */
package com.cyvoria.eReader.parser;

import com.cyvoria.eReader.parser.data.XmlTagData;
import com.cyvoria.eReader.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * xml parser
 */
public class XmlParser {

	public static void parseFile(String filePath, Map<String, Boolean> tagMap,
			XmlParserListener listener) {
		File f = new File(filePath);
		// A missing file returns silently, so the listener gets no calls at all.
		if (!f.exists()) {
			return;
		}
		
		InputStream is = null;
		BufferedInputStream bis = null;

		try {
			is = new FileInputStream(filePath);
			bis = new BufferedInputStream(is);

			XmlPullParserFactory pullFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = pullFactory.newPullParser();
			parser.setInput(bis, "utf-8");

			int eventType = parser.getEventType();
			boolean isStop = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (listener != null) {
						String name = parser.getName();
						if (tagMap.containsKey(name)) {
							boolean getText = tagMap.get(name).booleanValue();							
							// When text is requested, reading it moves the parser to the element's
							// end tag, so the next() below continues from there.
							isStop = listener.onGetStartTag(new XmlTagData(parser, getText));
							if (isStop) {
								break;
							}
						}
					}
				}

				eventType = parser.next();
			}
			bis.close();
			is.close();
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} finally {
			FileUtil.safeClose(bis);
			FileUtil.safeClose(is);
		}
	}

	/**
	 * Callback for matched start tags; returning true stops parsing, false goes on to the next
	 * event.
	 */
	public interface XmlParserListener {
		public boolean onGetStartTag(XmlTagData tagData);
	}
}
