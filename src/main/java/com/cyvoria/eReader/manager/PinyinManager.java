/*
 * Converts Chinese text to lowercase, tone-free Latin letters with ICU. Han-Latin produces pinyin
 * with tone marks, and Latin-ASCII then strips them.
 */
package com.cyvoria.eReader.manager;

import android.icu.text.Transliterator;

/**
 * 把中文字轉成不帶聲調的拼音，給書名、作者、出版社的拼音搜尋用。
 */
public class PinyinManager {
	private static PinyinManager instance;

	private final Transliterator hanToAscii = Transliterator.getInstance("Han-Latin; Latin-ASCII");

	/**
	 * Lazily creates one shared instance; the lock keeps two threads from each building a
	 * transliterator.
	 */
	public static synchronized PinyinManager getInstance() {
		if (instance == null) {
			instance = new PinyinManager();
		}
		return instance;
	}

	private PinyinManager() {
	}

	public synchronized String getStringPinYin(String text) {
		// Null or empty input returns an empty string instead of reaching the transliterator.
		if (text == null || text.isEmpty()) return "";
		return hanToAscii.transliterate(text).toLowerCase().trim();
	}
}
