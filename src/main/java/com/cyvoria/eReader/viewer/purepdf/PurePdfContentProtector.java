package com.cyvoria.eReader.viewer.purepdf;

import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.File;
import java.util.HashMap;

import org.ebookdroid.EBookMuPDFCore;

/**
 * Hides a PDF book by its cross-reference table: the range comes from the "metaLength_start_length"
 * file the download writes beside the PDF. Without that file the start of the file is used.
 */
public class PurePdfContentProtector extends ContentProtecter {
	private static final String META_LENGTH_PREFIX = "metaLength_";

	private final int range[];
	private EBookMuPDFCore core;

	protected PurePdfContentProtector(String filePath, boolean isObfuse, int[] range) {
		super(filePath, isObfuse, range[1], range[0]);
		this.range = range;
	}

	public static ContentProtecter getInstance(String filePath) {
		return getInstance(filePath, false);
	}

	public static ContentProtecter getInstance(String filePath, boolean isObfuse) {
		if (cpMap == null) {
			cpMap = new HashMap<String, ContentProtecter>();
		}
		synchronized (cpMap) {
			ContentProtecter cp = cpMap.get(filePath);
			if (!(cp instanceof PurePdfContentProtector)) {
				cp = new PurePdfContentProtector(filePath, isObfuse, readRange(filePath));
				cpMap.put(filePath, cp);
			}
			return cp;
		}
	}

	/** {start, length} from the metaLength_ file in the PDF's folder. */
	private static int[] readRange(String filePath) {
		File[] files = new File(filePath).getAbsoluteFile().getParentFile().listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.startsWith(META_LENGTH_PREFIX)) {
					String[] parts = name.substring(META_LENGTH_PREFIX.length()).split("_");
					try {
						int start = Integer.parseInt(parts[0]);
						int length = Integer.parseInt(parts[1]);
						if (length > 0) {
							return new int[]{start, length};
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return new int[]{DEFAULT_OFFSET, REVERSE_LENGTH};
	}

	/**
	 * The open document, for drawing pages while the file stays hidden: the range is put back only
	 * while the document is opened.
	 */
	public synchronized EBookMuPDFCore getPdfCore() {
		if (core == null) {
			ContentProtecter opener = new PurePdfContentProtector(file.getAbsolutePath(), true, range);
			opener.deObfuscate();
			try {
				core = new EBookMuPDFCore(file.getAbsolutePath());
				core.countPages();
			} finally {
				opener.obfuscate();
			}
		}
		return core;
	}
}
