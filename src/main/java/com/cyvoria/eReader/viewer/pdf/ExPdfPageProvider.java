/*
 * Renders the pages of a book stored as PDF files into bitmaps sized to the viewport: one page in
 * portrait, or a two-page spread in landscape. setPageIndex maps a book page to a file and a page
 * inside it, reopens the document core when the file changes, and assigns page numbers to the two
 * PdfOption slots. initPdfOptionsSize then gives the slots sizes and scales. scale and offset move
 * a view window over the scaled page, using virtualVp in landscape or the primary slot's top-left
 * point in portrait, and getPageBitmap draws the slots through renderPdf. The thumbnail and
 * preview methods decode images the book locates and join spreads with combineBmp, and release
 * destroys the core and recycles the cached bitmaps.
 */
package com.cyvoria.eReader.viewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.BookViewer;
import com.cyvoria.eReader.viewer.HamiBook;
import com.cyvoria.eReader.viewer.PageProvider;
import com.kland.pdf.PDF;

import java.lang.ref.SoftReference;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.common.bitmaps.ByteBufferManager;
import org.ebookdroid.common.bitmaps.IBitmapRef;

/**
 * setPageIndex, getPageBitmap, renderPdf and createViewPortCahceImg synchronize on this instance;
 * scale, offset and the size methods do not, although they read and write the same slots.
 */
public class ExPdfPageProvider extends PageProvider {
    private static final String TAG = ExPdfPageProvider.class.getSimpleName();
    /**
     * These are the limits for the full-page bitmap that renderPdf builds when isInit is false; a
     * larger page is shrunk by mFixScale until it fits.
     */
    private static final float MAX_WIDTH = 1536;
    private static final float MAX_HEIGHT = 2048;

    private ContentProtecter protecter;
    /**
     * This is the core for currentPdfFile. It is replaced only when the requested page lies in
     * another file, and onDestroy() is called before it is dropped.
     */
    private EBookMuPDFCore     core;

    /**
     * 全幅頁面縮小因子
     */
    private float mFixScale   =1f;
    private float mFixScaleX  =1f;
    private float mFixScaleY  =1f;
    /**
     * 縮小的全幅頁面
     */
    private Bitmap mFullBmp;
    /**
     * 全幅頁面被縮放的部分
     */
    private Bitmap mPartBmp;
    /**
     * 記錄目前pageNumber對應的pdfFileName
     */
    private String currentPdfFile ="";
    /**
     * 第一次 draw() ViewPort
     */
    private boolean isInit = true;


    /**
     * Two render slots. In landscape, getPageBitmap draws options[0] at x 0 and options[1] to its
     * right. In portrait, only the primary slot is used: options[0] for right-direction books and
     * options[1] otherwise. A page number of -1 marks an empty slot.
     */
    protected PdfOption[] options = new PdfOption[2];
    /**
     * Page inside the open file that belongs to the primary page, or -1 when the book gives no
     * location for it.
     */
    private int pdfPage=-1;
    /**
     * Page count of the open core, refreshed after each successful open in setPageIndex.
     */
    private int pdfTotalPageNum = 0;

    /**
     * Landscape only: the view window in scaled-spread pixels. scale and offset split it between
     * the two slots at the spread's horizontal midpoint.
     */
    private RectF virtualVp = new RectF();
    /**
     * Factor applied to the non-primary slot's scale. getPageSize recomputes it whenever a
     * landscape spread has both pages; otherwise it keeps its last value, starting at 1.
     */
    private float dScale=1;

    /**
     * Both slots exist from construction, so every later method can call their setters directly.
     */
    public ExPdfPageProvider(BookViewer viewer){
        super(viewer);
        options[0] = new PdfOption();
        options[1] = new PdfOption();
    }

