/*
 * Inflates one of three alert layouts into this view and turns its two buttons into a choice
 * stored through UserPreferencesManager: 0 for the next button and 1 for cancel, saved as the VIP
 * or the plain reader alert setting. Each button, and the VIP variant at once while initializing,
 * then calls the listener's cancelAlert.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class ReaderAlertView extends RelativeLayout {

    Context mContext;
    boolean mIsReverse;

    public ReaderAlertView(Context context, boolean isReverse, boolean isStandard, boolean isVipView,
            final readerAletrListen listen) {
        super(context);
        mContext = context;
        mIsReverse = isReverse;
        this.init(listen, isStandard, isVipView);
    }

    public void init(final readerAletrListen listen, final boolean isStandard, final boolean isVipView) {

        // A VIP view takes precedence over isStandard; otherwise the standard or epub layout is
        // chosen.
        int layout = 0;
        if (isVipView) {
            layout = R.layout.reader_alert_vip;
        } else if (isStandard) {
            layout = R.layout.reader_alert;
        } else {
            layout = R.layout.reader_alert_epub;
        }
        LayoutInflater.from(mContext).inflate(layout, this);
        // The VIP variant stores 0, hides its intro and calls cancelAlert during construction,
        // before any click, so the listener must already be able to handle that call.
        if (isVipView) {
            UserPreferencesManager.getInstance().saveReaderVipAlert(0);
            findViewById(R.id.vip_layoutIntro).setVisibility(View.INVISIBLE);
            listen.cancelAlert();
        }
        Button btnAlertNext = (Button) findViewById(R.id.alert_next_alert);
        Button btnAlertCancel = (Button) findViewById(R.id.alert_cancel);

        btnAlertNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVipView) {
                    UserPreferencesManager.getInstance().saveReaderVipAlert(0);
                } else {
                    UserPreferencesManager.getInstance().saveReaderAlert(0);
                }
                listen.cancelAlert();
            }
        });

        btnAlertCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVipView) {
                    UserPreferencesManager.getInstance().saveReaderVipAlert(1);
                } else {
                    UserPreferencesManager.getInstance().saveReaderAlert(1);
                }
                listen.cancelAlert();
            }
        });

        // Consume clicks so they do not reach the views underneath
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public interface readerAletrListen {
        public void cancelAlert();
    }
}
