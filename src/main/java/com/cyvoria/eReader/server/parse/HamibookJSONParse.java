/*
 * Holds a string result-code constant and a package-visible static ServerBookInfo slot that starts
 * as null.
 */
package com.cyvoria.eReader.server.parse;

import com.cyvoria.eReader.server.data.ServerBookInfo;

public class HamibookJSONParse {
	private static final String TAG = "HamibookJSONParse";

	static public final String RESULT_CODE_NULL = "-999";
	static ServerBookInfo setTrialBook = null;
}
