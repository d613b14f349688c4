package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ebookdroid.EBookMuPDFCore;

/**
 * Shows one PDF page, or two side by side, in the page view of the pager. The page view holds the
 * whole spread at fit size and is zoomed and panned through its image matrix; once a zoom or
 * drag ends, the visible part is drawn sharp at the current scale into the display view above
 * it.
 */
public class PDFViewer {

	public interface PDFViewerListener {
		void renderCompleted(int pageNo);

		void renderError(int pageNo, Object obj);

		/** The page bitmap was saved into the folder given to drawPdfPageBmp. */
		void renderBmpCompleted(int pageNo);

		void preRender(int pageNo);
	}

	private static final float MAX_SCALE = 4f;
	/** Saved page bitmaps are a quarter of the fit size, as the import writes them. */
	private static final int THUMB_DIVIDER = 4;

	private final ImageView displayImgV;
	private final PDFViewerListener listener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** Writes the saved bitmaps of the pages not shown yet, for the chapter strip, beside the page renders. */
	private final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor();

	private EBookMuPDFCore core;
	private int maxPageSize;
	private ImageView preView;
	private int viewWidth, viewHeight;
	private int preBmpWidth, preBmpHeight;
	private float previewMinScale = 1f;
	private float previewMaxScale = MAX_SCALE;
	private PdfViewerInfo pdfViewerInfo;
	private int leftIndex = -1, rightIndex = -1;
	private boolean isRightDirection;
	private String saveDir;
	private int renderSeq;
	private int visibleSeq;
	private int pageOffset;

	public PDFViewer(Context context, ImageView displayImgV, float portWidth, boolean isRightDirection,
			boolean isTwoPageMode, boolean isPortraitMode, boolean isSinglePage, PdfExtendLayout extendLayout,
			float portHeight, PDFViewerListener listener) throws Exception {
		this.displayImgV = displayImgV;
		this.isRightDirection = isRightDirection;
		this.listener = listener;
	}

	public void openPdf(String path) throws Exception {
		openPdf(path, "");
	}

	public void openPdf(String path, String password) throws Exception {
		core = new EBookMuPDFCore(path, password);
		maxPageSize = core.countPages();
		if (maxPageSize < 1) {
			throw new Exception("Open Pdf Error!");
		}
	}

	/** Stops the render threads and closes the PDF; the reader calls it as it is destroyed. */
	public void close() {
		executor.shutdownNow();
		thumbExecutor.shutdownNow();
		if (core != null) {
			core.onDestroy();
			core = null;
		}
	}

	public int getCountPages() {
		return maxPageSize;
	}

	/** The page the reader is on: the left slot in forward order, else the right one. */
	public int getPdfPageIndex() {
		int main = isRightDirection ? leftIndex : rightIndex;
		return main >= 0 ? main : Math.max(leftIndex, rightIndex);
	}

	/** The book page of the file's first page (a single-chapter file): saved bitmaps and renderBmpCompleted give book pages. */
	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	/** A folder makes the next render also save the page bitmap there, then those of the other pages not saved yet; null saves nothing. */
	public void drawPdfPageBmp(String dir) {
		this.saveDir = dir;
	}

