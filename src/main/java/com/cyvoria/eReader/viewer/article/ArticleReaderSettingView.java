/*
 * Builds the article reader's settings panel: it inflates a layout of buttons for text size, three
 * margin presets and day/night mode, and forwards each tap to an ArticleReaderSettingListener.
 * After each tap it redraws the buttons from the current user's stored article setting. The
 * brightness buttons are handled here instead, stepping a local value by 20 and applying it to the
 * host window. The panel is built only by init, which only the two-argument constructor calls, so
 * that is the constructor that wires the listener and fills the view.
 */
package com.cyvoria.eReader.viewer.article;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;

public class ArticleReaderSettingView extends RelativeLayout{
	Context mContext;

	private RelativeLayout mSettingView;
	private LayoutInflater mInflater;
	private ArticleReaderSettingListener mListener;
	private ImageButton mBrightnessDecreaseBtn;
	private ImageButton mBrightnessIncreaseBtn;
    /**
     * Brightness on the system 0-255 scale, seeded from the system setting in initBrightnessView
     * and then kept between 20 and 250 by the step buttons.
     */
    int mBrightness=0;

	
	/**
	 * Inflation constructor: it does not call init, so the panel stays empty and mListener stays
	 * null unless init is called later.
	 */
	public ArticleReaderSettingView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public ArticleReaderSettingView(Context context, ArticleReaderSettingListener li) {
		super(context);
		mContext = context;
		mListener = li;
		init();
	}
	
