/*
 * Shows an end-of-book screen with a finish button and a back button and reports presses, and
 * optional screen taps, to a BookReadFinishListener. Both buttons disable the finish button before
 * notifying, so the finish button's own handler runs at most once per view. Tap reporting stays
 * off until setOnTouch is called, after which every touch on the view is consumed and each
 * finger-up reports which third of the width was tapped.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyvoria.eReader.R;

public class BookReadFinishView extends FrameLayout {

    /**
     * May be null; presses and taps are then ignored, though the finish button is still disabled.
     */
    protected BookReadFinishListener mListener;
    protected Button finishBtn, backBtn;

    public interface BookReadFinishListener {
        void onClickButton(View view);
        void onBackButtonPress();

        void onTouch(View view, String loc);
    }

    public BookReadFinishView(Context context) {
        super(context);
        init(context);
    }

    private BookReadFinishView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private BookReadFinishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.viewer_book_read_finish, this, true);
        finishBtn = (Button) findViewById(R.id.book_read_finish_btn);
        backBtn = (Button) findViewById(R.id.back_btn);
        finishBtn.setOnClickListener(view-> {
            finishBtn.setEnabled(false);
            if (mListener != null) {
                mListener.onClickButton(BookReadFinishView.this);
            }
        });
        backBtn.setOnClickListener(view -> {
            // The back press also disables the finish button, so finish cannot be sent after
            // leaving.
            finishBtn.setEnabled(false);
            if (mListener != null) {
                mListener.onBackButtonPress();
            }
        });
    }

    public void setBookReadFinishListener(BookReadFinishListener listener) {
        mListener = listener;
    }

    /**
     * Installs a touch listener that classifies each finger-up by x into thirds of the view width;
     * e.g. with width 900, x=250 is left, x=700 is right, and x=300, 450 or 600 is middle.
     */
    public void setOnTouch() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    event.getY();
                    float width = v.getWidth();

                    //依點擊位置將畫面分為左、中、右三區
                    String loc = "";
                    if( x < width * 1 / 3 ){
                        loc="left";
                    }else if( x > width * 2 / 3 ){
                        loc="right";
                    }else{
                        loc="middle";
                    }
                    Log.d("###", "BookReadFinishView tapped at x=" + x + ", area=" + loc);

                    // 通知監聽器
                    if (mListener != null) {
                        mListener.onTouch(BookReadFinishView.this, loc);
                    }
                }

                // Returning true consumes every touch event, so the view's own touch handling does
                // not run while this listener is set.
                return true;
            }
        });
    }
}
