/*
 * A freehand drawing view that records each touch stroke as a list of points tagged start ("s"),
 * move ("m") or end ("e") and renders them over an off-screen bitmap. Recent strokes live in
 * show_paths and are redrawn as vector paths on every onDraw, which keeps them undoable; once more
 * than STACK_LIMIT are held, the oldest is painted permanently into the bitmap through sCanvas and
 * dropped. Each finished stroke is also pushed onto saveDB_data, which onDraw does not trim and
 * which feeds SVG export and the emptiness check. Callers set the render size and optional base
 * image with init(String, int, int), and supply zoom and pan through setScaleNum and setTranslat.
 */
package com.cyvoria.eReader.view.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * 涂鸦View
 */
public class DrawViewEx extends View implements View.OnTouchListener {
    public static final String TAG = "DrawViewEx";
    /**
     * Screen distance a finger must move before touch_move records a point; it is divided by the
     * zoom there.
     */
    private final static float TOUCH_TOLERANCE = 4;
    /**
     * Number of strokes kept as undoable vector paths; beyond this the oldest is baked into the
     * bitmap in onDraw.
     */
    private static final int STACK_LIMIT = 8;
    /**
     * SRC_OVER paints normally, while the CLEAR mode below wipes the pixels under a stroke, which
     * is how erasing reaches the bitmap.
     */
    private static final PorterDuffXfermode PAINT_MODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private static final PorterDuffXfermode ERASER_MODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Resolution multiplier of the backing bitmap relative to the render size; bitmap coordinates
     * are point coordinates times this value. init resets it to 1, and an out-of-memory retry
     * halves it, never below 1.
     */
    private float PREVIEW_MAX_SCALE = 1.0f;
    /**
     * Pan offset, applied before drawing and subtracted when mapping touches back to drawing
     * coordinates.
     */
    private float mPivotX = 0;
    private float mPivotY = 0;
    /**
     * Holds the base image and every baked stroke; sCanvas draws into it.
     */
    private Bitmap myBitmap;
    private Canvas sCanvas;
    private DrawViewExListener mListener;
    private float mX, mY;

    private int mAlpha = 255;
    private int mColor = 0xFFFFD800;

    //当前图片的缩放倍数
    private float mScaleNum = 1.0f;

    //画笔和画笔事件颜色
    private Paint mPaint;
    private float paintStroke = 6;
    private Xfermode mXfermode = PAINT_MODE;

    /**
     * Extra width factor applied only to eraser strokes when they are turned into paths.
     */
    private float eraseStrokeScaleNum = 1.0f;
    // 存储DrawPoint
    private Stack<List<DrawPoint>> saveDB_data;
    // 存储路徑
    private ArrayList<PathInfo> show_paths;
    /**
     * Points of the stroke under the finger; the same list object is also the last show_paths
     * entry, and on touch up it is pushed onto saveDB_data and replaced by a fresh list.
     */
    private List<DrawPoint> mPointList;
    private String mTuYaFilePath;
    //兼容OutOfMemory异常
    private final int MemoryErrorMaxCount = 1;
    /**
     * Counts allocation failures in initBitmap; once it reaches MemoryErrorMaxCount the error is
     * rethrown instead of retried.
     */
    private int memoryErrorCount = 0;
    //尺寸
    private int mRenderWidth;
    /**
     * Set on first layout or by init; it fixes the bitmap size and normalizes SVG coordinates.
     */
    private int mRenderHeight;


    public interface DrawViewExListener {
        /**
         * Called after every touch up, once the finished stroke has been stored.
         */
        void onDrawEnd();

        /**
         * Returning true makes onTouch skip the event and report it unhandled.
         */
        boolean filerTouch();
    }

    public DrawViewEx(Context context) {
        super(context);
        init();
    }

    public DrawViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        PREVIEW_MAX_SCALE = 1.0f;

        try {
            // Looked up by reflection; if the call fails the trace is printed and setup continues.
            Method MethodLayerType = getClass().getMethod("setLayerType", int.class, Paint.class);
            MethodLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOnTouchListener(this);//允许接收触摸事件

        // The lists must exist before any draw, since onDraw iterates show_paths without a null
        // check.
        initDataList();

        initPaint();
    }

