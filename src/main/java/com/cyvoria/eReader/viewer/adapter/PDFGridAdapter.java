/*
 * Fills a list of page thumbnails in which each row shows up to two page images decoded from the
 * given file paths. getView builds an ImageLayout or reuses a recycled one, keeps its ViewHolder
 * in the view tag, and fills the row through setNormalView or, for reversed order, setReverseView.
 * Both fill methods map a row to list indexes, decode bitmaps through one shared LRU cache, and
 * give each image a click listener that passes the page number parsed from its path to the
 * PDFMenuListener.
 */
package com.cyvoria.eReader.viewer.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import androidx.collection.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cyvoria.eReader.adapter.ListAdapter;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.viewer.activity.BookQuickPageActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class PDFGridAdapter extends ListAdapter<String> {

	private Context mContext;
	private LruCache<Integer, Bitmap> imageCache;
	BookQuickPageActivity.PDFMenuListener mListener;
	boolean mReverse;

	public PDFGridAdapter(Context context, List<String> paths,
			BookQuickPageActivity.PDFMenuListener listener, boolean reverse) {
		super(context);
		mContext = context;
		mListener = listener;
		mReverse = reverse;
		setList(paths);

		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes while sizeOf counts bytes, so the budget is memClass *
		// 2100 bytes; a class of 64 gives 134,400 bytes, past which the least recently used
		// bitmaps are evicted.
		final int cacheSize = memClass * 16800 / 8;
		imageCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	@Override
	protected View createView(int position) {
		ImageLayout il = new ImageLayout(mContext);
		il.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		return il;
	}

	/**
	 * With 5 paths this gives 3 rows normally: row 0 holds item 0 alone, and rows 1 and 2 hold
	 * items 1-2 and 3-4.
	 */
	public int getCount() {
		// two pages per row; the reversed layout needs one extra row
		if (mReverse)
			return (mList.size() / 2) + 2;
		return (mList.size() / 2) + 1;
	}

	/**
	 * Returns null after printing the stack trace when the file cannot be opened; the caller must
	 * close the returned stream.
	 */
	InputStream getBMPDecodeStream(String file) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return is;
	}
	
	public int convertPathToInt(String path)
	{
		// page number is the three characters before the last one
		String sP = path.substring(path.length() - 4, path.length() - 1);
		// For a path ending in "p015A" this parses "015" as 15; a non-numeric slice throws
		// NumberFormatException, and a path under four characters throws
		// StringIndexOutOfBoundsException.
		return Integer.parseInt(sP);
	}

	
	public Bitmap getBitmap(String file)
	{
		
		return BitmapUtil.decodeFile(file);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A position rejected by isAllowPosition yields null and no row is built.
		if (!isAllowPosition(position))
			return view;

		ImageLayout.ViewHolder viewHolder = null;
		// A fresh row stores the ViewHolder from init as its tag, so recycled rows read it back
		// from the tag instead.
		if (convertView == null) {
			convertView = createView(position);
			ImageLayout tagView = (ImageLayout) convertView;
			viewHolder = tagView.init();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ImageLayout.ViewHolder) convertView.getTag();
		}

		if (mReverse)
			setReverseView(viewHolder, convertView, position);
		else
			setNormalView(viewHolder, convertView, position);

		view = convertView;

		return view;
	}

	/**
	 * Rows are filled entirely in getView, so this hook does nothing.
	 */
	@Override
	protected void setView(View view, int position) {

	}

	public void setReverseView(ImageLayout.ViewHolder viewHolder, View convertView,
			int position) {
		final ImageLayout il = (ImageLayout) convertView;
		il.setViewHolder(viewHolder);
		viewHolder.text1.setVisibility(View.GONE);
		// Rows are swapped in pairs: positions 0, 1, 2, 3, 4 map to 1, 0, 3, 2, 5, so the row
		// holding item 0 appears second.
		int fixposition = position;
		if (fixposition == 0) {
			fixposition = 1;
		} else if ((fixposition % 2) == 0) {
			fixposition = fixposition + 1;
		} else {
			fixposition = fixposition - 1;
		}

		if (fixposition == 0) {
			// The listener gets the number parsed from the file name, not the displayed label.
			final int bmppos1 = convertPathToInt(getItem(fixposition));
			il.setImage2(null, 0);
			il.setListener2(null);
			
			String file =  getItem(fixposition);
			// A cache miss decodes the file and stores the bitmap under the path's hashCode for
			// later rows.
			Bitmap bitmap = imageCache.get(file.hashCode());
			if (bitmap == null)
			{
				bitmap = getBitmap(file);
				imageCache.put(file.hashCode(), bitmap);
			}
			il.setImage1(bitmap, fixposition + 1);
			il.setListener1(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onClick(bmppos1);
				}
			});
		} else {
			// Slot 2 takes the earlier page and slot 1 the later, the mirror of setNormalView.
			// With 5 paths, position 2 maps to fixposition 3 and thus to items 5 and 6, so both
			// slots are cleared.
			int fixpos = (fixposition * 2);
			if ((fixpos - 1) < mList.size()) {
				final int bmppos1 = convertPathToInt(getItem(fixpos - 1));
				String file =  getItem(fixpos - 1);
				Bitmap bitmap = imageCache.get(file.hashCode());
				if (bitmap == null)
				{
					bitmap = getBitmap(file);
					imageCache.put(file.hashCode(), bitmap);
				}
				il.setImage2(bitmap, fixpos);
				il.setListener2(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mListener.onClick(bmppos1);
					}
				});
			} else {
				il.setImage2(null, 0);
				il.setListener2(null);
			}

			if (fixpos < mList.size()) {
				final int bmppos2 = convertPathToInt(getItem(fixpos));
				String file =  getItem(fixpos);
				Bitmap bitmap = imageCache.get(file.hashCode());
				if (bitmap == null)
				{
					bitmap = getBitmap(file);
					imageCache.put(file.hashCode(), bitmap);
				}
				il.setImage1(bitmap, fixpos + 1);
				il.setListener1(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mListener.onClick(bmppos2);
					}
				});
			} else {
				il.setImage1(null, 0);
				il.setListener1(null);
			}
		}
	}

	public void setNormalView(ImageLayout.ViewHolder viewHolder, View convertView,
			int position) {
		final ImageLayout il = (ImageLayout) convertView;
		il.setViewHolder(viewHolder);
		// Row 0 shows item 0 alone in slot 2 as page 1 and clears slot 1 so a recycled row keeps
		// no old image.
		if (position == 0) {
			final int bmppos1 = convertPathToInt(getItem(position));
			il.setImage1(null, 0);
			il.setListener1(null);
			
			String file =  getItem(position);
			Bitmap bitmap = imageCache.get(file.hashCode());
			if (bitmap == null)
			{
				bitmap = getBitmap(file);
				imageCache.put(file.hashCode(), bitmap);
			}
			il.setImage2(bitmap, position + 1);
			il.setListener2(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onClick(bmppos1);
				}
			});
		} else {
			// Row p shows items 2p-1 and 2p as pages 2p and 2p+1; for example, row 2 shows items 3
			// and 4 as pages 4 and 5.
			int fixpos = (position * 2);
			if ((fixpos - 1) < mList.size()) {
				final int bmppos1 = convertPathToInt(getItem(fixpos -1));
				String file =  getItem(fixpos - 1);
				Bitmap bitmap = imageCache.get(file.hashCode());
				if (bitmap == null)
				{
					bitmap = getBitmap(file);
					imageCache.put(file.hashCode(), bitmap);
				}
				il.setImage1(bitmap, fixpos);
				il.setListener1(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mListener.onClick(bmppos1);
					}
				});
			} else {
				il.setImage1(null, 0);
				il.setListener1(null);
			}

			if (fixpos < mList.size()) {
				final int bmppos2 = convertPathToInt(getItem(fixpos));
				String file =  getItem(fixpos);
				Bitmap bitmap = imageCache.get(file.hashCode());
				if (bitmap == null)
				{
					bitmap = getBitmap(file);
					imageCache.put(file.hashCode(), bitmap);
				}
				il.setImage2(bitmap, fixpos + 1);
				il.setListener2(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mListener.onClick(bmppos2);
					}
				});
			} else {
				// With an even count the last row fills only slot 1; for example, with 4 paths row
				// 2 shows item 3 and leaves slot 2 empty.
				il.setImage2(null, 0);
				il.setListener2(null);
			}
		}
	}

}
