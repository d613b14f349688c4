/*
 * Shows a frame animation while an article loads and, once the host calls setLoadingStatus(true),
 * swaps it for a failure panel with back and reload buttons. Both button clicks are forwarded to
 * an ArticleLoadingListener given through setListener. onCreateView wires the views, onViewCreated
 * starts the animation and onDetach stops it. When the host calls onBackPressed, it reads
 * ARTICLE_ID, BOOK_ID and USER_ID from the arguments, removes the collected article and cancels
 * that book's download.
 */
package com.cyvoria.eReader.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;

public class ArticleLoadingFragment extends BaseFragment
{
	/**
	 * Callbacks the host implements; while no listener is set, clicks on either button are
	 * ignored.
	 */
	public interface ArticleLoadingListener
	{
		public void onClickBackBtn();
		
		public void onClickReloadBtn();
	}
	
	private View         mRootView;
	private ImageView    mIvLoadingView;
	private LinearLayout mLoadingFailView;
	private ImageView    mIvBackBtn;
	private Button       mBtnReload;
	private ArticleLoadingListener mListener;
	
	//==============================================================================
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView (inflater, container, savedInstanceState);
		
		mRootView = inflater.inflate (R.layout.article_loading_layout, null);
		
		mIvLoadingView  = (ImageView) mRootView.findViewById (R.id.iv_article_loading_animation);
		// The background is assigned here so that onViewCreated can cast it to AnimationDrawable
		// and start it; a drawable of another type would make that cast throw.
		mIvLoadingView.setBackgroundResource (R.drawable.article_loading_animation_v5);
		
		mLoadingFailView = (LinearLayout) mRootView.findViewById (R.id.ll_article_loading_fail);
		
		mIvBackBtn  = (ImageView) mRootView.findViewById (R.id.iv_article_loading_back_btn);
		mIvBackBtn.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				if (mListener != null) {
					mListener.onClickBackBtn ();
				}
			}
		});
		
		mBtnReload  = (Button) mRootView.findViewById (R.id.btn_article_reload);
		mBtnReload.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				if (mListener != null) {
					mListener.onClickReloadBtn ();
				}
			}
		});
		
		
		// Consuming every touch keeps taps from reaching views beneath this screen.
		mRootView.setOnTouchListener (new View.OnTouchListener ()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				return true;
			}
		});
		
		return (mRootView);
	}
	
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated (view, savedInstanceState);
		
		// Started only after onCreateView has set the background.
		AnimationDrawable anim = (AnimationDrawable) mIvLoadingView.getBackground ();
		anim.start ();
	}
	
	
	//==============================================================================
	
	public void setListener (ArticleLoadingListener listener) 
	{
		mListener = listener;
	}
	
	
	/**
	 * true hides the animation and shows the failure panel; false does the reverse. Both fields
	 * are set in onCreateView, so this must not be called before the view exists.
	 */
	public void setLoadingStatus (boolean isFail)
	{
		if (isFail) {
			mIvLoadingView.setVisibility (View.GONE);
			mLoadingFailView.setVisibility (View.VISIBLE);
		}
		else {
			mIvLoadingView.setVisibility (View.VISIBLE);
			mLoadingFailView.setVisibility (View.GONE);
		}
	}
	
	
	@Override
	public void onDetach ()
	{
		// Stopping the animation and clearing the drawable's callback detaches the drawable from
		// the ImageView; any exception is only printed, so super.onDetach still runs.
		try {
			AnimationDrawable anim = (AnimationDrawable) mIvLoadingView.getBackground ();
			anim.stop ();
			mIvLoadingView.getBackground ().setCallback (null);
		}
		catch (Exception exception) {
			exception.printStackTrace ();
		}
		
		super.onDetach ();
	}
	
	
	public void onBackPressed ()
	{
		Bundle args = getArguments ();
		String articleKey = args.getString ("ARTICLE_ID");
		String bookKey = args.getString ("BOOK_ID");
		String userKey = args.getString ("USER_ID");
		
		// Acts only when all three keys are present and non-empty; otherwise nothing is removed or
		// cancelled.
		if ((bookKey != null) && (bookKey.length () > 0) && 
				(articleKey != null) && (articleKey.length () > 0) && 
				(userKey != null) && (userKey.length () > 0)) {
			CollectArticleLogic.getInstance ().removeCollerctArticle (bookKey, articleKey, 1, null, null);
			DownloadLogic.getInstance ().cancelDownload (bookKey, userKey);
		}
	}
}