    /**
     * Moves to book page pageNo once the base class accepts it. It cancels any pending render,
     * resolves the primary page (leftPage for right-direction books, else rightPage), reopens the
     * core if the file changed, fills the slots' page numbers and recomputes their sizes. It
     * returns false on a base rejection, on a protecter failure or on an exception while opening,
     * and it throws RuntimeException when a page it needs has no file.
     */
    @Override
    public synchronized boolean setPageIndex(int pageNo) {

        boolean ret = super.setPageIndex(pageNo);
        if(ret) {
            if(renderTask!=null) {
                // A render still pending for the previous page is cancelled before the slots and
                // the core change under it.
                renderTask.cancel(true);
            }
            int qPage;
            if(viewer.getHamiBook().isPageRightDirection()){
                qPage = leftPage;
            }else{
                qPage = rightPage;
            }
            // This is the other page of the spread, consulted only when the primary page has no
            // file.
            int anPage = qPage == leftPage ? rightPage : leftPage;

            StringBuffer file = new StringBuffer();

            // file receives the path of the PDF that holds qPage, and the return value is the page
            // inside that file; -1 is treated as not found.
            pdfPage = viewer.getHamiBook().getPageIndexLocation(qPage,file);

            // option is the primary slot and aOption the other one, following the same direction
            // rule as the rest of the class.
            PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] :  options[1];
            PdfOption aOption = !viewer.getHamiBook().isPageRightDirection() ? options[0] :  options[1];
            if(pdfPage!=-1)
            {
                // reload
                try {
                    // Only a change of file reopens the core; a page in the same file reuses the
                    // core and the protecter. currentPdfFile is cleared first, so a failure below
                    // leaves no file recorded as open.
                    if(!currentPdfFile.equals(file.toString())) {
                        currentPdfFile = "";
                        if(core != null) {
                            core.onDestroy();
                            core = null;
                        }

                            if (protecter != null && !protecter.obfuscate())
                            {
                                protecter = null;
                                return false;
                            }
                        protecter = ContentProtecter.getInstance(file.toString(), true);
                        boolean deobfuseRet = protecter.deObfuscate();
                        if (!deobfuseRet) {
                            protecter = null;
                            return false;
                        }

                        // currentPdfFile is set only after the core is constructed, so an
                        // exception leaves it empty and the next call tries the open again.
                        core = new EBookMuPDFCore(file.toString());
                        currentPdfFile = file.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // end
                pdfTotalPageNum = core.countPages();
                // Landscape pairs pdfPage with the next page of the same file when that page
                // exists. At the file's last page, book page 0 puts pdfPage in the other slot and
                // leaves the primary slot empty, while any other book page keeps pdfPage in the
                // primary slot with an empty partner. For example, with a 5-page file at pdfPage
                // 4, pageNo 0 gives option -1 and aOption 4, and any other pageNo gives option 4
                // and aOption -1.
                if(viewer.isLandscape()){
                    // replace two pdf page

                    if((pdfPage+1)<pdfTotalPageNum){
                        option.setPageNo(pdfPage);
                        aOption.setPageNo(pdfPage+1);
                    }else{
                        if(pageNo == 0) {
                            option.setPageNo(-1);
                            aOption.setPageNo(pdfPage);
                        }
                        else {
                            option.setPageNo(pdfPage);
                            aOption.setPageNo(-1);
                        }
                    }
                }else{
                    // replace i pdf page
                    if(mFullBmp!=null)
                    {
                        // Portrait drops the cached full-page bitmap and sets isInit, so the first
                        // getPageBitmap for the new page renders only the visible region.
                        if(!mFullBmp.isRecycled())
                        {
                            mFullBmp.recycle();
                            mFullBmp = null;
                        }
                    }
                    isInit = true ;

                    // Portrait uses only the primary slot, so -1 empties the other one.
                    option.setPageNo(pdfPage);
                    aOption.setPageNo(-1);
                }
            }
            else{
                // With no file for the primary page, portrait has nothing to show, so both slots
                // are emptied and the method throws.
                if(!viewer.isLandscape()){
                    option.setPageNo(-1);
                    aOption.setPageNo(-1);
                    throw new RuntimeException("page "+qPage+"pdf file not found!");
                }else{
                    // Landscape falls back to the other page of the spread and leaves the primary
                    // slot empty.
                    option.setPageNo(-1);
                    StringBuffer file1 = new StringBuffer();
                    pdfPage = viewer.getHamiBook().getPageIndexLocation(anPage,file1);

                    if(pdfPage==-1)
                    {
                        aOption.setPageNo(-1);
                        throw new RuntimeException("page "+anPage+"pdf file not found!");
                    }
                    else
                    {
                        try {
                            // This path reopens the core even when file1 is the file already open,
                            // and it repeats the protecter steps used above.
                            if(core != null) {
                                core.onDestroy();
                                core = null;
                            }
                            currentPdfFile = "";
                            if (protecter != null && !protecter.obfuscate()) {
                                protecter = null;
                                return false;
                            }
                            protecter = ContentProtecter.getInstance(file1.toString(), true);
                            if (!protecter.deObfuscate()) {
                                protecter = null;
                                return false;
                            }
                            core = new EBookMuPDFCore(file1.toString());
                            currentPdfFile = file1.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        pdfTotalPageNum = core.countPages();
                        aOption.setPageNo(pdfPage);
                    }
                }
            }
            // Sizing must run after the page numbers and the core are set, because it reads page
            // sizes from the core through getPageSize.
            initPdfOptionsSize();
		}
		return ret;
	}
	
	/**
	 * Builds the bitmap for the current render size. Landscape draws both slots side by side.
	 * Portrait either renders just the visible region or draws a full-page bitmap through a
	 * scale-and-translate matrix. Returns null when the render size has a side of zero or less.
	 */
	@Override
	public synchronized Bitmap getPageBitmap(RenderTask task) {
		long startTime = SystemClock.currentThreadTimeMillis();
		int[] rSize = getRenderSize();
		Bitmap bitmap = null;
		if(rSize!=null && rSize[0]>0 && rSize[1]>0) {
			Bitmap retBmp;
			// The previous result is reused as the canvas target while its size still matches;
			// otherwise a new RGB_565 bitmap is created.
			if(mPartBmp == null || mPartBmp.isRecycled() ||
					mPartBmp.getWidth() != rSize[0] || mPartBmp.getHeight() != rSize[1]) {
				retBmp = Bitmap.createBitmap(rSize[0], rSize[1], Bitmap.Config.RGB_565);
			}
			else {
				retBmp = mPartBmp;
			}
				Canvas canvas = new Canvas();
				canvas.setBitmap(retBmp);
				canvas.drawColor(0);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				if(viewer.isLandscape()) {
					int offsetW = 0;
					// The left slot's width becomes the x offset of the right slot. renderPdf
					// returns null for a slot of zero width, which happens when the window lies
					// entirely right of the midpoint, and then the right page is drawn at x 0.
					Bitmap lBmp = renderPdf(options[0], false);
					if(lBmp != null) {
						canvas.drawBitmap(lBmp, 0, 0, paint);
						offsetW = lBmp.getWidth();
					}
					// With isInit false, renderPdf returns the whole page at its page size, capped
					// to MAX_WIDTH x MAX_HEIGHT, and it is drawn unscaled here.
					Bitmap rBmp = renderPdf(options[1], false);
					if(rBmp != null) {
						canvas.drawBitmap(rBmp, offsetW, 0, paint);
					}
				}
				else {
					PdfOption option;
					if (viewer.getHamiBook().isPageRightDirection()) {
						option = options[0];
					} else {
						option = options[1];
					}
					long current = System.currentTimeMillis();
					// The region is rendered directly when no full-page bitmap is cached and
					// either this is the first draw for the page or the slot scale is at most
					// SCALE_MIN. That render replaces retBmp as the result. isInit ends false, so
					// later draws at a larger scale take the full-page path.
					if(mFullBmp == null && (isInit || ExPdfPageProvider.SCALE_MIN >= option.getScale())) {
						isInit = true;
						retBmp = renderPdf(option, isInit);
						isInit = false;
					}
					else {
						if(mFullBmp == null) {
							// This render runs with isInit false, which also lowers mFixScale for
							// pages over the size limits.
							mFullBmp = renderPdf(option, isInit);
						}

						Matrix mx = new Matrix();
						// Dividing the slot scale by mFixScale maps bitmap pixels to scaled-page
						// pixels, and the translate brings the slot's top-left point to the canvas
						// origin. For example, slot scale 1.5 with mFixScale 0.5 draws the bitmap
						// at 3x.
						mx.setScale(option.getScale()/mFixScale,option.getScale()/mFixScale);
						mx.postTranslate(-option.getTopLeftPt().x, -option.getTopLeftPt().y);
						canvas.drawBitmap(mFullBmp, mx, paint);
						// The full-page bitmap is recycled and dropped after each draw, so every
						// draw on this path renders the page again.
						if(mFullBmp != null && !mFullBmp.isRecycled()) {
							mFullBmp.recycle();
						}
						mFullBmp = null;
					}
					// Stored as the canvas target for the next call.
					mPartBmp = retBmp;
				}
				long consume =(SystemClock.currentThreadTimeMillis() - startTime);
			// Reading the SoftReference back at once returns retBmp itself, because the local
			// variable still holds a strong reference to it.
			SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
			bitmap = softBitmap.get();
		}
		return bitmap;
	}

	/**
	 * Returns the width and height of the current page or spread in page units, or {0, 0} when no
	 * core is open. Widths are summed and the smallest height is kept. As a side effect, it
	 * updates dScale for a full landscape spread.
	 */
	@Override
	public int[] getPageSize() {
		if(core!=null){

			int[] pages;
			if(viewer.isLandscape()){
				if((pdfPage+1)<pdfTotalPageNum){
					pages = new int[]{pdfPage, pdfPage+1};
				}else{
					// -1 marks the missing partner at the last page of the file.
					pages = new int[]{pdfPage, -1};
				}
			}else{
				pages = new int[]{pdfPage};
			}

			PDF.Size pageSize = new PDF.Size();
			int width = 0, height = Integer.MAX_VALUE;
			int minWidth = Integer.MAX_VALUE;
            boolean isLrEqual = true;
            boolean is2xWidth = false;

			for (int i = 0; i < pages.length; i++) {
				if(pages[i]!=-1){
					PointF p = core.getPageSize(pages[i]);
					pageSize.width = (int)p.x;
					pageSize.height = (int)p.y;
					minWidth = Math.min(minWidth, pageSize.width);
					height = Math.min(height, pageSize.height);
                    // At the second page, width still holds only the first page's width, so this
                    // detects a spread whose two pages differ in width.
                    if(width != 0 && width != pageSize.width) {
                        isLrEqual = false;
                    }
					width += pageSize.width;
				}else{
					if(viewer.isLandscape()) {
                        is2xWidth = true;
                    }
				}
			}

			// lsize is the page in options[0] and rsize the page in options[1], matching
			// setPageIndex for each direction. dScale is the smaller of the two ratios of rsize to
			// lsize, and when that ratio exceeds 1 it becomes the reciprocal of the larger ratio.
			// For example, 600x800 against 1200x1500 gives ratios 2 and 1.875; the minimum 1.875
			// exceeds 1, so dScale = 1/2 = 0.5.
			if ((viewer.isLandscape()) && (pages[0] != -1) && (pages[1] != -1)) {
                PDF.Size lsize = new PDF.Size();
                PDF.Size rsize = new PDF.Size();
                if (viewer.getHamiBook().isPageRightDirection()) {
                    PointF p = core.getPageSize(pages[0]);
                    lsize.width = (int) p.x;
                    lsize.height = (int) p.y;
                    p = core.getPageSize(pages[1]);
                    rsize.width = (int) p.x;
                    rsize.height = (int) p.y;
                } else {
                    PointF p = core.getPageSize(pages[1]);
                    lsize.width = (int) p.x;
                    lsize.height = (int) p.y;
                    p = core.getPageSize(pages[0]);
                    rsize.width = (int) p.x;
                    rsize.height = (int) p.y;
                }

                float	fw=(float)rsize.width/(float)lsize.width;

                float	fh=(float)rsize.height/(float)lsize.height;

                dScale=Math.min(fw,fh);

                if(dScale > 1)
                {
                    dScale=Math.max(fw, fh);
                    dScale=1/dScale;
                }
			}

	          // A spread with an empty slot or unequal widths is laid out as two halves of the
	          // narrowest width; widths 600 and 500 give 1000 rather than 1100.
	          if(is2xWidth || !isLrEqual) {
	                width = minWidth << 1;
	            }
			return new int[]{width,height};
		}else{
			return new int[2];
		}
	}

	/**
	 * Gives the slots their render size and fit scale. Landscape sets both only when a slot has no
	 * size yet or the viewer does not keep its scale setting: the slots get halves of the fit
	 * size, the other slot gets the fit scale times dScale, and virtualVp covers the whole render
	 * area. Portrait always sizes the primary slot; because that size was just set positive, only
	 * isKeepScaleSetting decides whether the scale is reset.
	 */
	public void initPdfOptionsSize() {
		int[] rSize = getFitRenderSize();
		// Nothing changes while either fit dimension is zero, for example when no core is open and
		// getPageSize returns {0, 0}.
		if(rSize[0]>0 && rSize[1]>0) {
			if(viewer.isLandscape()){
				if(options[0].getSize().width<=0 || options[0].getSize().height<=0 || options[1].getSize().width<=0 || options[1].getSize().height<=0 || !viewer.isKeepScaleSetting()){
					// The right half takes the odd pixel: a render width of 1081 splits into 540
					// and 541.
					int hw = rSize[0]>>1;

					options[0].setSize(hw, rSize[1]);
					options[1].setSize(rSize[0]-hw, rSize[1]);

					PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1];
					PdfOption aOption = option == options[0] ? options[1] : options[0];

					option.setScale(viewer.fitPageScale());

					aOption.setScale(viewer.fitPageScale()*dScale);


                    virtualVp.set(0, 0, rSize[0], rSize[1]);
				}
			}
			else{
				PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1];
				option.setSize(rSize[0], rSize[1]);
				if(option.getSize().width<=0 || option.getSize().height<=0 || !viewer.isKeepScaleSetting()){
					option.setScale(viewer.fitPageScale());
				}
			}
		}
	}
	
