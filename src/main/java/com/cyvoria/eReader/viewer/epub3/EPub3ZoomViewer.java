/*
 * Drives a zoomable page preview shown in an ImageView and tells a page renderer which region and
 * scale to render. renderPage must run first: it fixes the view size, computes the fit scale and,
 * when needed, asks for a whole-page preview render. The gesture methods edit the ImageView's
 * image matrix, clamp it with checkPreviewLimit and store the zoom and pan in pdfViewerInfo. As a
 * RenderTask listener, preRender turns either a pending preview request or that stored state into
 * a RenderInfo. renderCompleted installs bitmaps on the main thread and rejects results whose
 * position, scale or size no longer match pdfViewerInfo.
 */
package com.cyvoria.eReader.viewer.epub3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvoria.eReader.viewer.ppdf.PdfViewerInfo;
import com.cyvoria.eReader.viewer.ppdf.RenderInfo;
import com.cyvoria.eReader.viewer.ppdf.RenderTask;

import java.lang.ref.SoftReference;

import org.ebookdroid.EBookMuPDFCore;

public class EPub3ZoomViewer implements RenderTask.RenderTaskListener {
	public static final boolean DEBUG = false;
	public static final String TAG;

	static {
		TAG = "EPub3ZoomViewer";
	}

	protected EBookMuPDFCore core;
	protected int maxPageSize;

	/**
	 * Multiplier on the fit scale: previewMaxScale is always previewMinScale times this value.
	 */
	private float MAX_SCALE;
	protected float density = 1f;
	protected ImageView preView;
	protected float previewMinScale = 1f;
	protected float previewMaxScale = 1f;
	protected int preBmpWidth;
	protected int preBmpHeight;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * True while a whole-page preview render is pending; preRender and renderCompleted take their
	 * preview branches while it is set.
	 */
	protected boolean isRenderPreviewBmp;
	/**
	 * Once renderPage sets this, nothing in this class sets it back to false, so every later
	 * renderPage requests a fresh preview.
	 */
	protected boolean autoRenderPreviewBmp;

	protected PdfViewerInfo pdfViewerInfo;
	protected Context context;

	/**
	 * Bound to the main looper so that ImageView updates posted from render callbacks run on the
	 * main thread.
	 */
	protected Handler mHandler;

	/**
	 * Set after the first render at zoom 1 since the last renderPage has replaced the preview
	 * bitmap, so later renders at zoom 1 do not replace it again.
	 */
	protected boolean isAlreadyRenderPreviewBmp;

	public EPub3ZoomViewer(Context context, float density, float maxScale) throws Exception {
		this.context = context;
		this.MAX_SCALE = maxScale;
		this.mHandler = new Handler(Looper.getMainLooper());
		this.density = density;
	}

	public void openPdf(String path) throws Exception {
		core = new EBookMuPDFCore(path);
		maxPageSize = core.countPages();
		// A document with no pages is treated as a failed open.
		if (maxPageSize < 1) {
			throw new Exception("Open Pdf Error!");
		}
	}

	public void closePdf() throws Exception {
		if (core != null) {
			core.onDestroy();
		}
	}

	public int getCountPages() {
		return maxPageSize;
	}

	public boolean isPdfReady() {
		boolean isReady = true;
		// preView is assigned before renderPage checks the view size, so this can be true even
		// when renderPage threw.
		if (preView == null) {
			isReady = false;
		}
		return isReady;
	}

	public void renderPage(ImageView preView) throws Exception {
		if (preView == null) {
			throw new Exception("Preview is not found.");
		}
		this.preView = preView;
		viewWidth = preView.getWidth();
		viewHeight = preView.getHeight();
		if (viewWidth < 1 || viewHeight < 1) {
			throw new Exception("View width < 1 || height < 1.");
		}
		isAlreadyRenderPreviewBmp = false;
		// With no bitmap yet, the view size is used as a provisional bitmap size, which gives fit
		// scale 1 until the preview arrives. Otherwise the existing drawable's size is kept.
		if (preView.getDrawable() == null || autoRenderPreviewBmp) {
			preView.setImageBitmap(null);
			if (preView.getDrawable() != null) {
				preView.getDrawable().setCallback(null);
			}
			isRenderPreviewBmp = true;
			autoRenderPreviewBmp = true;
			initPreviewImage(viewWidth, viewHeight);
		} else {
			initPreviewImage(preView.getDrawable().getIntrinsicWidth(), preView.getDrawable().getIntrinsicHeight());
		}
	}

