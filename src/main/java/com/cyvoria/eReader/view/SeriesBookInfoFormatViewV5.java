/*
 * Shows a popup listing up to three formats of a book (PDF, EPUB and media) with each one's
 * download state, and reports a tap on a row to a listener along with that row's state. The
 * constructor inflates the popup and sizes it for three rows. show stores the three FormatState
 * objects, renders each row and hides rows for formats that do not exist. It then resizes the
 * popup to the number of visible rows and places it above the anchor with the screen dimmed
 * behind. updateFormat later refreshes one row while the popup is showing, and onClick reads the
 * stored states, so show must run before either has anything to work with.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * 顯示書籍各格式下載狀態的彈出選單
 *
 */
public class SeriesBookInfoFormatViewV5 extends PopupWindow implements View.OnClickListener {

    /**
     * Text shown for a downloaded format; downloading is shown while a download is in progress,
     * and otherwise the row shows the formatted size.
     */
    private static String downloadedStr = "✓";
    private static String downloading = "下載中";
    LayoutInflater inflater;
    private View rootLayout;
    private int layout_w;
    private int layout_h;
    /**
     * Grey for rows not yet downloaded and blue for downloaded ones; both are set in the
     * constructor.
     */
    private int colorNotDownloaded;
    private int colorIsDownloaded;


    private RelativeLayout RlFormatPDF;
    private TextView TxFormatPDF;

    private RelativeLayout RlFormatePub;
    private TextView TxFormatePub;

    private RelativeLayout RlFormatMedia;
    private TextView TxFormatMedia;
    private ImageView ImgPitchPad;
    private ImageView ImgPitchPhone;

    /**
     * States last passed to show or updateFormat; they stay null until show runs.
     */
    private FormatState FormatPDF;
    private FormatState FormatePub;
    private FormatState FormatMedia;

    private Context mContext;
    private OnClickFormatListener listener;

    public SeriesBookInfoFormatViewV5(Context context) {
        super(context);
        this.mContext = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the popup becomes its container through
        // setContentView.
        rootLayout = inflater.inflate(R.layout.fragment_series_bookinfo_format_v5, null);

        RlFormatPDF = (RelativeLayout)rootLayout.findViewById(R.id.rl_format_pdf);
        RlFormatePub = (RelativeLayout)rootLayout.findViewById(R.id.rl_format_epub);
        RlFormatMedia = (RelativeLayout)rootLayout.findViewById(R.id.rl_format_media);
        TxFormatPDF = (TextView)rootLayout.findViewById(R.id.tx_format_pdf);
        TxFormatePub = (TextView)rootLayout.findViewById(R.id.tx_format_epub);
        TxFormatMedia = (TextView)rootLayout.findViewById(R.id.tx_format_media);
        ImgPitchPad = (ImageView)rootLayout.findViewById(R.id.img_pitch_pad);
        ImgPitchPhone = (ImageView)rootLayout.findViewById(R.id.img_pitch_phone);


        setContentView(rootLayout);
        colorNotDownloaded = Color.parseColor("#CCCCCC");
        colorIsDownloaded = Color.parseColor("#3399CC");


        RlFormatPDF.setOnClickListener(this);
        RlFormatePub.setOnClickListener(this);
        RlFormatMedia.setOnClickListener(this);


        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        if (SystemManager.getInstance().isPad()) {
            ImgPitchPad.setVisibility(View.GONE);
            // Initial size for three rows. Pad example: a shorter screen side of 1200 px gives a
            // width of 440 and a height of 440 × 0.20833333 × 3.16 ≈ 289.
            layout_w = (int) (1.1f * Math.min(dm.widthPixels, dm.heightPixels) / 3);
            layout_h = (int) (layout_w * 0.20833333f * 3.16f);
        } else {
            ImgPitchPad.setVisibility(View.GONE);
            // Phone example: a 1080 px width gives 604 wide and 604 × 0.8777778 ≈ 530 high, which
            // matches show's formula for three rows.
            layout_w = (int) (0.56f * dm.widthPixels);
            layout_h = (int) (layout_w * 0.8777778f);
        }

        setWidth(layout_w);
        setHeight(layout_h);
        setTouchable(true);
        // Outside-touchable and focusable so outside taps and the back key dismiss it; the empty
        // BitmapDrawable gives the window a non-null background, which PopupWindow relies on for
        // outside-touch dismissal on older platforms.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        update();
        getContentView().setFocusableInTouchMode(true);
        getContentView().setFocusable(true);
        setAnimationStyle(R.style.AppBaseTheme);
    }

