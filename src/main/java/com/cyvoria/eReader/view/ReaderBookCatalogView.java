/*
 * Wraps an inflated catalog layout around a ListView that shows whatever CursorAdapter the caller
 * supplies.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;

public class ReaderBookCatalogView extends LinearLayout {

    private ListView mListV;

    public ReaderBookCatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderBookCatalogView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attachToRoot true returns the root, this view, so layout is this same
        // LinearLayout.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_reader_book_catalog, this, true);

        mListV = (ListView) layout.findViewById(R.id.reader_quick_menu_catalog_listView);

        // A transparent cache color hint keeps rows from being painted over a solid color while
        // the list scrolls.
        mListV.setCacheColorHint(Color.TRANSPARENT);
    }

    public void setCursorAdapter(CursorAdapter adapter) {
        mListV.setAdapter(adapter);
        // Lets focusable views inside the rows receive focus.
        mListV.setItemsCanFocus(true);
    }
}