    private void initDataList() {
        if (saveDB_data != null) {
            saveDB_data.clear();
        }

        if (show_paths != null) {
            show_paths.clear();
        }

        if (mPointList != null) {
            mPointList.clear();
        }

        saveDB_data = new Stack<List<DrawPoint>>();
        show_paths = new ArrayList<PathInfo>();
        mPointList = new ArrayList<DrawPoint>();
    }

    //初始化画笔
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//抗锯齿
        mPaint.setDither(true);//设置防抖
        mPaint.setColor(mColor);
        mPaint.setAlpha(mAlpha);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);//设置在path不为闭合的情况下，连接处形状
        mPaint.setStrokeCap(Paint.Cap.ROUND);//画笔尽头的限制
        mPaint.setStrokeWidth(paintStroke);
        mPaint.setXfermode(mXfermode);
    }

    //只要在第一次初始化后续保持不变(创建和销毁)
    private void initBitmap() {
        if (sCanvas != null) {
            // A canvas already at the render size is only wiped, keeping the allocated bitmap.
            if (sCanvas != null && (sCanvas.getWidth() == mRenderWidth && sCanvas.getHeight() == mRenderHeight)) {
                clearBitmap();
                return;
            }
        }

        if (myBitmap != null) {
            if (!myBitmap.isRecycled()) {
                myBitmap.recycle();
            }
        }
        try {
            myBitmap = Bitmap.createBitmap((int) (mRenderWidth * PREVIEW_MAX_SCALE), (int) (mRenderHeight * PREVIEW_MAX_SCALE), Bitmap.Config.ARGB_8888);
            sCanvas = new Canvas(myBitmap);
        } catch (OutOfMemoryError e) {

            Log.e(TAG, "PREVIEW_MAX_SCALE=" + PREVIEW_MAX_SCALE + " is out of memory!");
            // Halving is clamped at 1, so from the starting value of 1 a retry asks for the same
            // size.
            PREVIEW_MAX_SCALE = PREVIEW_MAX_SCALE / 2;
            if (PREVIEW_MAX_SCALE < 1.0f) {
                PREVIEW_MAX_SCALE = 1.0f;
            }
            sCanvas = null;
            //当memoryErrorCount大于等于最大错误次数后，就不用catch处理了
            memoryErrorCount++;
            // With MemoryErrorMaxCount at 1, the first failure already reaches this rethrow.
            if (memoryErrorCount >= MemoryErrorMaxCount) {
                throw e;
            }

            initBitmap();
        }
    }

    private void clearBitmap() {
        if (sCanvas != null) {
            // Sets every pixel fully transparent, erasing the base image too.
            sCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    public void setDrawViewExListener(DrawViewExListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first layout from zero size sets the render size; later resizes leave the
        // bitmap dimensions unchanged.
        if (oldw == 0 && oldh == 0) {
            mRenderWidth = w;
            mRenderHeight = h;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(mPivotX, mPivotY);    //设偏移量
        //绘制底图
        if (myBitmap != null && !myBitmap.isRecycled()) {
            if (canvas != null) {
                canvas.save();
                //防止图片失真
                PaintFlagsDrawFilter mPFD = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(mPFD);

                // The bitmap is stored at PREVIEW_MAX_SCALE resolution, so dividing by it and
                // multiplying by the zoom maps it to screen size; at scale 1 and zoom 2 it is
                // drawn twice as large.
                canvas.scale(mScaleNum / PREVIEW_MAX_SCALE, mScaleNum / PREVIEW_MAX_SCALE);    //根据缩放比例展示
                canvas.drawBitmap(myBitmap, 0, 0, null);
                // Restoring drops the bitmap scale but keeps the earlier pan, so paths get only
                // the pan; their coordinates already carry the zoom.
                canvas.restore();
            }
        }

        //绘制路径(预览路径)
        for (int i = 0, l = show_paths.size(); i < l; i++) {
            // Index 0 and 1 are the path and paint scaled by mScaleNum for the screen; index 2 and
            // 3 are scaled by PREVIEW_MAX_SCALE for the bitmap.
            Object[] ob = pointToPath(show_paths.get(i).pointList);
            Path paint2path = (Path) ob[0];
            Paint p2p = (Paint) ob[1];
            canvas.drawPath(paint2path, p2p);

            // With 9 entries only index 0 satisfies i <= 0, so the oldest stroke is painted into
            // the bitmap after its screen draw.
            if (l > STACK_LIMIT && i <= (l - (STACK_LIMIT + 1))) {
                Path bitmap2path = (Path) ob[2];
                Paint b2p = (Paint) ob[3];
                sCanvas.drawPath(bitmap2path, b2p);
            }
        }

        // Removes the baked stroke; one entry is removed per draw.
        if (show_paths.size() > STACK_LIMIT) {
            show_paths.remove(0);
        }
    }

    //转化成Path方便画在canvas上
    private Object[] pointToPath(List<DrawPoint> pathList) {
        // Builds two copies of one stroke, one in screen coordinates and one in bitmap
        // coordinates, with paints that share this style.
        Path paint2path = new Path();
        Path bitmap2path = new Path();
        Paint p2p = new Paint();
        p2p.setAntiAlias(true);//抗锯齿
        p2p.setDither(true);//设置防抖动
        p2p.setStyle(Paint.Style.STROKE);
        p2p.setStrokeJoin(Paint.Join.ROUND);//设置在path不为闭合的情况下，连接处形状
        p2p.setStrokeCap(Paint.Cap.ROUND);//设置画笔尽头的限制

        Paint b2p = new Paint(p2p);
        float lastX = 0;
        float lastY = 0;

        String action;
        int a, r, g, b;

        for (DrawPoint point : pathList) {
            float new_lastX, new_lastY;
            new_lastX = point.x;
            new_lastY = point.y;

            float stroke = point.stroke;

            // Read at draw time, so strokes recorded earlier follow later zoom changes.
            float drawScaleNum = mScaleNum;

            action = point.action;
            //a = 0时，点为透明，a不为0时为正常的颜色
            a = point.a;
            r = point.r;
            g = point.g;
            b = point.b;

            // Only a start point sets blend mode, width and color, so these apply to the whole
            // stroke.
            if (action.equals("s")) {
                // Zero alpha marks an eraser stroke: its width grows by eraseStrokeScaleNum and it
                // clears pixels.
                if (a == 0) {
                    stroke *= eraseStrokeScaleNum;
                    p2p.setXfermode(ERASER_MODE);
                    b2p.setXfermode(ERASER_MODE);
                } else {
                    p2p.setXfermode(PAINT_MODE);
                    b2p.setXfermode(PAINT_MODE);
                }
                paint2path.moveTo(new_lastX * PREVIEW_MAX_SCALE, new_lastY * PREVIEW_MAX_SCALE);
                bitmap2path.moveTo(new_lastX * drawScaleNum, new_lastY * drawScaleNum);

                p2p.setStrokeWidth(stroke * PREVIEW_MAX_SCALE);
                p2p.setARGB(a, r, g, b);

                b2p.setStrokeWidth(stroke * drawScaleNum);
                b2p.setARGB(a, r, g, b);
            } else if (action.equals("m")) {
                // Smooths the line: the previous point is the control point and the curve ends
                // halfway to the new point, so from (0,0) to (10,4) it ends at (5,2).
                paint2path.quadTo(lastX * PREVIEW_MAX_SCALE, lastY * PREVIEW_MAX_SCALE, (new_lastX * PREVIEW_MAX_SCALE + lastX * PREVIEW_MAX_SCALE) / 2, (new_lastY * PREVIEW_MAX_SCALE + lastY * PREVIEW_MAX_SCALE) / 2);
                bitmap2path.quadTo(lastX * drawScaleNum, lastY * drawScaleNum, (new_lastX * drawScaleNum + lastX * drawScaleNum) / 2, (new_lastY * drawScaleNum + lastY * drawScaleNum) / 2);
            } else if (action.equals("e")) {
                // A straight line to the previous point finishes the half segment left by the last
                // curve.
                paint2path.lineTo(lastX * PREVIEW_MAX_SCALE, lastY * PREVIEW_MAX_SCALE);
                bitmap2path.lineTo(lastX * drawScaleNum, lastY * drawScaleNum);
                continue;
            } else {
                continue;
            }

            lastX = new_lastX;
            lastY = new_lastY;
        }

        return new Object[]{bitmap2path, b2p, paint2path, p2p};
    }


    //触摸事件具体实现
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (mListener != null && mListener.filerTouch()) {
            return false;
        }

        if (event.getPointerCount() > 1) {  //多点触摸
            return true;
        }

        // Undoes pan, then zoom: a touch at x 300 with pan 100 and zoom 2 maps to 150 - 50 = 100.
        float x = event.getX() / mScaleNum - (mPivotX / mScaleNum);
        float y = event.getY() / mScaleNum - (mPivotY / mScaleNum);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                if (mListener != null) {
                    mListener.onDrawEnd();
                }
                break;
        }
        return true;
    }

    /**
     * The list is registered in show_paths before its first point, so the stroke is drawn live
     * while it grows.
     */
    private void touch_start(float x, float y) {
        // 把目前存储笔画信息一并储存至列表中
        show_paths.add(new PathInfo(mPointList));

        mX = x;
        mY = y;

        // Eraser points store alpha 0, which pointToPath reads as an eraser stroke.
        int a = 0;
        if (mXfermode == PAINT_MODE) {
            a = mPaint.getAlpha();
        }

        // Splits the packed color into channels; 0xFFFFD800 gives r 255, g 216, b 0.
        int r = (mPaint.getColor() & 0x00FF0000) >> 16;
        int g = (mPaint.getColor() & 0x0000FF00) >> 8;
        int b = (mPaint.getColor() & 0x000000FF);

        DrawPoint dp = new DrawPoint(DrawPoint.Direction.Portrait, mX, mY, "s", a, r, g, b, paintStroke);
        addDrawPath(dp, false);
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // The threshold is cast to int: 4 at zoom 1, 2 at zoom 2, and 0 above zoom 4, where every
        // move is recorded.
        if (dx >= (int) (TOUCH_TOLERANCE / mScaleNum) || dy >= (int) (TOUCH_TOLERANCE / mScaleNum)) {
            mX = x;
            mY = y;
            int a = 0;
            if (mXfermode == PAINT_MODE) {
                a = mPaint.getAlpha();
            }
            int r = (mPaint.getColor() & 0x00FF0000) >> 16;
            int g = (mPaint.getColor() & 0x0000FF00) >> 8;
            int b = (mPaint.getColor() & 0x000000FF);
            DrawPoint dp = new DrawPoint(DrawPoint.Direction.Portrait, mX, mY, "m", a, r, g, b, paintStroke);

            addDrawPath(dp, false);
        }
    }

    private void touch_up() {
        int a = 0;
        if (mXfermode == PAINT_MODE) {
            a = mPaint.getAlpha();
        }
        int r = (mPaint.getColor() & 0x00FF0000) >> 16;
        int g = (mPaint.getColor() & 0x0000FF00) >> 8;
        int b = (mPaint.getColor() & 0x000000FF);
        // Reuses the last recorded position, not the lift-off position, so movement below the
        // tolerance at the end is dropped.
        DrawPoint dp = new DrawPoint(DrawPoint.Direction.Portrait, mX, mY, "e", a, r, g, b, paintStroke);

        addDrawPath(dp, true);
    }

    /**
     * Only an end point completes the stroke: the list goes onto saveDB_data and a new one starts,
     * while the old list stays shared with its show_paths entry.
     */
    private void addDrawPath(DrawPoint dp, boolean isEndPoint) {
        mPointList.add(dp);

        if (isEndPoint) { //笔画结束
            saveDB_data.push(mPointList);
            mPointList = new ArrayList<DrawPoint>();
        }
    }

    //撤销最后一笔
    public void unDo() {
        // Removes the last stroke from both lists. Strokes already baked into the bitmap cannot be
        // undone this way, so their records stay.
        if (show_paths.size() > 0) {
            // isUndoEmpty reflects show_paths, so no more than about STACK_LIMIT strokes can be
            // undone in a row.
            show_paths.remove(show_paths.size() - 1);

            if (!saveDB_data.isEmpty()) {
                saveDB_data.pop();
            }
        }

        invalidate();//刷新
    }

    /**
     * Affects points recorded from now on; stored points keep their own alpha.
     */
    public void setPaintAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    public void setPaintStrokeWidth(float width) {
        paintStroke = width;
        mPaint.setStrokeWidth(width);
    }

    //设置为“橡皮擦”模式
    public void setEraseMode() {
        mXfermode = ERASER_MODE;
        mPaint.setAlpha(0);
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setXfermode(mXfermode);
        // Creates the bitmap lazily at the current render size if none exists yet.
        if (sCanvas == null) {
            initBitmap();
        }
    }

    /**
     * Restores the color and alpha saved for paint mode.
     */
    public void setPaintMode() {
        mXfermode = PAINT_MODE;
        mPaint.setColor(mColor);
        mPaint.setAlpha(mAlpha);
        mPaint.setXfermode(mXfermode);
        if (sCanvas == null) {
            initBitmap();
        }
    }

    /**
     * 橡皮擦笔画宽度的缩放倍数
     *
     * @param scale 缩放倍数
     */
    public void setEraseStrokeScaleNum(float scale) {
        eraseStrokeScaleNum = scale;
    }

    /**
     * Read at touch and draw time, so a change rescales live strokes and touch mapping alike.
     */
    public void setScaleNum(float scaleNum) {
        mScaleNum = scaleNum;
    }

    public void setTranslat(float pivotX, float pivotY) {
        this.mPivotX = pivotX;
        this.mPivotY = pivotY;
    }

    public void setPaintColor(int color) {
        mColor = color;
        mPaint.setColor(mColor);
    }

    /**
     * 涂图是否为空
     */
    public boolean isPaintingEmpty() {
        // Counts finished strokes, including ones already baked into the bitmap.
        if (saveDB_data != null) {
            return saveDB_data.size() < 1;
        }
        return true;
    }

    /**
     * Undo是否为空
     */
    public boolean isUndoEmpty() {
        if (show_paths != null) {
            return show_paths.size() < 1;
        }
        return true;
    }

    /**
     * 清空涂图
     */
    public void clear() {
        // The paint is rebuilt from the current color, alpha, width and mode; the bitmap is wiped,
        // base image included.
        initDataList();
        initPaint();
        clearBitmap();
        invalidate();
    }

    /**
     * 取消所有涂鸦
     */
    public void cancel() {
        initDataList();
        initPaint();
        clearBitmap();
        //恢复到底图
        try {
            // Reloading through init redraws the base image from mTuYaFilePath; an empty or
            // missing path leaves the bitmap blank.
            init(mTuYaFilePath, mRenderWidth, mRenderHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    /**
     * Bakes every live stroke into the bitmap in order and empties show_paths, so they can no
     * longer be undone; saveDB_data keeps them for export.
     */
    private void save() {
        for (int i = 0, l = show_paths.size(); i < l; i++) {
            Object[] ob = pointToPath(show_paths.get(i).pointList);
            Path pathbmp = (Path) ob[2];
            Paint pBmp = (Paint) ob[3];

            sCanvas.drawPath(pathbmp, pBmp);
        }
        show_paths.clear();
    }

    /**
     * 保存图片到指定路径
     *
     * @param strFileName 保存的文件路径
     * @throws Exception
     */
    public void savePainting(String strFileName) throws Exception {
        save();

        FileOutputStream fos = new FileOutputStream(strFileName);
        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        FileUtil.safeClose(fos);
    }

    /**
     * 获取所有笔画的svg数据
     */
    public List<SVGPath> getSvgInfos() {
        List<SVGPath> svgPaths = new ArrayList<SVGPath>();
        SVGPath svgPath;
        // Stack iteration runs from the bottom, so strokes come out oldest first.
        Iterator<List<DrawPoint>> iterator = saveDB_data.iterator();
        while (iterator.hasNext()) {
            List<DrawPoint> dp = iterator.next();
            svgPath = parsePointListToSVG(dp);
            svgPaths.add(svgPath);
        }
        return svgPaths;
    }


    /**
     * 清楚所有的笔记操作记录
     */
    public void clearSvgInfos() {
        // Only the export record is cleared; shown strokes remain undoable, and isPaintingEmpty
        // turns true while they are still visible.
        if (saveDB_data != null) {
            saveDB_data.clear();
        }
    }

    /**
     * 画布上所有路径生成svg标准格式数据
     *
     * @param pathList
     * @return
     */
    private SVGPath parsePointListToSVG(List<DrawPoint> pathList) {
        String stroke = "", stroke_width = "", action = null, d = "";
        int a, r, g, b;

        // Coordinates are divided by the render size so the path does not depend on resolution.
        int _width = mRenderWidth;
        int _height = mRenderHeight;

        for (DrawPoint point : pathList) {
            a = point.a;
            r = point.r;
            g = point.g;
            b = point.b;
            // Color and width are overwritten for each point, so the last point's values describe
            // the whole path; an empty list yields empty strings.
            stroke = "argb(" + a + "," + r + "," + g + "," + b + ")";
            stroke_width = point.stroke + "";       // 画笔宽度
            action = point.action;
            if (action.equals("s")) {
                // A start point restarts the path string; move points append smooth-curve T
                // commands and the end point a line plus close.
                d = "M" + (point.x / _width) + " " + point.y / _height;
            } else if (action.equals("m")) {
                d += "T" + (point.x / _width) + " " + point.y / _height;
            } else if (action.equals("e")) {
                d += "L" + (point.x / _width) + " " + point.y / _height + " Z";
            }
        }

        SVGPath svgPath = new SVGPath();
        svgPath.setD(d);
        svgPath.setStroke(stroke);
        svgPath.setStroke_width(stroke_width);
        svgPath.setType("path");
        svgPath.setAvalible(true);

        return svgPath;
    }


    /**
     * Returns the backing bitmap itself, so strokes baked later also appear in the returned
     * object.
     */
    public Bitmap savePainting() throws Exception {
        save();
        return myBitmap;
    }

    /**
     * Clears everything, fixes the render size, allocates the bitmap and, when the file exists,
     * draws the image stretched onto it.
     */
    public void init(String tuyatxt, int width, int height) throws Exception {
        clear();
        mRenderWidth = width;
        mRenderHeight = height;
        mTuYaFilePath = tuyatxt;
        initBitmap();

        if (tuyatxt == null || "".equals(tuyatxt) || !new File(tuyatxt).exists()) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(tuyatxt, null);
        // Scaled to the render size, not by PREVIEW_MAX_SCALE, so image and bitmap match only
        // while that factor is 1.
        Bitmap resBitmap = Bitmap.createScaledBitmap(bitmap, mRenderWidth, mRenderHeight, true);
        sCanvas.drawBitmap(resBitmap, 0, 0, null);
        bitmap.recycle();
        resBitmap.recycle();

    }


    /**
     * Draws the bitmap with the same pan and zoom as onDraw into a new render-size bitmap; strokes
     * still in show_paths are left out unless save ran first, and null comes back when the bitmap
     * is missing or recycled.
     */
    public Bitmap getDrawViewCaptureImg() throws Exception {
        if ((myBitmap != null) && (!myBitmap.isRecycled())) {
            Bitmap dest = Bitmap.createBitmap(mRenderWidth, mRenderHeight, Bitmap.Config.ARGB_8888);
            Canvas dCanvas = new Canvas(dest);

            dCanvas.translate(mPivotX, mPivotY);    //设偏移量
            dCanvas.scale(mScaleNum / PREVIEW_MAX_SCALE, mScaleNum / PREVIEW_MAX_SCALE);
            dCanvas.drawBitmap(myBitmap, 0, 0, null);
            SoftReference<Bitmap> resBitmap = new SoftReference<Bitmap>(dest);
            return resBitmap.get();
        } else {
            return null;
        }
    }

    /**
     * Wraps a stroke's point list by reference, so points added after wrapping are seen.
     */
    private class PathInfo {
        public List<DrawPoint> pointList;

        public PathInfo(List<DrawPoint> pointList) {
            this.pointList = pointList;
        }
    }
}