    /**
     * 依各格式資訊與按鈕位置顯示選單
     */
    public void show(View anchor, boolean isLandscape
            , FormatState fpdf , FormatState fepub , FormatState fmedia) {
        // Does nothing unless the anchor and all three states are given.
        if(anchor != null && fpdf != null && fepub != null && fmedia != null) {
            this.FormatPDF = fpdf;
            this.FormatePub = fepub;
            this.FormatMedia = fmedia;

            int layout_x;
            int layout_y;

            final int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int movement = anchor.getWidth();

            // Counts the visible rows; each missing format removes one and sets its row to GONE.
            int ficount = 3;
            // For each row, downloaded shows the check mark in blue, downloading shows the
            // in-progress text, and any other state shows the file size in grey.
            if(FormatPDF.isExist) {
                if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                    TxFormatPDF.setTextColor(colorIsDownloaded);
                    TxFormatPDF.setText(downloadedStr);
                }  else if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                    TxFormatPDF.setTextColor(colorNotDownloaded);
                    TxFormatPDF.setText(downloading);
                }
                else {
                    TxFormatPDF.setTextColor(colorNotDownloaded);
                    TxFormatPDF.setText(FormatPDF.getSize());
                }
                RlFormatPDF.setVisibility(View.VISIBLE);
            } else {
                ficount--;
                RlFormatPDF.setVisibility(View.GONE);
            }

