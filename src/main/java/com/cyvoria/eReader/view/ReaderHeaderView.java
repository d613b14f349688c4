/*
 * Runs the reader's top action bar: it inflates the bar layout and passes taps from seven buttons
 * through one handler to a ReaderHeaderViewOnClickListener as CLICK_* codes. The track-or-buy
 * button reports CLICK_TRACK_OR_BUY only after setReaderBuyOrTruckStatus(TRUCK) has set isMonthly;
 * before that it opens the book store through SystemManager. The other setters change the
 * visibility or background of buttons depending on import state, purchase status, publish state
 * and classical-document mode. Call order matters: once setIsImportBook(true) has run,
 * setReaderBuyOrTruckStatus does nothing.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * 
 * 阅读界面标签栏菜单信息处理
 *
 */
public class ReaderHeaderView extends RelativeLayout implements View.OnClickListener {

	//点击的状态
	public static final int CLICK_BACK = 0;
	/**
	 * Values passed as clickType to ReaderHeaderViewOnClickListener.onClick.
	 */
	public static final int CLICK_TRACK_OR_BUY = 1;
	public static final int CLICK_MENU = 2;
	public static final int CLICK_REPORT = 3;
	public static final int CLICK_SETTING = 4;
	public static final int CLICK_FORMAT = 5;
	public static final int CLICK_FB_SHARE = 6;
	
	/**
	 * These match the numbers tested in setPublishImage: 0, 1 and anything else.
	 */
	public static final int PUBLISH_UNTRACK = 0;
	public static final int PUBLISH_TRACKED = 1;
	public static final int PUBLISH_BUY = 2;
	
	private RelativeLayout mBarView;
	private LayoutInflater mInflater;
	private View reader_actionbar_layout_seek;
	private View trackOrBuyBtn;
	private View backBtn;
	private View menuBtn;
	private View reportBtn;
	private View settingBtn;
	private View formatBtn;
	private View fbShareBtn;
	
	/**
	 * Set to true only by the TRUCK status and never set back to false in this class.
	 */
	private boolean isMonthly;//判断是否是包月用户
	
	private boolean isImport; // 是否是文本导入书籍
	private boolean isTrialBook;//是否是试读书籍
	/**
	 * While true, setPublishImage returns without touching the button.
	 */
	private boolean isTrail;//是否是试读
	
	Context mContext;//上下文对象

	private ReaderHeaderViewOnClickListener listener;//状态设置监听

