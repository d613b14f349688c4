package com.cyvoria.eReader.activity.pdf;

import android.graphics.Color;
import android.view.View;

/**
 * One page of the PDF reader's preview pager: the page's preview image, hidden while the full
 * page is shown over it, with the loading cover while that page renders.
 */
public class PreviewSlidePageFragment extends com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment {
	private static final String ARG_PAGE = "page";

	public static PreviewSlidePageFragment create(String path, int page) {
		PreviewSlidePageFragment f = new PreviewSlidePageFragment();
		f.setArguments(com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment.create(path, Color.WHITE, false).getArguments());
		f.requireArguments().putInt(ARG_PAGE, page);
		return f;
	}

	public void hidePreviewImage(int page) {
		if (getImageView() != null) {
			getImageView().setVisibility(View.INVISIBLE);
		}
	}

	public void showPreviewImage(int page) {
		if (getImageView() != null) {
			closeLoadingView();
			getImageView().setVisibility(View.VISIBLE);
		}
	}

	public void startRenderPage(int page) {
		if (getImageView() != null) {
			showLoadingView(false);
		}
	}

	/** Visibility of the preview image; -1 before the view exists. */
	public int getVisibility() {
		return getImageView() == null ? -1 : getImageView().getVisibility();
	}
}