            if (FormatePub.isExist){
                if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                    TxFormatePub.setTextColor(colorIsDownloaded);
                    TxFormatePub.setText(downloadedStr);
                }  else if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                    TxFormatePub.setTextColor(colorNotDownloaded);
                    TxFormatePub.setText(downloading);
                }
                else {
                    TxFormatePub.setTextColor(colorNotDownloaded);
                    TxFormatePub.setText(FormatePub.getSize());
                }
                RlFormatePub.setVisibility(View.VISIBLE);
            } else {
                ficount--;
                RlFormatePub.setVisibility(View.GONE);
            }

            if (FormatMedia.isExist) {
                if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                    TxFormatMedia.setTextColor(colorIsDownloaded);
                    TxFormatMedia.setText(downloadedStr);
                }  else if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                    TxFormatMedia.setTextColor(colorNotDownloaded);
                    TxFormatMedia.setText(downloading);
                }
                else {
                    TxFormatMedia.setTextColor(colorNotDownloaded);
                    TxFormatMedia.setText(FormatMedia.getSize());
                }
                RlFormatMedia.setVisibility(View.VISIBLE);
            } else {
                ficount--;
                RlFormatMedia.setVisibility(View.GONE);
            }

            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            if (SystemManager.getInstance().isPad()) {
                layout_w = (int) (1.1f * Math.min(dm.widthPixels, dm.heightPixels) / 3);
                // Height scales with the row count plus 0.16. Example with two rows and width 440:
                // 440 × 0.20833333 × 2.16 ≈ 198.
                layout_h = (int) (layout_w * 0.20833333f * (ficount + 0.16f));
                // The popup's right edge sits 10 dp left of the anchor's right edge and its bottom
                // 10 dp above the anchor's top, in screen coordinates.
                layout_x = location[0] + movement - SystemManager.getInstance().convertDpToPixel(10.0f) - layout_w;
                layout_y = location[1] - layout_h - SystemManager.getInstance().convertDpToPixel(10.0f);
            } else {
                layout_w = (int) (0.56f * dm.widthPixels);
                // Example: a width of 604 with two rows gives 604 × 2.16 × 0.2777778 ≈ 362.
                layout_h = (int) (layout_w * ((ficount + 0.16f) * 0.2777778f));
                layout_x = location[0] + movement - SystemManager.getInstance().convertDpToPixel(10.0f) - layout_w;
                layout_y = location[1] - layout_h - SystemManager.getInstance().convertDpToPixel(10.0f);

            }

            setWidth(layout_w);
            setHeight(layout_h);

            // TOP|LEFT gravity makes x and y absolute offsets from the top-left of the screen.
            showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, layout_x, layout_y);
            float darkness = 0.5f;
            // Done after showAtLocation, once the content is attached; the view two parents up is
            // taken as the popup's window root, whose layout params are window params.
            View container=(View)getContentView().getParent().getParent();
            WindowManager wm=(WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p=(WindowManager.LayoutParams)container.getLayoutParams();
            // 2 is the value of WindowManager.LayoutParams.FLAG_DIM_BEHIND; assigning it replaces
            // all other window flags, and a dimAmount of 0.5 darkens the screen behind by half.
            p.flags=2;
            p.dimAmount = darkness;
            wm.updateViewLayout(container,p);
        }

    }

    public void setOnClickFormatListener(OnClickFormatListener l) {
        listener = l;
    }

    public void updateFormat(FormatState f) {
        // Ignored when not showing, which also means show has already set the stored states.
        if (isShowing()) {
           if(f.format == FormatState.FILE_FORMAT.PDF) {
               // If the format appeared or disappeared, the row count and height would change, so
               // the popup closes instead of redrawing; otherwise the new state replaces the
               // stored one and the row is redrawn by the same rules as show.
               if(FormatPDF.isExist != f.isExist)
                   dismiss();
               else {
                   FormatPDF = f;
                   if(f.isExist) {
                       if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                           TxFormatPDF.setTextColor(colorIsDownloaded);
                           TxFormatPDF.setText(downloadedStr);
                       }  else if(FormatPDF.state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                           TxFormatPDF.setTextColor(colorNotDownloaded);
                           TxFormatPDF.setText(downloading);
                       }
                       else {
                           TxFormatPDF.setTextColor(colorNotDownloaded);
                           TxFormatPDF.setText(FormatPDF.getSize());
                       }
                   }
               }

           }
            // f.format matches one enum value at most, so only one row is touched per call.
            if(f.format == FormatState.FILE_FORMAT.EPUB) {
                if(FormatePub.isExist != f.isExist)
                    dismiss();
                else {
                    FormatePub = f;
                    if(f.isExist) {
                        if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                            TxFormatePub.setTextColor(colorIsDownloaded);
                            TxFormatePub.setText(downloadedStr);
                        }  else if(FormatePub.state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                            TxFormatePub.setTextColor(colorNotDownloaded);
                            TxFormatePub.setText(downloading);
                        }
                        else {
                            TxFormatePub.setTextColor(colorNotDownloaded);
                            TxFormatePub.setText(FormatePub.getSize());
                        }
                    }
                }
            }
            if(f.format == FormatState.FILE_FORMAT.MEDIA) {
                if(FormatMedia.isExist != f.isExist)
                    dismiss();
                else {
                    FormatMedia = f;
                    if(f.isExist) {
                        if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                            TxFormatMedia.setTextColor(colorIsDownloaded);
                            TxFormatMedia.setText(downloadedStr);
                        }  else if(FormatMedia.state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                            TxFormatMedia.setTextColor(colorNotDownloaded);
                            TxFormatMedia.setText(downloading);
                        }
                        else {
                            TxFormatMedia.setTextColor(colorNotDownloaded);
                            TxFormatMedia.setText(FormatMedia.getSize());
                        }
                    }
                }
            }
        }
    }

     @Override
    public void onClick(View v) {
        // Each row forwards the stored state of its own format; with no listener the tap does
        // nothing.
        if(v.getId() == R.id.rl_format_pdf){

                if ( listener != null){
                    listener.onClickPDF(FormatPDF.state);
                    return;
                }
        }
        if(v.getId() == R.id.rl_format_epub){
            if ( listener != null){
                listener.onClickePub(FormatePub.state);
                return;
            }
        }
        if(v.getId() == R.id.rl_format_media){
            if ( listener != null){
                listener.onClickMedia(FormatMedia.state);
                return;
            }
        }

    }

    public interface OnClickFormatListener {
        void onClickPDF(FormatState.DOWNLOAD_STATE s);
        void onClickePub(FormatState.DOWNLOAD_STATE s);
        void onClickMedia(FormatState.DOWNLOAD_STATE s);
    }


    /**
     * Mutable state of one format: which format it is, its download state, its size in bytes as a
     * string, and whether the book has it.
     */
    public static class FormatState
    {
        public DOWNLOAD_STATE state = DOWNLOAD_STATE.NONE;
        public FILE_FORMAT format = FILE_FORMAT.PDF;
        public boolean isExist = false;
        public String size = "0";

        public FormatState(FILE_FORMAT fm, DOWNLOAD_STATE s,String sz,boolean e) {
            format = fm;
            state = s;
            size = sz;
            isExist = e;
        }
        /**
         * The update overloads each set one field and return this, so calls can be chained.
         */
        public FormatState update(FILE_FORMAT s) {
            format = s;
            return  this;
        }
        public FormatState update(DOWNLOAD_STATE s) {
            state = s;
            return  this;
        }
        public FormatState update(String sz) {
            size = sz;
            return  this;
        }
        public FormatState update(boolean e) {
            isExist = e;
            return this;
        }

        public String getSize() {
            try {
                // Formats the byte count as KB below 1 MB and otherwise as MB cut to one decimal.
                // Examples: "524288" is 0.5 MB, so 524288 / 1024 gives "512.0KB"; "2621440" gives
                // "2.5MB"; 1.99 MB shows as "1.9MB", since the digits are cut rather than rounded.
                float s = Float.parseFloat(size)/1048576;
                if (s < 1) {
                    // Below 1 MB the string must parse as a whole number; a size such as "1.5", a
                    // null or any non-number ends in the catch and shows "0.0KB".
                    long n = Long.parseLong(size) / 1024;
                    return ((float) n) + "KB";
                } else {
                    String ss = s + "";
                    int i = ss.indexOf(".");
                    String s1 = ss.substring(0, i);
                    String s2 = ss.substring(i, i + 2);
                    return s1 + s2 + "MB";
                }
            } catch (Exception e) {
                return "0.0KB";
            }
        }
        public static enum FILE_FORMAT
        {
            PDF,
            EPUB,
            MEDIA
        }

        public static enum DOWNLOAD_STATE
        {
            NONE,
            DOWNLOADING,
            DOWNLOADED
        }
    }
}
