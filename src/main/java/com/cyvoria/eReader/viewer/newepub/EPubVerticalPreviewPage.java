/*
 * Shows one page of a vertical EPUB preview as a LinearLayout in one of two layouts. With a
 * non-empty large-image path, the image is decoded at once into a scroll view. Otherwise an
 * ImageView stays hidden behind a small progress bar until showPageImage loads the page image. The
 * background comes from matching the book setting's background hex against five known values.
 * Touches on either content view are handed to the listener. showPageImage posts a Picasso load to
 * the main thread and retries on failure, and deletePageImage removes the loaded file from disk.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;

public class EPubVerticalPreviewPage extends LinearLayout {

    public EPubVerticalPreviewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EPubVerticalPreviewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The fields are assigned before init because init and initView read the book setting, the
     * listener and the large-image path; an empty largeImagePath selects the page-image layout.
     */
    public EPubVerticalPreviewPage(Context context, BookSetting bookSetting, EPubVerticalPreviewAdapter.EPubVerticalPreviewPageListener listener, String largeImagePath) {
        super(context);
        mBookSettingData = bookSetting;
        mListener = listener;
        mLargeImagePath = largeImagePath;
        init(context);
    }

    private Context ctx;

    private BookSetting mBookSettingData;
    /**
     * This stays DEFAULT when no book setting is given, as with the two framework constructors.
     */
    private ReaderToolViewV6.ReaderColorMode readerColorMode = ReaderToolViewV6.ReaderColorMode.DEFAULT;
    private boolean mIsNightMode = false;

    private ProgressBar mPbLoadingView;
    private ImageView mIvContentView;

    private String mPageImagePath;
    /**
     * Counts failed Picasso loads in a row for the current page image; it is reset to zero on
     * success or once retries are abandoned.
     */
    private int mLoadErrorCount = 0;

    private Handler mHandler;
    /**
     * Set once a page image has loaded; after that showPageImage returns at once, so each page
     * loads its image only one time.
     */
    private boolean mIsLoadSuccess = false;

    private LargeImageScrollView mLargeImageScrollView;
    private String mLargeImagePath;
    private EPubVerticalPreviewAdapter.EPubVerticalPreviewPageListener mListener;

    private void init(Context context) {
        ctx = context;
        mIsLoadSuccess = false;

        if(mBookSettingData != null) {
            String backgroundColor = mBookSettingData.getBackgroundColor();
            // Matching ignores case, so "#ece1cb" picks WARM; any string other than the five
            // listed falls back to DEFAULT.
            if(backgroundColor.equalsIgnoreCase("#FFFFFF"))         readerColorMode = ReaderToolViewV6.ReaderColorMode.DEFAULT;
            else if(backgroundColor.equalsIgnoreCase("#ECE1CB"))    readerColorMode = ReaderToolViewV6.ReaderColorMode.WARM;
            else if(backgroundColor.equalsIgnoreCase("#CCDDED"))    readerColorMode = ReaderToolViewV6.ReaderColorMode.COOL;
            else if(backgroundColor.equalsIgnoreCase("#D3D3D3"))    readerColorMode = ReaderToolViewV6.ReaderColorMode.GRAY;
            else if(backgroundColor.equalsIgnoreCase("#4A4A4A"))    readerColorMode = ReaderToolViewV6.ReaderColorMode.INVERT;
            else                                                    readerColorMode = ReaderToolViewV6.ReaderColorMode.DEFAULT;
        }

        // A main-looper handler makes Picasso loads and their callbacks start on the UI thread
        // even if showPageImage is called from another thread.
        mHandler = new Handler(Looper.getMainLooper());

        initView();
    }

    private void initView() {

        ViewGroup.LayoutParams lpMa = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams lpWrapMa = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // These parameters are for the image inside the scroll view, keeping 80 dp clear above and
        // below it.
        FrameLayout.LayoutParams lpW = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpW.topMargin = SystemManager.getInstance().convertDpToPixel(80);
        lpW.bottomMargin = SystemManager.getInstance().convertDpToPixel(80);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // Maps the mode back to its hex, so a book background outside the five known values is
        // shown as white rather than as given.
        if(readerColorMode == ReaderToolViewV6.ReaderColorMode.DEFAULT) {
            setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.WARM) {
            setBackgroundColor(Color.parseColor("#ECE1CB"));
        } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.COOL) {
            setBackgroundColor(Color.parseColor("#CCDDED"));
        } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.GRAY) {
            setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.INVERT) {
            setBackgroundColor(Color.parseColor("#4A4A4A"));
        } else {
            setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        setLayoutParams(lpMa);

        // Setting loading view
        mPbLoadingView = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
        mPbLoadingView.setVisibility(View.VISIBLE);
        addView(mPbLoadingView);

        // Setting a content view (large Image)
        mLargeImageScrollView = new LargeImageScrollView(ctx);
        // In the large-image layout the file is decoded on the calling thread; if decoding returns
        // null, the empty ImageView is still added and the spinner is still hidden.
        if(mLargeImagePath.isEmpty() == false) {

            final ImageView fullImage = new ImageView(getContext());
            fullImage.setAdjustViewBounds(true);
            fullImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap fullBitmap = BitmapFactory.decodeFile(mLargeImagePath);

            if(fullBitmap != null) {
                fullImage.setImageBitmap(fullBitmap);
            }

            // The 100 ms delay lets the scroll view lay out its child before it is asked to scroll
            // fully to the right.
            mLargeImageScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLargeImageScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);

            mLargeImageScrollView.addView(fullImage, lpW);

            addView(mLargeImageScrollView, lpWrapMa);

            mPbLoadingView.setVisibility(View.GONE);

            mLargeImageScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mListener.onPageTouchEvent(event);

                    // Not consumed, so the scroll view still scrolls
                    return false;
                }
            });

        } else {

            // In the page-image layout the ImageView starts hidden and is only shown by a
            // successful load in showPageImage.
            mIvContentView = new ImageView(ctx);

            // This uses the same mode-to-color mapping as the page background, so the image view's
            // background matches the page.
            int colorInt = 0;
            if(readerColorMode == ReaderToolViewV6.ReaderColorMode.DEFAULT) {
                colorInt = Color.parseColor("#FFFFFF");
            } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.WARM) {
                colorInt = Color.parseColor("#ECE1CB");
            } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.COOL) {
                colorInt = Color.parseColor("#CCDDED");
            } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.GRAY) {
                colorInt = Color.parseColor("#D3D3D3");
            } else if(readerColorMode == ReaderToolViewV6.ReaderColorMode.INVERT) {
                colorInt = Color.parseColor("#4A4A4A");
            } else {
                colorInt = Color.parseColor("#FFFFFF");
            }
            mIvContentView.setBackgroundColor(colorInt);

            mIvContentView.setVisibility(GONE);
            addView(mIvContentView, lpMa);

            mIvContentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the event, unlike the large-image listener, which
                    // passes it on to the scroll view.
                    mListener.onPageTouchEvent(event);
                    return true;
                }
            });
        }

    }

    /**
     * Does nothing after a successful load, for a null path, or in the large-image layout where
     * mIvContentView is null; a path to a missing file is stored but neither loaded nor retried.
     */
    public void showPageImage(String pageImagePath) {
        if(mIsLoadSuccess == true) {
            return;
        }
        if(pageImagePath == null || mIvContentView == null) {
            return;
        }

        mPageImagePath = pageImagePath;

        File file = new File(mPageImagePath);

        if(file.exists()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // NO_CACHE and NO_STORE make Picasso skip its memory cache both when reading
                    // and when storing, so each attempt decodes the file from disk.
                    ShePicasso.getInstance().load(file)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(mIvContentView, new Callback() {
                                @Override
                                public void onSuccess() {
                    mIsLoadSuccess = true;
                    mIvContentView.setVisibility(VISIBLE);
                    mPbLoadingView.setVisibility(GONE);
                    mLoadErrorCount = 0;
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Retry a few times before giving up
                                    if(mLoadErrorCount <= 5) {
                                        mLoadErrorCount++;
                                        showPageImage(mPageImagePath);
                                    } else {
                                        showDeBugMsg("Page image is load error");
                                        mLoadErrorCount = 0;
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Deletes the file at the last path given to showPageImage and does nothing before one was
     * given; mIsLoadSuccess is not cleared, so this page will not load an image again.
     */
    public void deletePageImage() {
        if(mPageImagePath != null) {
            File file = new File(mPageImagePath);
            if(file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The scroll view is created in both layouts, so the listener is set even when the scroll view
     * was never added to the page.
     */
    public void setLargeImageScrollViewListener(LargeImageScrollView.LargeImageScrollViewListener largeImageScrollViewListener) {
        if(mLargeImageScrollView != null) {
            mLargeImageScrollView.setLargeImageScrollViewListener(largeImageScrollViewListener);
        }
    }

    /**
     * Writes the message at debug level under the tag "DeBug".
     */
    private void showDeBugMsg(String msg) {
        Log.d("DeBug", msg);
    }
}
