/*
 * Builds one reader settings panel inside this RelativeLayout and forwards its button taps to
 * callers. init inflates one of four panel layouts chosen by an int code, wires its buttons, then
 * wires the shared brightness buttons and adds the panel as a child. The EPUB panels report taps
 * to a ReaderSettingListener and then re-read the current BookSetting from BookLogic to refresh
 * each button's icon and enabled state. The PDF panel reports taps to a SettingOnClickListener as
 * event codes. The brightness buttons step a local 0 to 255 level by 20 and apply it to the
 * hosting Activity's window.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * Every panel control is found through mSettingView, so init must have run before any setter or
 * refresh method here is called.
 */
public class ReaderSettingView extends RelativeLayout implements View.OnClickListener{
    /**
     * Codes accepted by the constructors and init. With any other value mSettingView stays null,
     * and initBrightnessView then dereferences it.
     */
    public static final int Epub2_Setting_Layout = 0;
    public static final int Epub3_Setting_Layout = 1;
    public static final int PDF_Setting_Layout = 2;
    public static final int NewEPub_Setting_Layout = 3;

    private LayoutInflater mInflater;
    private RelativeLayout mSettingView;
    /**
     * Defaults to 0, which equals Epub2_Setting_Layout, until init or setSettingLayout stores
     * another code.
     */
    int mSettingLayout = 0;
    /**
     * Brightness on the system 0 to 255 scale. It starts from the system setting, and the buttons
     * keep it between 20 and 250.
     */
    int mBrightness = 0;
    private ImageButton mBrightnessDecreaseBtn;
    private ImageButton mBrightnessIncreaseBtn;
    /**
     * Set only by the three-argument constructor. When it is null, taps on the EPUB panels still
     * refresh the icons but notify nobody.
     */
    ReaderSettingListener mListener;
    Context mContext;
    BookSetting mEpubSettingdata;

    private ImageButton restoreScaleView;
    private View lockRatioLayout;
    private TextView scaleRatioTv;
    private ImageButton settingDirection;

    /**
     * Lock state shown by the PDF lock button's background. setScaleRatioLock is its only writer.
     */
    private boolean isLockRatio = false;
    /**
     * Still false when the constructors call init, so the PDF direction button starts hidden until
     * isImportBook(true) is called.
     */
    private boolean isImportBook = false;
    private boolean isRightDirection = true;

    /**
     * Receives the CLICK_EVENT_* codes from the PDF panel. It is not used by the EPUB panels.
     */
    private SettingOnClickListener clickListener;

    /**
     * Event codes passed to SettingOnClickListener.onClick. One code for each PDF panel button.
     */
    public static final int CLICK_EVENT_RESTORE_RATIO = 0;
    public static final int CLICK_EVENT_LOCK_RATIO = 1;
    public static final int CLICK_EVENT_DIRECTION = 2;

    /**
     * Builds the panel immediately but without a ReaderSettingListener. EPUB button taps therefore
     * only refresh the icons.
     */
    public ReaderSettingView(Context context, int settingly) {
        super(context);

        mContext = context;
        init(settingly);
    }

    public ReaderSettingView(Context context, int settingly, ReaderSettingListener listener) {
        super(context);

        mContext = context;
        mListener = listener;

        init(settingly);
    }

    /**
     * Inflation constructor for XML use. It does not call init, so no panel exists and no listener
     * is set until init is called.
     */
    public ReaderSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    /**
     * Only stores the code. Nothing is re-inflated, and the next init call overwrites this value
     * with its own argument.
     */
    public void setSettingLayout(int settingly)
    {
        mSettingLayout = settingly;
    }