	public ReaderHeaderView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ReaderHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ReaderHeaderView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * 设置界面布局
	 */
	private void init(){
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBarView = (RelativeLayout) mInflater.inflate(R.layout.reader_actionbar, null);
		// The bar is added before the lookups because findViewById on this view searches its
		// children.
		addView(mBarView);
		
		reader_actionbar_layout_seek = findViewById(R.id.reader_actionbar_layout_seek);
		backBtn = findViewById(R.id.reader_actionbar_back);
		trackOrBuyBtn = findViewById(R.id.reader_actionbar_publish);
		menuBtn = findViewById(R.id.reader_actionbar_menu);
		reportBtn = findViewById(R.id.reader_actionbar_report);
		settingBtn = findViewById(R.id.reader_actionbar_setting);
		formatBtn = findViewById(R.id.reader_actionbar_download_format);
		fbShareBtn = findViewById(R.id.reader_actionbar_fb_share);
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a listener every tap is ignored, including the store navigation of the
				// track-or-buy button.
				if(ReaderHeaderView.this.listener != null){
					if(v == backBtn){
						ReaderHeaderView.this.listener.onClick(CLICK_BACK,v);
					}else if(v == trackOrBuyBtn){

						// Until the TRUCK status has been seen, a tap on this button goes to the
						// book store instead of the listener.
						if (isMonthly) {
							ReaderHeaderView.this.listener.onClick(CLICK_TRACK_OR_BUY,v);
						
						} else {
							SystemManager.getInstance().gotoBookStore(mContext);
						}
						
					}else if(v == menuBtn){
						ReaderHeaderView.this.listener.onClick(CLICK_MENU,v);
					}else if(v == reportBtn){
						ReaderHeaderView.this.listener.onClick(CLICK_REPORT,v);
					}else if(v == settingBtn){
						ReaderHeaderView.this.listener.onClick(CLICK_SETTING,v);
					}else if(v== formatBtn){
						ReaderHeaderView.this.listener.onClick(CLICK_FORMAT,v);
					}else if(v==fbShareBtn){
						ReaderHeaderView.this.listener.onClick(CLICK_FB_SHARE,v);
					}
				}
			}
		};
		backBtn.setOnClickListener(listener);
		trackOrBuyBtn.setOnClickListener(listener);
		menuBtn.setOnClickListener(listener);
		reportBtn.setOnClickListener(listener);
		settingBtn.setOnClickListener(listener);
		formatBtn.setOnClickListener(listener);
		fbShareBtn.setOnClickListener(listener);
		// The share button starts hidden, and no method in this class makes it visible again.
		fbShareBtn.setVisibility(View.GONE);
	}
	
	/****
	 * 
	 * 设置跳转到指定页码的SeekBar显示状态
	 * 
	 * @param isShow
	 */
	public void displaySeekBar(boolean isShow) {
		reader_actionbar_layout_seek.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	//设置阅读标签的显示状态
	public void setPublishImage(int publish){
		// 0 gives the book selector unselected and 1 gives it selected; any other value, such as
		// PUBLISH_BUY (2), switches to the buy selector and keeps the previous selected state.
		if(isTrail){
			return;
		}
		if(publish == 0){
			trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_book_selector);
			trackOrBuyBtn.setSelected(false);
		}else if(publish == 1){
			trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_book_selector);
			trackOrBuyBtn.setSelected(true);
		}else{
			trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_buy_selector);
		}
	}
	
	/**
	 * 设置监听
	 */
	public  void setReaderHeaderViewOnClickListener(ReaderHeaderViewOnClickListener listener){
		this.listener = listener;
	}
	
	/***
	 * 点击事件监听接口
	 * 
	 *
	 */
	public interface ReaderHeaderViewOnClickListener{
		public void onClick(int clickType,View view);
	}

	@Override
	public void onClick(View v) {
		
	}

	/**
	 * 设置点击标签显示状态
	 * @param status
	 */
	public void setReaderBuyOrTruckStatus(BookLogic.ReaderBuyOrTruckStatus status) {
		// NONE hides the button, but BUY and TRUCK only change its background and do not make it
		// visible again.
		if (!isImport) {
			switch (status) {
			case NONE:
				trackOrBuyBtn.setVisibility(View.GONE);
				break;
			case BUY:
				trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_buy_selector);
				break;
			case TRUCK:
				trackOrBuyBtn.setBackgroundResource(R.drawable.toolbar_book_selector);
				// From now on, taps on this button go to the listener rather than the store.
				isMonthly=true;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 设置标签相关信息
	 * @param isImport
	 */
	public void setIsImportBook(boolean isImport) {
		this.isImport = isImport;

		// Passing false records the flag but does not show the hidden buttons again.
		if (isImport) {
			trackOrBuyBtn.setVisibility(View.GONE);
			fbShareBtn.setVisibility(View.GONE);
		}
	}
	/**
	 * 文言文文档时隐藏不需要的按钮
	 */
	public void isClassicalDocument(){
		// Back, setting and format buttons stay as they were; the seek bar and the other four
		// buttons are hidden.
		reader_actionbar_layout_seek.setVisibility(View.GONE);
		trackOrBuyBtn.setVisibility(View.GONE);
		
		reportBtn.setVisibility(View.GONE);
		menuBtn.setVisibility(View.GONE);
		fbShareBtn.setVisibility(View.GONE);
	}
	/**
	 * 显示下载格式按钮
	 */
	public void enableDownloadBtn(){
		formatBtn.setVisibility(View.VISIBLE);
	}
	
}
