/*
 * A slide-in drawing toolbar for PDF pages. It holds the current tool (pen or eraser), brush,
 * colour and opacity, and reports them to a PaintBarListener. Tapping the pen or colour button
 * builds a new PdfPaintBarDropdownView inside a QuickPopupView. A tap inside that dropdown writes
 * straight into this class's fields and dismisses the popup, and the shared dismiss listener then
 * redraws the bar buttons and calls changeSetting. The undo, delete, save and cancel buttons only
 * forward to the listener. showPaintBar and closePaintBar slide the bar in from and out to the
 * right, and share one timestamp that ignores calls made within 800 ms of the last slide.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvoria.eReader.R;

public class PdfPaintBarView extends FrameLayout implements View.OnClickListener {

	private Context context;
	/**
	 * Start time in milliseconds of the last open or close slide. Both showPaintBar and
	 * closePaintBar return early while less than 800 ms have passed since it, so two slides never
	 * overlap.
	 */
	private long animationTime;
	/**
	 * Whether the colour dropdown shows the other opacity choices or only the current one. A
	 * colour-button tap resets it to false, and a tap on the opacity indicator flips it.
	 */
	private boolean isAlphaOpen;
	
	/**
	 * The current drawing settings. Dropdown taps write them, refreshPaintBarDropdownView reads
	 * them, and they are passed to changeSetting.
	 */
	private PaintType mPaintType;
	private PaintBrushType mBrushType;
	private PaintColorType mColorType;
	private PaintAlphaValue mAlphaValue;
	private PaintBarListener mListener;
	
	private ImageButton cancel_Btn;
	private ImageButton pen_Btn;
	private ImageButton color_Btn;
	private ImageButton undo_Btn;
	private ImageButton delete_Btn;
	private ImageButton save_Btn;
	
	/**
	 * The popup currently showing. It is replaced on each pen, colour or opacity-indicator tap,
	 * and setVisibility dismisses it.
	 */
	private QuickPopupView mPopupView;
	/**
	 * The popup being replaced during an opacity toggle. It stays open until the delayed dismiss
	 * in onClick closes it.
	 */
	private QuickPopupView oldPopupView;
	
	public PdfPaintBarView(Context context) {
		super(context);
		init(context);
	}
	
	public PdfPaintBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Inflating with attachToRoot true makes the layout a child of this view, so the findViewById
	 * calls below resolve against it. The defaults are pen, Brush_1, yellow and 100.
	 */
	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_pdf_paintbar, this, true);
		
		mPaintType = PaintType.PEN;
		mBrushType = PaintBrushType.Brush_1;
		mColorType = PaintColorType.YELLOW;
		mAlphaValue = PaintAlphaValue.ALPHA_100;
		
		cancel_Btn = (ImageButton) findViewById(R.id.panit_bar_cancel_Btn);
		pen_Btn = (ImageButton) findViewById(R.id.panit_bar_pen_Btn);
		color_Btn = (ImageButton) findViewById(R.id.panit_bar_color_Btn);
		undo_Btn = (ImageButton) findViewById(R.id.panit_bar_undo_Btn);
		delete_Btn = (ImageButton) findViewById(R.id.panit_bar_delete_Btn);
		save_Btn = (ImageButton) findViewById(R.id.panit_bar_save_Btn);
		
		cancel_Btn.setOnClickListener(this);
		pen_Btn.setOnClickListener(this);
		color_Btn.setOnClickListener(this);
		undo_Btn.setOnClickListener(this);
		delete_Btn.setOnClickListener(this);
		save_Btn.setOnClickListener(this);
		
		// This first popup has no child and no dismiss listener; the first pen or colour tap
		// replaces it. It makes sure setVisibility has something to dismiss.
		mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
		mPopupView.setOutsideTouchable(true);
	}

	/**
	 * The settings passed in are stored only when the bar actually slides in. If the bar is
	 * already visible, or the call comes within the debounce window, the arguments are dropped.
	 * The bar button images are not redrawn here.
	 */
	public void showPaintBar(PaintType paintType, PaintBrushType brushType, PaintColorType colorType, PaintAlphaValue alphaValue) {
		// Example: a call 300 ms after the last slide returns with nothing done. The 800 ms window
		// is longer than the 500 ms slide.
		if(System.currentTimeMillis() - animationTime < 800) {
			return;
		}
		
		if(getVisibility() != View.VISIBLE) {
			// Moves from one bar-width to the right back to its place, so the bar slides in from
			// the right edge.
			Animation animation = new TranslateAnimation(getWidth(), 0, 0, 0);
			animation.setDuration(500);
			// This is the overridden setVisibility, which also dismisses any open popup.
			setVisibility(View.VISIBLE);
			setAnimation(animation);
			
			animationTime = System.currentTimeMillis();
			mPaintType = paintType;
			mBrushType = brushType;
			mColorType = colorType;
			mAlphaValue = alphaValue;
		}
	}
	
	/**
	 * Changes brush, colour and opacity with no animation, no redraw and no listener callback. The
	 * pen/eraser type is left as it is.
	 */
	public void setPaintBar(PaintBrushType brushType, PaintColorType colorType, PaintAlphaValue alphaValue){
		this.mBrushType = brushType;
		this.mColorType = colorType;
		this.mAlphaValue = alphaValue;
	}
	
	/**
	 * The mirror of showPaintBar with the same 800 ms window: the bar slides from its place to one
	 * width to the right. A bar that is GONE also passes the check and ends up INVISIBLE.
	 */
	public void closePaintBar() {
		if(System.currentTimeMillis() - animationTime < 800) {
			return;
		}
		
		if(getVisibility() != View.INVISIBLE) {
			Animation animation = new TranslateAnimation(0, getWidth(), 0, 0);
			animation.setDuration(500);
			setVisibility(View.INVISIBLE);
			setAnimation(animation);
			
			animationTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setUndoVisibility(int visibility){
		undo_Btn.setVisibility(visibility);
	}
	
	public void setUndoEnabled(boolean enabled){
		undo_Btn.setEnabled(enabled);
	}
	
	public void setDeleteEnabled(boolean enabled){
		delete_Btn.setEnabled(enabled);
	}
	
	public void setDeleteVisibility(int visibility){
		delete_Btn.setVisibility(visibility);
	}
	
	public void setSaveVisibility(int visibility){
		save_Btn.setVisibility(visibility);
	}
	
	public void setPaintBarListener(PaintBarListener mListener){
		this.mListener = mListener;
	}
	
	@Override
	public void onClick(View v) {
		if(pen_Btn == v) {
			// A new dropdown is built on each tap, so its init draws the field values current at
			// this moment.
			PdfPaintBarDropdownView mDropdownView = new PdfPaintBarDropdownView(context);
			mDropdownView.showPenTool();
			mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
			mPopupView.setOnDismissListener(mDismissListener);
			mPopupView.setOutsideTouchable(true);
			mPopupView.addChildView(mDropdownView);
			mPopupView.showAt(pen_Btn, QuickPopupView.QuickPosition.TOP);
		} else if(color_Btn == v) {
			// Reset before the dropdown is built, because the dropdown's init reads this flag; the
			// colour popup therefore opens with the opacity choices collapsed.
			isAlphaOpen = false;
			PdfPaintBarDropdownView mDropdownView = new PdfPaintBarDropdownView(context);
			mDropdownView.showColorTool();
			mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
			mPopupView.setOnDismissListener(mDismissListener);
			mPopupView.setOutsideTouchable(true);
			mPopupView.addChildView(mDropdownView);
			mPopupView.showAt(color_Btn, QuickPopupView.QuickPosition.TOP);
		} else if(undo_Btn == v) {
			if(mListener != null) {
				mListener.selectUndo(this);
			}
		} else if(delete_Btn == v) {
			if(mListener != null) {
				mListener.selectDelete(this);
			}
		} else if(save_Btn == v) {
			if(mListener != null) {
				mListener.selectSave(this);
			}
		} else if(cancel_Btn == v) {
			if(mListener != null) {
				mListener.selectCancel(this);
			}
		} else if(v.getId() == R.id.panit_bar_popup_opacity_selected){
			
			// The flag is flipped before the new dropdown is built so that its init draws the new
			// state. Example: at ALPHA_75 and collapsed, a tap sets the flag to true, and the new
			// popup shows the 25, 50 and 100 buttons.
			isAlphaOpen = !isAlphaOpen;
			PdfPaintBarDropdownView mDropdownView = new PdfPaintBarDropdownView(context);
			mDropdownView.showColorTool();

			// A new popup is built only when no earlier replacement is still showing. The old
			// popup stays open until the delayed dismiss below, so the popup is swapped without a
			// visible gap.
			if(oldPopupView == null || !oldPopupView.isShowing()){
				oldPopupView = mPopupView;
				mPopupView = new QuickPopupView(context, QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.AUTO_DOWN, false);
				mPopupView.setOnDismissListener(mDismissListener);
				mPopupView.setOutsideTouchable(true);
				mPopupView.addChildView(mDropdownView);
				mPopupView.showAt(color_Btn, QuickPopupView.QuickPosition.TOP);
				
				// close the previous popup shortly after the new one is shown
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checks isShowing because the old popup may already have closed, for
						// example through an outside touch. Dismissing it fires mDismissListener,
						// so each opacity toggle also runs refreshPaintBarView and changeSetting.
						if(oldPopupView != null && oldPopupView.isShowing()) {
							oldPopupView.dismiss();
						}
					}
				}, 100);
			}
		}
	}
	
	/**
	 * Every popup built in onClick gets this listener. Any close, whether from a selection, an
	 * outside touch or setVisibility, pushes the current settings to the listener.
	 */
	private PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {
		
		@Override
		public void onDismiss() {
			refreshPaintBarView();
		}
	};
	
	/**
	 * Only the tool icon and the colour swatch are shown on the bar itself; the brush and opacity
	 * appear only in the dropdown. The listener receives all four values on each call.
	 */
	public void refreshPaintBarView() {
		if(mPaintType == PaintType.PEN) {
			pen_Btn.setBackgroundResource(R.drawable.sketch_pen_nor);
		} else {
			pen_Btn.setBackgroundResource(R.drawable.sketch_eraser_nor);
		}
		
		if(mColorType == PaintColorType.RED) {
			color_Btn.setBackgroundResource(R.drawable.sketch_r_sel);
		} else if(mColorType == PaintColorType.YELLOW) {
			color_Btn.setBackgroundResource(R.drawable.sketch_y_sel);
		} else if(mColorType == PaintColorType.BLUE) {
			color_Btn.setBackgroundResource(R.drawable.sketch_b_sel);
		} else if(mColorType == PaintColorType.GREEN) {
			color_Btn.setBackgroundResource(R.drawable.sketch_g_sel);
		}
		
		if(mListener != null) {
			mListener.changeSetting(this, mPaintType, mBrushType, mColorType, mAlphaValue);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(mPopupView != null) {
			mPopupView.dismiss();
		}
	}
	
	public enum PaintType {
		PEN,
		ERASER
	}
	
	public enum PaintBrushType {
		Brush_1,
		Brush_2, 
		Brush_3, 
		Brush_4
	}
	
	public enum PaintColorType {
		RED, 
		YELLOW,
		BLUE,
		GREEN
	}
	
	/**
	 * The constants are named by opacity percentage. This class only maps them to buttons and
	 * images; the listener decides what they mean.
	 */
	public enum PaintAlphaValue {
		ALPHA_100,
		ALPHA_75,
		ALPHA_50,
		ALPHA_25
	}
	
	/**
	 * An inner, non-static class, so its clicks write directly to the outer fields and dismiss the
	 * outer mPopupView. Both the pen and colour sections are inflated, showPenTool or
	 * showColorTool picks which one is visible, and onClick uses that visibility to decide what a
	 * tap means.
	 */
	private class PdfPaintBarDropdownView extends FrameLayout implements View.OnClickListener {

		private LinearLayout pen_layout;
		private ImageView pen_selected;
		private ImageButton pen_brush_1_Btn;
		private ImageView pen_brush_1_frame;
		private ImageButton pen_brush_2_Btn;
		private ImageView pen_brush_2_frame;
		private ImageButton pen_brush_3_Btn;
		private ImageView pen_brush_3_frame;
		private ImageButton pen_brush_4_Btn;
		private ImageView pen_brush_4_frame;
		private ImageButton pen_select_Btn;
		
		private LinearLayout color_layout;
		private ImageView color_selected;
		private ImageButton color_r_Btn;
		private ImageView color_r_frame;
		private ImageButton color_y_Btn;
		private ImageView color_y_frame;
		private ImageButton color_b_Btn;
		private ImageView color_b_frame;
		private ImageButton color_g_Btn;
		private ImageView color_g_frame;
		
		private ImageView opacity_selected;
		private ImageButton opacity_100;
		private ImageButton opacity_75;
		private ImageButton opacity_50;
		private ImageButton opacity_25;
		
		public PdfPaintBarDropdownView(Context context) {
			super(context);
			init(context);
		}
		
		public PdfPaintBarDropdownView(Context context, AttributeSet attrs){
			super(context, attrs);
			init(context);
		}
		
		/**
		 * Both sections start hidden until a show method is called. The closing refresh draws the
		 * outer state as it stands when the dropdown is built.
		 */
		private void init(Context context) {
			LayoutInflater.from(context).inflate(R.layout.view_pdf_paintbar_dropdown, this, true);
			
			pen_layout = (LinearLayout) findViewById(R.id.panit_bar_popup_pen_layout);
			findPenToolView();
			initPenToolView();
			color_layout = (LinearLayout) findViewById(R.id.panit_bar_popup_color_layout);
			findColorToolView();
			initColorToolView();
			
			pen_layout.setVisibility(View.GONE);
			color_layout.setVisibility(View.GONE);
			refreshPaintBarDropdownView();
		}
		
		private void findPenToolView() {
			pen_selected = (ImageView) findViewById(R.id.panit_bar_popup_pen_selected);
			pen_brush_1_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_pen_brush_1_Btn);
			pen_brush_1_frame = (ImageView) findViewById(R.id.panit_bar_popup_pen_brush_1_frame);
			pen_brush_2_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_pen_brush_2_Btn);
			pen_brush_2_frame = (ImageView) findViewById(R.id.panit_bar_popup_pen_brush_2_frame);
			pen_brush_3_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_pen_brush_3_Btn);
			pen_brush_3_frame = (ImageView) findViewById(R.id.panit_bar_popup_pen_brush_3_frame);
			pen_brush_4_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_pen_brush_4_Btn);
			pen_brush_4_frame = (ImageView) findViewById(R.id.panit_bar_popup_pen_brush_4_frame);
			pen_select_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_pen_select_Btn);
		}
		
		private void initPenToolView() {
			pen_brush_1_Btn.setOnClickListener(this);
			pen_brush_2_Btn.setOnClickListener(this);
			pen_brush_3_Btn.setOnClickListener(this);
			pen_brush_4_Btn.setOnClickListener(this);
			pen_select_Btn.setOnClickListener(this);
		}
		
		private void findColorToolView() {
			color_selected = (ImageView) findViewById(R.id.panit_bar_popup_color_selected);
			color_r_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_color_r_Btn);
			color_r_frame = (ImageView) findViewById(R.id.panit_bar_popup_color_r_frame);
			color_y_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_color_y_Btn);
			color_y_frame = (ImageView) findViewById(R.id.panit_bar_popup_color_y_frame);
			color_b_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_color_b_Btn);
			color_b_frame = (ImageView) findViewById(R.id.panit_bar_popup_color_b_frame);
			color_g_Btn = (ImageButton) findViewById(R.id.panit_bar_popup_color_g_Btn);
			color_g_frame = (ImageView) findViewById(R.id.panit_bar_popup_color_g_frame);
			opacity_selected = (ImageView) findViewById(R.id.panit_bar_popup_opacity_selected);
			opacity_100 = (ImageButton) findViewById(R.id.panit_bar_popup_opacity_100);
			opacity_75 = (ImageButton) findViewById(R.id.panit_bar_popup_opacity_75);
			opacity_50 = (ImageButton) findViewById(R.id.panit_bar_popup_opacity_50);
			opacity_25 = (ImageButton) findViewById(R.id.panit_bar_popup_opacity_25);
		}
		
		private void initColorToolView() {
			color_r_Btn.setOnClickListener(this);
			color_y_Btn.setOnClickListener(this);
			color_b_Btn.setOnClickListener(this);
			color_g_Btn.setOnClickListener(this);
			
			opacity_100.setOnClickListener(this);
			opacity_75.setOnClickListener(this);
			opacity_50.setOnClickListener(this);
			opacity_25.setOnClickListener(this);
			// The indicator goes to the outer listener and not this one, because toggling the
			// opacity list means rebuilding the whole popup.
			opacity_selected.setOnClickListener(PdfPaintBarView.this);
		}
		
		public void showPenTool() {
			pen_layout.setVisibility(View.VISIBLE);
			color_layout.setVisibility(View.GONE);
		}
		
		public void showColorTool() {
			pen_layout.setVisibility(View.GONE);
			color_layout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onClick(View v) {
			if(pen_layout.getVisibility() == View.VISIBLE) {
				if(pen_brush_1_Btn == v) {
					mBrushType = PaintBrushType.Brush_1;
				} else if(pen_brush_2_Btn == v) {
					mBrushType = PaintBrushType.Brush_2;
				} else if(pen_brush_3_Btn == v) {
					mBrushType = PaintBrushType.Brush_3;
				} else if(pen_brush_4_Btn == v) {
					mBrushType = PaintBrushType.Brush_4;
				} else if(pen_select_Btn == v) {
					if(mPaintType == PaintType.PEN) {
						mPaintType = PaintType.ERASER;
					} else {
						mPaintType = PaintType.PEN;
					}
				}
				mPopupView.dismiss();
			} else if(color_layout.getVisibility() == View.VISIBLE && v != opacity_selected) {
				if(color_r_Btn == v) {
					mColorType = PaintColorType.RED;
				} else if(color_y_Btn == v) {
					mColorType = PaintColorType.YELLOW;
				} else if(color_b_Btn == v) {
					mColorType = PaintColorType.BLUE;
				} else if(color_g_Btn == v) {
					mColorType = PaintColorType.GREEN;
				} else if(v == opacity_100){
					mAlphaValue = PaintAlphaValue.ALPHA_100;
				} else if(v == opacity_75){
					mAlphaValue = PaintAlphaValue.ALPHA_75;
				} else if(v == opacity_50){
					mAlphaValue = PaintAlphaValue.ALPHA_50;
				} else if(v == opacity_25){
					mAlphaValue = PaintAlphaValue.ALPHA_25;
				}
				mPopupView.dismiss();
			}
			// This runs after the dismiss as well, so the closing dropdown is redrawn from the
			// updated fields.
			refreshPaintBarDropdownView();
		}
		
		/**
		 * Each group is cleared to transparent and then only the frame for the current value is
		 * drawn, so one brush frame and one colour frame are highlighted. For opacity, all four
		 * buttons are hidden and the indicator shows the current value. When expanded, the three
		 * other values are shown; for example, ALPHA_50 expanded shows 25, 75 and 100.
		 */
		private void refreshPaintBarDropdownView() {
			if(mPaintType == PaintType.PEN) {
				pen_selected.setBackgroundResource(R.drawable.sketch_pen_btn);
				// The switch button shows the tool you would switch to: the eraser image while the
				// pen is active, and the other way round.
				pen_select_Btn.setBackgroundResource(R.drawable.sketch_eraser);
			} else {
				pen_selected.setBackgroundResource(R.drawable.sketch_eraser_btn);
				pen_select_Btn.setBackgroundResource(R.drawable.sketch_pen);
			}
			
			pen_brush_1_frame.setBackgroundColor(Color.TRANSPARENT);
			pen_brush_2_frame.setBackgroundColor(Color.TRANSPARENT);
			pen_brush_3_frame.setBackgroundColor(Color.TRANSPARENT);
			pen_brush_4_frame.setBackgroundColor(Color.TRANSPARENT);
			
			if(mBrushType == PaintBrushType.Brush_1) {
				pen_brush_1_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			} else if(mBrushType == PaintBrushType.Brush_2) {
				pen_brush_2_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			} else if(mBrushType == PaintBrushType.Brush_3) {
				pen_brush_3_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			} else if(mBrushType == PaintBrushType.Brush_4) {
				pen_brush_4_frame.setBackgroundResource(R.drawable.sketch_brushframe);
			}
			
			color_r_frame.setBackgroundColor(Color.TRANSPARENT);
			color_y_frame.setBackgroundColor(Color.TRANSPARENT);
			color_b_frame.setBackgroundColor(Color.TRANSPARENT);
			color_g_frame.setBackgroundColor(Color.TRANSPARENT);
			
			if(mColorType == PaintColorType.RED) {
				color_selected.setBackgroundResource(R.drawable.sketch_r_on);
				color_r_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			} else if(mColorType == PaintColorType.YELLOW) {
				color_selected.setBackgroundResource(R.drawable.sketch_y_on);
				color_y_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			} else if(mColorType == PaintColorType.BLUE) {
				color_selected.setBackgroundResource(R.drawable.sketch_b_on);
				color_b_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			} else if(mColorType == PaintColorType.GREEN) {
				color_selected.setBackgroundResource(R.drawable.sketch_g_on);
				color_g_frame.setBackgroundResource(R.drawable.sketch_colorframe);
			}
			
			opacity_25.setVisibility(View.GONE);
			opacity_50.setVisibility(View.GONE);
			opacity_75.setVisibility(View.GONE);
			opacity_100.setVisibility(View.GONE);
			if(PaintAlphaValue.ALPHA_100 == mAlphaValue){
				if(isAlphaOpen){
					opacity_25.setVisibility(View.VISIBLE);
					opacity_50.setVisibility(View.VISIBLE);
					opacity_75.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_100_on);
			} else if(PaintAlphaValue.ALPHA_75 == mAlphaValue){
				if(isAlphaOpen){
					opacity_25.setVisibility(View.VISIBLE);
					opacity_50.setVisibility(View.VISIBLE);
					opacity_100.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_75_on);
			} else if(PaintAlphaValue.ALPHA_50 == mAlphaValue){
				if(isAlphaOpen){
					opacity_25.setVisibility(View.VISIBLE);
					opacity_75.setVisibility(View.VISIBLE);
					opacity_100.setVisibility(View.VISIBLE);
				}        		
				opacity_selected.setBackgroundResource(R.drawable.sketch_50_on);
			} else if(PaintAlphaValue.ALPHA_25 == mAlphaValue){
				if(isAlphaOpen){
					opacity_50.setVisibility(View.VISIBLE);
					opacity_75.setVisibility(View.VISIBLE);
					opacity_100.setVisibility(View.VISIBLE);
				}
				opacity_selected.setBackgroundResource(R.drawable.sketch_25_on);
			}
		}
		
	}
	
	/**
	 * Each callback receives the bar itself as v. changeSetting fires on every popup dismiss; the
	 * select callbacks fire on their button taps.
	 */
	public interface PaintBarListener {
		
		public void changeSetting(View v, PaintType type, PaintBrushType brushType, PaintColorType color, PaintAlphaValue alpha);
		public void move(View v);
		public void selectUndo(View v);
		public void selectDelete(View v);
		public void selectSave(View v);
		public void selectCancel(View v);
	}
}