	/** Renders the pages leftIndex and rightIndex (-1 for an empty slot) into preView. */
	public void renderPage(final int leftIndex, final int rightIndex, ImageView preView) throws Exception {
		if (preView == null) {
			throw new Exception("Preview is not found.");
		}
		if (core == null) {
			throw new Exception("Pdf is not opened.");
		}
		this.preView = preView;
		this.leftIndex = leftIndex;
		this.rightIndex = rightIndex;
		viewWidth = preView.getWidth();
		viewHeight = preView.getHeight();
		if (viewWidth < 1 || viewHeight < 1) {
			throw new Exception("View width < 1 || height < 1.");
		}
		Drawable d = preView.getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0) {
			initPreviewImage(d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		final int pageNo = getPdfPageIndex();
		final String dir = saveDir;
		final int seq = ++renderSeq;
		final int vseq = ++visibleSeq;
		listener.preRender(pageNo);
		executor.execute(() -> {
			try {
				PointF[] sizes = pageSizes();
				float spreadW = sizes[0].x + sizes[1].x;
				float spreadH = Math.max(sizes[0].y, sizes[1].y);
				float fit = Math.min(viewWidth / spreadW, viewHeight / spreadH);
				final Bitmap bmp = drawSpread(sizes, fit, 0, 0, Math.round(spreadW * fit), Math.round(spreadH * fit));
				if (dir != null) {
					saveThumb(dir, pageNo, fit);
					thumbExecutor.execute(() -> {
						try {
							for (int p = 0; p < maxPageSize; p++) {
								saveThumb(dir, p, fit);
							}
						} catch (Throwable e) {
							listener.renderError(pageNo, e);
						}
					});
				}
				mHandler.post(() -> {
					if (seq != renderSeq || this.preView == null) {
						bmp.recycle();
						return;
					}
					// A zoom set while this page rendered (a kept one restored) stays on the new page.
					float kept = vseq != visibleSeq && pdfViewerInfo != null ? pdfViewerInfo.getScaleRatio() : 1;
					float[] at = new float[9];
					this.preView.getImageMatrix().getValues(at);
					this.preView.setImageBitmap(bmp);
					initPreviewImage(bmp.getWidth(), bmp.getHeight());
					recycleBmp(displayImgV);
					if (kept > 1) {
						Matrix m = new Matrix();
						m.postScale(previewMinScale * kept, previewMinScale * kept);
						m.postTranslate(at[Matrix.MTRANS_X], at[Matrix.MTRANS_Y]);
						applyMatrix(m);
						renderVisible();
					}
					listener.renderCompleted(pageNo);
					if (dir != null) {
						listener.renderBmpCompleted(pageNo + pageOffset);
					}
				});
			} catch (Throwable e) {
				listener.renderError(pageNo, e);
			}
		});
	}

	/** Sizes of the left and right slot pages in PDF units; an empty slot is 0 x 0. */
	private PointF[] pageSizes() {
		PointF[] sizes = new PointF[2];
		int[] pages = {leftIndex, rightIndex};
		for (int i = 0; i < 2; i++) {
			synchronized (core) {
				sizes[i] = pages[i] >= 0 && pages[i] < maxPageSize ? core.getPageSize(pages[i]) : new PointF(0, 0);
			}
		}
		return sizes;
	}

	/**
	 * Draws the area (x, y, width, height) of the spread at the given scale. Each page gets the
	 * part of the area that falls on it; the right page starts where the left one ends.
	 */
	private Bitmap drawSpread(PointF[] sizes, float scale, float x, float y, int width, int height) {
		Bitmap out = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		out.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(out);
		int[] pages = {leftIndex, rightIndex};
		float pageLeft = 0;
		for (int i = 0; i < 2; i++) {
			float pw = sizes[i].x * scale;
			float ph = sizes[i].y * scale;
			if (pages[i] >= 0 && pw > 0) {
				float l = Math.max(x, pageLeft), t = Math.max(y, 0);
				float r = Math.min(x + width, pageLeft + pw), b = Math.min(y + height, ph);
				if (r - l >= 1 && b - t >= 1) {
					RenderInfo info = new RenderInfo();
					info.scale = scale;
					info.x_point = l - pageLeft;
					info.y_point = t;
					info.view_width = Math.round(r - l);
					info.view_height = Math.round(b - t);
					Bitmap part = RenderTask.draw(core, pages[i], sizes[i].x, sizes[i].y, info);
					canvas.drawBitmap(part, l - x, t - y, null);
					part.recycle();
				}
			}
			pageLeft += pw;
		}
		return out;
	}

	private void saveThumb(String dir, int pageNo, float fit) throws Exception {
		File file = new File(dir, String.format("%1$03d", pageNo + pageOffset));
		if (file.exists()) {
			return;
		}
		PointF size;
		synchronized (core) {
			size = core.getPageSize(pageNo);
		}
		RenderInfo info = new RenderInfo();
		info.scale = fit / THUMB_DIVIDER;
		info.view_width = Math.round(size.x * info.scale);
		info.view_height = Math.round(size.y * info.scale);
		Bitmap bmp = RenderTask.draw(core, pageNo, size.x, size.y, info);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} finally {
			bmp.recycle();
		}
	}