	private void initPreviewImage(int width, int height) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		preBmpWidth = width;
		preBmpHeight = height;
		// The fit scale is the largest uniform scale that still fits the whole bitmap. Example: a
		// 1080x1920 view and a 540x800 bitmap give min(2.0, 2.4) = 2.0.
		previewMinScale = Math.min(((float) viewWidth) / preBmpWidth, ((float) viewHeight) / preBmpHeight);
		previewMaxScale = previewMinScale * MAX_SCALE;

		// For the example, offsetX = 0 and offsetY = 1920 - 1600 = 320. checkPreviewLimit then
		// replaces the -320 translation with the centring value 160.
		float offsetX = viewWidth - previewMinScale * preBmpWidth;
		float offsetY = viewHeight - previewMinScale * preBmpHeight;

		final Matrix matrix;
		preView.setScaleType(ImageView.ScaleType.MATRIX);
		matrix = new Matrix();
		matrix.reset();
		matrix.postScale(previewMinScale, previewMinScale);
		matrix.postTranslate(-offsetX, -offsetY);

		preView.setImageMatrix(checkPreviewLimit(matrix));
		Matrix getMatrix = preView.getImageMatrix();
		float[] value = new float[9];
		Matrix readMatrix = new Matrix(getMatrix);
		readMatrix.getValues(value);
		setPdfViewerInfo(preView.getImageMatrix());
	}

	private Matrix reloadPreviewBitmapSize(int width, int height) {
		// Keep the current zoom and offset while switching to the new bitmap size.
		Matrix getMatrix = preView.getImageMatrix();
		float[] value = new float[9];
		Matrix readMatrix = new Matrix(getMatrix);
		readMatrix.getValues(value);
		float offsetX = value[Matrix.MTRANS_X];
		float offsetY = value[Matrix.MTRANS_Y];
		// The zoom is taken relative to the old fit scale. Example: fit 2 and current scale 4 give
		// a zoom of 2. A new 2160-wide bitmap in a 1080 view has fit 0.5, so its new scale is 1.0,
		// and it still spans 2160 screen pixels at the same translation.
		float scale = value[Matrix.MSCALE_X] / previewMinScale;

		preBmpWidth = width;
		preBmpHeight = height;
		previewMinScale = Math.min(((float) viewWidth) / preBmpWidth, ((float) viewHeight) / preBmpHeight);
		previewMaxScale = previewMinScale * MAX_SCALE;

		final Matrix matrix = new Matrix();
		matrix.postScale(scale * previewMinScale, scale * previewMinScale);
		matrix.postTranslate(offsetX, offsetY);

		return matrix;
	}

	@Override
	public RenderInfo preRender(final EBookMuPDFCore core, final int pageIndex, final float ePubWidth, final float ePubHeight) {
		final float ratio;
		if (isRenderPreviewBmp) {
			int epubPageWidth = (int) ePubWidth;
			int epubPageHeight = (int) ePubHeight;
			// The ratio is the truncated integer size divided by the exact size, so it is at most
			// 1. Example: a width of 600.5 gives 600/600.5. The preview covers the whole page from
			// the origin.
			ratio = Math.min(epubPageWidth / ePubWidth, epubPageHeight / ePubHeight);
			final float point_x = 0f;
			final float point_y = 0f;
			final RenderInfo info = new RenderInfo();
			info.x_point = point_x;
			info.y_point = point_y;
			info.scale = ratio;
			info.view_width = (int) (ePubWidth * ratio);
			info.view_height = (int) (ePubHeight * ratio);
			return info;
		} else if (pdfViewerInfo != null) {
			final PointF point = pdfViewerInfo.getLeftTop();
			final Point size = pdfViewerInfo.getViewSize();
			final int view_width = size.x;
			final int view_height = size.y;
			// The scale is the page's fit-to-view scale times the stored zoom ratio, and the
			// origin and size come from pdfViewerInfo.
			ratio = Math.min(((float) viewWidth) / ePubWidth, ((float) viewHeight) / ePubHeight) * pdfViewerInfo.getScaleRatio();
			final float point_x = point.x;
			final float point_y = point.y;
			final RenderInfo info = new RenderInfo();
			info.x_point = point_x;
			info.y_point = point_y;
			info.scale = ratio;
			info.view_width = view_width;
			info.view_height = view_height;
			return info;
		}
		// With no pending preview and no viewer state yet, there is nothing to render.
		return null;
	}

	@Override
	public boolean renderCompleted(final EBookMuPDFCore core, final int pageIndex, final float ePubWidth, final float ePubHeight,
			Bitmap bmp, final int width, final int height, final float scale, final float x, final float y) {
		float ratio = 0f;
		// This is the scale a render at zoom 1 would carry. A render whose scale equals it exactly
		// replaces the low-resolution preview once after each renderPage.
		float ratioCalc = Math.min(((float) viewWidth) / ePubWidth, ((float) viewHeight) / ePubHeight);
		if (isRenderPreviewBmp) {
			isRenderPreviewBmp = false;
			final Bitmap newBmp = Bitmap.createBitmap(bmp);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						preView.setImageBitmap(newBmp);
						// Resets the matrix to fit and centre for the real preview bitmap size.
						initPreviewImage(newBmp.getWidth(), newBmp.getHeight());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (!isAlreadyRenderPreviewBmp && scale == ratioCalc) {
			isAlreadyRenderPreviewBmp = true;
			final Bitmap newBmp = Bitmap.createBitmap(bmp);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (preView.getDrawable() != null) {
							preView.getDrawable().setCallback(null);
						}
						preView.setImageBitmap(newBmp);
						// Keeps the user's current zoom and pan while swapping in the sharper
						// bitmap.
						Matrix matrix = reloadPreviewBitmapSize(newBmp.getWidth(), newBmp.getHeight());
						preView.setImageMatrix(matrix);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (pdfViewerInfo == null) {
			return false;
		} else {
			ratio = ratioCalc * pdfViewerInfo.getScaleRatio();
			final PointF point = pdfViewerInfo.getLeftTop();
			final Point size = pdfViewerInfo.getViewSize();
			Log(TAG, "renderCompleted x=" + x + ", y=" + y + ", s=" + scale + ", w=" + width + ", h=" + height);
			// A result that no longer matches the current viewport is discarded.
			if (point.x != x || point.y != y || ratio != scale || size.x != width || size.y != height) {
				if (bmp == null || bmp.isRecycled()) {
				} else {
					bmp.recycle();
					bmp = null;
				}
				return false;
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				System.gc();
				return true;
			}
		}
	}

	/**
	 * Scaling image with relative pivot point, and apply matrix to imageView.
	 * 
	 * @param px
	 *            : locate x at image view.
	 * @param py
	 *            : locate y at image view.
	 * @param s
	 *            : Scale.
	 * @throws Exception
	 */
	public void onScale(float px, float py, float s) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());

		float[] value = new float[9];
		matrix.getValues(value);
		// The factor is clamped so the resulting scale stays within [previewMinScale,
		// previewMaxScale]. Example: min 2, max 6, current 5 and s = 1.5 would give 7.5, so s
		// becomes 6/5 = 1.2.
		float scale = value[Matrix.MSCALE_X] * s;
		if (scale < previewMinScale) {
			s = previewMinScale / value[Matrix.MSCALE_X];
		} else if (scale > previewMaxScale) {
			s = previewMaxScale / value[Matrix.MSCALE_X];
		}
		preView.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.postScale(s, s, px, py);

		preView.setImageMatrix(checkPreviewLimit(matrix));
		setPdfViewerInfo(preView.getImageMatrix());
	}

	/*
	 * onScaleEnd function: should be called when onScale ends.
	 */
	public void onScaleEnd() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
	}

	/**
	 * Drag image on view by dx, dy offset.
	 * 
	 * @param dx
	 *            : move x offset
	 * @param dy
	 *            : move y offset
	 * @throws Exception
	 */
	public void onDrag(float dx, float dy) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());
		// The deltas are subtracted, so a positive dx moves the content left, as with scroll
		// distances.
		matrix.postTranslate(-dx, -dy);

		preView.setScaleType(ImageView.ScaleType.MATRIX);
		preView.setImageMatrix(checkPreviewLimit(matrix));
		setPdfViewerInfo(preView.getImageMatrix());
	}

	/* onDragEnd function: should be call when Drag END. */
	public void onDragEnd() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
	}

	public void onDoubleTap(float px, float py) throws Exception {
		onDoubleTap(px, py, previewMaxScale);
	}

	/* onDoubleTap function: should be call when user double Tap happen. */
	public void onDoubleTap(float px, float py, float s) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());

		float[] value = new float[9];
		matrix.getValues(value);

		// Makes the tap point relative to the view centre, so the translation below brings the
		// tapped spot to the centre before scaling about it.
		px -= (viewWidth / 2);
		py -= (viewHeight / 2);
		// The target scale is the fit scale times s, and falls back to previewMaxScale when that
		// product is below 1. Example: fit 2 and s = 3 give 6, so from fit the factor is 6/2 = 3.
		float scale = previewMinScale * s;
		if (scale < 1) {
			scale = previewMaxScale;
		}

		// Zoomed in: return to fit; otherwise zoom to the requested scale.
		if (value[Matrix.MSCALE_X] > previewMinScale) {
			s = previewMinScale / value[Matrix.MSCALE_X];
		} else {
			s = scale / value[Matrix.MSCALE_X];
		}

		matrix.postTranslate(-px, -py);
		matrix.postScale(s, s, viewWidth / 2, viewHeight / 2);

		preView.setScaleType(ImageView.ScaleType.MATRIX);
		preView.setImageMatrix(checkPreviewLimit(matrix));

		setPdfViewerInfo(preView.getImageMatrix());
	}

	public boolean isOnRightSide() throws Exception {
		return isOnRightSide(0);
	}

	public boolean isOnTopSide() throws Exception {
		return isOnTopSide(0);
	}

	public boolean isOnBottomSide() throws Exception {
		return isOnBottomSide(0);
	}

	public boolean isOnLeftSide() throws Exception {
		return isOnLeftSide(0);
	}

	public boolean isOnRightSide(int offset) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		float x = value[Matrix.MTRANS_X];
		// The right edge is estimated as the view width times the zoom relative to fit, plus the x
		// translation. At fit with x = 0 this gives viewWidth, so the check passes. offset loosens
		// the test by that many pixels.
		float s = value[Matrix.MSCALE_X] / previewMinScale;
		int w = Math.round(viewWidth * s + x);
		float ox = (viewWidth - value[Matrix.MSCALE_X] * preBmpWidth) / 2;

		// A positive ox means the scaled bitmap is narrower than the view and is centred, so the
		// centring margin is added to the edge.
		if (ox > 0) {
			Log(TAG, "isOnRightSide x=" + x + ", dx=" + ox + ", isOnLeftSide=" + (w + ox - offset <= viewHeight));
			return w + ox - offset <= viewWidth;
		} else {
			Log(TAG, "isOnRightSide x=" + x + ", dx=" + ox + ", isOnLeftSide=" + (w - offset <= viewWidth));
			return w - offset <= viewWidth;
		}
	}

	public boolean isOnLeftSide(int offset) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		float x = value[Matrix.MTRANS_X];
		// For a narrower, centred bitmap, checkPreviewLimit sets the translation to ox, so x - ox
		// is 0 and the test is true. For a wider bitmap it is true only at the clamped left edge,
		// where x is 0.
		float ox = (viewWidth - (preBmpWidth * value[Matrix.MSCALE_X])) / 2;

		if (ox > 0) {
			Log(TAG, "isOnLeftSide x=" + x + ", dx=" + ox + ", isOnLeftSide=" + (x - ox + offset >= 0));
			return x - ox + offset >= 0;
		} else {
			Log(TAG, "isOnLeftSide x=" + x + ", dx=" + ox + ", isOnLeftSide=" + (x + offset >= 0));
			return x + offset >= 0;
		}
	}

	public boolean isOnTopSide(int offset) throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		float y = value[Matrix.MTRANS_Y];
		// Mirrors isOnLeftSide on the y axis, using the y scale and translation.
		float oy = (viewHeight - (preBmpHeight * value[Matrix.MSCALE_Y])) / 2;

		if (oy > 0) {
			Log(TAG, "isOnTopSide y=" + y + ", dy=" + oy + ", isOnTopSide=" + (y - oy + offset >= 0));
			return y - oy + offset >= 0;
		} else {
			Log(TAG, "isOnTopSide y=" + y + ", dy=" + oy + ", isOnTopSide=" + (y + offset >= 0));
			return y + offset >= 0;
		}
	}

	public boolean isOnBottomSide(int offset) throws Exception {
		final Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		float y = value[Matrix.MTRANS_Y];
		float s = value[Matrix.MSCALE_Y];
		// h is the bottom edge of the scaled bitmap on screen: its scaled height plus the y
		// translation.
		int h = Math.round(preBmpHeight * s + y);
		float oy = (viewHeight - (preBmpHeight * value[Matrix.MSCALE_Y])) / 2;

		if (oy > 0) {
			Log(TAG, "isOnBottomSide h=" + h + ", dy=" + oy + ", isOnBottomSide=" + (h + oy - offset <= viewHeight));
			return h + oy - offset <= viewHeight;
		} else {
			Log(TAG, "isOnBottomSide h=" + h + ", dy=" + oy + ", isOnBottomSide=" + (h - offset <= viewHeight));
			return h - offset <= viewHeight;
		}
	}

	public boolean isFitScale() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		final Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		// This is an exact float comparison, so it is true only when the x scale equals
		// previewMinScale exactly, as initPreviewImage sets it.
		return value[Matrix.MSCALE_X] == previewMinScale;
	}

	public Bitmap getRenderedImg() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}

		return null;
	}

	public Bitmap getPDFViewCaptureImg() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		if (preView.getDrawable() == null || pdfViewerInfo == null) {
			return null;
		}

		Bitmap cache = null;
		try {
			Matrix matrix = new Matrix(preView.getImageMatrix());
			float[] value = new float[9];
			matrix.getValues(value);
			// Positive translations are centring margins. Shifting the canvas back by them puts
			// the bitmap's top-left at the capture origin. Example: a y translation of 160 moves
			// the drawing up by 160.
			float x = value[Matrix.MTRANS_X] < 0 ? 0 : value[Matrix.MTRANS_X];
			float y = value[Matrix.MTRANS_Y] < 0 ? 0 : value[Matrix.MTRANS_Y];

			Point size = pdfViewerInfo.getViewSize();
			// The capture has the visible-content size that setPdfViewerInfo computed, which
			// excludes centring margins.
			cache = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(cache);
			// A drawable that is not a BitmapDrawable makes this cast throw, and the catch below
			// then returns null.
			Bitmap previewBmp = ((BitmapDrawable) preView.getDrawable()).getBitmap();
			canvas.translate(-x, -y);
			canvas.drawBitmap(previewBmp, matrix, null);
			SoftReference<Bitmap> refCache = new SoftReference<Bitmap>(cache);
			return refCache.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public float getScaleRatio() throws Exception {
		// Both checks share one message, although a null pdfViewerInfo means no gesture or init
		// has stored viewer state yet.
		if (preView == null || pdfViewerInfo == null) {
			throw new Exception("Preview View is not found.");
		}
		return pdfViewerInfo.getScaleRatio();
	}

	public PointF getScreenPoint() throws Exception {
		if (preView == null || pdfViewerInfo == null) {
			throw new Exception("Preview View is not found.");
		}
		return pdfViewerInfo.getLeftTop();
	}

	public PointF getPdfPageSize() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
		// The result simplifies to the bitmap size at fit scale. Example: 540x800 at 2.0 gives
		// 1080x1600.
		float offsetX = (viewWidth - previewMinScale * preBmpWidth);
		float offsetY = (viewHeight - previewMinScale * preBmpHeight);
		return new PointF((viewWidth - offsetX), (viewHeight - offsetY));

	}

	private void setPdfViewerInfo(Matrix matrix) {
		// A fresh PdfViewerInfo is created each time. That changes the object reference, which
		// preRender and renderCompleted read.
		pdfViewerInfo = new PdfViewerInfo();
		float[] value = new float[9];
		matrix.getValues(value);
		// The zoom is relative to fit, so it is 1 at fit and previewMaxScale / previewMinScale at
		// full zoom.
		float ratio = value[Matrix.MSCALE_X] / previewMinScale;
		float x = -value[Matrix.MTRANS_X];
		float y = -value[Matrix.MTRANS_Y];
		int view_width = viewWidth;
		int view_height = viewHeight;
		// A negative x or y means a centring margin. The margin is removed from both sides of the
		// visible size and the origin becomes 0. Example: a y translation of 160 in a 1920 view
		// gives y = -160, so the height becomes 1600.
		if (x < 0) {
			view_width += x * 2;
			x = 0;
		}
		if (y < 0) {
			view_height += y * 2;
			y = 0;
		}
		Log(TAG, "setPdfViewerInfo x=" + x + ", y=" + y + ", ratio=" + ratio + ", view_width=" + view_width + ", viewHeight=" + view_height);
		pdfViewerInfo.setScale(ratio);
		pdfViewerInfo.pan(x, y);
		pdfViewerInfo.setViewSize(view_width, view_height);
	}

	// Logging is disabled.
	private static void Log(String tag, String log) {
	}

	/**
	 * Builds a new matrix from the input's values with only the translations changed, so scale and
	 * skew pass through unchanged.
	 */
	private Matrix checkPreviewLimit(Matrix matrix) {
		Matrix resultMatrix = new Matrix();
		float[] value = new float[9];
		matrix.getValues(value);

		float deltaX = (viewWidth - preBmpWidth * value[Matrix.MSCALE_X]) / 2;
		float deltaY = (viewHeight - preBmpHeight * value[Matrix.MSCALE_Y]) / 2;

		// If the scaled bitmap is larger than the view, keep the offset between
		// (view size - bitmap size) and 0; otherwise center the bitmap.
		if (deltaX < 0) {
			// Example: a 1080 view and a bitmap scaled to 2160 give deltaX = -540 and limitLeft =
			// -1080. A translation of 50 becomes 0, and -1200 becomes -1080.
			float limitLeft = viewWidth - preBmpWidth * value[Matrix.MSCALE_X];
			if (value[Matrix.MTRANS_X] >= 0) {
				value[Matrix.MTRANS_X] = 0;
			} else if (value[Matrix.MTRANS_X] < limitLeft) {
				value[Matrix.MTRANS_X] = limitLeft;
			}
		} else {
			// When the bitmap fits horizontally, deltaX is at least 0, so both branches reach
			// deltaX for every translation and the bitmap is always centred.
			if (value[Matrix.MTRANS_X] >= 0) {
				value[Matrix.MTRANS_X] = deltaX;
			} else if (value[Matrix.MTRANS_X] < deltaX) {
				value[Matrix.MTRANS_X] = deltaX;
			}
		}
		if (deltaY < 0) {
			float limitTop = viewHeight - preBmpHeight * value[Matrix.MSCALE_Y];
			if (value[Matrix.MTRANS_Y] >= 0) {
				value[Matrix.MTRANS_Y] = 0;
			} else if (value[Matrix.MTRANS_Y] < limitTop) {
				value[Matrix.MTRANS_Y] = limitTop;
			}
		} else {
			if (value[Matrix.MTRANS_Y] >= 0) {
				value[Matrix.MTRANS_Y] = deltaY;
			} else if (value[Matrix.MTRANS_Y] < deltaY) {
				value[Matrix.MTRANS_Y] = deltaY;
			}
		}
		resultMatrix.setValues(value);
		return resultMatrix;
	}

	@Override
	public void renderError(int pageIndex, Object error) {
	}
}
