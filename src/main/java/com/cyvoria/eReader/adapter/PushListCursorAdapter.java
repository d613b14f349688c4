/*
 * Shows push messages from a cursor as rows with a title, a time, a collapsible content area and a
 * hidden delete overlay. Every row's touches go through onTouch, which remembers the row in
 * touchView and feeds one shared GestureDetector, so onScroll and onSingleTapUp then act on that
 * row's ViewHolder. A rightward swipe opens the delete overlay and records its pushId in
 * waitDeletePushId. A tap either cancels that or runs ExpandAnimation and flips the row's entry in
 * isExpand_list. bindView reads isExpand_list and waitDeletePushId to redraw recycled rows, and
 * the delete button asks for confirmation before handing the id to PersonalLogic.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;

import java.util.HashMap;

public class PushListCursorAdapter extends CursorAdapter implements View.OnTouchListener , GestureDetector.OnGestureListener {
	/**
	 * Expanded state per pushId, flipped at the end of each expand or collapse animation; a
	 * missing key counts as collapsed, so bindView can redraw a recycled row in the right state.
	 */
	private HashMap<String, Boolean> isExpand_list= new HashMap<String, Boolean>();
	private GestureDetector detector;
	/**
	 * Row most recently passed to onTouch; onScroll and onSingleTapUp read its ViewHolder tag, so
	 * they rely on onTouch having run first for the same gesture.
	 */
	private LinearLayout touchView;
	/**
	 * pushId of the row whose delete overlay is open, or null; bindView compares against it so the
	 * overlay follows the message rather than the recycled view.
	 */
	private String waitDeletePushId;
	private long RcvdTime;
	private Activity acticity;
	private Handler mHandler;
	public PushListCursorAdapter(Activity act,Cursor c, int flags) {
		super(act, c, flags);
		// One detector serves every row, with this adapter as listener, because onTouch feeds it
		// whichever row is being touched.
		detector  = new GestureDetector(act, this);
		this.acticity=act;
		this.mHandler=new Handler();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder viewHolder=new ViewHolder();
		View v=LayoutInflater.from(context).inflate(R.layout.view_notify_push_list_msg, parent, false);
		// The inflated layout holds two variants, and only the child layout is used by this
		// adapter.
		v.findViewById(R.id.push_list_Layout).setVisibility(View.GONE);
		v.findViewById(R.id.push_child_Layout).setVisibility(View.VISIBLE);
		// Every row routes touches to onTouch, which casts the row to LinearLayout, so the layout
		// root must be one.
		v.setOnTouchListener(this);
		
		viewHolder.pushChildLayout=(LinearLayout)v.findViewById(R.id.push_child_Layout);
		
		viewHolder.pushImg=(ImageView)v.findViewById(R.id.push_img);
		viewHolder.pushTitleTV=(TextView)v.findViewById(R.id.push_list_title_tv);
		viewHolder.pushTimeTV=(TextView)v.findViewById(R.id.push_list_time_tv);
		viewHolder.pushContentImg=(ImageView)v.findViewById(R.id.push_list_expend_content);
		
		viewHolder.pushContentTV=(TextView)v.findViewById(R.id.push_list_content);
		viewHolder.contentli=(LinearLayout)v.findViewById(R.id.push_list_content_li);
		viewHolder.delete_Btn = (Button) v.findViewById (R.id.delete_Btn);
		viewHolder.delete_Layout = (FrameLayout) v.findViewById (R.id.delete_Layout);
		
		v.setTag(viewHolder);
		
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder also stores pushId, title and isRead so that gesture callbacks, which only
		// get the touched view, can act on this row's message.
		final ViewHolder viewHolder=(ViewHolder) view.getTag();
		
		final String pushId=cursor.getString(cursor.getColumnIndexOrThrow("pushId"));
		final String title=cursor.getString(cursor.getColumnIndexOrThrow("title"));
		final int isRead=cursor.getInt(cursor.getColumnIndexOrThrow("isread"));
		String time=cursor.getString(cursor.getColumnIndexOrThrow("push_time"));
		final String data=cursor.getString(cursor.getColumnIndexOrThrow("data"));
		String content=cursor.getString(cursor.getColumnIndexOrThrow("content"));
		this.RcvdTime=cursor.getLong(cursor.getColumnIndexOrThrow("receive_time"));
		
		viewHolder.pushId=pushId;
		viewHolder.title=title;
		viewHolder.isRead=isRead;
		
		// pushId from the cursor must not be null here, since equals is called on it; a null
		// waitDeletePushId simply hides the overlay.
		if (pushId.equals(waitDeletePushId))
			viewHolder.delete_Layout.setVisibility(View.VISIBLE);
		else
			viewHolder.delete_Layout.setVisibility(View.GONE);

		
		// The click uses the field waitDeletePushId as it is at click time, not this row's pushId,
		// and then clears it so no rebound row shows the overlay.
		viewHolder.delete_Btn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				viewHolder.delete_Layout.setVisibility (View.GONE);
				if(waitDeletePushId != null){
					deletePush(waitDeletePushId);
				}
				waitDeletePushId = null;
			}
		});
		
		
		long pushtime=0;
		viewHolder.pushContentImg.setVisibility(View.GONE);
		try {  
			// push_time is stored in seconds and converted to milliseconds, e.g. "120" becomes
			// 120000; a null or non-numeric value leaves 0, which shows an empty time.
			pushtime=Long.parseLong(time)*1000;
		} catch (NumberFormatException e) {  
		   e.printStackTrace();
		}  
		
		viewHolder.pushTitleTV.setText(title);
		if(pushtime!=0){
			viewHolder.pushTimeTV.setText(StringUtil.getStrTime(pushtime, "yyyy-MM-dd ahh:mm"));
		}else{
			viewHolder.pushTimeTV.setText("");
		}
		
		// Clearing first keeps a recycled row from keeping the previous message's handler when the
		// new message has no data.
		viewHolder.contentli.setOnClickListener(null);
		if(data!=null && (data.contains("http://")||data.contains("hamibook://")))
		{
			
			viewHolder.contentli.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!SystemManager.checkNetWorkState(mContext))
						return;
					Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
					mContext.startActivity(i);
					
					// Disabling the content area for 1500 ms means repeated taps in that window
					// start no second activity; the catch keeps the delayed call quiet if
					// re-enabling throws.
					viewHolder.contentli.setEnabled(false);
					mHandler.postDelayed(new Runnable(){
						public void run() {
							try {
								viewHolder.contentli.setEnabled(true);
							}catch (Exception e) {

							}
						}
							
					}, 1500);
					
				}
			});
		}
		else if(data!=null && !"".equals(data))
		{
			// Any other non-empty data is treated as a book id
			viewHolder.contentli.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!SystemManager.checkNetWorkState(mContext))
						return;
					String bookId = data;
					// The book path needs the hosting activity to implement OnFragmentAction;
					// otherwise only a toast is shown.
					if(acticity instanceof OnFragmentAction)
						BookLogic.getInstance().clickPushRentBook((OnFragmentAction)acticity ,bookId,null);	
					else
						Toast.makeText(acticity.getBaseContext(), "Activity Cast OnFragmentAction Error!", Toast.LENGTH_SHORT).show();
				}
			});
		}
		else{
			// With no data the row gets no click handler, and this toast appears each time such a
			// row is bound.
			Toast.makeText(this.acticity.getBaseContext(), "無任何訊息!", Toast.LENGTH_SHORT).show();
		}
			
		
		
		
		if(content!=null && !content.equals(""))
		{
			viewHolder.pushContentImg.setVisibility(View.VISIBLE);
			viewHolder.pushContentTV.setText(content);
		}else{
			viewHolder.pushContentTV.setText("");
		}
		
		if(isRead == 1){
			showReadState(viewHolder);
		} else {
			showUnReadState(viewHolder);
		}
		
		
		// Restores the expanded or collapsed state saved by onSingleTapUp, with the matching
		// arrow.
		if(isExpand_list.containsKey(pushId)&&isExpand_list.get(pushId))
		{
			viewHolder.contentli.setVisibility(View.VISIBLE);
			viewHolder.pushContentImg.setBackgroundResource(R.drawable.arrow_listup);
		}else{
			viewHolder.contentli.setVisibility(View.GONE);
			viewHolder.pushContentImg.setBackgroundResource(R.drawable.arrow_listdn);
		}
		
		viewHolder.pushContentImg.setVisibility(View.VISIBLE);
	}
	
	

	
	
	private void showUnReadState(ViewHolder viewHolder) {
		viewHolder.pushImg.setBackgroundResource(R.drawable.icon_letter);
		viewHolder.pushChildLayout.setBackgroundColor(Color.parseColor("#dfdfdf"));
		viewHolder.pushTitleTV.setTextColor(Color.parseColor("#575a60"));
	}

	private void showReadState(ViewHolder viewHolder) {
		viewHolder.pushImg.setBackgroundResource(R.drawable.icon_letter_o);
		viewHolder.pushChildLayout.setBackgroundColor(Color.parseColor("#dfdfdf"));
		// Same background as the unread state; the 0x80 alpha prefix draws the title at about half
		// opacity, and the other letter icon marks the row read.
		viewHolder.pushTitleTV.setTextColor(Color.parseColor("#80575a60"));
	}
	
	
	
	
