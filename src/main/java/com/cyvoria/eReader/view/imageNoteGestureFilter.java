/*
 * Turns touches on an ImageView into pinch zoom, drag and double-tap zoom by editing a Matrix and
 * clamping it to the view's bounds. onTouch first hands each event to a GestureDetector for double
 * and single taps, and only handles drag and pinch itself when the detector does not consume the
 * event. The fields matrix, savedMatrix, start, mid, the scale limits and the image and view sizes
 * are shared by onTouch, the edge helpers and the gesture listener. Every matrix that is applied
 * goes through checkLimit, and the listener is told when the image returns to fit, reaches the
 * maximum scale, zooms or is tapped.
 */
package com.cyvoria.eReader.view;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Lets a caller follow zoom state and taps; isZoomIn decides what the next double tap does.
 */
public class imageNoteGestureFilter implements View.OnTouchListener {

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    imageZoomInListener mListener;
    private ImageView imgView;
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    float minScale = -1f;
    float maxScale = -1f;
    boolean isRight = false;
    boolean isLeft = false;

    int image_x, image_y, view_x, view_y;
    protected boolean isZoomIn = true;
    GestureDetector gDetector = new GestureDetector(new MySimpleGesture());

    private Drawable lastDrawable;

    public interface imageZoomInListener {
        void onMaxSize();

        void onOriginalSize();

        void onZooming();

        void onSingleTap(boolean isFitCenter);
    }

    public imageNoteGestureFilter(ImageView inView, imageZoomInListener Listener) {
        this.imgView = inView;
        matrix.set(imgView.getImageMatrix());
        savedMatrix.set(matrix);
        this.mListener = Listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        Drawable currentDrawable = view.getDrawable();
        // When a new drawable appears, the scale the view applies at that moment is taken as the
        // fitted minimum, and three times it is the maximum; a fitted scale of 0.5 gives a range
        // of 0.5 to 1.5.
        if (lastDrawable == null || lastDrawable != currentDrawable) {
            Matrix m = view.getImageMatrix();
            float[] values = new float[9];
            m.getValues(values);
            minScale = values[Matrix.MSCALE_X];
            maxScale = minScale * 3;
            lastDrawable = currentDrawable;
        }

        // Events the detector consumes, such as a double tap, skip the drag and pinch code below.
        if (gDetector.onTouchEvent(event)) return true;

        Log.d("MyDocumentAdapter", "getDrawable:" + view.getDrawable() + ",getIntrinsicWidth:" + view.getDrawable().getIntrinsicWidth());
        // The drawable and view sizes are refreshed on each event, because getInLimit and
        // checkLimit read them.
        image_x = view.getDrawable().getIntrinsicWidth();
        image_y = view.getDrawable().getIntrinsicHeight();
        view_x = view.getWidth();
        view_y = view.getHeight();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The matrix the view shows now becomes the baseline for a drag, and start marks
                // where the finger landed.
                matrix.set(view.getImageMatrix());
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            // 當有觸控接觸到螢幕的剎那 , 並且已經有一個觸控點正在接觸螢幕時 , 則會觸發此 Action
            case MotionEvent.ACTION_POINTER_DOWN:
                // This action means a second finger is down, so spacing can read pointer indices 0
                // and 1.
                oldDist = spacing(event);
                // 如果兩個觸控點間的直線領數大於某個數值則允許圖片進行縮放 , 否則是會直接跳出不予處理
                if (oldDist > 10f) {
                    matrix.set(view.getImageMatrix());
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    getInLimit(view.getImageMatrix());//取得拖曳極限
                    matrix.set(savedMatrix); //設定為原來的matrix 所以上一步是getImageMatrix
                    // 計算出目前的 x , y 軸位移量
                    float distanceX = event.getX() - start.x;
                    float distanceY = event.getY() - start.y;

                    if (Math.abs(distanceX) > 20) {
                    }

                    // Offsets are measured from start and applied to savedMatrix, so they do not
                    // add up across MOVE events; a finger 30 px from start always gives a shift of
                    // 30 from the baseline.
                    matrix.postTranslate(distanceX, distanceY);
                } else if (mode == ZOOM) {
                    // 如果兩指觸控
                    float newDist = spacing(event);
                    // 假若兩指的距離大於10f, 則才允許圖片進行縮放, 隨著兩指的距離持續發生變化,放大或縮小圖片
                    if (newDist > 10f) {

                        //將image 更改為ScaleType Matrix,使之可被縮放
                        view.setScaleType(ImageView.ScaleType.MATRIX);
                        //Matrix 還原
                        matrix.set(savedMatrix);
                        //取得縮放比例
                        float tScale = (newDist / oldDist);
                        //縮放動作
                        matrix.postScale(tScale, tScale, mid.x, mid.y);

                        isZoomIn = false;
                    }
                }
                break;


            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Ending the gesture sets mode to NONE, which allows the snap-back check below.
                mode = NONE;
                isRight = false;//解除左右限制
                isLeft = false;//解除左右限制
                break;
        }

