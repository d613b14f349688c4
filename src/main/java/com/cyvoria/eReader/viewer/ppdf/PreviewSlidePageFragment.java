package com.cyvoria.eReader.viewer.ppdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * One page of the reader's pager: the page image from its file, a loading cover while the file
 * is not there yet, and an extend area over the page for views such as the last-page one.
 */
public class PreviewSlidePageFragment extends Fragment {
	private static final String ARG_PATH = "path";
	private static final String ARG_BG = "bg";
	private static final String ARG_EXTEND = "extend";

	private ImageView imageView;
	private ReaderLoadingView loadingView;
	private FrameLayout extendView;
	private Runnable onViewMade;

	public static PreviewSlidePageFragment create(String path, int bgColor, boolean extend) {
		PreviewSlidePageFragment f = new PreviewSlidePageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putInt(ARG_BG, bgColor);
		args.putBoolean(ARG_EXTEND, extend);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		imageView = new ImageView(inflater.getContext());
		imageView.setBackgroundColor(requireArguments().getInt(ARG_BG, Color.TRANSPARENT)); // hidden with the image, so the live page under the pager shows
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView = new ReaderLoadingView(inflater.getContext());
		root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		extendView = new FrameLayout(inflater.getContext());
		extendView.setVisibility(requireArguments().getBoolean(ARG_EXTEND) ? View.VISIBLE : View.GONE);
		root.addView(extendView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshBitmap();
		if (onViewMade != null) {
			root.post(onViewMade); // once the pager has laid the view out
			onViewMade = null;
		}
		return root;
	}

	/** Runs r once this page's view is made and laid out, for a page selected before the pager made it. */
	public void whenViewMade(Runnable r) {
		onViewMade = r;
	}

	public String getPath() {
		return requireArguments().getString(ARG_PATH);
	}

	public boolean isPageExist() {
		String path = getPath();
		return path != null && new File(path).exists();
	}

	/** Loads the page image from its file; the loading cover stays until the file exists. */
	public void refreshBitmap() {
		if (imageView == null) {
			return;
		}
		if (!isPageExist()) {
			showLoadingView(false);
			return;
		}
		Bitmap bmp = BitmapFactory.decodeFile(getPath());
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			closeLoadingView();
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ReaderLoadingView getLoadingView() {
		return loadingView;
	}

	public ViewGroup getExtendView() {
		return extendView;
	}

	/** Shows the loading cover; hidePage also hides the page image under it. */
	public void showLoadingView(boolean hidePage) {
		if (loadingView == null) {
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		imageView.setVisibility(hidePage ? View.INVISIBLE : View.VISIBLE);
	}

	public void closeLoadingView() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/** Puts child into the extend area, height pixels high, moving it from any earlier parent. */
	public void addExtendChildView(View child, int height) {
		if (extendView == null || child == null) {
			return;
		}
		if (child.getParent() instanceof ViewGroup) {
			((ViewGroup) child.getParent()).removeView(child);
		}
		extendView.removeAllViews();
		extendView.setVisibility(View.VISIBLE);
		extendView.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loadingView != null) {
			loadingView.recycle();
		}
		imageView = null;
		loadingView = null;
		extendView = null;
	}
}