/**
 * Only shows a confirmation dialog; deleting goes through PersonalLogic, and this adapter does not
 * change its cursor itself.
 */
public void deletePush (final String pushId) {
		
		AlertDialog.Builder mDialog = new  AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog));
		mDialog.setMessage(mContext.getString( R.string.kbook_alert) + "\n\n"+"是否刪除所選擇的訊息?");

		mDialog.setPositiveButton("否", null);
		// The negative button is the one that deletes; the positive button has no listener and
		// only closes the dialog.
		mDialog.setNegativeButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PersonalLogic.getInstance().deletePushMessage ( pushId);
			}
		});
		mDialog.show();

	}
	
	private class ViewHolder {
		LinearLayout pushChildLayout;
		
		ImageView pushImg;
		TextView pushTitleTV;
		TextView pushTimeTV;
		ImageView pushContentImg;
		
		TextView pushContentTV;
		LinearLayout contentli;
		String pushId;
		FrameLayout delete_Layout;
		String title;
		Button delete_Btn;
		int isRead;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching a different row closes the delete overlay left open on the previous row before
		// the new row is tracked.
		if(touchView!=null && v!=touchView){
			ViewHolder viewHolder=(ViewHolder)touchView.getTag();
			
			// Touching another item hides the delete button of the previous one
			viewHolder.delete_Layout.setVisibility(View.GONE);
			waitDeletePushId = null;
		}
		touchView=(LinearLayout)v;
		detector.onTouchEvent(event);
		// Returning true consumes the down event, which lets the row receive the later move and up
		// events the detector needs for scrolls and taps.
		return true;
	}

	
	/**
	 * Animates the content area's layout height between 0 and its natural height over a set
	 * duration, picking the direction from the view's visibility when constructed.
	 */
	private class ExpandAnimation extends Animation {
	        private View mAnimatedView,mAnimatedView2;
	        private int tagetHeight;
	        private boolean isExpend;

	        public ExpandAnimation(View animatedView,View animatedView2, int duration,  boolean wasEndedAlready) {

	                mAnimatedView = animatedView;
	                mAnimatedView2=animatedView2;
	                // Visible means collapse from the current measured height; hidden means
	                // measure at the parent's exact width with unbounded height to get the natural
	                // height, then start at height 0 and make the view visible.
	                if (mAnimatedView.getVisibility()==View.VISIBLE){
	                        tagetHeight = mAnimatedView.getMeasuredHeight();
	                        isExpend=false;
	                }
	                else
	                {
	                        mAnimatedView.measure(View.MeasureSpec.makeMeasureSpec(((View) mAnimatedView.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	                        tagetHeight = mAnimatedView.getMeasuredHeight();
	                	mAnimatedView.getLayoutParams().height = 0;
	                        mAnimatedView.setVisibility(View.VISIBLE);
	                        isExpend=true;
	                }

	                setDuration(duration);
	          

	        }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {

	                super.applyTransformation(interpolatedTime, t);

	                if(isExpend){
	                        // With tagetHeight 200, at interpolatedTime 0.25 the expanding height
	                        // is 50 and the collapsing height is 150; the final expand frame
	                        // switches to WRAP_CONTENT so later content changes can resize the
	                        // view.
	                        mAnimatedView.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (tagetHeight * interpolatedTime);
	                        mAnimatedView.requestLayout();
	                        if(interpolatedTime == 1){
	                                mAnimatedView2.setBackgroundResource(R.drawable.arrow_listup);
	                        }
	                }else{
	                        if(interpolatedTime == 1){
	                                mAnimatedView2.setBackgroundResource(R.drawable.arrow_listdn);
	                                // When collapsing, the last frame hides the view instead of
	                                // leaving it at height 0; the layout height is restored to
	                                // wrap_content so a reused row can be shown expanded again.
	                                mAnimatedView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	                                mAnimatedView.setVisibility(View.GONE);
	                        }else{
	                                mAnimatedView.getLayoutParams().height = tagetHeight - (int) (tagetHeight * interpolatedTime);
	                                mAnimatedView.requestLayout();
	                        }
	                                
	                }

	        }

	        @Override
	        public boolean willChangeBounds() {
	                // Returning true tells the framework this animation changes the view's size,
	                // so layout is redone while it runs.
	                return true;
	        }

	}


	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}


	@Override
	public void onLongPress(MotionEvent e) {
		
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		
		// distanceX is the previous x minus the current x, so a value below -35 means the finger
		// moved right by more than 35 pixels since the last scroll event.
		if (distanceX < -35) {

			ViewHolder viewHolder=(ViewHolder)touchView.getTag();

			// Swiping right reveals the delete button
			if (viewHolder.delete_Layout.getVisibility () != View.VISIBLE) {
				waitDeletePushId = viewHolder.pushId;
				viewHolder.delete_Layout.setVisibility(View.VISIBLE);
			}

		} 

	return true;
	}


	@Override
	public void onShowPress(MotionEvent e) {
		
	}


	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// Values are copied before the animation so its listener uses this row's message even if
		// touchView changes meanwhile.
		final ViewHolder viewHolder=(ViewHolder)touchView.getTag();
		final String pushId = viewHolder.pushId;
		final String title = viewHolder.title;
		final int isRead = viewHolder.isRead;
		
		//如果顯示在右方 而且刪除是顯示的狀態，則取消刪除
		if(viewHolder != null && viewHolder.delete_Layout.getVisibility()==View.VISIBLE){
			viewHolder.delete_Layout.setVisibility(View.GONE);
			waitDeletePushId = null;
		}else {
			
			ExpandAnimation ea=new ExpandAnimation(viewHolder.contentli,viewHolder.pushContentImg,600,true);
			ea.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationStart(Animation animation) {
			    		// The row is drawn as read as soon as the animation starts; the stored
			    		// read time is updated only at the end, and only for a message that was
			    		// unread when tapped.
			    		showReadState(viewHolder);
			    }
			    public void onAnimationRepeat(Animation animation) {
			    }
			    public void onAnimationEnd(Animation animation) {
					// Flipping here, after the animation, keeps isExpand_list in step with what
					// the row shows, since bindView reads it when the row is redrawn.
					if(isExpand_list.containsKey(pushId) && isExpand_list.get(pushId))
					{
						isExpand_list.put(pushId, false);
					} else {
						isExpand_list.put(pushId, true);
					}					
					if(isRead != 1)
						PersonalLogic.getInstance().updataPushMessageReadTime(title, pushId);
			    }
			});
			
			viewHolder.contentli.startAnimation(ea);
		}
		return true;
	}
	
}