    /**
     * Inflates the panel for the given code, wires it, and adds it as a child. Each call adds
     * another child without removing an earlier one. The context must also be an Activity, because
     * the brightness buttons cast it.
     */
    public void init(int settingly)
    {
        mSettingLayout = settingly;

        // The inflater comes from the stored context, so the panel is themed by that context.
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mSettingLayout == PDF_Setting_Layout){
            // With a null root, the XML root's layout attributes are not applied. addView later
            // gives the panel RelativeLayout's default wrap-content parameters.
            mSettingView = (RelativeLayout) mInflater.inflate(R.layout.pdf_reader_setting, null);

            restoreScaleView = (ImageButton) mSettingView.findViewById(R.id.setting_restore_scale);
            lockRatioLayout = mSettingView.findViewById(R.id.setting_scale_layout);
            scaleRatioTv = (TextView) mSettingView.findViewById(R.id.setting_scale_text);
            settingDirection = (ImageButton) mSettingView.findViewById(R.id.setting_direction);

            // At this point isImportBook holds whatever was set before this call, which is false
            // on the constructor path.
            if (isImportBook) {
                settingDirection.setVisibility(View.VISIBLE);
            } else {
                settingDirection.setVisibility(View.GONE);
            }

            // One listener serves all three PDF buttons. It tells them apart by view identity,
            // because these references were captured from this panel.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == restoreScaleView) {
                        if (clickListener != null) {
                            clickListener.onClick(CLICK_EVENT_RESTORE_RATIO);
                        }
                    } else if (v == lockRatioLayout) {
                        // The lock state and icon are flipped before the callback, so the callback
                        // can read the new value through isScaleRatioLock().
                        setScaleRatioLock(!isLockRatio);
                        if (clickListener != null) {
                            clickListener.onClick(CLICK_EVENT_LOCK_RATIO);
                        }
                    } else if (v == settingDirection) {
                        if (clickListener != null) {
                            clickListener.onClick(CLICK_EVENT_DIRECTION);
                        }
                    }
                }
            };

            // Each PDF control is null-checked in case the layout lacks it. The direction button
            // is the exception: it was already dereferenced above.
            if (restoreScaleView != null) {
                restoreScaleView.setOnClickListener(listener);
            }

            if (lockRatioLayout != null) {
                // Applies the lock icon that matches the current field value. On a fresh view that
                // is the unlocked icon.
                setScaleRatioLock(isLockRatio);
                lockRatioLayout.setOnClickListener(listener);
            }

            if (settingDirection != null) {
                settingDirection.setOnClickListener(listener);
            }
        }
        else if (mSettingLayout == Epub2_Setting_Layout)
        {
            // Maps each tap to a ReaderSettingListener callback by view id. Ids with no branch
            // fall through to the refresh below.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewID = v.getId();
                    if(viewID == R.id.reader_setting_textsize_decrease){
                        if (mListener != null)
                            mListener.OnTextSizeDecrease();
                    }
                    else  if(viewID == (R.id.reader_setting_textsize_increase)){
                        if (mListener != null)
                            mListener.OnTextSizeIncrease();
                    }
                    else if (viewID == (R.id.setting_row_1)){
                        if (mListener != null)
                            mListener.OnSettingRow1();
                    }
                    else if (viewID == (R.id.setting_row_2)){
                        if (mListener != null)
                            mListener.OnSettingRow2();
                    }
                    else if (viewID == R.id.setting_row_3){
                        if (mListener != null)
                            mListener.OnSettingRow3();
                    }
                    else if (viewID == R.id.setting_margin_1){
                        if (mListener != null)
                            mListener.OnSettingMargin1();
                    }
                    else if (viewID == R.id.setting_margin_2){
                        if (mListener != null)
                            mListener.OnSettingMargin2();
                    }
                    else if (viewID == R.id.setting_margin_3){
                        if (mListener != null)
                            mListener.OnSettingMargin3();
                    }
                    else if (viewID == R.id.setting_day_night_mode){
                        if (mListener != null)
                            mListener.OnSettingDayNight();
                    }
                    else if (viewID == R.id.reader_setting_vertical_mode){
                        if (mListener != null)
                            mListener.OnVerticalMode();
                    }
                    // Runs after every tap. The icons then show whatever the listener has stored
                    // in BookLogic's setting by now, so the listener has to update it
                    // synchronously for the change to appear.
                    setEpubSettingData();
                }
            };

            mSettingView = (RelativeLayout) mInflater.inflate(R.layout.epub_reader_setting, null);

            mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setOnClickListener(listener);
            mSettingView.findViewById(R.id.reader_setting_textsize_increase).setOnClickListener(listener);

            mSettingView.findViewById(R.id.setting_row_1).setOnClickListener(listener);
            mSettingView.findViewById(R.id.setting_row_2).setOnClickListener(listener);
            mSettingView.findViewById(R.id.setting_row_3).setOnClickListener(listener);

            mSettingView.findViewById(R.id.setting_margin_1).setOnClickListener(listener);
            mSettingView.findViewById(R.id.setting_margin_2).setOnClickListener(listener);
            mSettingView.findViewById(R.id.setting_margin_3).setOnClickListener(listener);

            mSettingView.findViewById(R.id.setting_day_night_mode).setOnClickListener(listener);
            mSettingView.findViewById(R.id.reader_setting_vertical_mode).setOnClickListener(listener);

            // The vertical mode button is shown only on API 16 and later, and only when the model
            // string reported by SystemManager does not contain the literal checked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !SystemManager.getInstance().getModel().contains("Infinity")) {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setVisibility(View.VISIBLE);
            } else {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setVisibility(View.GONE);
            }

            // Syncs the margin, line height, font size, day/night and vertical icons with the
            // stored setting before the panel is first shown.
            setEpubSettingData();
        }
        else if (mSettingLayout == Epub3_Setting_Layout)
        {
            // This panel wires no buttons of its own. Only the brightness buttons, wired below,
            // respond, so this layout must contain them.
            mSettingView = (RelativeLayout) mInflater.inflate(R.layout.epub3_reader_setting, null);
        }
        else if (mSettingLayout == NewEPub_Setting_Layout){
            // Same dispatch as the Epub2 panel but without the row buttons, which this layout does
            // not wire.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewID = v.getId();
                    if(viewID == R.id.reader_setting_textsize_decrease){
                        if (mListener != null)
                            mListener.OnTextSizeDecrease();
                    }
                    else  if(viewID == (R.id.reader_setting_textsize_increase)){
                        if (mListener != null)
                            mListener.OnTextSizeIncrease();
                    }
                    else if (viewID == R.id.setting_margin_1){
                        if (mListener != null)
                            mListener.OnSettingMargin1();
                    }
                    else if (viewID == R.id.setting_margin_2){
                        if (mListener != null)
                            mListener.OnSettingMargin2();
                    }
                    else if (viewID == R.id.setting_margin_3){
                        if (mListener != null)
                            mListener.OnSettingMargin3();
                    }
                    else if (viewID == R.id.setting_day_night_mode){
                        if (mListener != null)
                            mListener.OnSettingDayNight();
                    }
                    else if (viewID == R.id.reader_setting_vertical_mode){
                        if (mListener != null)
                            mListener.OnVerticalMode();
                    }
                    // Refreshes through setNewEpubSettingData, which leaves the row buttons alone.
                    setNewEpubSettingData();
                }
            };

            mSettingView = (RelativeLayout) mInflater.inflate(R.layout.new_epub_setting_layout, null);

            mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setOnClickListener(listener);
            mSettingView.findViewById(R.id.reader_setting_textsize_increase).setOnClickListener(listener);

            mSettingView.findViewById(R.id.setting_margin_1).setOnClickListener(listener);
            mSettingView.findViewById(R.id.setting_margin_2).setOnClickListener(listener);
            mSettingView.findViewById(R.id.setting_margin_3).setOnClickListener(listener);

            mSettingView.findViewById(R.id.setting_day_night_mode).setOnClickListener(listener);
            mSettingView.findViewById(R.id.reader_setting_vertical_mode).setOnClickListener(listener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !SystemManager.getInstance().getModel().contains("Infinity")) {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setVisibility(View.VISIBLE);
            } else {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setVisibility(View.GONE);
            }
            //TODO:垂直模式先不放出来
            mSettingView.findViewById(R.id.reader_setting_vertical_mode).setVisibility(View.GONE);

            setNewEpubSettingData();
        }
        // Runs for every layout code. Each inflated layout must therefore contain both brightness
        // buttons, since their lookups are used unchecked.
        initBrightnessView();
        addView(mSettingView);
    }

    /**
     * Wires the brightness buttons and seeds mBrightness from the system setting. The window
     * brightness itself is not changed until a button is tapped.
     */
    private void initBrightnessView()
    {
        mBrightnessDecreaseBtn = (ImageButton)mSettingView.findViewById(R.id.reader_setting_brightness_decrease);
        mBrightnessIncreaseBtn = (ImageButton)mSettingView.findViewById(R.id.reader_setting_brightness_increase);

        mBrightnessDecreaseBtn.setOnClickListener(mBrightnessDecreaseClick);
        mBrightnessIncreaseBtn.setOnClickListener(mBrightnessIncreaseClick);

        mBrightness = 0;
        try {
            // SCREEN_BRIGHTNESS is read on the 0 to 255 scale. If it is missing, the exception is
            // logged and mBrightness stays 0, so the first increase gives 20.
            mBrightness = Settings.System.getInt(
                    mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Steps brightness down by 20 with a floor of 20. For example, 100 becomes 80, 60, 40, then
     * 20. A start of 35 becomes 15 and is raised to 20.
     */
    protected OnClickListener mBrightnessDecreaseClick = new OnClickListener() {

        public void onClick(View v) {
            mBrightness -= 20;
            if (mBrightness <= 20)
            {

                mBrightness = 20;
                // Only the icon is greyed, not the button. Further taps keep the level at 20 and
                // re-apply it.
                mBrightnessDecreaseBtn.setBackgroundResource(R.drawable.btn_minus_disable);
            }else{

                // Any step above the floor restores the plus icon, because the level is now below
                // the ceiling.
                mBrightnessIncreaseBtn.setBackgroundResource(R.drawable.btn_plus);
            }
            setScreenBrightness(mBrightness);

        }
    };

    /**
     * Steps brightness up by 20 with a ceiling of 250. For example, 200 becomes 220, then 240, and
     * 240 becomes 260, which is lowered to 250.
     */
    protected OnClickListener mBrightnessIncreaseClick = new OnClickListener(){

        public void onClick(View v) {
            mBrightness += 20;
            if (mBrightness >= 250)
            {

                mBrightness = 250;
                // As with the minus button, only the icon changes. Taps at 250 keep applying 250.
                mBrightnessIncreaseBtn.setBackgroundResource(R.drawable.btn_plus_disable);
            }else{

                mBrightnessDecreaseBtn.setBackgroundResource(R.drawable.btn_minus);
            }
            setScreenBrightness(mBrightness);
        }
    };

    /**
     * Writes 0 to SCREEN_BRIGHTNESS_MODE, which is manual mode, when the app may write it, and then
     * applies the level to this window only. The context must be an Activity or the cast fails. The
     * 0 to 255 value is scaled to the window's 0.0 to 1.0 range, so 120 becomes about 0.47 and 250
     * becomes about 0.98.
     */
    private void setScreenBrightness(int newBrightness)
    {
        if (Settings.System.canWrite(mContext)) {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        }
        WindowManager.LayoutParams params = ((Activity)mContext).getWindow().getAttributes();

        params.screenBrightness = newBrightness / 255.0f;

        ((Activity)mContext).getWindow().setAttributes(params);
    }
    public void onClick(View v) {

    }

    /**
     * Callbacks for the Epub2 and NewEPub panels. Each is called before the panel re-reads
     * BookLogic's setting to refresh its icons.
     */
    public interface ReaderSettingListener
    {
        void OnTextSizeDecrease();
        void OnTextSizeIncrease();
        /**
         * The three row callbacks come only from the Epub2 panel. The NewEPub panel never calls
         * them.
         */
        void OnSettingRow1();
        void OnSettingRow2();
        void OnSettingRow3();
        void OnSettingMargin1();
        void OnSettingMargin2();
        void OnSettingMargin3();
        void OnSettingDayNight();
        void OnVerticalMode();
    }


    /**
     * May be set before or after init, since the PDF listener reads this field at tap time.
     */
    public void setSettingOnClickListener(SettingOnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Touches settingDirection, which only the PDF branch of init assigns. It therefore needs init
     * with PDF_Setting_Layout to have run first.
     */
    public void isImportBook(boolean isImport) {
        this.isImportBook = isImport;
        if (isImportBook) {
            settingDirection.setVisibility(View.VISIBLE);
        } else {
            settingDirection.setVisibility(View.GONE);
        }
    }

    /**
     * Also needs the PDF panel. true shows the left_phone background and false shows right_phone.
     */
    public void isRightDirection(boolean isright) {
        this.isRightDirection = isright;
        if (isRightDirection) {
            settingDirection.setBackgroundResource(R.drawable.left_phone);
        } else {
            settingDirection.setBackgroundResource(R.drawable.right_phone);
        }
    }

    /**
     * Shows the ratio as a whole percentage, truncated by the int cast. For example, 1.25 shows
     * "125%" and 0.999 shows "99%". Without the PDF panel nothing happens.
     */
    public void setScaleRatioText(float scaleRatio) {
        if (scaleRatioTv != null) {
            int ratio100 = (int)(scaleRatio*100);
            String ratioStr = String.format("%d%%", ratio100);
            scaleRatioTv.setText(ratioStr);
        }
    }

    /**
     * Stores the state even when there is no lock button, so isScaleRatioLock stays accurate on
     * every layout.
     */
    public void setScaleRatioLock(boolean isLock) {
        this.isLockRatio = isLock;
        if (lockRatioLayout != null) {
            lockRatioLayout.setBackgroundResource(isLockRatio ? R.drawable.setting_lock : R.drawable.setting_unlock);
        }
    }

    public boolean isScaleRatioLock() {
        return isLockRatio;
    }

    /**
     * Reads the current BookSetting from BookLogic and marks the active choice in each group. The
     * active button gets its "over" drawable and is disabled, while the others get normal
     * drawables and are enabled. With no setting, nothing changes.
     */
    public void setEpubSettingData() {
        BookSetting epubSettingdata = BookLogic.getInstance().getBookSetting();
        if (epubSettingdata != null) {
            // Margin 5 selects button 2 and margin 10 selects button 3. Every other value, such as
            // 0 or 8, selects button 1.
            if (epubSettingdata.getMargin() == 5) {
                mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2over);
                mSettingView.findViewById(R.id.setting_margin_2).setEnabled(false);
                mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1);
                mSettingView.findViewById(R.id.setting_margin_1).setEnabled(true);
                mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3);
                mSettingView.findViewById(R.id.setting_margin_3).setEnabled(true);
            } else if (epubSettingdata.getMargin() == 10) {
                mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3over);
                mSettingView.findViewById(R.id.setting_margin_3).setEnabled(false);
                mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1);
                mSettingView.findViewById(R.id.setting_margin_1).setEnabled(true);
                mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2);
                mSettingView.findViewById(R.id.setting_margin_2).setEnabled(true);
            } else {
                mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1over);
                mSettingView.findViewById(R.id.setting_margin_1).setEnabled(false);
                mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2);
                mSettingView.findViewById(R.id.setting_margin_2).setEnabled(true);
                mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3);
                mSettingView.findViewById(R.id.setting_margin_3).setEnabled(true);
            }

            // Line height is matched exactly as a float: 1.2f selects row 2 and 1.4f selects row
            // 3. Anything else, including a near value such as 1.3f, selects row 1.
            if (epubSettingdata.getLineHeight() == 1.2f) {
                mSettingView.findViewById(R.id.setting_row_2).setBackgroundResource(R.drawable.setting_row_2over);
                mSettingView.findViewById(R.id.setting_row_2).setEnabled(false);
                mSettingView.findViewById(R.id.setting_row_1).setBackgroundResource(R.drawable.setting_row_1);
                mSettingView.findViewById(R.id.setting_row_1).setEnabled(true);
                mSettingView.findViewById(R.id.setting_row_3).setBackgroundResource(R.drawable.setting_row_3);
                mSettingView.findViewById(R.id.setting_row_3).setEnabled(true);
            } else if (epubSettingdata.getLineHeight() == 1.4f) {
                mSettingView.findViewById(R.id.setting_row_3).setBackgroundResource(R.drawable.setting_row_3over);
                mSettingView.findViewById(R.id.setting_row_3).setEnabled(false);
                mSettingView.findViewById(R.id.setting_row_1).setBackgroundResource(R.drawable.setting_row_1);
                mSettingView.findViewById(R.id.setting_row_1).setEnabled(true);
                mSettingView.findViewById(R.id.setting_row_2).setBackgroundResource(R.drawable.setting_row_2);
                mSettingView.findViewById(R.id.setting_row_2).setEnabled(true);
            } else {
                mSettingView.findViewById(R.id.setting_row_1).setBackgroundResource(R.drawable.setting_row_1over);
                mSettingView.findViewById(R.id.setting_row_1).setEnabled(false);
                mSettingView.findViewById(R.id.setting_row_2).setBackgroundResource(R.drawable.setting_row_2);
                mSettingView.findViewById(R.id.setting_row_2).setEnabled(true);
                mSettingView.findViewById(R.id.setting_row_3).setBackgroundResource(R.drawable.setting_row_3);
                mSettingView.findViewById(R.id.setting_row_3).setEnabled(true);
            }

            // The font level is an index into BookLogic's size list. Level 0 disables minus and
            // the last index disables plus. For example, with five sizes, level 4 disables plus,
            // and levels 1 to 3 enable both.
            int[] fontSizeList = BookLogic.getInstance().getFontSizeList();
            if (epubSettingdata.getFontLevel() == 0) {
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus_disable);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(false);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(true);
            } else if (epubSettingdata.getFontLevel() == fontSizeList.length - 1) {
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus_disable);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(false);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(true);
            } else {
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(true);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(true);
            }

            // Only a font colour of exactly "#000000" shows the setting_daynight icon. A null or
            // any other colour shows setting_daynight_bl.
            if (epubSettingdata.getFontColor() != null && epubSettingdata.getFontColor().equals("#000000")) {
                mSettingView.findViewById(R.id.setting_day_night_mode).setBackgroundResource(R.drawable.setting_daynight);
            } else {
                mSettingView.findViewById(R.id.setting_day_night_mode).setBackgroundResource(R.drawable.setting_daynight_bl);
            }
            
            // The icon shows the mode the button switches to: horizontal while the setting is
            // vertical, vertical otherwise.
            if (epubSettingdata.isVertical()) {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setBackgroundResource(R.drawable.setting_horizontal);
            } else {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setBackgroundResource(R.drawable.setting_vertical);
            }

        }
    }

    /**
     * Same refresh as setEpubSettingData minus the line-height group, since the NewEPub panel has
     * no row buttons. The margin and font-size mappings are the same.
     */
    public void setNewEpubSettingData() {
        BookSetting epubSettingdata = BookLogic.getInstance().getBookSetting();
        if (epubSettingdata != null) {
            // Uses the same margin mapping: 5 selects button 2, 10 selects button 3, and anything
            // else selects button 1.
            if (epubSettingdata.getMargin() == 5) {
                mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2over);
                mSettingView.findViewById(R.id.setting_margin_2).setEnabled(false);
                mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1);
                mSettingView.findViewById(R.id.setting_margin_1).setEnabled(true);
                mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3);
                mSettingView.findViewById(R.id.setting_margin_3).setEnabled(true);
            } else if (epubSettingdata.getMargin() == 10) {
                mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3over);
                mSettingView.findViewById(R.id.setting_margin_3).setEnabled(false);
                mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1);
                mSettingView.findViewById(R.id.setting_margin_1).setEnabled(true);
                mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2);
                mSettingView.findViewById(R.id.setting_margin_2).setEnabled(true);
            } else {
                mSettingView.findViewById(R.id.setting_margin_1).setBackgroundResource(R.drawable.setting_margin_1over);
                mSettingView.findViewById(R.id.setting_margin_1).setEnabled(false);
                mSettingView.findViewById(R.id.setting_margin_2).setBackgroundResource(R.drawable.setting_margin_2);
                mSettingView.findViewById(R.id.setting_margin_2).setEnabled(true);
                mSettingView.findViewById(R.id.setting_margin_3).setBackgroundResource(R.drawable.setting_margin_3);
                mSettingView.findViewById(R.id.setting_margin_3).setEnabled(true);
            }

            // The size list is fetched fresh on each refresh, so a change in its length moves
            // where plus becomes disabled.
            int[] fontSizeList = BookLogic.getInstance().getFontSizeList();
            if (epubSettingdata.getFontLevel() == 0) {
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus_disable);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(false);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(true);
            } else if (epubSettingdata.getFontLevel() == fontSizeList.length - 1) {
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus_disable);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(false);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(true);
            } else {
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setBackgroundResource(R.drawable.btn_minus);
                mSettingView.findViewById(R.id.reader_setting_textsize_decrease).setEnabled(true);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setBackgroundResource(R.drawable.btn_plus);
                mSettingView.findViewById(R.id.reader_setting_textsize_increase).setEnabled(true);
            }

            if (epubSettingdata.getFontColor() != null && epubSettingdata.getFontColor().equals("#000000")) {
                mSettingView.findViewById(R.id.setting_day_night_mode).setBackgroundResource(R.drawable.setting_daynight);
            } else {
                mSettingView.findViewById(R.id.setting_day_night_mode).setBackgroundResource(R.drawable.setting_daynight_bl);
            }

            // The vertical icon is still updated even though init hides this button in this
            // layout.
            if (epubSettingdata.isVertical()) {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setBackgroundResource(R.drawable.setting_horizontal);
            } else {
                mSettingView.findViewById(R.id.reader_setting_vertical_mode).setBackgroundResource(R.drawable.setting_vertical);
            }
        }
    }

    /**
     * Gets one of the CLICK_EVENT_* codes for each tap on the PDF panel. For the lock code, the
     * new state is already applied.
     */
    public interface SettingOnClickListener {
        void onClick(int clickEventType);
    }
}
