/*
 * Shows two thumbnail slots, each an image with a page caption, inflated from pdf_menu_image_view
 * into this LinearLayout. init looks up the four views and returns them in a new ViewHolder
 * without keeping it, so the caller must pass that holder to setViewHolder. Every setImage,
 * setFlag, getFlag and setListener call dereferences mHolder, which is null until then. A slot is
 * shown only when it has a bitmap and a positive page number; otherwise it is hidden but still
 * takes up its space.
 */
package com.cyvoria.eReader.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

class ImageLayout extends LinearLayout
{
	ViewHolder mHolder = null;
	Context mContext;

	public class ViewHolder {
		public ImageView image1;
		public ImageView image2;
		public TextView text1;
		public TextView text2;
	}

	public ImageLayout(Context context) {
		super(context);
		this.mContext = context;
		
		// init inflates the layout only when it has not been inflated yet, so the lookups
		// there return the views inflated here.
		LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.pdf_menu_image_view, this);
	}
	
	/**
	 * Builds a new holder on each call; findViewById returns the views inflated by the constructor
	 * or by the fallback inflate.
	 */
	public ViewHolder init() {
		ViewHolder holder = new ViewHolder();
		LayoutInflater li = LayoutInflater.from(mContext);
		if (getChildCount() == 0)
			li.inflate(R.layout.pdf_menu_image_view, this);
		holder.image1 = (ImageView) findViewById(R.id.pdf_menu_image_view_image01);
		holder.image2 = (ImageView) findViewById(R.id.pdf_menu_image_view_image02);
		holder.text1 = (TextView) findViewById(R.id.pdf_menu_image_view_text01);
		holder.text2 = (TextView) findViewById(R.id.pdf_menu_image_view_text02);
		
		return holder;
	}

	public void setViewHolder(ViewHolder holder) {
		this.mHolder = holder;
	}
	
	/**
	 * Adds 0.5 before truncating to round to nearest: 7dp at density 1.5 gives 10.5 + 0.5 = 11px.
	 */
	public int dip2px(Context context, float dpValue) {		
		final float scale = context.getResources().getDisplayMetrics().density;		
		return (int) (dpValue * scale + 0.5f);		
	}
	/**
	 * Inverse of dip2px with the same rounding: 11px at density 1.5 gives 7.33 + 0.5, which
	 * truncates to 7dp.
	 */
	public int px2dip(Context context, float pxValue) {		
		final float scale = context.getResources().getDisplayMetrics().density;		
		return (int) (pxValue / scale + 0.5f);		
	}
	
	public void setImage1(Bitmap bm, int pos) {
		mHolder.image1.setImageBitmap(bm);
		
		//bitmap is null, the image will be "non-clickable", and not display
		if(bm!=null && pos > 0) {
			mHolder.text1.setText("第"+pos+"頁");
			mHolder.text1.setVisibility(View.VISIBLE);
			mHolder.image1.setVisibility(View.VISIBLE);
		} else {
			mHolder.text1.setVisibility(View.INVISIBLE);
			mHolder.image1.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void setImage2(Bitmap bm, int pos) {
		mHolder.image2.setImageBitmap(bm);
		
		if(bm!=null && pos > 0) {
			mHolder.text2.setText("第"+pos+"頁");
			mHolder.text2.setVisibility(View.VISIBLE);
			mHolder.image2.setVisibility(View.VISIBLE);
		} else {
			mHolder.text2.setVisibility(View.INVISIBLE);
			mHolder.image2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The int tag is boxed to an Integer; getFlag1 unboxes it and throws if setFlag1 was never
	 * called.
	 */
	public void setFlag1(int flag) {
		mHolder.image1.setTag(flag);
	}

	public void setFlag2(int flag) {
		mHolder.image2.setTag(flag);
	}
	
	public int getFlag1() {
		return (Integer) mHolder.image1.getTag();
	}

	public int getFlag2() {
		return (Integer) mHolder.image2.getTag();
	}
	
	public void setListener1(OnClickListener listener) {
		mHolder.image1.setOnClickListener(listener);
	}

	public void setListener2(OnClickListener listener) {
		mHolder.image2.setOnClickListener(listener);
	}
}
