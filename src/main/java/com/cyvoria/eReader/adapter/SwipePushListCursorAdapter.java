/*
 * Binds rows of a push-message cursor into list items that show a title, a formatted time, read or
 * unread styling, an expandable content panel and a delete button. Column indexes are resolved
 * only in swapCursor, so they are filled only when a non-null cursor passes through it. On each
 * bind the content panel gets a click action chosen by the row's type column: book, url, blog,
 * omia or any other value. All those actions share the openTime field for tap debouncing. Tapping
 * the front view runs ExpandAnimation, marks the row read and flips an expanded flag in
 * isExpand_list keyed by pushId, so the state survives view recycling.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.util.HashMap;

public class SwipePushListCursorAdapter extends CursorAdapter {

	/**
	 * Optional listener; stays null until setOnAdapterAction is called, and deletePush checks for
	 * null before using it.
	 */
	private OnAdapterAction onAdapterAction;

	private Activity acticity;

	/**
	 * Time in ms of the last accepted panel tap. It is shared by every row's listener, so a tap on
	 * any row within 500 ms of the previous accepted tap is dropped.
	 */
	private long openTime;
	/**
	 * Bound to the main looper so the delayed re-enable of a url panel runs on the UI thread.
	 */
	private Handler mHandler;

	String ga_category = "";
	String ga_action = "";

	/**
	 * Column positions for the current cursor; all stay 0 until swapCursor receives a non-null
	 * cursor.
	 */
	int pushIdIndex, titleIndex, isReadIndex, pushTimeIndex, dataIndex, contentIndex, receiveTimeIndex, pushTypeIndex;


	/**
	 * Book rows and rows of other types call this without a null check, so it must be set before
	 * such a panel can be tapped.
	 */
	private PushListClickCallback pushListClickCallback;

	public SwipePushListCursorAdapter(Activity acticity, Cursor c, int flags) {
		super(acticity, c, flags);
		this.acticity = acticity;
		mHandler = new Handler(Looper.getMainLooper());

		// Lets url rows accept links in the app's own scheme as well as http and https.
		appScheme = acticity.getString(R.string.app_scheme_txt);

		// The analytics category is two resource strings joined by an underscore.
		ga_category = acticity.getString(R.string.category_setting) + "_" + acticity.getString(R.string.category_message);
		ga_action = acticity.getString(R.string.action_click);
	}

	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View get_view = LayoutInflater.from(context).inflate(R.layout.push_list_item, parent, false);
		holder.push_frontView = get_view.findViewById(R.id.push_frontView);
		holder.pushImg = get_view.findViewById(R.id.push_img);
		holder.pushTitleTV = get_view.findViewById(R.id.push_list_title_tv);
		holder.pushTimeTV = get_view.findViewById(R.id.push_list_time_tv);
		holder.pushContentImg = get_view.findViewById(R.id.push_list_expend_content);
		holder.pushContentTV = get_view.findViewById(R.id.push_list_content);
		holder.contentli = get_view.findViewById(R.id.push_list_content_li);
		holder.ivDelete = get_view.findViewById(R.id.ivDelete);
		get_view.setTag(holder);
		return get_view;
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		final String pushId = cursor.getString(pushIdIndex);
		final String title = cursor.getString(titleIndex);
		final int isRead = cursor.getInt(isReadIndex);
		final String type = cursor.getString(pushTypeIndex);

		final String pushTime = cursor.getString(pushTimeIndex);
		final String data = cursor.getString(dataIndex);
		final String content = cursor.getString(contentIndex);
		// Overwritten on every bind, so it holds the value of the most recently bound row.
		RcvdTime = cursor.getLong(receiveTimeIndex);

		viewHolder.pushId = pushId;
		viewHolder.title = title;
		viewHolder.isRead = isRead;


		// Replaced on every bind, so a recycled view deletes the pushId of the row it now shows.
		viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePush(pushId);
			}
		});

		viewHolder.pushContentImg.setVisibility(View.GONE);
		long mTime = 0;

		// push_time is in seconds and is turned into ms, e.g. "1000" gives 1000000. A null or
		// non-numeric value throws NumberFormatException, leaves mTime at 0 and blanks the time
		// text.
		try {
			mTime = Long.parseLong(pushTime) * 1000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		viewHolder.pushTitleTV.setText(title);
		if (mTime != 0) {
			viewHolder.pushTimeTV.setText(StringUtil.getStrTime(mTime, "yyyy-MM-dd ahh:mm"));
		} else {
			viewHolder.pushTimeTV.setText("");
		}

		// Clears the listener left on a recycled view, so a row whose type or data fails the
		// checks below is not clickable with another row's action.
		viewHolder.contentli.setOnClickListener(null);
		if ("book".equals(type)) {
			if (data != null && !"".equals(data)) {
				viewHolder.contentli.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (System.currentTimeMillis() - openTime >= 500) {
							openTime = System.currentTimeMillis();

							if (SystemManager.checkNetWorkState(acticity)) {
								final String product_id = data;

								HBApplication.setFirebaseLogEvent(ga_category, ga_action, product_id, "");

								// The activity must implement OnFragmentAction even though the
								// call goes to pushListClickCallback; otherwise only a toast is
								// shown.
								if (acticity instanceof OnFragmentAction) {
									pushListClickCallback.onClickPushBuyBook(product_id);

								} else {
									Toast.makeText(acticity.getBaseContext(), "Activity Cast OnFragmentAction Error!", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
			}
		} else if ("url".equals(type)) {

			// Uses contains rather than a prefix test, so a scheme anywhere in data passes.
			if (data != null && (data.contains("http://") || data.contains("https://") || data.contains(appScheme + "://"))) {
				viewHolder.contentli.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (System.currentTimeMillis() - openTime >= 500) {
							openTime = System.currentTimeMillis();
							if (SystemManager.checkNetWorkState(context)) {

								HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");

								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
								acticity.startActivity(i);
								// Disables the panel for 1500 ms after launching the intent to
								// block repeat taps; any exception while re-enabling is swallowed.
								viewHolder.contentli.setEnabled(false);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											viewHolder.contentli.setEnabled(true);
										} catch (Exception e) {

										}
									}
								}, 1500);
							}
						}
					}
				});
			}
		} else if ("blog".equals(type)) {

			// data is parsed with Integer.valueOf only at tap time. Pads post an event on the bus,
			// and other devices call openBlogReader on the activity cast to MainActivityV5.
			if(data != null && !"".equals(data)) {

				viewHolder.contentli.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (System.currentTimeMillis() - openTime >= 500) {
							openTime = System.currentTimeMillis();
							if (SystemManager.checkNetWorkState(context)) {

								HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");

								if (SystemManager.getInstance().isPad()) {
									BusProvider.getInstance().post(new RequestEventOpenBlogReader(Integer.valueOf(data)));
								} else {
									((MainActivityV5)acticity).openBlogReader(Integer.valueOf(data));
								}
							}
						}
					}
				});
			}
		} else if ("omia".equals(type)) {

			if(data != null && !"".equals(data)) {

				// Expects "bookId/articleId" with exactly two parts, e.g. "12/34" gives bookid
				// "12" and article_id "34". "12/34/5" and "12/" get no listener, because split
				// drops trailing empty parts.
				final String[] ss = data.split("/");
				if(ss != null && ss.length == 2) {
					final String bookid = ss[0];
					final String article_id = ss[1];
					viewHolder.contentli.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (System.currentTimeMillis() - openTime >= 500) {
								openTime = System.currentTimeMillis();
								if (SystemManager.checkNetWorkState(context)) {

									HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");

									String currentUser = SystemManager.getInstance().getCurrentUser();
									String eventArticleURL = BookShelfLogic.getInstance().getOMIAEventArticleURL(currentUser, bookid, article_id);
									String isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
									String sessionId = UserPreferencesManager.getInstance().getSessionId();
									String urlStr = "";
									// Appends the session key and paid flag as query parameters,
									// using "&" when the URL already has a query. For example,
									// "…?a=1" becomes "…?a=1&sessionKey=…&order=true".
									if (eventArticleURL.contains("?")) {
										urlStr = "&" + "sessionKey=" + sessionId + "&order=" + isPaidUser;
									} else {
										urlStr = "?" + "sessionKey=" + sessionId + "&order=" + isPaidUser;
									}

									// With a non-empty URL the reader opens at once. Otherwise a
									// request carrying extra value 1 and the book/article pair is
									// handed to SyncDataLogic.
									if (eventArticleURL != null && eventArticleURL.length() > 0) {
										((MainActivityV5) acticity)._openBlogReader(article_id, bookid, eventArticleURL + urlStr, BlogArticleFragment.ArticleIntent.OMIA);
									} else {
										boolean isPaidUser2 = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
										GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1, new Pair<>(bookid, article_id));
										GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(sessionId, currentUser, isPaidUser2, extraParam);
										SyncDataLogic.getInstance().getOMIAEventArticle(param);
									}
								}
							}
						}
					});
				}
			}
		}
		else {
			// Any other type passes data and the type string on to onClickPushRentBook.
			final String extra = data;

			if (extra != null && !"".equals(extra)) {
				viewHolder.contentli.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (System.currentTimeMillis() - openTime >= 500) {
							openTime = System.currentTimeMillis();

							if (SystemManager.checkNetWorkState(acticity)) {

								HBApplication.setFirebaseLogEvent(ga_category, ga_action, extra, "");

								if (acticity instanceof OnFragmentAction) {
									pushListClickCallback.onClickPushRentBook(extra, type);
								} else {
									Toast.makeText(acticity.getBaseContext(), "Activity Cast OnFragmentAction Error!", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
			}
		}

		// Setting empty text clears content left on a recycled view.
		if (content != null && !content.equals("")) {
			viewHolder.pushContentImg.setVisibility(View.VISIBLE);
			viewHolder.pushContentTV.setText(content);
		} else {
			viewHolder.pushContentTV.setText("");
		}
		// An isread value of 1 means read; any other value is shown as unread.
		if (isRead == 1) {
			showReadState(viewHolder);
		} else {
			showUnReadState(viewHolder);
		}

		// Restores the expanded state from isExpand_list. The height is reset to WRAP_CONTENT
		// because ExpandAnimation leaves an explicit pixel height in the layout params.
		if(isExpand_list.containsKey(pushId) && Boolean.TRUE.equals(isExpand_list.get(pushId))){
			viewHolder.contentli.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = viewHolder.contentli.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.contentli.requestLayout();
			viewHolder.pushContentImg.setBackgroundResource(R.drawable.icon_arrowup2);
		}else{
			viewHolder.contentli.setVisibility(View.GONE);
			viewHolder.pushContentImg.setBackgroundResource(R.drawable.icon_arrowdw2);
		}

		viewHolder.pushContentImg.setVisibility(View.VISIBLE);
		viewHolder.push_frontView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The final argument is not read; ExpandAnimation's constructor picks expand or
				// collapse from the panel's current visibility.
				ExpandAnimation animation = new ExpandAnimation(viewHolder.contentli, viewHolder.pushContentImg,600, true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Restyles the row as read at once and logs the click before the panel
						// moves.
						showReadState(viewHolder);
						SyncDataLogic.getInstance().setPushClickLogV5(pushId);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Flips the stored flag once the animation ends. A missing key counts as
						// collapsed, so the first tap stores true.
						if(isExpand_list.containsKey(pushId) && isExpand_list.get(pushId)){
							isExpand_list.put(pushId, false);
						}else{
							isExpand_list.put(pushId, true);
						}
						// isRead is captured at bind time, so every tap calls the update until the
						// row is rebound with a fresh cursor.
						if (isRead != 1) {
							PersonalLogic.getInstance().updataPushMessageReadTime(title, pushId);
						}
					}
				});
				viewHolder.contentli.startAnimation(animation);
			}
		});

	}

	private void showUnReadState(ViewHolder viewHolder) {
		viewHolder.pushImg.setBackgroundResource(R.drawable.icon_unread);
		viewHolder.push_frontView.setBackgroundColor(Color.parseColor("#ffffff"));
		viewHolder.pushTitleTV.setTextColor(Color.parseColor("#484848"));
	}

	private void showReadState(ViewHolder viewHolder) {
		viewHolder.pushImg.setBackgroundResource(R.drawable.icon_read);
		viewHolder.push_frontView.setBackgroundColor(Color.parseColor("#f8f8f8"));
		viewHolder.pushTitleTV.setTextColor(Color.parseColor("#666666"));
	}

	/**
	 * Shows a yes/no dialog. The right button notifies onAdapterAction with an empty string and
	 * then deletes the message through PersonalLogic; the left button does nothing.
	 */
	public void deletePush(final String pushId) {
		String context = acticity.getString(R.string.kbook_alert) + "\n" + "\n" + "是否刪除所選擇的訊息?";
		String cleftBtn = "否";
		String crightBtb = "是";
		new CustomAlertDialogBuilder(acticity,R.style.ShelfBookInfoDialog, context, cleftBtn, crightBtb, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onRightBtnOnClick() {
				if(onAdapterAction!=null){
					onAdapterAction.swipeViewDeleteBook("");
				}
				PersonalLogic.getInstance().deletePushMessage(pushId);
			}
			@Override
			public void onLeftBtnOnClick() {

			}
		}).show();
	}

	public void setOnAdapterAction(OnAdapterAction oAction) {
		onAdapterAction = oAction;
	}

	/**
	 * Animates a view's height between 0 and its full measured height, and sets the arrow icon on
	 * a second view at the end.
	 */
	private class ExpandAnimation extends Animation {
		private int tagetHeight;
		private View mAnimatedView;
		private View mAnimatedView2;
		private boolean isExpend;

		public ExpandAnimation(View view,View view2, int duration, boolean trueExpand_falseCollapse) {
			mAnimatedView = view;
			mAnimatedView2 = view2;

			// A visible panel collapses from its current measured height. A hidden one is measured
			// at the parent's width with unbounded height to find its full height, then set to
			// height 0 and made visible so it can grow.
			if(mAnimatedView.getVisibility() == View.VISIBLE){
				tagetHeight = mAnimatedView.getMeasuredHeight();
				isExpend = false;
			}else{
				mAnimatedView.measure(View.MeasureSpec.makeMeasureSpec(((View) mAnimatedView.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				tagetHeight = mAnimatedView.getMeasuredHeight();
				mAnimatedView.getLayoutParams().height = 0;
				mAnimatedView.setVisibility(View.VISIBLE);
				isExpend = true;
			}

			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (isExpend) {
				// Expanding sets height to target × progress, e.g. 200 px at 0.25 gives 50 px. At
				// progress 1 it switches to WRAP_CONTENT so later content changes still fit.
				mAnimatedView.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (tagetHeight * interpolatedTime);
				mAnimatedView.requestLayout();
				if(interpolatedTime == 1){
					mAnimatedView2.setBackgroundResource(R.drawable.icon_arrowup2);
				}
			} else {
				// Collapsing sets height to target minus target × progress, e.g. 200 px at 0.25
				// gives 150 px. At the end the view is hidden with GONE instead of being given
				// height 0.
				if (interpolatedTime == 1) {
					mAnimatedView2.setBackgroundResource(R.drawable.icon_arrowdw2);
					mAnimatedView.setVisibility(View.GONE);
				} else {
					mAnimatedView.getLayoutParams().height = tagetHeight- (int) (tagetHeight * interpolatedTime);
					mAnimatedView.requestLayout();
				}
			}
		}
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
	/**
	 * Per-row cache of child views and of the bound row's id, title and read flag, kept in the row
	 * view's tag.
	 */
	static class ViewHolder {

		String pushId;
		String title;
		int isRead;
		LinearLayout push_frontView;
		ImageView pushImg;
		TextView pushTitleTV;
		TextView pushTimeTV;
		ImageView pushContentImg;
		TextView pushContentTV;
		LinearLayout contentli;
		ImageView ivDelete;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		if (c != null) {
			pushIdIndex = c.getColumnIndexOrThrow("pushId");
			titleIndex = c.getColumnIndexOrThrow("title");
			isReadIndex = c.getColumnIndexOrThrow("isread");
			pushTimeIndex = c.getColumnIndexOrThrow("push_time");
			dataIndex = c.getColumnIndexOrThrow("data");
			contentIndex = c.getColumnIndexOrThrow("content");
			receiveTimeIndex = c.getColumnIndexOrThrow("receive_time");
			pushTypeIndex = c.getColumnIndexOrThrow("type");
		}
		return super.swapCursor(c);
	}

	private String appScheme;
	/**
	 * Expanded flag per pushId; entries are added or flipped but never removed here.
	 */
	private HashMap<String,Boolean> isExpand_list = new HashMap<String,Boolean>();
	private long RcvdTime;
	private LinearLayout touchView;

	public void setPushListClickCallback(PushListClickCallback pushListClickCallback) {
		this.pushListClickCallback = pushListClickCallback;
	}

	/**
	 * Host hook for taps on book rows and on rows of unlisted types.
	 */
	public interface PushListClickCallback {
		void onClickPushBuyBook(String productId);

		void onClickPushRentBook(String bookId, String bookType);
	}
}