	/**
	 * Gives the page or spread size at the viewer's fit scale, clamped to the viewport. For
	 * example, a 1000x800 spread at fit scale 1.5 is 1500x1200, which becomes 1280x720 in a
	 * 1280x720 viewport. Calling getPageSize here also refreshes dScale.
	 */
	private int[] getFitRenderSize() {
        int[] pageSize = getPageSize();
        int[] renderSize;
        if (viewer != null) {
            int scaleWidth = (int) (pageSize[0] * viewer.fitPageScale());
            int scaleHeight = (int) (pageSize[1] * viewer.fitPageScale());
            int[] vpSize = viewer.getViewPort();
            int width = Math.min(scaleWidth, vpSize[0]);
            int height = Math.min(scaleHeight, vpSize[1]);

            renderSize = new int[] { width, height };
        } else {
            renderSize = new int[] { 0, 0 };
        }
        return renderSize;
    }

	/**
	 * Renders one slot. It returns null when no core is open or the slot has a zero side. With
	 * isInit false it renders the whole page at page size; with isInit true it renders only the
	 * slot's window of the page scaled by the slot scale. mFixScale is reset to 1 on every page
	 * render before it is possibly lowered.
	 */
	private synchronized Bitmap renderPdf(PdfOption option,boolean isInit) {
        Bitmap bitmap = null;
        if (core != null) {
            if (option.getSize().width > 0 && option.getSize().height > 0) {
                // A negative page number marks an empty slot, for example the missing half of a
                // landscape spread. It is filled with a white RGB_565 bitmap; in landscape this
                // uses half the render width and the full height.
                if (option.getPageNo() < 0) {
                    int width, height;
                    if (viewer.isLandscape()) {
                        width = getRenderSize()[0] >> 1;
                        height = getRenderSize()[1];
                    } else {
                        width = getRenderSize()[0];
                        height = getRenderSize()[1];
                    }
                    int[] bytes = new int[width * height];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = 0x00FFFFFF;
                    }
                    Bitmap bmp = Bitmap.createBitmap(bytes, width, height,
                            Bitmap.Config.RGB_565);
                    SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bmp);
                    bitmap = softBitmap.get();
                    return bitmap;
                } else {
                    PointF p = core.getPageSize(option.getPageNo());
                    // This is the page size in pixels at the slot scale, rounded up; only the
                    // region path uses it.
                    int pageW = (int) Math.ceil(p.x * (option.getScale()));
                    int pageH = (int) Math.ceil(p.y * (option.getScale()));
                    mFixScale = 1f;
                    mFixScaleX = 1f;
                    mFixScaleY = 1f;
                    Bitmap bmp;
                    if(!isInit) {
                        int w = (int) p.x;
                        int h = (int) p.y;
                        // Pages larger than MAX_WIDTH x MAX_HEIGHT are reduced by the factor for
                        // whichever side overshoots more relative to its limit, so the full-page
                        // bitmap stays within those limits. For example, a 3072 x 2048 page is 2
                        // times the width limit and 1 times the height limit, so mFixScale =
                        // 1536/3072 = 0.5 and the bitmap is 1536 x 1024.
                        if (p.x > MAX_WIDTH || p.y > MAX_HEIGHT) {
                            if ((p.x / MAX_WIDTH) > (p.y / MAX_HEIGHT)) {
                                mFixScale = MAX_WIDTH / p.x;
                            } else {
                                mFixScale = MAX_HEIGHT / p.y;
                            }
                            w = (int) Math.ceil(p.x * mFixScale);
                            h = (int) Math.ceil(p.y * mFixScale);
                        }
                        // The ratios 0, 0, 1, 1 select the whole page, drawn at w x h.
                        ByteBufferBitmap buffer = core.drawPage(option.getPageNo(), w, h, 0, 0, 1, 1);
                        IBitmapRef bitmapRef = buffer.toBitmap();
                        bmp=bitmapRef.getBitmap();

                        BitmapManager.release(bitmapRef);
                        ByteBufferManager.release(buffer);

                        BitmapManager.clear("");
                        ByteBufferManager.clear("");

                        // The rendered page is copied into an RGB_565 bitmap and the original is
                        // recycled. If that allocation runs out of memory, bmp stays the original
                        // render.
                        try {
							// use RGB_565 whole page
                            Bitmap fullBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
                            Canvas full_canvas = new Canvas();
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            full_canvas.setBitmap(fullBmp);
                            full_canvas.drawColor(0);
                            full_canvas.drawBitmap(bmp, 0,0, paint);
                            bmp.recycle();
                            bmp = fullBmp;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // The slot's window in scaled-page pixels becomes fractions of the scaled
                        // page. For example, on a 1200-pixel-wide page, x = 300 and w = 600 give
                        // l_ratio 0.25 and r_ratio 0.75.
                        int w = option.getSize().width;
                        int h = option.getSize().height;
                        int x = option.getTopLeftPt().x;
                        int y = option.getTopLeftPt().y;
                        float l_ratio = (float) x/(1f*pageW);// 左 (x,y) 最左上角為原點的頁面截取比例，ex: 半張圖從 50%開始，l_ratio = 0.5)
                        float t_ratio = (float) y/(1f*pageH);// 上
                        float r_ratio = (float) (x+w)/(1f*pageW);// 右 (ex: 半張圖 到75%結束，r_ratio = 0.75)
                        float b_ratio = (float) (y+h)/(1f*pageH);// 下
                        // Any fraction above 0.998, including one past 1, becomes exactly 1, so a
                        // window that reaches the rounded-up page edge maps to the edge itself.
                        if (r_ratio > 0.998f) r_ratio = 1.0f;
                        if (b_ratio > 0.998f) b_ratio = 1.0f;
                        ByteBufferBitmap buffer = core.drawPage(option.getPageNo(), w, h, l_ratio, t_ratio, r_ratio, b_ratio);
                        IBitmapRef bitmapRef = buffer.toBitmap();
                        bmp=bitmapRef.getBitmap();

                        BitmapManager.release(bitmapRef);
                        ByteBufferManager.release(buffer);

                        BitmapManager.clear("");
                        ByteBufferManager.clear("");
                    }
                    System.gc();
                    SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bmp);
                    bitmap = softBitmap.get();
                }
            }
        }
		return bitmap;
    }

	/**
	 * Works like getFitRenderSize, but uses the inherited scaleRatio in place of the fit scale.
	 */
	@Override
	public int[] getRenderSize() {
        int[] pageSize = getPageSize();
        int[] renderSize;
        if (viewer != null) {
            int scaleWidth = (int) (pageSize[0] * scaleRatio);
            int scaleHeight = (int) (pageSize[1] * scaleRatio);
            int[] vpSize = viewer.getViewPort();
            int width = Math.min(scaleWidth, vpSize[0]);
            int height = Math.min(scaleHeight, vpSize[1]);

            renderSize = new int[] { width, height };
        } else {
            renderSize = new int[] { 0, 0 };
        }
        return renderSize;
    }

	/**
	 * Applies a new zoom after the base class: the primary slot takes scaleRatio and the other
	 * slot takes scaleRatio times dScale. Landscape moves virtualVp's center by the ratio of new
	 * to old width, clamps the window, and splits it at the midpoint. Portrait sizes the primary
	 * slot to the render size and shifts it through offset so that the view center scales with the
	 * page. A ratio of 0 stops after the base call.
	 */
	@Override
	public void scale(float scaleRatio) {
      super.scale(scaleRatio);
 	  if(scaleRatio==0){
          return;
      }
      // oScale is the old scale of the primary slot. Both branches of the conditional read
      // options[0], and the non-right-direction case replaces the value with options[1] below.
      float oScale = (viewer.isLandscape() ? options[0].getScale() : options[0].getScale());
      if(viewer.getHamiBook().isPageRightDirection()) {
    	  options[0].setScale(scaleRatio);
    	  options[1].setScale(dScale*scaleRatio);
      }
      else {
    	  oScale = options[1].getScale();
    	  options[1].setScale(scaleRatio);
    	  options[0].setScale(dScale*scaleRatio);
      }
      
      if(viewer.isLandscape()) {
    	  // s is the ratio of new to old scaled width: a spread 1000 wide going from scale 1.0 to
    	  // 1.5 gives 1500/1000 = 1.5.
    	  int oScaleWidth = (int) (getPageSize()[0] * oScale);
          int oScaleHeight = (int) (getPageSize()[1] * oScale);
          int nScaleWidth = (int) (getPageSize()[0] * scaleRatio);
          int nScaleHeight = (int) (getPageSize()[1] * scaleRatio);
          
          // The clamp bounds are at least the viewport, so a spread smaller than the screen still
          // holds the whole window.
          int rectBoundWidth = Math.max(nScaleWidth, viewer.getViewPort()[0]);
          int rectBoundHeight = Math.max(nScaleHeight, viewer.getViewPort()[1]);
          float s = (float)nScaleWidth /(float) oScaleWidth;
          // 雙頁大小改變設定          
          int[] rSize = getRenderSize();
          // For example, a 1280x720 window centered at (640, 360) with s = 1.5 moves to center
          // (960, 540), which puts left at 320 and top at 180.
          if(virtualVp.width() == rSize[0] && virtualVp.height() == rSize[1]) {
        	  // 若儲存與Render 大小一樣就再度設定使用Virtual 初始大小
        	  PointF center = new PointF(virtualVp.centerX()*s, virtualVp.centerY()*s);
              float width = virtualVp.width();
              float height = virtualVp.height();
              virtualVp.left = center.x - 0.5f*width;
              virtualVp.top = center.y - 0.5f*height;
              virtualVp.right = virtualVp.left + width;
              virtualVp.bottom = virtualVp.top + height;
              
          }          
          else if(virtualVp.width() > rSize[0] || virtualVp.height() > rSize[1]) {
        	  // A window larger than the render size is reset to the top-left corner at render
        	  // size.
        	  virtualVp.set(0, 0, rSize[0], rSize[1]);              
          }
          else {
              // Otherwise the center is scaled by s and the window takes the render size around
              // it.
              PointF center = new PointF(virtualVp.centerX()*s, virtualVp.centerY()*s);
              virtualVp.left = center.x - rSize[0]*0.5f;
              virtualVp.right = virtualVp.left + rSize[0];
              virtualVp.top = center.y - rSize[1]*0.5f;
              virtualVp.bottom = virtualVp.top + rSize[1];
          }
          // Check Virtual Boundary 滿足邊界求
          if(virtualVp.left < 0)
              virtualVp.offsetTo(0, virtualVp.top);
          else if(virtualVp.right > rectBoundWidth) 
              virtualVp.offsetTo(rectBoundWidth-virtualVp.width(), virtualVp.top);
          if(virtualVp.top < 0)
              virtualVp.offsetTo(virtualVp.left, 0);
          else if(virtualVp.bottom > rectBoundHeight) 
              virtualVp.offsetTo(virtualVp.left, rectBoundHeight-virtualVp.height()); 
          // Check Virtual Boundary 滿足邊界求
          final float pageCenterX = nScaleWidth*0.5f;          
          // A window entirely left of the midpoint goes to options[0]. A window entirely right of
          // it goes to options[1], with x measured from the midpoint. A straddling window gives
          // options[0] the part up to the midpoint and options[1] the rest from x 0. For example,
          // with midpoint 750 and a window at left 500 that is 600 wide, options[0] gets 250 at x
          // 500 and options[1] gets 350 at x 0.
          if(pageCenterX >= virtualVp.right) {
        	  options[0].setSize((int)virtualVp.width(), (int)virtualVp.height());
              options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);
              
              // A zero width here makes renderPdf return null for that slot.
              options[1].setSize(0, (int)virtualVp.height());        	  
        	  options[1].setTopLeftPt(0, (int)virtualVp.top);
          }
          else if(pageCenterX <= virtualVp.left) {
              options[0].setSize(0, (int)virtualVp.height());
              options[0].setTopLeftPt(0, (int)virtualVp.top);
              
              options[1].setSize((int)virtualVp.width(), (int)virtualVp.height());        	  
        	  options[1].setTopLeftPt((int)(virtualVp.left-pageCenterX), (int)virtualVp.top);
          }
          else {      	        	  
              options[0].setSize((int)(pageCenterX-virtualVp.left), (int)virtualVp.height());
              options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);
              
              options[1].setSize((int)(virtualVp.width()-options[0].getSize().width), (int)virtualVp.height());        	  
        	  options[1].setTopLeftPt(0, (int)virtualVp.top);
          }
      }
      else {
    	  PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1];

          int oScaleWidth = (int) (getPageSize()[0] * oScale);
          int oScaleHeight = (int) (getPageSize()[1] * oScale);
          int nScaleWidth = (int) (getPageSize()[0] * scaleRatio);
          int nScaleHeight = (int) (getPageSize()[1] * scaleRatio);

          float s = (float)nScaleWidth /(float) oScaleWidth;
          // 設定Option size
          int[] rSize = getRenderSize();
          // The primary slot takes the current render size before its center is computed.
          option.setSize(rSize[0], rSize[1]);
          Point centerPt = option.getTopLeftPt();

          // centerPt is the slot's center at the old scale. Multiplied by s, it gives the same
          // page point at the new scale, and dx, dy are the shift that keeps that point centered.
          centerPt.offset(rSize[0] >> 1, rSize[1] >> 1);
          PointF centerPtf = new PointF(centerPt);
          centerPtf.x *= s ;
          centerPtf.y *= s ;

          int dx = (int) (centerPtf.x - centerPt.x);
          int dy = (int) (centerPtf.y - centerPt.y);

          // When the old page was narrower than the viewport, dx is instead half the page's growth
          // minus half the old margin. For example, with viewport 1080, old width 800 and new
          // width 1200: dx = 200 - 140 = 60. dy is derived the same way.
          if(oScaleWidth < viewer.getViewPort()[0])
              dx = ((nScaleWidth-oScaleWidth)>>1)-((viewer.getViewPort()[0]-oScaleWidth)>>1);
          if(oScaleHeight < viewer.getViewPort()[1])
              dy = ((nScaleHeight-oScaleHeight)>>1)-((viewer.getViewPort()[1]-oScaleHeight)>>1);
          // offset applies the shift and clamps the result to the page.
          offset(dx, dy);
      }
	}

	/**
	 * Pans by (x, y) in scaled-page pixels at the inherited scaleRatio. Landscape moves virtualVp,
	 * clamps it to the scaled spread and splits it between the slots at the midpoint. Portrait
	 * moves the primary slot's top-left point through the three bound checks.
	 */
	@Override
	public void offset(int x, int y) {
        int scaleWidth = (int) (getPageSize()[0] * scaleRatio);
        int scaleHeight = (int) (getPageSize()[1] * scaleRatio);
        if(viewer.isLandscape()) {
            // The bounds here are the scaled spread itself, whereas scale allows at least the
            // viewport size.
            virtualVp.offset(x, y);
            // Check virtual start
            if(virtualVp.left < 0)
                virtualVp.offsetTo(0, virtualVp.top);
            else if(virtualVp.right > scaleWidth)
                virtualVp.offsetTo(scaleWidth-virtualVp.width(), virtualVp.top);
            if(virtualVp.top < 0)
                virtualVp.offsetTo(virtualVp.left, 0);
            else if(virtualVp.bottom > scaleHeight)
                virtualVp.offsetTo(virtualVp.left, scaleHeight-virtualVp.height());
            // Check virtual end
            final float pageCenterX = scaleWidth*0.5f;
            if(pageCenterX > virtualVp.right) {
                options[0].setSize((int)virtualVp.width(), (int)virtualVp.height());
                options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);

                options[1].setSize(0, (int)virtualVp.height());
                options[1].setTopLeftPt(0, (int)virtualVp.top);
            }
            else if(pageCenterX < virtualVp.left) {
                options[0].setSize(0, (int)virtualVp.height());
                options[0].setTopLeftPt(0, (int)virtualVp.top);

                options[1].setSize((int)virtualVp.width(), (int)virtualVp.height());
                options[1].setTopLeftPt((int)(virtualVp.left-pageCenterX), (int)virtualVp.top);
            }
            else {
                options[0].setSize((int)(pageCenterX-virtualVp.left), (int)virtualVp.height());
                options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);

                options[1].setSize((int)(virtualVp.width()-options[0].getSize().width), (int)virtualVp.height());
                options[1].setTopLeftPt(0, (int)virtualVp.top);
            }
        }
        else {
        	PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1];
            Point pt = option.getTopLeftPt();
            pt.offset(x, y);
            checkLeftXAxisBound(pt);
        	checkRightXAxisBound(scaleWidth, option.getSize().width, pt);
            checkYAxisBound(scaleHeight, pt);
            option.setTopLeftPt(pt);
        }
	}

	/**
	 * Sets x to 0 when it is negative, or at any x while zoomed out below the fit scale.
	 */
	private void checkLeftXAxisBound(Point pt) {
		if (pt.x < 0 || scaleRatio < viewer.fitPageScale()) {
			pt.x = 0;
		}
	}
	/**
	 * Keeps the window's right edge inside the scaled page. Because this runs after the left
	 * check, a window wider than the page leaves x negative: a page 900 wide with a 1000-wide
	 * window gives x = -100.
	 */
	private void checkRightXAxisBound(int scaleWidth, int sizeWidth, Point pt) {
		if (pt.x + sizeWidth > scaleWidth) {
			pt.x = scaleWidth - sizeWidth;
		}
	}
	/**
	 * Applies the same rule vertically, using the render height as the window height; below fit
	 * scale, y is always 0.
	 */
	private void checkYAxisBound(int scaleHeight, Point pt) {
		if (pt.y < 0 || scaleRatio < viewer.fitPageScale()) {
			pt.y = 0;
		} else {
			if (pt.y + getRenderSize()[1] > scaleHeight) {
				pt.y = scaleHeight - getRenderSize()[1];
			}
		}
	}

	/**
	 * Drops the core reference without calling onDestroy, which release does call.
	 */
	public void clearPdf() {
		core = null;
	}

	/**
	 * Thumbnail for the previous screen. Landscape joins book pages getPageNo()-2 and -1 through
	 * combineBmp, and portrait takes page getPageNo()-1. A negative location result leaves that
	 * image null. Returns null when the viewer reports no previous page.
	 */
	@Override
	public Bitmap getPreThumbImg() {
		LogUtil.i(TAG, "getPreThumbImg()");
		if(!viewer.hasPrevPage()) {
			return null;
		}

		HamiBook book = viewer.getHamiBook();
		Bitmap retBmp = null;

		if(viewer.isLandscape()) {
			Bitmap b1 = null, b2 = null;
			StringBuffer page1Loc = new StringBuffer();
			int ret = book.getThumbLocation(getPageNo()-2, page1Loc);
			if(ret >= 0) {
				b1 = BitmapUtil.decodeFile(page1Loc.toString());
			}
			StringBuffer page2Loc = new StringBuffer();
			ret = book.getThumbLocation(getPageNo() - 1, page2Loc);
			if(ret >= 0) {
				b2 = BitmapUtil.decodeFile(page2Loc.toString());
			}
			retBmp = combineBmp(b1, b2);
		}
		else {
			StringBuffer pageLocation = new StringBuffer();
			int ret = book.getThumbLocation(getPageNo()-1,
					pageLocation);
			if(ret >= 0) {
			    retBmp = BitmapUtil.decodeFile(pageLocation.toString());
			}
		}
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
		return softBitmap.get();
	}

	/**
	 * Uses the same scheme forward: pages +2 and +3 in landscape and +1 in portrait, with null
	 * when there is no next page.
	 */
	@Override
	public Bitmap getNxtThumbImg() {
		LogUtil.i(TAG, "getNxtThumbImg()");
		if(!viewer.hasNextPage()) {
			return null;
		}

		HamiBook book = viewer.getHamiBook();
		Bitmap retBmp = null;

		if(viewer.isLandscape()) {
			Bitmap b1 = null, b2 = null;
			StringBuffer page1Loc = new StringBuffer();
			int ret = book.getThumbLocation(getPageNo()+2, page1Loc);
			if(ret >= 0) {
				b1 = BitmapUtil.decodeFile(page1Loc.toString());
			}
			StringBuffer page2Loc = new StringBuffer();
			ret = book.getThumbLocation(getPageNo() + 3, page2Loc);
			if(ret >= 0) {
				b2 = BitmapUtil.decodeFile(page2Loc.toString());
			}
			retBmp = combineBmp(b1, b2);
		}
		else {
			StringBuffer pageLocation = new StringBuffer();
			int ret = book.getThumbLocation(getPageNo()+1,
					pageLocation);
			if(ret >= 0) {
				retBmp = BitmapUtil.decodeFile(pageLocation.toString());
			}
		}
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
		return softBitmap.get();
	}

	/**
	 * Uses the thumbnail layout for preview images, but the positions are offsets from
	 * book.getPageIndex(getPageNo()) rather than from the page number itself.
	 */
	@Override
	public Bitmap getPrePreviewImg() {
		LogUtil.i(TAG, "getPrePreviewImg()");
		if(!viewer.hasPrevPage()) {
			return null;
		}
		HamiBook book = viewer.getHamiBook();
		Bitmap retBmp = null;
		int index = book.getPageIndex(getPageNo());
		if(viewer.isLandscape()) {
			Bitmap b1 = null, b2 = null;
			StringBuffer page1Loc = new StringBuffer();
			int ret = book.getPreviewLocation(index-2, page1Loc);
			if(ret >= 0) {
				b1 = BitmapUtil.decodeFile(page1Loc.toString());
			}
			StringBuffer page2Loc = new StringBuffer();
			ret = book.getPreviewLocation(index - 1, page2Loc);
			if(ret >= 0) {
				b2 = BitmapUtil.decodeFile(page2Loc.toString());
			}
			retBmp = combineBmp(b1, b2);
		}
		else {
			StringBuffer pageLocation = new StringBuffer();
			int ret = book.getPreviewLocation(index-1,
					pageLocation	);
			if(ret >= 0) {
			    retBmp = BitmapUtil.decodeFile(pageLocation.toString());
			}
		}
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
		return softBitmap.get();
	}

	/**
	 * Forward counterpart of getPrePreviewImg, using index +2 and +3 in landscape and index +1 in
	 * portrait.
	 */
	@Override
	public Bitmap getNxtPreviewimg() {
		LogUtil.i(TAG, "getNxtPreviewimg()");
		if(!viewer.hasNextPage()) {
			return null;
		}
		HamiBook book = viewer.getHamiBook();
		Bitmap retBmp = null;
		int index = book.getPageIndex(getPageNo());
		if(viewer.isLandscape()) {
			Bitmap b1 = null, b2 = null;
			StringBuffer page1Loc = new StringBuffer();
			int ret = book.getPreviewLocation(index+2, page1Loc);
			if(ret >= 0) {
				b1 = BitmapUtil.decodeFile(page1Loc.toString());
			}
			StringBuffer page2Loc = new StringBuffer();
			ret = book.getPreviewLocation(index + 3, page2Loc);
			if(ret >= 0) {
				b2 = BitmapUtil.decodeFile(page2Loc.toString());
			}
			retBmp = combineBmp(b1, b2);
		}
		else {
			StringBuffer pageLocation = new StringBuffer();
			int ret = book.getPreviewLocation(index+1,
					pageLocation);
			if(ret >= 0) {
				retBmp = BitmapUtil.decodeFile(pageLocation.toString());
			}
		}
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
		return softBitmap.get();
	}

    /**
     * Joins the current page and the next page in landscape, or returns the current page alone in
     * portrait. Returns null when the viewer has no book.
     */
    @Override
    public Bitmap getThumbImg() {
        LogUtil.i(TAG, "getThumbImg()");

        if(viewer.getHamiBook() == null) {
            return null;
        }

        HamiBook book = viewer.getHamiBook();
        Bitmap retBmp = null;

        if(viewer.isLandscape()) {
            Bitmap b1 = null, b2 = null;
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo(), page1Loc);
            if(ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }
            StringBuffer page2Loc = new StringBuffer();
            ret = book.getThumbLocation(getPageNo()+1, page2Loc);
            if(ret >= 0) {
                b2 = BitmapUtil.decodeFile(page2Loc.toString());
            }
            retBmp = combineBmp(b1, b2);
        }
        else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo(),
                    pageLocation);
            if(ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }
        SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

	/**
	 * Preview of the current screen. Landscape starts from index = book.getPageIndex(getPageNo()),
	 * while portrait passes getPageNo() directly.
	 */
	@Override
	public Bitmap getPreviewImg() {
		LogUtil.i(TAG, "getPreviewImg()");

		HamiBook book = viewer.getHamiBook();
		Bitmap retBmp = null;
		int index = book.getPageIndex(getPageNo());
		if(viewer.isLandscape()) {
			Bitmap b1 = null, b2 = null;
			StringBuffer page1Loc = new StringBuffer();
			int ret = book.getPreviewLocation(index, page1Loc);
			if(ret >= 0) {
				b1 = BitmapUtil.decodeFile(page1Loc.toString());
			}
			// At page 0 only one image is loaded. For books that are not right-direction it moves
			// to b2, and the swap in combineBmp for that direction moves it back to b1, so it is
			// drawn at x 0 with white to its right.
			if(getPageNo()>0){
				StringBuffer page2Loc = new StringBuffer();
				ret = book.getPreviewLocation(index + 1, page2Loc);
				if(ret >= 0) {
					b2 = BitmapUtil.decodeFile(page2Loc.toString());
				}
			}
			else if(!viewer.getHamiBook().isPageRightDirection()) {
				b2 = b1;
				b1 = null;
			}

			retBmp = combineBmp(b1, b2);
		}
		else{
			StringBuffer pageLocation = new StringBuffer();
			int ret = book.getPreviewLocation(getPageNo(),
					pageLocation);
			if(ret >= 0) {
				retBmp = BitmapUtil.decodeFile(pageLocation.toString());
			}
		}
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
		return softBitmap.get();
	}

	/**
	 * Joins two page images side by side. A missing image leaves a white half the width of the
	 * present one. Height follows b1, or b2 when b1 is missing. For right-to-left order, the
	 * images are swapped so that the first drawn is on the left. The inputs are recycled after
	 * drawing. With both inputs null there is nothing to join and null is returned.
	 */
	private Bitmap combineBmp(Bitmap b1, Bitmap b2) {
		int width = 0;
		int height = 0;
		if (b1 == null && b2 == null) {
			return null;
		} else if (b1 == null) {
			width = b2.getWidth() << 1;
			height = b2.getHeight();
		} else if (b2 == null) {
			width = b1.getWidth() << 1;
			height = b1.getHeight();
		} else {
			// Height follows b1 alone, so a taller b2 is cut off at the bottom and a shorter one
			// leaves white below it. A lone 600x800 image gives a 1200x800 result.
			width = b1.getWidth() + b2.getWidth();
			height = b1.getHeight();
		}
		Bitmap retBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(retBmp);
		canvas.drawColor(Color.WHITE);
		if(!viewer.getHamiBook().isPageRightDirection()) {
			Bitmap tmp = b1;
			b1 = b2;
			b2 = tmp;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int offset;
		if (b1 != null) {
			offset = b1.getWidth();
			canvas.drawBitmap(b1, 0, 0, paint);
			b1.recycle();
		} else {
			offset = b2.getWidth();
		}

		if (b2 != null) {
			canvas.drawBitmap(b2, offset, 0, paint);
			b2.recycle();
		}

		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(retBmp);
		return softBitmap.get();
	}
	/**
	 * Returns the center of the visible window: virtualVp's center in landscape, or the primary
	 * slot's top-left point plus half its size in portrait.
	 */
	@Override
	public int[] getPivot() {
		int[] ret;
		if(viewer.isLandscape()) {
			ret = new int[]{(int)virtualVp.centerX(),(int)virtualVp.centerY()};
		}
		else{
			PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1];

	    	Point pt = option.getTopLeftPt();
	    	ret = new int[]{pt.x + (option.getSize().width>>1), pt.y + (option.getSize().height>>1)};
		}
	    return ret;
	}

	@Override
	public int[] getPivot(float scaleRatio) {
		return null;
	}
	/**
	 * Returns the top-left corner of the same window in scaled-page pixels.
	 */
	@Override
	public int[] getLeftTopPivot() {
		int[] ret;
		if(viewer.isLandscape()) {
			ret = new int[]{(int)virtualVp.left,(int)virtualVp.top};
		}
		else{
		    Point pt = (viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1]).getTopLeftPt();
		    ret = new int[]{pt.x , pt.y };
		}
	    
		return ret;
	}

	/**
	 * Destroys any core that is still open when the object is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(core != null) {
			core.onDestroy();
			core = null;
		}
	}

	@Override
	public void release() {
		super.release();

		if(protecter!=null) {
			protecter.obfuscate();
		}
		protecter = null;
		if(core != null)
		{
			core.onDestroy();
			core = null;
		}

		if(mFullBmp!=null)
		{
			if(!mFullBmp.isRecycled())
			{
				mFullBmp.recycle();
			}
		}
		if(mPartBmp!=null)
		{
			if(!mPartBmp.isRecycled())
			{
				mPartBmp.recycle();
			}
		}

		ByteBufferManager.clear("");
		BitmapManager.clear("");
		System.gc();
	}

	/**
	 * Crops the part of a source image under the current viewport, moved by the given offset and
	 * zoomed by scaleFactor, and enlarges it to viewport pixels. The source is mFullBmp when it is
	 * live and otherwise getPreviewImg(). Either way, the source is recycled before returning.
	 */
	@Override
	public synchronized Bitmap createViewPortCahceImg(float scaleFactor,float vpOffsetX,float vpOffsetY) {
		Bitmap tbmp;
		if(mFullBmp!=null)
		{
			if(!mFullBmp.isRecycled())
			{
				tbmp = mFullBmp;
			}
			else
			{
				tbmp = getPreviewImg();
			}
		}
		else
		{
			tbmp = getPreviewImg();
		}

		// rScale is the effective zoom: the viewer's scale ratio times the pending factor.
		float rScale = viewer.getScaleRatio()*scaleFactor;

		int [] pSize = getPageSize();

		if(tbmp==null||pSize[0]==0||pSize[1]==0)
		{
			// Without a source or a page size, an empty RGB_565 bitmap of viewport size is
			// returned.
			return Bitmap.createBitmap(viewer.getViewPort()[0], viewer.getViewPort()[1], Bitmap.Config.RGB_565);
		}
		// s converts spread pixels at rScale into source pixels. For example, a 600-wide source
		// for a 1200-unit spread at rScale 1.5 gives s = 0.5 / 1.5, about 0.333.
		float s = (float)tbmp.getWidth()/pSize[0];

		s/=rScale;

		// 計算目前ViewPort BoundArea給 x bitmap
		float[] vp = {getRenderSize()[0]*s,getRenderSize()[1]*s};

		// The pivot is also multiplied by scaleFactor, so the window center follows the pending
		// zoom.
		float[] cntPvt = {getPivot()[0]*s*scaleFactor, getPivot()[1]*s*scaleFactor};

		float offsetx = vpOffsetX*s;
		float offsety = vpOffsetY*s;

		float oldLeft = cntPvt[0] - (vp[0]* 0.5f);
	    float oldTop = cntPvt[1] - (vp[1]* 0.5f);
	    float left = oldLeft - offsetx;
	    float top = oldTop - offsety;
	    // offset 越過界線
	    if (vp[0] + left > tbmp.getWidth()) {
	    	left = tbmp.getWidth() - vp[0];
	    }
	    if (left < 0) {
	    	left = 0;
	    }
	    if (left > tbmp.getWidth() - vp[0]) {
	    	vp[0] = tbmp.getWidth() - left;
	    }
	    if (vp[1] + top > tbmp.getHeight()) {
	      top = tbmp.getHeight() - vp[1];
	    }
	    if (top < 0) {
	      top = 0;
	    }
	    if (top > tbmp.getHeight() - vp[1]) {
	    	vp[1] = tbmp.getHeight() - top;
	    }
	    // Sizes never go negative, so a zero size reaches createBitmap, where the resulting
	    // exception is caught below.
	    vp[0] = Math.max(vp[0], 0);
	    vp[1] = Math.max(vp[1], 0);

		Bitmap scaled = null;
		int srcLeft = (int)left;
		int srcTop = (int)top;
		try {
			Bitmap targetBmp = Bitmap.createBitmap(tbmp,
				srcLeft,
				srcTop,
				(int)vp[0],
				(int)vp[1]);
			// The crop is enlarged by 1/s back to viewport pixels. On an exception or
			// OutOfMemoryError, scaled stays null and null is returned.
			scaled = Bitmap.createScaledBitmap(targetBmp, (int)(vp[0]/s),(int)(vp[1]/s), true);
			
			if(targetBmp!=null && !targetBmp.isRecycled()) {
				targetBmp.recycle();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When the source was mFullBmp, the field keeps the recycled bitmap; this method checks
		// isRecycled and then falls back to the preview.
		if(tbmp!=null && !tbmp.isRecycled()) {
			tbmp.recycle();
		}
		System.gc();
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(scaled);
		return softBitmap.get();
	}
}
