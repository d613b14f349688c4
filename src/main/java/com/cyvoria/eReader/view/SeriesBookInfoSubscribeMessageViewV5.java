/*
 * Shows a message in a small popup window that is centred across the screen and sits just above a
 * given anchor view. The constructor inflates the layout, sizes the window from the display
 * metrics and sets its touch and focus behaviour. show() then fills in the text and positions the
 * window using the stored width and height.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

public class SeriesBookInfoSubscribeMessageViewV5 extends PopupWindow {
    private Context mContext;
    private View rootLayout;
    LayoutInflater inflater;

    private int layout_w, layout_h;
    private String message = "";

    private TextView TxMessage;

    public SeriesBookInfoSubscribeMessageViewV5(Context context) {
        super(context);

        mContext = context;

        inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = inflater.inflate(R.layout.fragment_series_bookinfo_subscribe_msg_v5, null);
        setContentView(rootLayout);
        TxMessage = rootLayout.findViewById(R.id.tx_msg);

        // Width is a fraction of the screen and height is 21% of that width. On a phone 1080 px
        // wide this gives 864 by 181. On a 1600 by 2560 pad it takes 60% of the shorter side,
        // giving 960 by 201.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float tmp;
        if(SystemManager.getInstance().isPad()) {
            tmp = 0.6f;
            layout_w = (int)((((float)Math.min(dm.widthPixels, dm.heightPixels)) * tmp));
            layout_h = (int)(layout_w * 0.21f);
        } else {
            tmp = 0.8f;
            layout_w = (int)((float)dm.widthPixels * tmp);
            layout_h = (int)(layout_w * 0.21f);
        }

        setWidth(layout_w);
        setHeight(layout_h);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        // A background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it.
        setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
        update();

        getContentView().setFocusableInTouchMode(true);
        getContentView().setFocusable(true);

        setAnimationStyle(R.style.AppBaseTheme);
    }

    public void show(View view, String message) {
        if(view == null) return;
        this.message = message;
        TxMessage.setText(message);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The x value centres the window, for example (1080 - 864) / 2 = 108. The y value puts the
        // window's bottom edge 10 dp, converted to pixels, above the anchor's top on screen.
        showAtLocation(view, Gravity.TOP | Gravity.LEFT, (dm.widthPixels - layout_w) / 2, location[1] - layout_h - SystemManager.getInstance().convertDpToPixel(10.0f));
    }
}