	/** Draws the visible part sharp at the current zoom into the display view. */
	private void renderVisible() {
		if (preView == null || pdfViewerInfo == null || core == null) {
			return;
		}
		recycleBmp(displayImgV);
		if (isFitNow()) {
			return;
		}
		final float[] value = new float[9];
		preView.getImageMatrix().getValues(value);
		final float scaleNow = value[Matrix.MSCALE_X];
		final PointF leftTop = pdfViewerInfo.getLeftTop();
		final int w = pdfViewerInfo.getViewSize().x, h = pdfViewerInfo.getViewSize().y;
		final float tx = Math.max(0, value[Matrix.MTRANS_X]), ty = Math.max(0, value[Matrix.MTRANS_Y]);
		final int seq = ++visibleSeq;
		final int pageNo = getPdfPageIndex();
		executor.execute(() -> {
			try {
				PointF[] sizes = pageSizes();
				float spreadW = sizes[0].x + sizes[1].x;
				float spreadH = Math.max(sizes[0].y, sizes[1].y);
				// The page view bitmap is the spread at fit size, so its pixels are spread units
				// times the bitmap width over the spread width.
				float scale = scaleNow * preBmpWidth / spreadW;
				if (spreadH * scale < 1) {
					return;
				}
				final Bitmap bmp = drawSpread(sizes, scale, leftTop.x, leftTop.y, w, h);
				mHandler.post(() -> {
					if (seq != visibleSeq) {
						bmp.recycle();
						return;
					}
					Matrix m = new Matrix();
					m.setTranslate(tx, ty);
					displayImgV.setScaleType(ImageView.ScaleType.MATRIX);
					displayImgV.setImageBitmap(bmp);
					displayImgV.setImageMatrix(m);
				});
			} catch (Throwable e) {
				listener.renderError(pageNo, e);
			}
		});
	}