	public void init(){

		// One handler shared by all six setting buttons and dispatched on view id; each listener
		// call is guarded, so a null listener only skips the callback.
		OnClickListener btnListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				int id= v.getId();
				
				if(id == R.id.reader_setting_textsize_decrease){
					if(mListener != null)
						mListener.OnTextSizeDecrease();
				}else if(id == R.id.reader_setting_textsize_increase){
					if(mListener != null)
						mListener.OnTextSizeIncrease();
				}else if(id == R.id.setting_margin_1){
					if(mListener != null)
						mListener.OnSettingMargin1();
				}else if(id == R.id.setting_margin_2){
					if(mListener != null)
						mListener.OnSettingMargin2();
				}else if(id == R.id.setting_margin_3){
					if(mListener != null)
						mListener.OnSettingMargin3();
				}else if(id == R.id.setting_day_night_mode){
					if(mListener != null)
						mListener.OnSettingDayNight();
				}
				// Runs after every tap, even for an unmatched id, and re-reads the stored setting
				// rather than using which button was pressed, so the button states follow whatever
				// the listener saved.
				setEpubSettingData();
			}	
		};
		
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent, so layout attributes on the XML root are ignored; it is
		// attached to this view by addView at the end of init.
		mSettingView = (RelativeLayout) mInflater.inflate(R.layout.article_reader_setting, null);

		mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setOnClickListener(btnListener);
		mSettingView.findViewById(R.id.reader_setting_textsize_increase).setOnClickListener(btnListener);
		mSettingView.findViewById(R.id.setting_margin_1).setOnClickListener(btnListener);
		mSettingView.findViewById(R.id.setting_margin_2).setOnClickListener(btnListener);
		mSettingView.findViewById(R.id.setting_margin_3).setOnClickListener(btnListener);
		mSettingView.findViewById(R.id.setting_day_night_mode).setOnClickListener(btnListener);
		
		// Called once here so the panel opens already showing the stored margin, text size and
		// day/night state.
		setEpubSettingData();
		initBrightnessView();
		addView(mSettingView);
	}


    private void initBrightnessView(){
        mBrightnessDecreaseBtn = (ImageButton)mSettingView.findViewById(R.id.reader_setting_brightness_decrease);
        mBrightnessIncreaseBtn = (ImageButton)mSettingView.findViewById(R.id.reader_setting_brightness_increase);
  
        mBrightnessDecreaseBtn.setOnClickListener(mBrightnessDecreaseClick);
        mBrightnessIncreaseBtn.setOnClickListener(mBrightnessIncreaseClick);
        
        // Falls back to 0 if the system has no brightness value, in which case the first increase
        // tap gives 20.
        mBrightness=0;

        try {
            mBrightness = Settings.System.getInt(mContext.getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
  
    }
    
    protected OnClickListener mBrightnessDecreaseClick=new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Steps down by 20 and clamps at 20, e.g. 30 becomes 10 and is raised to 20 with the
            // decrease drawable greyed; above the floor the increase button gets its normal
            // drawable back.
            mBrightness-=20;

            if(mBrightness < 20){
                mBrightness=20;
                mBrightnessDecreaseBtn.setBackgroundResource(R.drawable.btn_minus_disable);
            }else{
                mBrightnessIncreaseBtn.setBackgroundResource(R.drawable.btn_plus);
            }
            setScreenBrightness(mBrightness);
            
        }
    };
    protected OnClickListener mBrightnessIncreaseClick=new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Steps up by 20 and clamps at 250, e.g. 240 becomes 260 and is lowered to 250 with
            // the increase drawable greyed; below the ceiling the decrease button gets its normal
            // drawable back.
            mBrightness+=20;
            
            if(mBrightness>250){
                mBrightness=250;
                mBrightnessIncreaseBtn.setBackgroundResource(R.drawable.btn_plus_disable);
            }else{
                mBrightnessDecreaseBtn.setBackgroundResource(R.drawable.btn_minus);
            }
            setScreenBrightness(mBrightness);
        }
    };
    
    /**
     * Writes brightness mode 0 to the system setting when the app may write it, then sets
     * brightness for this window only. mContext must be an Activity or the casts throw.
     */
    private void setScreenBrightness( int value ) {
        float f = 0;
        // Skipped when the app may not write system settings; the window brightness below is
        // applied either way.
        if (Settings.System.canWrite(mContext)) {
            Settings.System.putInt(
                    mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    0
                    );
        }
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
        // The float cast comes before the division so the ratio is not truncated to 0; 100 gives
        // about 0.39 and 250 about 0.98 of full window brightness.
        f = (float) value / 255 ;
        lp.screenBrightness = f;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }
	
	public void setEpubSettingData(){
		// Reads the setting for the current user; when it is null nothing changes and the buttons
		// keep their previous look.
		BookSetting settingdata = CollectArticleLogic.getInstance().getArticleSetting(SystemManager.getInstance().getCurrentUser());
		
		if(settingdata != null){
			// The active margin preset gets its "over" drawable and is disabled so it cannot be
			// picked again; margin 5 maps to the second button, 10 to the third, and any other
			// value to the first.
			if(settingdata.getMargin() == 5){
				mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2over);
				mSettingView.findViewById(R.id.setting_margin_2).setEnabled(false);
				mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1);
				mSettingView.findViewById(R.id.setting_margin_1).setEnabled(true);
				mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3);
				mSettingView.findViewById(R.id.setting_margin_3).setEnabled(true);
			}else if(settingdata.getMargin() == 10){
				mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3over);
				mSettingView.findViewById(R.id.setting_margin_3).setEnabled(false);
				mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1);
				mSettingView.findViewById(R.id.setting_margin_1).setEnabled(true);
				mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2);
				mSettingView.findViewById(R.id.setting_margin_2).setEnabled(true);
			}else{
				mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1over);
				mSettingView.findViewById(R.id.setting_margin_1).setEnabled(false);
				mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2);
				mSettingView.findViewById(R.id.setting_margin_2).setEnabled(true);
				mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3);
				mSettingView.findViewById(R.id.setting_margin_3).setEnabled(true);
			}
			
			// Level 1 disables decrease and level 5 disables increase, so font levels are treated
			// as running from 1 to 5; any other level leaves both buttons enabled.
			if(settingdata.getFontLevel() == 1){
				mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus_disable);
				mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(false);
				mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus);
				mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(true);
			}else if(settingdata.getFontLevel() == 5){
				mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus_disable);
				mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(false);
				mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus);
				mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(true);
			}else{
				mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus);
				mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(true);
				mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus);
				mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(true);
			}
			
			// A null font color, or any string other than exactly "#000000", picks the other
			// day/night drawable.
			if(settingdata.getFontColor() != null && settingdata.getFontColor().equals("#000000")){
				mSettingView.findViewById(R.id.setting_day_night_mode).setBackgroundResource(R.drawable.setting_daynight);
			}else{
				mSettingView.findViewById(R.id.setting_day_night_mode).setBackgroundResource(R.drawable.setting_daynight_bl);
			}
		}
	}
	
	/**
	 * Callbacks for the six setting buttons, each called from the shared click handler before the
	 * panel is refreshed.
	 */
	public interface ArticleReaderSettingListener{
		public void OnTextSizeIncrease();
		public void OnTextSizeDecrease();
		public void OnSettingMargin1();
		public void OnSettingMargin2();
		public void OnSettingMargin3();
		public void OnSettingDayNight();
	}
}
