/*
 * Shows one of three states (loading, load failure or timeout) over the PDF viewer while a book
 * loads, and passes user input on to the hosting activity. onCreateView builds the gesture filter,
 * finds the state layouts and applies the stored display flag. Only touch, swipe and
 * page-side-click gestures reach the PurePdfViewerActivity's listener. display() may be called
 * before the fragment is attached: the flag is then kept in the arguments and applied when the
 * view is created. Clicks on the back, fail and timeout views become CLICK_EVENT codes for an
 * activity implementing OnClickEventListener.
 */
package com.cyvoria.eReader.activity.purepdf;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.reader.LoadingFragment;
import com.cyvoria.eReader.viewer.PdfGestureFilter;
import com.cyvoria.eReader.viewer.PdfOnGestureListener;

public class PurePdfLoadingFragment extends LoadingFragment implements View.OnClickListener {

    /**
     * Arguments key under which display() keeps the flag so that onCreateView can restore it.
     */
    public static final String DISPLAY_FLAG = "displayFlag";
    public static final int DISPLAY_LOADING = 0;
    public static final int DISPLAY_FAIL = 1;
    public static final int DISPLAY_TIMED_OUT=2;
    protected View returnView;
    protected View loadingLayout;
    protected View failLayout;
    protected View timedOutLayout;

    /**
     * The last flag passed to display(); it is used when there are no arguments.
     */
    private int displayFlag = DISPLAY_LOADING;

    PdfGestureFilter gestureDetector;
    PdfOnGestureListener innerGl;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initPdfOnGestureListener();
        gestureDetector = new PdfGestureFilter(rootView.getContext(), innerGl);
        // When isBlock is false, events go to the gesture filter and false is returned, so they
        // are not consumed here. When it is true, they are consumed and no gestures fire.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isBlock){
                    gestureDetector.onTouchEvent(event);
                }
                return isBlock;
            }
        });
        // A long-clickable view returns true from its own onTouchEvent for ACTION_DOWN. The root
        // view therefore keeps getting the move and up events that the gesture filter needs, even
        // though onTouch returns false.
        rootView.setLongClickable(true);
        returnView = rootView.findViewById(R.id.reader_load_back);
        returnView.setOnClickListener(this);
        loadingLayout = rootView.findViewById(R.id.fragment_loading);
        failLayout = rootView.findViewById(R.id.fragment_loading_fail);
        // Fail and timeout layouts are clickable as a whole, so tapping anywhere on them reports a
        // retry-style event through onClick.
        failLayout.setOnClickListener(this);
        timedOutLayout = rootView.findViewById(R.id.fragment_loading_timeout);
        timedOutLayout.setOnClickListener(this);
        
        // With no arguments the fragment keeps its current flag (loading by default); a flag stored by
        // display() in the arguments is applied here.
        displayFlag = getArguments()!=null ? getArguments().getInt(DISPLAY_FLAG, displayFlag) : displayFlag;
        display(displayFlag);
        Log.i(getClass().getSimpleName(), "onCreateView...");
        return view;
    }
    
    private void initPdfOnGestureListener(){
        // The host must be a PurePdfViewerActivity, or this cast throws. Its listener is captured
        // once, so later changes on the activity are not seen by this fragment.
        final PdfOnGestureListener ohglp = ((PurePdfViewerActivity)getActivity()).getViewerOnGestureListener();
        // Most callbacks are left empty, so while loading, taps, drags, zooms and scaling do
        // nothing. Raw touches, swipes and page-side clicks are delegated so that page turning
        // still works.
        innerGl = new PdfOnGestureListener(){
            @Override
            public boolean onTouch(MotionEvent event) {
                return ohglp.onTouch(event);
            }

            @Override
            public void onSingleTap(MotionEvent e) {
            }

            @Override
            public void onDoubleTap(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onScaleBegin(MotionEvent e) {
            }

            @Override
            public void onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            }

            @Override
            public void onDragEnd(MotionEvent e, float distanceX, float distanceY) {
            }

            @Override
            public void onScale(float focusX, float focusY, float scale) {
            }

            @Override
            public void onScaleEnd(float focusX, float focusY, float scale) {
            }

            @Override
            public void onSwipe(PdfGestureFilter.GestureType gestureType) {
                ohglp.onSwipe(gestureType);
            }

            @Override
            public void onPageSideClick(int direction) {
                ohglp.onPageSideClick(direction);
            }

            @Override
            public void doDoubleTapZoomIn(float oldVpToFillWidthScaleFactor, float x, float y) {
            }
            
            @Override
            public void doDoubleTapZoomOut(float oldVpToImageScaleFactor, float x, float y) {
            }
        };
    }
    
    /**
     * 尚未加入時只存入 arguments，待 {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} 時才套用。
     * 
     * */
    public void display(int displayFlag){
        // Example: display(DISPLAY_TIMED_OUT) before attach stores {displayFlag: 2} as new
        // arguments. onCreateView then reads 2 and shows only the timeout layout.
        this.displayFlag = displayFlag;
        if(!isAdded()){
            Bundle b = new Bundle();
            b.putInt(DISPLAY_FLAG, displayFlag);
            setArguments(b);
        }else{
            // Keeps the arguments in step with the flag, so a recreated view shows the same state.
            if(getArguments()!=null){
                getArguments().putInt(DISPLAY_FLAG, displayFlag);
            }
            // Exactly one layout is made visible. Any value other than FAIL or TIMED_OUT falls
            // through to the loading layout.
            switch (displayFlag) {
                case DISPLAY_FAIL:
                    failLayout.setVisibility(View.VISIBLE);
                    timedOutLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case DISPLAY_TIMED_OUT:
                    timedOutLayout.setVisibility(View.VISIBLE);
                    failLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case DISPLAY_LOADING:
                default:
                    loadingLayout.setVisibility(View.VISIBLE);
                    failLayout.setVisibility(View.GONE);
                    timedOutLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }
    
    public static final int CLICK_EVENT_RETRURN = 0;
    public static final int CLICK_EVENT_FAIL = 1;
    public static final int CLICK_EVENT_TIMED_OUT = 2;
    /**
     * Clicks are dropped when the activity does not implement OnClickEventListener. The source is
     * found by comparing view identity with the three stored views.
     */
    @Override
    public void onClick(View v) {
        FragmentActivity ac = getActivity();
        if(ac instanceof OnClickEventListener){
            if(v==returnView){
                ((OnClickEventListener)ac).onClick(CLICK_EVENT_RETRURN);
            }else if(v==failLayout){
                ((OnClickEventListener)ac).onClick(CLICK_EVENT_FAIL);
            }else if(v==timedOutLayout){
                ((OnClickEventListener)ac).onClick(CLICK_EVENT_TIMED_OUT);
            }
        }
    }
    
    /**
     * Implemented by the host activity to receive CLICK_EVENT_RETRURN, CLICK_EVENT_FAIL or
     * CLICK_EVENT_TIMED_OUT.
     */
    public interface OnClickEventListener{
        public void onClick(int event);
    }

}