	public static void recycleBmp(ImageView view) {
		if (view == null) {
			return;
		}
		Drawable d = view.getDrawable();
		view.setImageBitmap(null);
		if (d instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
	}

	private void checkView() throws Exception {
		if (preView == null) {
			throw new Exception("Preview View is not found.");
		}
	}

	private void initPreviewImage(int width, int height) {
		preBmpWidth = width;
		preBmpHeight = height;
		previewMinScale = Math.min(((float) viewWidth) / preBmpWidth, ((float) viewHeight) / preBmpHeight);
		previewMaxScale = previewMinScale * MAX_SCALE;
		Matrix matrix = new Matrix();
		matrix.postScale(previewMinScale, previewMinScale);
		applyMatrix(matrix);
	}

	private void applyMatrix(Matrix matrix) {
		preView.setScaleType(ImageView.ScaleType.MATRIX);
		preView.setImageMatrix(checkPreviewLimit(matrix));
		setPdfViewerInfo(preView.getImageMatrix());
	}

	public void onScale(float px, float py, float s) throws Exception {
		checkView();
		Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		float scale = value[Matrix.MSCALE_X] * s;
		if (scale < previewMinScale) {
			s = previewMinScale / value[Matrix.MSCALE_X];
		} else if (scale > previewMaxScale) {
			s = previewMaxScale / value[Matrix.MSCALE_X];
		}
		matrix.postScale(s, s, px, py);
		recycleBmp(displayImgV);
		applyMatrix(matrix);
	}

	public void onScaleEnd() throws Exception {
		checkView();
		renderVisible();
	}

	/** dx, dy are the scroll distances, so the page moves the other way. */
	public void onDrag(float dx, float dy) throws Exception {
		checkView();
		Matrix matrix = new Matrix(preView.getImageMatrix());
		matrix.postTranslate(-dx, -dy);
		if (displayImgV.getDrawable() != null) {
			recycleBmp(displayImgV);
		}
		applyMatrix(matrix);
	}

	public void onDragEnd() throws Exception {
		checkView();
		renderVisible();
	}

	/** Zoomed in: back to fit. At fit: zoom to s times the fit scale around the tap point. */
	public void onDoubleTap(float px, float py, float s) throws Exception {
		checkView();
		Matrix matrix = new Matrix(preView.getImageMatrix());
		float[] value = new float[9];
		matrix.getValues(value);
		float target = previewMinScale * s;
		if (target <= previewMinScale) {
			target = previewMaxScale / 2;
		}
		float f = value[Matrix.MSCALE_X] > previewMinScale ? previewMinScale / value[Matrix.MSCALE_X]
				: Math.min(target, previewMaxScale) / value[Matrix.MSCALE_X];
		matrix.postScale(f, f, px, py);
		applyMatrix(matrix);
		renderVisible();
	}

	public void setFitScale() throws Exception {
		checkView();
		Matrix matrix = new Matrix();
		matrix.postScale(previewMinScale, previewMinScale);
		applyMatrix(matrix);
		recycleBmp(displayImgV);
	}

	/** Restores a kept zoom: scale relative to fit, and the top-left corner (tx, ty) in scaled pixels. */
	public void setInitSacleRatio(float tx, float ty, float scale) throws Exception {
		checkView();
		float s = Math.max(previewMinScale, Math.min(previewMaxScale, previewMinScale * scale));
		Matrix matrix = new Matrix();
		matrix.postScale(s, s);
		matrix.postTranslate(-tx, -ty);
		applyMatrix(matrix);
		renderVisible();
	}

	private boolean isFitNow() {
		float[] value = new float[9];
		preView.getImageMatrix().getValues(value);
		return value[Matrix.MSCALE_X] <= previewMinScale;
	}

	public boolean isFitScale() throws Exception {
		checkView();
		return isFitNow();
	}

	public boolean isOnRightSide(int offset) throws Exception {
		checkView();
		float[] value = new float[9];
		preView.getImageMatrix().getValues(value);
		float right = value[Matrix.MTRANS_X] + preBmpWidth * value[Matrix.MSCALE_X];
		return right <= viewWidth + offset || preBmpWidth * value[Matrix.MSCALE_X] <= viewWidth;
	}

	public boolean isOnLeftSide(int offset) throws Exception {
		checkView();
		float[] value = new float[9];
		preView.getImageMatrix().getValues(value);
		return value[Matrix.MTRANS_X] + offset >= 0 || preBmpWidth * value[Matrix.MSCALE_X] <= viewWidth;
	}

	public boolean isOnTopSide(int offset) throws Exception {
		checkView();
		float[] value = new float[9];
		preView.getImageMatrix().getValues(value);
		return value[Matrix.MTRANS_Y] + offset >= 0 || preBmpHeight * value[Matrix.MSCALE_Y] <= viewHeight;
	}

	public boolean isOnBottomSide() throws Exception {
		checkView();
		float[] value = new float[9];
		preView.getImageMatrix().getValues(value);
		float bottom = value[Matrix.MTRANS_Y] + preBmpHeight * value[Matrix.MSCALE_Y];
		return bottom <= viewHeight || preBmpHeight * value[Matrix.MSCALE_Y] <= viewHeight;
	}

	public float getScaleRatio() throws Exception {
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

	/** The spread's size on screen at fit scale. */
	public PointF getPdfPageSize() throws Exception {
		checkView();
		return new PointF(previewMinScale * preBmpWidth, previewMinScale * preBmpHeight);
	}

	/** What the reader sees of the page, as a bitmap the size of the page view. */
	public Bitmap getPDFViewCaptureImg() throws Exception {
		checkView();
		if (preView.getDrawable() == null) {
			return null;
		}
		Bitmap cache = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cache);
		canvas.drawBitmap(((BitmapDrawable) preView.getDrawable()).getBitmap(), preView.getImageMatrix(), null);
		Drawable hd = displayImgV.getDrawable();
		if (hd instanceof BitmapDrawable && ((BitmapDrawable) hd).getBitmap() != null) {
			canvas.drawBitmap(((BitmapDrawable) hd).getBitmap(), displayImgV.getImageMatrix(), null);
		}
		return cache;
	}

	/**
	 * ratio is the zoom relative to fit; x and y are the visible top-left corner in scaled bitmap
	 * pixels, and the view size shrinks by the margins of a spread smaller than the view.
	 */
	private void setPdfViewerInfo(Matrix matrix) {
		pdfViewerInfo = new PdfViewerInfo();
		float[] value = new float[9];
		matrix.getValues(value);
		float x = -value[Matrix.MTRANS_X];
		float y = -value[Matrix.MTRANS_Y];
		int w = viewWidth, h = viewHeight;
		if (x < 0) {
			w += x * 2;
			x = 0;
		}
		if (y < 0) {
			h += y * 2;
			y = 0;
		}
		pdfViewerInfo.setScale(value[Matrix.MSCALE_X] / previewMinScale);
		pdfViewerInfo.pan(x, y);
		pdfViewerInfo.setViewSize(w, h);
	}

	/** Keeps a spread larger than the view inside it, and centres one that is smaller. */
	private Matrix checkPreviewLimit(Matrix matrix) {
		float[] value = new float[9];
		matrix.getValues(value);
		value[Matrix.MSCALE_Y] = value[Matrix.MSCALE_X];
		float w = preBmpWidth * value[Matrix.MSCALE_X];
		float h = preBmpHeight * value[Matrix.MSCALE_Y];
		value[Matrix.MTRANS_X] = w > viewWidth ? Math.max(viewWidth - w, Math.min(0, value[Matrix.MTRANS_X])) : (viewWidth - w) / 2;
		value[Matrix.MTRANS_Y] = h > viewHeight ? Math.max(viewHeight - h, Math.min(0, value[Matrix.MTRANS_Y])) : (viewHeight - h) / 2;
		Matrix result = new Matrix();
		result.setValues(value);
		return result;
	}
}
