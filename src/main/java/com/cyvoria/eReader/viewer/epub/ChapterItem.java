/*
 * Holds one table-of-contents entry of an EPUB, filled directly, copied, or bound to an
 * android.sax element so that each public field is set from the child element of the same name.
 * The field names therefore double as the expected tag names, so renaming a public field changes
 * which tag fills it.
 */
package com.cyvoria.eReader.viewer.epub;

import android.sax.Element;
import android.sax.EndTextElementListener;

import java.lang.reflect.Field;

public class ChapterItem {
    public String id;
    public int playOrder;
    public String navLabel;
    public String content_src;
    public String filePathTag;
    /**
     * Stays true unless a showInCatalog child element sets it.
     */
    public boolean showInCatalog = true;

    public ChapterItem() {
    }

    ChapterItem(Element element) {
        // Text for int and boolean fields such as playOrder and showInCatalog is parsed first; a
        // malformed value is only printed and the field keeps its value.
        for (final Field f : getClass().getFields()) {
            // Each listener fires when that child's end tag is parsed, so fields fill in only as
            // the parse runs; for example <playOrder> 3 </playOrder> sets 3 after the trim.
            element.getChild(f.getName()).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {
                            try {
                                if (f.getType() == int.class) {
                                    f.setInt(ChapterItem.this, Integer.parseInt(body.trim()));
                                } else if (f.getType() == boolean.class) {
                                    // parseBoolean never throws: any text other than "true", in
                                    // any case, sets false.
                                    f.setBoolean(ChapterItem.this, Boolean.parseBoolean(body.trim()));
                                } else {
                                    // String fields take the text untrimmed.
                                    f.set(ChapterItem.this, body);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Copies each field; the shared strings are immutable.
     */
    public ChapterItem(ChapterItem chapterItem) {
        this.id = chapterItem.id;
        this.playOrder = chapterItem.playOrder;
        this.navLabel = chapterItem.navLabel;
        this.content_src = chapterItem.content_src;
        this.filePathTag = chapterItem.filePathTag;
        this.showInCatalog = chapterItem.showInCatalog;
    }

    public ChapterItem(String id, int playOrder, String navLabel, String content_src,
                       String filePathTag, boolean showInCatalog) {
        this.id = id;
        this.playOrder = playOrder;
        this.navLabel = navLabel;
        this.content_src = content_src;
        this.filePathTag = filePathTag;
        this.showInCatalog = showInCatalog;
    }

    public String getContentSrc() {
        return content_src;
    }

    public String getNavLabel() {
        return navLabel;
    }

    public String getId() {
        return id;
    }
}
