/*
 * Builds its children in code: a centred column holding a spinner, a percentage text and a retry
 * button, plus a back button in the top-start corner. setReaderLoadingStatus decides which of
 * these show, and setProgress fills the text. Each tap, whether on the retry button, the back
 * button or anywhere else on the view, becomes a ReaderLoadingViewType passed to the single
 * listener when one is set.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvoria.eReader.R;

/**
 * The cover a reader shows while a page or chapter loads: a spinner with the download percentage,
 * a retry button after a failure or time-out, and a back button.
 */
public class ReaderLoadingView extends FrameLayout {

	public enum ReaderLoadingViewStatus {
		DISPLAY_NONE, DISPLAY_INIT, DISPLAY_LOADING, DISPLAY_FAIL, DISPLAY_TIMED_OUT
	}

	public enum ReaderLoadingViewType {
		PRESS_VIEW, PRESS_BACK, PRESS_FAIL, PRESS_TIMEOUT
	}

	public enum ReaderLoadingViewBgStyle {
		DEFAULT, TRANSPARENT, WHITE, EPUB_NIGHT_MODE, GRAY, INVERT, WARM, COOL
	}

	public interface ReaderLoadingViewListener {
		void press(ReaderLoadingViewType type);
	}

	private ReaderLoadingViewListener listener;
	private ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_INIT;
	private final ProgressBar spinner;
	private final TextView progressText;
	private final ImageButton retryBtn;
	private int progress;

	public ReaderLoadingView(Context context) {
		this(context, (AttributeSet) null);
	}

	public ReaderLoadingView(Context context, int bgColor) {
		// Runs after the main constructor has applied the DEFAULT style, so this colour replaces
		// that background.
		this(context, (AttributeSet) null);
		setBackgroundColor(bgColor);
	}

	public ReaderLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout center = new LinearLayout(context);
		center.setOrientation(LinearLayout.VERTICAL);
		center.setGravity(Gravity.CENTER_HORIZONTAL);
		spinner = new ProgressBar(context);
		progressText = new TextView(context);
		progressText.setGravity(Gravity.CENTER);
		retryBtn = new ImageButton(context);
		retryBtn.setImageResource(android.R.drawable.ic_menu_rotate);
		// The type is chosen at tap time, not at build time: a status of DISPLAY_TIMED_OUT then
		// gives PRESS_TIMEOUT, and any other status gives PRESS_FAIL.
		retryBtn.setOnClickListener(v -> press(status == ReaderLoadingViewStatus.DISPLAY_TIMED_OUT
				? ReaderLoadingViewType.PRESS_TIMEOUT : ReaderLoadingViewType.PRESS_FAIL));
		center.addView(spinner);
		center.addView(progressText);
		center.addView(retryBtn);
		addView(center, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		ImageButton backBtn = new ImageButton(context);
		// The id lets setBackButtonVisibility find this button later, since no field keeps it.
		backBtn.setId(R.id.reader_load_back);
		backBtn.setImageResource(android.R.drawable.ic_menu_revert);
		backBtn.setBackgroundColor(Color.TRANSPARENT);
		backBtn.setOnClickListener(v -> press(ReaderLoadingViewType.PRESS_BACK));
		addView(backBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
		// Setting a click listener makes the whole cover clickable, so taps on it are reported as
		// PRESS_VIEW and do not reach the views beneath.
		setOnClickListener(v -> press(ReaderLoadingViewType.PRESS_VIEW));
		setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.DEFAULT);
		setReaderLoadingStatus(ReaderLoadingViewStatus.DISPLAY_INIT);
	}

	private void press(ReaderLoadingViewType type) {
		if (listener != null) {
			listener.press(type);
		}
	}

	public void setBackButtonVisibility(int visibility) {
		findViewById(R.id.reader_load_back).setVisibility(visibility);
	}

	public void setReaderLoadingViewListener(ReaderLoadingViewListener listener) {
		this.listener = listener;
	}

	public void setReaderLoadingBgStyle(ReaderLoadingViewBgStyle style) {
		int color;
		int textColor = Color.BLACK;
		// Text turns white only for EPUB_NIGHT_MODE and INVERT; every other style keeps black
		// text, and DEFAULT also covers any style not listed.
		switch (style) {
			case TRANSPARENT: color = Color.TRANSPARENT; break;
			case WHITE: color = Color.WHITE; break;
			case EPUB_NIGHT_MODE: color = Color.parseColor("#252525"); textColor = Color.WHITE; break;
			case GRAY: color = Color.LTGRAY; break;
			case INVERT: color = Color.BLACK; textColor = Color.WHITE; break;
			case WARM: color = Color.parseColor("#F5ECD7"); break;
			case COOL: color = Color.parseColor("#E3ECF5"); break;
			default: color = Color.parseColor("#F2F2F2"); break;
		}
		setBackgroundColor(color);
		progressText.setTextColor(textColor);
	}

	public void setReaderLoadingStatus(ReaderLoadingViewStatus status) {
		this.status = status;
		// NONE hides the whole view; INIT shows only the spinner; LOADING shows the spinner and
		// the percentage; FAIL and TIMED_OUT swap the spinner for the retry button.
		boolean failed = status == ReaderLoadingViewStatus.DISPLAY_FAIL || status == ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
		setVisibility(status == ReaderLoadingViewStatus.DISPLAY_NONE ? View.GONE : View.VISIBLE);
		spinner.setVisibility(failed ? View.GONE : View.VISIBLE);
		retryBtn.setVisibility(failed ? View.VISIBLE : View.GONE);
		progressText.setVisibility(status == ReaderLoadingViewStatus.DISPLAY_LOADING ? View.VISIBLE : View.GONE);
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 150 shows "100%" and -5 shows "0%"; the text is visible only in
		// DISPLAY_LOADING.
		this.progress = Math.max(0, Math.min(100, progress));
		progressText.setText(this.progress + "%");
	}

	public int getProgress() {
		return progress;
	}

	public void stopLoadingAnimation() {
		// This only hides the spinner; the next setReaderLoadingStatus with any status other than
		// FAIL or TIMED_OUT shows it again.
		spinner.setVisibility(View.GONE);
	}

	public void recycle() {
		// With the listener gone, the retry and back buttons still take clicks, but press forwards
		// nothing.
		listener = null;
		setOnClickListener(null);
		setVisibility(View.GONE);
	}
}
