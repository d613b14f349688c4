package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The area over the PDF page; it reports its size changes so the reader can lay out again.
 */
public class PdfExtendLayout extends RelativeLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged(int xNew, int yNew, int xOld, int yOld);
	}

	private OnSizeChangedListener sizeChangedListener;

	public PdfExtendLayout(Context context) {
		super(context);
	}

	public PdfExtendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.sizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
