/*
 * Holds process-wide flags and Bundle key names shared across screens. The AtomicBoolean flags let
 * callers test and set each one atomically from any thread with compareAndSet or getAndSet.
 */
package com.cyvoria.eReader;

import java.util.concurrent.atomic.AtomicBoolean;

public class StaticResource {

	/**
	 * This flag starts true, so the first check asks for a download-history update; the other
	 * atomic flags start false.
	 */
	public static AtomicBoolean updateDownloadHistory = new AtomicBoolean(true);
	public static AtomicBoolean isDownloadHistoryUpdating = new AtomicBoolean(false);
	public static AtomicBoolean isSeriesBookInfoOpening = new AtomicBoolean(false);
	public static AtomicBoolean canRedirectRedemption = new AtomicBoolean(false);
	public static AtomicBoolean syncDataAfterRedemption = new AtomicBoolean(false);
	public static final boolean IS_USE_EXTERNAL_AR = true;

	/**
	 * This is a plain static field and not atomic, so unlike the flags above it has no
	 * cross-thread visibility guarantee.
	 */
	public static boolean IS_BANNER_ON = false;
	/**
	 * The LOADING_BUNDLE_ and SERIES_BOOK_INFO_BUNDLE_ values are the keys that put and read the
	 * same extras; changing a value breaks the pairing with bundles already built under the old
	 * key.
	 */
	public static final String LOADING_BUNDLE_USER_ID = "USER_ID";
	public static final String LOADING_BUNDLE_BOOK_ID = "BOOK_ID";
	public static final String LOADING_BUNDLE_ARTICLE_ID = "ARTICLE_ID";
	public static final String LOADING_BUNDLE_ARTICLE_EXIST = "ARTICLE_EXIST";
	public static final String LOADING_BUNDLE_ARTICLE_BOOKSELFTYPE = "ARTICLE_BOOKSELFTYPE";

	public static final String SERIES_BOOK_INFO_BUNDLE_EXTRA_FROM = "extra_from";
	public static final String SERIES_BOOK_INFO_BUNDLE_IS_MULTIPLE_BOOK = "isMultipleBook";
	public static final String SERIES_BOOK_INFO_BUNDLE_IS_18X = "is_18X";
	public static final String SERIES_BOOK_INFO_BUNDLE_DISPLAY_TYPE = "SeriesBookInfoDisplayType";
	public static final String SERIES_BOOK_INFO_BUNDLE_BOOK_ID = "bookId";
	public static final String SERIES_BOOK_INFO_BUNDLE_ISBN_ID = "isbn_id";
	public static final String SERIES_BOOK_INFO_BUNDLE_PKG_ID = "pkgId";
	public static final String SERIES_BOOK_INFO_BUNDLE_BOOKSELF_TYPE = "BookSelfType";
	public static final String SERIES_BOOK_INFO_BUNDLE_CATEGORY_ID = "categoryId";
	public static final String SERIES_BOOK_INFO_BUNDLE_GA_TAG_CATEGORY = "ga_tag_category";
	
}
