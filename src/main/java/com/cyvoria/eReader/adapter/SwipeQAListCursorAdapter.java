/*
 * Binds question-and-answer rows from a cursor (id, question, start time, answer) into list items
 * whose answer panel opens or closes with a height animation when the row header is tapped.
 * swapCursor caches the column indexes that bindView reads, so a cursor has to pass through
 * swapCursor before rows are bound. Open or closed state is kept per question id in a map, so
 * recycled views are redrawn in the right state. The map flips only when an animation ends. An
 * optional listener gets -1 when an opening starts, then the row position and its y when the
 * opening finishes.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.setting.QandAFragment;
import com.cyvoria.eReader.util.StringUtil;

import java.util.HashMap;

public class SwipeQAListCursorAdapter extends CursorAdapter {

	private Activity acticity;
	private LinearLayout touchView;
	private OnAdapterAction onAdapterAction;
	private long RcvdTime;
	private long openTime;

	private Handler mHandler;
	private QandAFragment.ExpandAdapterListener mExpandAdapterListener = null;
	/**
	 * Keyed by question id; a missing key counts as closed.
	 */
	private HashMap<String, Boolean> isExpand_list = new HashMap<String, Boolean>();

	public SwipeQAListCursorAdapter(Activity acticity, Cursor c, int flags) {
		super(acticity, c, flags);

		this.acticity = acticity;
		mHandler = new Handler();
	}

	public void setExpandAdapterListener(QandAFragment.ExpandAdapterListener l) {
		mExpandAdapterListener = l;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder viewHolder = new ViewHolder();
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.qa_list_item, parent, false);

		viewHolder.qa_frontView = (LinearLayout) convertView
				.findViewById(R.id.qa_frontView);
		viewHolder.qaImg = (ImageView) convertView.findViewById(R.id.qa_img);
		viewHolder.qaTitleTV = (TextView) convertView
				.findViewById(R.id.qa_list_title_tv);
		viewHolder.qaTimeTV = (TextView) convertView
				.findViewById(R.id.qa_list_time_tv);
		viewHolder.qaContentImg = (ImageView) convertView
				.findViewById(R.id.qa_list_expend_content);
		viewHolder.qaContentTV = (TextView) convertView
				.findViewById(R.id.qa_list_content);
		viewHolder.contentli = (LinearLayout) convertView
				.findViewById(R.id.qa_list_content_li);
		convertView.setTag(viewHolder);
		return convertView;
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {

		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Reads through the indexes cached by swapCursor.
		final String pushId = cursor.getString(qaIdIndex);
		String title = cursor.getString(titleIndex);
		String strTime = cursor.getString(qaTimeIndex);
		String content = cursor.getString(contentIndex);
		viewHolder.qaId = pushId;
		viewHolder.title = title;
		long startTime = 0;

		// 回答的图片默认是隐藏的
		viewHolder.qaContentImg.setVisibility(View.GONE);

		// A null or non-numeric time leaves startTime at 0, which the check below turns into an
		// empty time label.
		try {
			startTime = Long.parseLong(strTime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		viewHolder.qaTitleTV.setText(title);
		if (startTime != 0) {
			viewHolder.qaTimeTV.setText(StringUtil.getStrTime(startTime,
					"yyyy-MM-dd ahh:mm"));
		} else {
			viewHolder.qaTimeTV.setText("");
		}
		// Drops any click listener a recycled view may still carry on its content panel.
		viewHolder.contentli.setOnClickListener(null);
		// 有回答的内容才显示那个收缩的图标
		if (content != null && !content.equals("")) {
			viewHolder.qaContentImg.setVisibility(View.VISIBLE);
			viewHolder.qaContentTV.setText(content);
		} else {
			viewHolder.qaContentTV.setText("");
		}

		// The height is forced back to WRAP_CONTENT because a recycled view can keep a pixel
		// height set part-way through an earlier animation.
		if (isExpand_list.containsKey(pushId) && isExpand_list.get(pushId)) {
			viewHolder.contentli.setVisibility(View.VISIBLE);
			viewHolder.contentli.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.contentli.requestLayout();

			viewHolder.qaContentImg
					.setBackgroundResource(R.drawable.arrow_listup);
		} else {
			viewHolder.contentli.setVisibility(View.GONE);
			viewHolder.qaContentImg
					.setBackgroundResource(R.drawable.arrow_listdn);
		}

		// Captured now because the cursor will have moved on by the time the click callback runs.
		final int pos = cursor.getPosition();
		/*
		 * 手风琴效果
		 */
		viewHolder.qaContentImg.setVisibility(View.VISIBLE);

		viewHolder.qa_frontView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ExpandAnimation picks the direction from the panel's current visibility: a
				// visible panel closes and a hidden one opens, each over 600 ms.
				ExpandAnimation expandAni = new ExpandAnimation(
						viewHolder.contentli, viewHolder.qaContentImg, 600,
						true);
				expandAni.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation anim) {

						// The state is still the old one here, so this branch runs only when an
						// opening starts.
						if (!isExpand_list.containsKey(pushId)
								|| !isExpand_list.get(pushId)) {
							if (mExpandAdapterListener != null) {
								mExpandAdapterListener.setExpandPosition(-1,
										view.getY());
							}
						}
					}

					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// The state is toggled only at the end, so a rebind during the animation
						// still restores the previous state.
						if (isExpand_list.containsKey(pushId)
								&& isExpand_list.get(pushId)) {
							isExpand_list.put(pushId, false);
						} else {
							isExpand_list.put(pushId, true);
							if (mExpandAdapterListener != null) {
								mExpandAdapterListener.setExpandPosition(pos,
										view.getY());
							}
						}
					}
				});
				viewHolder.contentli.startAnimation(expandAni);

			}
		});

	}

	private void showReadState(ViewHolder viewHolder) {
		viewHolder.qaImg.setBackgroundResource(R.drawable.icon_letter_o);
		viewHolder.qa_frontView.setBackgroundColor(Color.parseColor("#dfdfdf"));
		viewHolder.qaTitleTV.setTextColor(Color.parseColor("#80575a60"));
	}

	/**
	 * Created once per inflated row in newView and stored as the view's tag, so bindView avoids
	 * repeated findViewById lookups.
	 */
	static class ViewHolder {
		String qaId;
		int isRead;
		LinearLayout qa_frontView;
		ImageView qaImg;
		TextView qaTitleTV;
		TextView qaTimeTV;
		ImageView qaContentImg;
		TextView qaContentTV;
		LinearLayout contentli;
		String title;
	}

	/** 问答列表 qId **/
	int qaIdIndex;
	/** 问答列表 question **/
	int titleIndex;
	/** 问答列表 startTime **/
	int qaTimeIndex;
	/** 问答列表 solution **/
	int contentIndex;

	/**
	 * Indexes are looked up once per cursor. getColumnIndexOrThrow throws IllegalArgumentException
	 * if a column is missing. A null cursor keeps the old indexes.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			qaIdIndex = newCursor.getColumnIndexOrThrow("qId");
			titleIndex = newCursor
					.getColumnIndexOrThrow("question");
			qaTimeIndex = newCursor
					.getColumnIndexOrThrow("startTime");
			contentIndex = newCursor
					.getColumnIndexOrThrow("solution");
		}
		return super.swapCursor(newCursor);
	}

	public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
		this.onAdapterAction = onAdapterAction;
	}

	/**
	 * Animates a view's layout height between 0 and its natural height, and swaps the second
	 * view's arrow drawable when the animation finishes.
	 */
	private class ExpandAnimation extends Animation {

		private View mAnimatedView;
		private View mAnimatedView2;

		private int tagetHeight;

		private boolean isExpend;

		public ExpandAnimation(View view, View view2, int duration,
				boolean expend) {
			this.mAnimatedView = view;
			this.mAnimatedView2 = view2;
			// For closing, the start height is the panel's current measured height.
			if (mAnimatedView.getVisibility() == View.VISIBLE) {
				tagetHeight = mAnimatedView.getMeasuredHeight();
				isExpend = false;
			} else {

				// For opening, the panel is made visible and measured at the parent's exact width
				// with unbounded height to find its full height. It then starts from height 0.
				mAnimatedView.setVisibility(View.VISIBLE);
				mAnimatedView.measure(View.MeasureSpec.makeMeasureSpec(
						((View) mAnimatedView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				tagetHeight = mAnimatedView.getMeasuredHeight();
				mAnimatedView.getLayoutParams().height = 0;

				isExpend = true;
			}
			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {

			if (isExpend) {
				// Example with tagetHeight 200: at interpolatedTime 0.25 the height is 50 px. At 1
				// it switches to WRAP_CONTENT, so later content changes are not cut off by a fixed
				// height.
				mAnimatedView.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (tagetHeight * interpolatedTime);
				mAnimatedView.requestLayout();
				if (interpolatedTime == 1) {
					mAnimatedView2
							.setBackgroundResource(R.drawable.arrow_listup);
				}
			} else {
				// When closing, the height at 0.25 is 200 - 50 = 150 px. At 1 the view is set GONE
				// rather than given height 0.
				if (interpolatedTime == 1) {
					mAnimatedView2
							.setBackgroundResource(R.drawable.arrow_listdn);
					mAnimatedView.setVisibility(View.GONE);
				} else {
					mAnimatedView.getLayoutParams().height = tagetHeight
							- (int) (tagetHeight * interpolatedTime);
					mAnimatedView.requestLayout();
				}
			}
			super.applyTransformation(interpolatedTime, t);
		}

		/**
		 * Returning true tells the framework this animation changes layout bounds, not just how
		 * the view is drawn.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
