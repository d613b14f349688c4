package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.cyvoria.eReader.util.imageloader.ShePicasso;

import com.cyvoria.eReader.viewer.HamiBook;

import java.io.File;
import java.util.List;

/**
 * The chapter gallery of the readers, over the chapter cursor. A PDF finds each chapter's
 * thumbnail through its book; a fixed-layout EPUB through the server page image in the working
 * folder, else the page_N.png beside its html, or its preview list.
 */
public class ChapterGalleryAdapter extends com.cyvoria.eReader.widget.adapter.ChapterGalleryAdapter {
	/** What a tap on an item does: 1 selects first and opens on a second tap, 0 opens at once. */
	private final int touchLayout;
	private String htmlRoot;
	private String workingDir;
	private List<String> previewList;

	public ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, HamiBook book) {
		super(context, c, flags, book);
		this.touchLayout = touchLayout;
	}

	public ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, String htmlRoot, String workingDir) {
		this(context, c, flags, touchLayout, (HamiBook) null);
		this.htmlRoot = htmlRoot;
		this.workingDir = workingDir;
	}

	public ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, String htmlRoot, String workingDir,
			boolean isBookLife, List<String> previewList) {
		this(context, c, flags, touchLayout, htmlRoot, workingDir);
		this.previewList = isBookLife ? previewList : null;
	}

	public int getTouchLayout() {
		return touchLayout;
	}

	/** Selects the row of the 1-based chapter number. */
	public void setChapter(int chapter) {
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToFirst()) {
			int col = cursor.getColumnIndex("chapter");
			do {
				int value = col >= 0 ? cursor.getInt(col) : cursor.getPosition() + 1;
				if (value == chapter) {
					setSelected(cursor.getPosition());
					return;
				}
			} while (cursor.moveToNext());
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (htmlRoot == null) {
			super.bindView(view, context, cursor);
			return;
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		int pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
		holder.pageThumb.setImageBitmap(null);
		String thumb = getThumbPath(pageNo);
		if (!thumb.isEmpty()) {
			ShePicasso.getInstance().load(thumb).fit().centerInside().into(holder.pageThumb);
		}
		holder.tvChapterName.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		holder.tvPageNo.setText("共" + cursor.getString(cursor.getColumnIndexOrThrow("totalNum")) + "頁");
		setDisplayLayoutStyle(cursor.getPosition() == getSelected(), holder);
	}

	/** Thumbnail of the 1-based pageNo, as the EPUB reader names its page images. */
	private String getThumbPath(int pageNo) {
		if (previewList != null) {
			return pageNo >= 1 && pageNo <= previewList.size() ? "file://" + previewList.get(pageNo - 1) : "";
		}
		File server = new File(workingDir, String.format("%03d", pageNo));
		return server.exists() ? "file://" + server.getAbsolutePath() : htmlRoot + "page_" + pageNo + ".png";
	}
}
