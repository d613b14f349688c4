/*
 * Mutable record for one EPUB chapter: id, title, content file path with an optional fragment, and
 * catalog visibility and order, which default to true and -1.
 */
package com.cyvoria.eReader.parser.data;

public class EPubChapterItem {
	public String id;
	public String chapterTitle;
	public String filePath;
	public String filePathTag;
	public boolean showInCatalog = true;
	public int catalogOrder  = -1;

	public EPubChapterItem () {
		this("", "", "", "", true, -1);
	}

	public EPubChapterItem(String id, String title, String path, String pathTag, boolean showInCatalog,
			int catalogOrder)
	{
		this.id = id;
		chapterTitle = title;
		filePath = path;
		filePathTag = pathTag;
		this.showInCatalog = showInCatalog;
		this.catalogOrder = catalogOrder;
	}
	
	/**
	 * Splits src at the first '#': "ch1.xhtml#p3" gives filePath "ch1.xhtml" and filePathTag
	 * "#p3", with the hash kept. Null or empty src changes nothing, and without a '#' the old tag
	 * stays.
	 */
	public void setContentSrc( String src ){
		if ( src == null || src.length() == 0 ){
			return;
		}
		
		if (src.contains("#")) {
			filePathTag = src.substring( src.indexOf("#") );
			src = src.substring( 0, src.indexOf("#") );
		}
		filePath =src;
		
	}


}