        float[] values = new float[9];
        matrix.getValues(values);
        // After release below the fitted scale, the view returns to FIT_CENTER and the computed
        // matrix is not applied.
        if (mode == NONE && values[Matrix.MSCALE_X] < minScale) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            isZoomIn = true;
            if (mListener != null) mListener.onOriginalSize();
        } else if (mode != DRAG && values[Matrix.MSCALE_X] > maxScale) {
            if (mListener != null) mListener.onMaxSize();
        } else {
            view.setImageMatrix(checkLimit(matrix, event));
            if (mListener != null && mode == ZOOM) mListener.onZooming();
        }
        return true;
    }

    /**
     * Max_x is the most negative X offset that still keeps the right edge at the view's edge; a
     * view 1080 wide with the image shown 1600 wide gives -520.
     */
    void getInLimit(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float Max_x = view_x - image_x * values[Matrix.MSCALE_X];
        if (values[Matrix.MTRANS_X] >= 0) {
            isLeft = true;
        } else if (values[Matrix.MTRANS_X] <= Max_x) {
            isRight = true;
        }
        if (image_x * values[Matrix.MSCALE_X] < view_x) {
            isRight = true;
        }
    }

    //檢查圖片是否超過邊界
    Matrix checkLimit(Matrix matrix, MotionEvent event) {
        Matrix target = new Matrix();
        float[] values = new float[9];
        matrix.getValues(values);
        final int posXId = 2;
        final int posYId = 5;

        if (values[Matrix.MSCALE_X] < minScale * 0.8f)
            values[Matrix.MSCALE_X] = minScale * 0.8f;//避免向外縮小

        //縮放一致
        values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];

        //整个图片的平移量
        float most_left = (view_x - image_x * values[Matrix.MSCALE_X]) / 2;  //小于0代表图片大于view
        float most_top = (view_y - image_y * values[Matrix.MSCALE_Y]) / 2;

        //圖片大小比整個view還要寬的部分
        if (most_left < 0) {
            float Max_x = view_x - image_x * values[Matrix.MSCALE_X]; //限制x不能超過這個最大位移
            if (values[posXId] >= 0) {
                values[posXId] = 0;
            } else if (values[posXId] < Max_x) {
                values[posXId] = Max_x;
            }
        } else {
            // Every value is either at least 0 or below most_left, so a narrow image is always
            // centred; a scaled width of 500 in 1080 fixes the offset at 290.
            if (values[posXId] >= 0) {
                values[posXId] = most_left;
            } else if (values[posXId] < most_left) {
                values[posXId] = most_left;  //图宽小时，就水平置中
            }
        }

        // The vertical clamp follows the same rules, using heights and most_top.
        if (most_top < 0) {
            float Max_y = view_y - image_y * values[Matrix.MSCALE_Y]; //限制y不能超過這個最大位移
            if (values[posYId] >= 0) {
                values[posYId] = 0;
            } else if (values[posYId] < Max_y) {
                values[posYId] = Max_y;
            }
        } else {
            if (values[posYId] >= 0) {
                values[posYId] = most_top;
            } else if (values[posYId] < most_top) {
                values[posYId] = most_top;
            }
        }

        target.setValues(values);
        return target;
    }

    // 計算兩指在螢幕上的距離
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 計算兩指的中點座標
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Handles double tap to toggle zoom and confirmed single tap to report the current fit.
     */
    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // isZoomIn toggles on each double tap: one zooms to maxScale around the tap, the next
            // returns to FIT_CENTER. A pinch clears it so the next double tap fits, unless the
            // pinch snapped back to FIT_CENTER, which sets it again.
            if (isZoomIn) {
                imgView.setScaleType(ImageView.ScaleType.MATRIX);

                //平移
                getInLimit(imgView.getImageMatrix());
                // start and savedMatrix hold values from the last ACTION_DOWN that reached
                // onTouch's switch.
                matrix.set(savedMatrix); //設定為原來的matrix 所以上一步是getImageMatrix
                // 計算出目前的 x , y 軸位移量
                float distanceX = e.getX() - start.x;
                float distanceY = e.getY() - start.y;

                float[] values = new float[9];
                matrix.getValues(values);
                // This factor takes the current X scale up to maxScale; a scale of 0.5 with a
                // maximum of 1.5 gives 3.
                float scale = maxScale / values[Matrix.MSCALE_X];
                matrix.postTranslate(distanceX, distanceY);
                // Scaling about the tap point keeps the tapped spot under the finger before
                // checkLimit clamps the offsets.
                matrix.postScale(scale, scale, e.getX(), e.getY());

                // Keeps savedMatrix equal to the zoomed matrix, so the stored baseline matches the
                // view.
                savedMatrix.set(matrix);
                imgView.setImageMatrix(checkLimit(matrix, e));

                if (mListener != null) mListener.onMaxSize();
            } else {
                //show all fit screen
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (mListener != null) mListener.onOriginalSize();
            }
            isZoomIn = !isZoomIn;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // FIT_CENTER is set only when the view returns to its fitted state, so this tells the
            // listener whether the image is unzoomed.
            boolean isFitCenter = imgView.getScaleType() == ImageView.ScaleType.FIT_CENTER;
            if (mListener != null) mListener.onSingleTap(isFitCenter);
            return super.onSingleTapConfirmed(e);
        }
    }

}
