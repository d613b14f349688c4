package com.cyvoria.eReader.viewer.epub;

import com.cyvoria.eReader.viewer.BookEnumType;

/**
 * EPUB2 structure of an extracted book: container, toc.ncx chapters and package metadata, as read
 * by EPubStructure.
 */
public class NewEPubStructure extends EPubStructure {

	public NewEPubStructure(String rootPath, String aesKey, BookEnumType.EncryptType type) {
		super(rootPath, aesKey, type);
	}
}
