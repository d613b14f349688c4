/*
 * Computes lower-case hex digests: MD5 of a string's UTF-8 bytes, and SHA-1 of a file or a content
 * Uri. Each public method catches any exception, prints it and returns null. Both SHA-1 forms
 * share sha1, which hands the stream to FileUtil.safeClose in a finally block. Every result goes
 * through toHex.
 */
package com.cyvoria.eReader.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lower-case hex digests. The file forms return null when the content cannot be read.
 */
public class MD5_SHA1 {

	public static String calculateMD5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String calculateSha1(File file) {
		try {
			return sha1(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String calculateSha1(Context context, Uri uri) {
		try {
			return sha1(context.getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String sha1(InputStream in) throws Exception {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// Reads in 8 KB chunks, so the file's size does not decide how much memory is used.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) digest.update(buf, 0, len);
			return toHex(digest.digest());
		} finally {
			FileUtil.safeClose(in);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// Masking with 0xff turns the signed byte into 0..255, so each byte gives exactly two
		// digits. For example, byte -1 gives "ff" and byte 10 gives "0a". A 20-byte SHA-1 yields
		// 40 characters.
		for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
