/*
 * Renders the book's PDF pages through an EBookMuPDFCore: one page in portrait, a two-page spread
 * in landscape. setPageIndex maps a book page to a PDF file and a page in it, reopens the core
 * when the file changes, and gives page numbers to the two PdfOption slots; initPdfOptionsSize
 * then sizes and scales them. scale and offset move either the active slot's top-left point
 * (portrait) or the virtualVp window across the spread (landscape), and split that window between
 * the slots. getPageBitmap draws each slot's cropped render into one frame. The thumbnail and
 * preview getters decode images from paths the HamiBook supplies and join pairs side by side.
 */
package com.cyvoria.eReader.viewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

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

public class PdfPageProvider extends PageProvider {
    private static final String TAG = PdfPageProvider.class.getSimpleName();

    /**
     * The open PDF document; null until setPageIndex opens a file and again after release or
     * clearPdf. renderPdf returns null and getPageSize returns {0, 0} while it is null.
     */
    protected EBookMuPDFCore core;
    /**
     * In portrait only one slot is used: options[0] when the book is right-direction, otherwise
     * options[1]. Landscape draws both.
     */
    protected PdfOption options[] = new PdfOption[2]; //0:left, 1:right
    /**
     * Holds the last portrait frame so that release can recycle it.
     */
    protected Bitmap mPartBmp;

    /**
     * Page number inside the current PDF file, -1 until a page is resolved. getPageSize also reads
     * pdfPage + 1 as the second page of a spread.
     */
    protected int pdfPage;
    /**
     * Page count of the open file, refreshed each time setPageIndex resolves a page.
     */
    protected int pdfTotalPageNum;

    //-add for content protection
    protected ContentProtecter protecter;
    /**
     * Path of the file the core has open, or empty while none is. The empty value makes the
     * equality check in setPageIndex reopen the file.
     */
    protected String currentPdfFile = "";
    //-

	private static final float DIVIDEX = 1.0f;
	private static final float DIVIDEY = 1.0f;

    /**
     * Wall-clock length of the last renderPdf call in milliseconds. When it exceeds
     * basicRenderTime, the next render is made smaller.
     */
    private long renderTime;
    private float basicRenderTime = 700;

    /**
     * In landscape, the visible window over the whole scaled spread, in scaled-pixel coordinates.
     * scale and offset move it and then split it between the two slots.
     */
    private RectF virtualVp;
    /**
     * Factor applied to the second page's scale so that both pages of a spread fit alike. It is
     * recomputed by getPageSize only when both landscape pages exist, and it never exceeds 1 when
     * computed.
     */
    private float dScale;

    public PdfPageProvider(BookViewer context) {
        super(context);
        // Both slots are created up front, so later code never finds a null slot.
        options[0] = new PdfOption();
        options[1] = new PdfOption();

        pdfPage  = -1;
        pdfTotalPageNum = 0;
        virtualVp = new RectF();
        dScale = 1.0f;
    }
    
    /**
     * Accepts the new book page index only if the superclass does. It then finds the PDF file and
     * page for the queried page, reopens the core if that file differs, and assigns page numbers
     * to both slots. It returns false when opening the file or the protecter step fails. It throws
     * RuntimeException when no PDF page can be found.
     */
    @Override
    public synchronized boolean setPageIndex(int index) {
    	boolean ret = super.setPageIndex(index);
        int pageNo = viewer.getHamiBook().getPageNo(index);
        Log.i("PdfPageProvider", "setPageNo ret: " + ret);
        if (ret) {

            // A pending render of the previous page is cancelled before the slots change.
            if (renderTask != null) {
                renderTask.cancel(true);
            }

            // The queried page is leftPage for right-direction books and rightPage otherwise.
            // anPage is the other page of the spread, used as a fallback.
            int qPage = -1;
            if (viewer.getHamiBook().isPageRightDirection()) {
                qPage = leftPage;
            } else {
                qPage = rightPage;
            }

            int anPage;
            if (qPage == leftPage) {
                anPage = rightPage;
            } else {
                anPage = leftPage;
            }

            int pageIndex = viewer.getHamiBook().getPageIndex(qPage);
            StringBuffer file = new StringBuffer();
            // getPageIndexLocation writes the PDF path into file and returns the page number
            // inside it, or -1 when the page has no PDF.
            pdfPage = viewer.getHamiBook().getPageIndexLocation(pageIndex, file);

            // option is the slot of the queried page and aOption the other slot. For a
            // right-direction book these are options[0] and options[1].
            PdfOption option;
            if (viewer.getHamiBook().isPageRightDirection()) {
                option = options[0];
            } else {
                option = options[1];
            }

            PdfOption aOption;
            if (viewer.getHamiBook().isPageRightDirection()) {
                aOption  = options[1];
            } else {
                aOption = options[0];
            }

            // With no PDF for the queried page, portrait clears both slots and throws. Landscape
            // instead tries the other page of the spread.
            if (pdfPage == -1) {
                if (!viewer.isLandscape()) {
                    option.setPageNo(-1);
                    aOption.setPageNo(-1);

                    throw new RuntimeException("page " + qPage + "pdf file not found!");
                }

                // the queried page has no pdf, fall back to the adjacent page
                option.setPageNo(-1);
                StringBuffer file1 = new StringBuffer();
                int pIndex = viewer.getHamiBook().getPageIndex(anPage);
                pdfPage = viewer.getHamiBook().getPageIndexLocation(pIndex, file1);
                if (pdfPage == -1) {
                    aOption.setPageNo(-1);
                    throw new RuntimeException("page " + anPage + "pdf file not found!");
                }

                // This fallback path destroys and reopens the core even when file1 is the file
                // already open.
                try {
                    if (core != null) {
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

                // Only aOption receives a page here. The queried slot stays at -1, so renderPdf
                // draws a blank page for it.
                pdfTotalPageNum = core.countPages();
                aOption.setPageNo(pdfPage);
            } else {
                try {
                    // The core is reused when the resolved file is already open. currentPdfFile is
                    // emptied before the reopen, so a failure partway through leaves it empty and
                    // the next call retries the open.
                    if (!currentPdfFile.equals(file.toString())) {
                        currentPdfFile = "";

                        if (core != null) {
                            core.onDestroy();
                            core = null;
                        }

                        if (protecter != null) {
                            boolean obfuseRet = protecter.obfuscate();
                            if (!obfuseRet) {
                                protecter = null;
                                return false;
                            }
                        }

                        protecter = ContentProtecter.getInstance(file.toString(), true);
                        boolean deobfuseRet = protecter.deObfuscate();
                        if (!deobfuseRet) {
                            protecter = null;
                            return false;
                        }

                        core = new EBookMuPDFCore(file.toString());
                        currentPdfFile = file.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                pdfTotalPageNum = core.countPages();

                // A spread pairs pdfPage with pdfPage + 1 from the same file. In a 10-page file
                // with pdfPage 9, 10 < 10 fails. On book index 0 the queried slot is then left
                // blank and the page goes to the other slot; on any other index the other slot is
                // blank.
                if (viewer.isLandscape()) {
                    if (pdfPage + 1 < pdfTotalPageNum) {
                        option.setPageNo(pdfPage);
                        aOption.setPageNo(pdfPage + 1);
                    } else {
                        if (index == 0) {
                            option.setPageNo(-1);
                            aOption.setPageNo(pdfPage);
                        } else {
                            option.setPageNo(pdfPage);
                            aOption.setPageNo(-1);
                        }
                    }
                } else {
                    option.setPageNo(pdfPage);
                    aOption.setPageNo(-1);
                }
            }

            // Runs after the page numbers are set because the slot sizes and dScale come from the
            // new pages' sizes.
            initPdfOptionsSize();
        }

        return ret;
    }

    /**
     * Builds a frame of getRenderSize pixels. In landscape it draws the left slot and then the
     * right slot; in portrait it draws the active slot. Each render is stretched into its slot
     * rectangle. Returns null while the render size has a zero or negative side, for example
     * before any page is set.
     */
    @Override
    public Bitmap getPageBitmap(PageProvider.RenderTask task) {
        long t1 = SystemClock.currentThreadTimeMillis();
    	Bitmap retBmp;
    	int[] rSize=getRenderSize();
        if(rSize != null && rSize[0] > 0 && rSize[1] > 0) {
        	retBmp = Bitmap.createBitmap(rSize[0], rSize[1], Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas();
            canvas.setBitmap(retBmp);
            canvas.drawColor(Color.TRANSPARENT);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);        
            if (viewer.isLandscape()) {
                int offsetW = 0;
                Bitmap lBmp = renderPdf(options[0]);
                if (lBmp != null) {
                    // Each page is stretched into its slot size, as in portrait, and the right
                    // page is drawn after the left slot's width, so a missing left page puts the
                    // right one at x 0.
                    offsetW = options[0].getSize().width;
                	canvas.drawBitmap(lBmp, null, new Rect(0, 0, offsetW, options[0].getSize().height), paint);
                }
                
                Bitmap rBmp = renderPdf(options[1]);
                if (rBmp != null) {
                    canvas.drawBitmap(rBmp, null, new Rect(offsetW, 0,
                            offsetW + options[1].getSize().width, options[1].getSize().height), paint);
                }
            } else {
                PdfOption option;
                if (viewer.getHamiBook().isPageRightDirection()) {
                    option = options[0];
                } else {
                    option = options[1];
                }
                Bitmap bmp = renderPdf(option);
                if (bmp != null) {
                    int w = option.getSize().width;
                    int h = option.getSize().height;
                    canvas.drawBitmap(bmp, null, new Rect(0, 0, w, h), paint);
                    // The page render is needed only until it has been drawn into retBmp.
                    bmp.recycle();
                }
                // Set only in portrait, so that release can recycle the frame.
                mPartBmp = retBmp;
            }

            t1 = SystemClock.currentThreadTimeMillis()-t1;
            Log.i(TAG, "rendering time: " + t1);
            // get() returns retBmp itself, because the local variable still holds it strongly.
            SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
            return softBitmap.get();
        } else {
        	return null;
        }
    }

    /**
     * Returns the unscaled page or spread size in PDF units, truncated to int. Height is the
     * smaller page height. Width is the sum of two equal-width pages, or otherwise twice the
     * narrower one: 600x800 beside 600x820 gives {1200, 800}, and 600 beside 500 gives {1000,
     * ...}. A spread with no second page counts double the first page's width. As a side effect,
     * dScale is recomputed.
     */
    @Override
    public int[] getPageSize() {
        if (core == null)
            return new int[2];

        int[] pages;
        if (viewer.isLandscape()) {
            if (pdfPage + 1 < pdfTotalPageNum) {
                pages = new int[]{pdfPage, pdfPage + 1};
            } else {
                pages = new int[]{pdfPage, -1};
            }
        } else {
            pages = new int[]{pdfPage};
        }

        PDF.Size pageSize = new PDF.Size();

        int width = 0;
        // Starting at MAX_VALUE lets the first page's height win the first Math.min.
        int height = Integer.MAX_VALUE;
        int minWidth = Integer.MAX_VALUE;
        boolean is2xWidth = false;
        boolean isLrEqual = true;

        for (int i = 0; i < pages.length; ++i) {
            if (pages[i] != -1) {
                PointF p = core.getPageSize(pages[i]);
                pageSize.width  = (int)p.x;
                pageSize.height = (int)p.y;

                minWidth = Math.min(minWidth, pageSize.width);
                height = Math.min(height, pageSize.height);
                // width holds the first page's width when the second page is checked, so a
                // mismatch marks the pages as unequal.
                if (width != 0 && width != pageSize.width) {
                    isLrEqual = false;
                }
                width += pageSize.width;
            } else {
                if (viewer.isLandscape()) {
                    is2xWidth = true;
                }
            }
        }

        if (viewer.isLandscape()) {
            // Calculate the differential scale ratio between the left and right page
            if (pages[0] != -1 && pages[1] != -1) {
                PDF.Size lsize = new PDF.Size();
                PDF.Size rsize = new PDF.Size();
                // lsize is the queried page and rsize the other page; they come from pages[0] and
                // pages[1] in the order that matches the page direction.
                if (viewer.getHamiBook().isPageRightDirection()) {
                    PointF p = core.getPageSize(pages[0]);
                    lsize.width = (int)p.x;
                    lsize.height = (int)p.y;
                    p = core.getPageSize(pages[1]);
                    rsize.width = (int)p.x;
                    rsize.height = (int)p.y;
                } else {
                    PointF p = core.getPageSize(pages[1]);
                    lsize.width = (int)p.x;
                    lsize.height = (int)p.y;
                    p = core.getPageSize(pages[0]);
                    rsize.width = (int)p.x;
                    rsize.height = (int)p.y;
                }

                // The ratio of the other page to the queried page, always taken as at most 1. A
                // 540x720 page against 600x800 gives 0.9 and 0.9, so dScale is 0.9. A 660x880 page
                // gives 1.1 and 1.1, so dScale is 1/1.1 ≈ 0.909.
                float fw = (float)rsize.width/lsize.width;
                float fh = (float)rsize.height/lsize.height;
                dScale = Math.min(fw, fh);
                if (dScale > 1.0f) {
                    dScale = Math.max(fw, fh);
                    dScale = 1.0f/dScale;
                }
            }
        }

        // Doubling the narrower width gives the spread two equal halves, which matches the centre
        // split in scale and offset.
        if (is2xWidth || !isLrEqual)
            width = minWidth << 1;

        return new int[]{width, height};
    }

    /**
     * Sets each slot's on-screen size and its fit-page scale. It does nothing while the fit render
     * size has a zero side.
     */
    public void initPdfOptionsSize() {
        int[] rSize = getFitRenderSize();
        if (rSize[0] <= 0 || rSize[1] <= 0)
            return;

        // Landscape resets only when a slot has no size yet or the keep-scale setting is off.
        // Otherwise it keeps the user's zoom and window.
        if (viewer.isLandscape()) {
            if (!(
                    (options[0].getSize().width > 0 && options[0].getSize().height > 0) &&
                            (options[1].getSize().width > 0 && options[1].getSize().height > 0)) ||
                    !viewer.isKeepScaleSetting()) {
                // An odd width gives the extra pixel to the right slot: 1001 splits into 500 and
                // 501.
                int hw = rSize[0] >> 1;
                options[0].setSize(hw, rSize[1]);
                options[1].setSize(rSize[0] - hw, rSize[1]);

                PdfOption option;
                if (viewer.getHamiBook().isPageRightDirection()) {
                    option = options[0];
                } else {
                    option = options[1];
                }

                PdfOption aOption = option == options[0] ? options[1] : options[0];

                // dScale was refreshed by the getPageSize call inside getFitRenderSize above, so
                // the second page gets the current pair's ratio.
                option.setScale(viewer.fitPageScale());
                aOption.setScale(viewer.fitPageScale() * dScale);

                virtualVp.set(0, 0, rSize[0], rSize[1]);
            }
        } else {
            // The size is set before the check, so the size test always passes. The scale is reset
            // only when the keep-scale setting is off.
            PdfOption option = viewer.getHamiBook().isPageRightDirection() ? options[0] : options[1];
        	option.setSize(rSize[0], rSize[1]);
           
            if (!((option.getSize().width > 0 && option.getSize().height > 0)) ||
                    !viewer.isKeepScaleSetting()) {
            	option.setScale(viewer.fitPageScale());
            }
        }
    }
    
    /**
     * Render size at the fit-page scale, clamped to the viewport.
     */
    private int[] getFitRenderSize() {
        // Calling getPageSize also refreshes dScale. Example: a 1200x800 spread at fitPageScale
        // 0.9 in a 1080x1920 viewport gives {1080, 720}.
        int[] pageSize = getPageSize();
        int[] size;
        if (viewer != null) {
            int scaleWidth = (int) (pageSize[0] * viewer.fitPageScale());
            int scaleHeight = (int) (pageSize[1] * viewer.fitPageScale());

            final int[] vpSize = viewer.getViewPort();
            size =  new int[]{Math.min(scaleWidth, vpSize[0]), Math.min(scaleHeight, vpSize[1])};
        } else {
            size = new int[2];
        }

        return size;
    }

    /**
     * Renders only the part of the slot's page that its size and top-left point cover, at the
     * slot's scale. Returns null while the core is null or the slot has a zero side. Returns a
     * blank bitmap when the slot's page number is negative.
     */
    protected synchronized Bitmap renderPdf(PdfOption option) {
        long t1 = System.currentTimeMillis();
        
        if (core == null || option.getSize().width <= 0 || option.getSize().height <= 0)
            return null;

        if (option.getPageNo() < 0) {
            int width, height;
            if (viewer.isLandscape()) {
                // In landscape a blank page fills half the render width and the full height.
                width = getRenderSize()[0] >> 1;
                height = getRenderSize()[1];
            } else {
                width = getRenderSize()[0];
                height = getRenderSize()[1];
            }

            // Every pixel is set to 0xffffff before the bitmap is built.
            int[] bytes = new int[width * height];
            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = 0xffffff;
            }
            Bitmap bmp = Bitmap.createBitmap(bytes, width, height, Bitmap.Config.RGB_565);
            return (new SoftReference<Bitmap>(bmp)).get();
        }

    	PointF p = core.getPageSize(option.getPageNo());
        // The page size at the slot's scale. The crop ratios below are fractions of it.
        int pageW = Math.round(p.x * option.getScale());
        int pageH = Math.round(p.y * option.getScale());

        int w = option.getSize().width;
        int h = option.getSize().height;

        int x = option.getTopLeftPt().x;
        int y = option.getTopLeftPt().y;

        // Example: a 600-unit page at scale 2 is 1200 px wide. A slot at x 300 and 600 px wide
        // gives l_ratio 0.25 and r_ratio 0.75.
        float l_ratio = x/(1.0f*pageW);
        float t_ratio = y/(1.0f*pageH);
        float r_ratio = (x + w)/(1.0f*pageW);
        float b_ratio = (y + h)/(1.0f*pageH);
        // A right or bottom edge within 0.2% of the page edge is taken as the full edge.
        if (r_ratio>0.998f) r_ratio = 1.0f;
        if (b_ratio>0.998f) b_ratio = 1.0f;

        //set an appropriate ratio according to rendering time
        float fitRatio = 1.0f;
        // When the last render took longer than basicRenderTime and the scale is above SCALE_MIN,
        // output shrinks by their ratio, with a floor of 0.8. 800 ms gives 0.875. 1000 ms gives
        // 0.7, raised to 0.8, so a 500x800 slot renders at 400x640 and is stretched back when
        // drawn.
        if (renderTime > basicRenderTime && option.getScale() > SCALE_MIN) {
            fitRatio = basicRenderTime/(float)renderTime;
            // Up to 80% screen
            if (fitRatio < 0.8) {
                fitRatio = 0.8f;
            }
        }

        final int renderW = (int) (w * fitRatio);
        final int renderH = (int) (h * fitRatio);

        ByteBufferBitmap buffer = core.drawPage(option.getPageNo(), renderW, renderH, l_ratio, t_ratio,
                r_ratio, b_ratio);

        // The buffer and the bitmap reference go back to their managers once the Bitmap has been
        // taken from them.
        IBitmapRef bitmapRef = buffer.toBitmap();
        final Bitmap bmp = bitmapRef.getBitmap();
        BitmapManager.release(bitmapRef);
        ByteBufferManager.release(buffer);

        SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bmp);

        // Measured with the wall clock and including the conversion. The next renderPdf call reads
        // it.
        renderTime = System.currentTimeMillis() - t1;
        Log.e(TAG, "renderTime=" + renderTime);

        return softBitmap.get();
    }

    @Override
    public int[] getRenderSize() {
        int[] pageSize = getPageSize();
        int[] size;
        if (viewer != null) {
            int scaleWidth = (int) (pageSize[0] * scaleRatio);
            int scaleHeight = (int) (pageSize[1] * scaleRatio);

            int[] vpSize = viewer.getViewPort();
            int width = Math.min(scaleWidth, vpSize[0]);
            int height = Math.min(scaleHeight, vpSize[1]);
            size = new int[]{width, height};
        } else {
            size = new int[2];
        }

        return size;
    }

    /**
     * Applies a new zoom: the queried page's slot gets scaleRatio and the other slot scaleRatio *
     * dScale. It then moves the view so the visible centre scales with the page. A ratio of 0
     * returns after the superclass call and leaves the slots unchanged.
     */
    @Override
    public void scale(float scaleRatio) {
        super.scale(scaleRatio);
        if (scaleRatio == 0)
            return;

        // oScale is the queried slot's scale before this call, read from the branch below.
        float oScale = options[0].getScale();

        if (viewer.getHamiBook().isPageRightDirection()) {
            oScale = options[0].getScale();
            options[0].setScale(scaleRatio);
            options[1].setScale(scaleRatio * dScale);
        } else {
            oScale = options[1].getScale();
            options[0].setScale(scaleRatio * dScale);
            options[1].setScale(scaleRatio);
        }

        int[] pageSize = getPageSize();

        int oScaleWidth = (int) (pageSize[0] * oScale);
        int oScaleHeight = (int) (pageSize[1] * oScale);

        int nScaleWidth = (int) (pageSize[0] * scaleRatio);
        int nScaleHeight = (int) (pageSize[1] * scaleRatio);

        // Bounds are at least the viewport, so a spread smaller than the screen can still hold a
        // full-screen window.
        int rectBoundWidth = Math.max(nScaleWidth, viewer.getViewPort()[0]);
        int rectBoundHeight = Math.max(nScaleHeight, viewer.getViewPort()[1]);

        // Growth factor of the scaled width: a 1200-unit spread going from scale 1 to scale 2
        // gives 2400/1200 = 2.
        float s = nScaleWidth/(float)oScaleWidth;

        int[] rSize = getRenderSize();

        if (viewer.isLandscape()) {
            // There are three cases. A window already at the full render size keeps its size and
            // scales its centre by s: window 0,0–1000,700 with s 2 moves its centre from 500,350
            // to 1000,700, so left becomes 500 and top 350. A window larger than the new render
            // size, after zooming out, resets to the origin. A smaller window grows to the render
            // size around its scaled centre.
            if (virtualVp.width() == rSize[0] && virtualVp.height() == rSize[1]) {
                PointF center = new PointF(virtualVp.centerX() * s,
                        virtualVp.centerY() * s);
                float width = virtualVp.width();
                float height = virtualVp.height();

                virtualVp.left = center.x - width * 0.5f;
                virtualVp.top = center.y - height * 0.5f;
                virtualVp.right = virtualVp.left + width;
                virtualVp.bottom = virtualVp.top + height;
            } else if (virtualVp.width() > rSize[0] || virtualVp.height() > rSize[1]) {
                virtualVp.set(0, 0, rSize[0], rSize[1]);
            } else {
                PointF center = new PointF(virtualVp.centerX() * s,
                        virtualVp.centerY() * s);

                virtualVp.left = center.x - rSize[0] * 0.5f;
                virtualVp.right = virtualVp.left + rSize[0];
                virtualVp.top = center.y - rSize[1] * 0.5f;
                virtualVp.bottom = virtualVp.top + rSize[1];
            }

            if (virtualVp.left < 0) {
                virtualVp.offsetTo(0, virtualVp.top);
            } else if (virtualVp.right > rectBoundWidth) {
                virtualVp.offsetTo(rectBoundWidth - virtualVp.width(), virtualVp.top);
            }

            if (virtualVp.top < 0) {
                virtualVp.offsetTo(virtualVp.left, 0);
            } else if (virtualVp.bottom > rectBoundHeight) {
                virtualVp.offsetTo(virtualVp.left, rectBoundHeight - virtualVp.height());
            }

            // The window is split at the middle of the scaled spread. With 2400 px and a window
            // from 1000 to 2000, the left slot gets 200 px starting at 1000, and the right slot
            // gets 800 px starting at 0 on its own page. A window touching the middle from the
            // left gives the whole width to the left slot.
            float pageCenterX = nScaleWidth * 0.5f;
            if (pageCenterX >= virtualVp.right) {
                options[0].setSize((int)virtualVp.width(), (int)virtualVp.height());
                options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);
                options[1].setSize(0, (int)virtualVp.height());
                options[1].setTopLeftPt(0, (int)virtualVp.top);
            } else if(pageCenterX <= virtualVp.left) {
                options[0].setSize(0, (int)virtualVp.height());
                options[0].setTopLeftPt(0, (int)virtualVp.top);
                options[1].setSize((int)virtualVp.width(), (int)virtualVp.height());
                options[1].setTopLeftPt((int)(virtualVp.left - pageCenterX), (int)virtualVp.top);
            } else {
                options[0].setSize((int)(pageCenterX - virtualVp.left), (int)virtualVp.height());
                options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);
                options[1].setSize((int)(virtualVp.width() - options[0].getSize().width), (int)virtualVp.height());
                options[1].setTopLeftPt(0, (int)virtualVp.top);
            }
        }
        else
        {
        	PdfOption option;
            if (viewer.getHamiBook().isPageRightDirection()) {
                option = options[0];
            } else {
                option = options[1];
            }
            
            // Portrait gives the slot the new render size, scales the centre of its current window
            // by s, and turns the move into a delta for offset, which applies the clamps.
            option.setSize(rSize[0], rSize[1]);
            Point centerPt = option.getTopLeftPt();
                        
            centerPt.offset(rSize[0] >> 1, rSize[1] >> 1);

            PointF centerPtf = new PointF(centerPt);
            centerPtf.x *= s;
            centerPtf.y *= s;
            
            int dx = (int)(centerPtf.x - centerPt.x);
            int dy = (int)(centerPtf.y - centerPt.y);
                        
            // When the old page was narrower than the viewport, dx comes out as about (new width −
            // viewport)/2. With a 1080 viewport, 800 old and 1600 new, dx = 400 − 140 = 260.
            if (oScaleWidth < viewer.getViewPort()[0]) {
                dx = (nScaleWidth - oScaleWidth) >> 1;
                dx -= (viewer.getViewPort()[0] - oScaleWidth) >> 1;
            }

            if (oScaleHeight < viewer.getViewPort()[1]) {
                dy = (nScaleHeight - oScaleHeight) >> 1;
                dy -= (viewer.getViewPort()[1] - oScaleHeight) >> 1;
            }

            offset(dx, dy);
        }
    }

    /**
     * Pans the view by x and y scaled pixels, clamped to the scaled page or spread at the current
     * scaleRatio. Unlike in scale, these bounds are not widened to the viewport.
     */
    @Override
    public void offset(int x, int y) {
        int[] pageSize = getPageSize();

        int scaleWidth = (int)(pageSize[0] * scaleRatio);
        int scaleHeight = (int)(pageSize[1] * scaleRatio);

        if (viewer.isLandscape()) {
            virtualVp.offset(x, y);
            if (virtualVp.left < 0) {
                virtualVp.offsetTo(0, virtualVp.top);
            } else if (virtualVp.right > (scaleWidth)) {
                virtualVp.offsetTo(scaleWidth - virtualVp.width(), virtualVp.top);
            }

            if (virtualVp.top < 0) {
                virtualVp.offsetTo(virtualVp.left, 0);
            } else if (virtualVp.bottom > scaleHeight) {
                virtualVp.offsetTo(virtualVp.left, scaleHeight - virtualVp.height());
            }

            float pageCenterX = scaleWidth * 0.5f;

            // The same centre split as in scale, but with strict comparisons: a window whose edge
            // sits exactly on the middle falls to the shared case, where one slot gets zero width.
            if (pageCenterX > virtualVp.right) {
                options[0].setSize((int)virtualVp.width(), (int)virtualVp.height());
                options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);
                options[1].setSize(0, (int)virtualVp.height());
                options[1].setTopLeftPt(0, (int)virtualVp.top);
            } else if(pageCenterX < virtualVp.left) {
                options[0].setSize(0, (int)virtualVp.height());
                options[0].setTopLeftPt(0, (int)virtualVp.top);
                options[1].setSize((int)virtualVp.width(), (int)virtualVp.height());
                options[1].setTopLeftPt((int)(virtualVp.left - pageCenterX), (int)virtualVp.top);
            } else {
                options[0].setSize((int)(pageCenterX - virtualVp.left), (int)virtualVp.height());
                options[0].setTopLeftPt((int)virtualVp.left, (int)virtualVp.top);
                options[1].setSize((int)(virtualVp.width() - options[0].getSize().width), (int)virtualVp.height());
                options[1].setTopLeftPt(0, (int)virtualVp.top);
            }
        }
        else
        {
            PdfOption option;
            if (viewer.getHamiBook().isPageRightDirection()) {
                option = options[0];
            } else {
                option = options[1];
            }

            Point pt = option.getTopLeftPt();
            Point ptCopy = new Point(pt);
            pt.offset(x, y);
            // The checks run left edge, then right edge, then vertical, so the right-edge clamp
            // wins if both left and right apply.
            checkLeftXAxisBound(pt);
            checkRightXAxisBound(scaleWidth, option.getSize().width, pt);
            checkYAxisBound(scaleHeight, pt);

            option.setTopLeftPt(pt);
        }
    }

    /**
     * Pins x to 0 when it is negative or the zoom is below the fit scale, so any zoom below the
     * fit scale shows the page from its left edge.
     */
    private void checkLeftXAxisBound(Point pt) {
        if (pt.x < 0 || scaleRatio < viewer.fitPageScale()) {
            pt.x = 0;
        }
    }

    /**
     * Keeps the slot's right edge inside the scaled width: with width 1600, slot 1080 and x 700, x
     * becomes 520.
     */
    private void checkRightXAxisBound(int scaleWidth, int sizeWidth, Point pt) {
        if (pt.x + sizeWidth > scaleWidth) {
            pt.x = scaleWidth - sizeWidth;
        }
    }

    /**
     * Pins y to 0 below the fit scale. Otherwise it keeps the window's bottom, measured with the
     * render height rather than the slot height, inside the scaled height.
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
     * Only drops the reference. Unlike release, it neither calls onDestroy nor touches the
     * protecter.
     */
    public void clearPdf() {
        core = null;
    }

    /**
     * Thumbnails are looked up by getPageNo itself. Landscape joins the previous spread (pages −2
     * and −1), and portrait loads page −1. Returns null when there is no previous page. A negative
     * location result leaves that side missing.
     */
    @Override
    public Bitmap getPreThumbImg() {
        LogUtil.i(TAG, "getPreThumbImg()");
        if(!viewer.hasPrevPage()) {
            return null;
        }

        Bitmap retBmp=null;
        HamiBook book = viewer.getHamiBook();

        if (viewer.isLandscape()) {
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo() - 2, page1Loc);
            Bitmap b1 = null, b2 = null;
            if (ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }

            StringBuffer page2Loc = new StringBuffer();
            ret = book.getThumbLocation(getPageNo() - 1, page2Loc);
            if (ret >= 0) {
                b2 = BitmapUtil.decodeFile(page2Loc.toString());
            }

            retBmp = combineBmp(b1, b2);
        } else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo() - 1, pageLocation);
            if (ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }

        SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

    /**
     * Mirrors getPreThumbImg forward: pages +2 and +3 in landscape, +1 in portrait.
     */
    @Override
    public Bitmap getNxtThumbImg() {
        LogUtil.i(TAG, "getNxtThumbImg()");
        if(!viewer.hasNextPage()) {
            return null;
        }

        Bitmap retBmp=null;
        HamiBook book = viewer.getHamiBook();

        if (viewer.isLandscape()) {
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo() + 2, page1Loc);
            Bitmap b1 = null, b2 = null;
            if (ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }

            StringBuffer page2Loc = new StringBuffer();
            ret = book.getThumbLocation(getPageNo() + 3, page2Loc);
            if (ret >= 0) {
                b2 = BitmapUtil.decodeFile(page2Loc.toString());
            }

            retBmp = combineBmp(b1, b2);
        } else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo() + 1, pageLocation);
            if (ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }

        SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

    /**
     * Previews are looked up by book index, converted from the page number with getPageIndex. The
     * offsets match getPreThumbImg.
     */
    @Override
    public Bitmap getPrePreviewImg() {
        LogUtil.i(TAG, "getPrePreviewImg()");
        if(!viewer.hasPrevPage()) {
            return null;
        }
        Bitmap retBmp=null;
        HamiBook book = viewer.getHamiBook();

        int index = book.getPageIndex(getPageNo());

        if (viewer.isLandscape()) {
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getPreviewLocation(index - 2, page1Loc);
            Bitmap b1 = null, b2 = null;
            if (ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }

            StringBuffer page2Loc = new StringBuffer();
            ret = book.getPreviewLocation(index - 1, page2Loc);
            if (ret >= 0) {
                b2 = BitmapUtil.decodeFile(page2Loc.toString());
            }

            retBmp = combineBmp(b1, b2);
        } else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getPreviewLocation(index - 1, pageLocation);
            if (ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }

        SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

    /**
     * Mirrors getPrePreviewImg forward: indexes +2 and +3 in landscape, +1 in portrait.
     */
    @Override
    public Bitmap getNxtPreviewimg() {
        LogUtil.i(TAG, "getNxtPreviewimg()");
        if(!viewer.hasNextPage()) {
            return null;
        }

        Bitmap retBmp=null;
        HamiBook book = viewer.getHamiBook();
        int index = book.getPageIndex(getPageNo());

        if (viewer.isLandscape()) {
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getPreviewLocation(index + 2, page1Loc);
            Bitmap b1 = null, b2 = null;
            if (ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }

            StringBuffer page2Loc = new StringBuffer();
            ret = book.getPreviewLocation(index + 3, page2Loc);
            if (ret >= 0) {
                b2 = BitmapUtil.decodeFile(page2Loc.toString());
            }

            retBmp = combineBmp(b1, b2);
        } else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getPreviewLocation(index + 1, pageLocation);
            if (ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }

        SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

    /**
     * Thumbnails of the current page, plus the next one in landscape. Returns null while there is
     * no HamiBook.
     */
    @Override
    public Bitmap getThumbImg() {
        LogUtil.i(TAG, "getThumbImg()");
        if(viewer.getHamiBook() == null) {
            return null;
        }

        Bitmap retBmp=null;
        HamiBook book = viewer.getHamiBook();

        if (viewer.isLandscape()) {
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo(), page1Loc);
            Bitmap b1 = null, b2 = null;
            if (ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }

            StringBuffer page2Loc = new StringBuffer();
            ret = book.getThumbLocation(getPageNo() + 1, page2Loc);
            if (ret >= 0) {
                b2 = BitmapUtil.decodeFile(page2Loc.toString());
            }

            retBmp = combineBmp(b1, b2);
        } else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getThumbLocation(getPageNo(), pageLocation);
            if (ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }

        SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

    /**
     * The current preview; in landscape, the next index is added only past page 0.
     */
    @Override
    public Bitmap getPreviewImg() {
        LogUtil.i(TAG, "getPreviewImg()");
        Bitmap retBmp=null;
        HamiBook book = viewer.getHamiBook();

        int index = book.getPageIndex(getPageNo());

        if (viewer.isLandscape()) {
            StringBuffer page1Loc = new StringBuffer();
            int ret = book.getPreviewLocation(index, page1Loc);
            Bitmap b1 = null, b2 = null;
            if (ret >= 0) {
                b1 = BitmapUtil.decodeFile(page1Loc.toString());
            }
            if (getPageNo() > 0) {
                StringBuffer page2Loc = new StringBuffer();
                ret = book.getPreviewLocation(index + 1, page2Loc);
                if (ret >= 0) {
                    b2 = BitmapUtil.decodeFile(page2Loc.toString());
                }
            } else {
                // On page 0 the lone image is moved to b2 for non-right-direction books.
                // combineBmp then swaps it back into b1, so the single page lands in the left half
                // in both directions.
                if (!viewer.getHamiBook().isPageRightDirection()) {
                    b2 = b1;
                    b1 = null;
                }
            }

            retBmp = combineBmp(b1, b2);
        } else {
            StringBuffer pageLocation = new StringBuffer();
            int ret = book.getPreviewLocation(index, pageLocation);
            if (ret >= 0) {
                retBmp = BitmapUtil.decodeFile(pageLocation.toString());
            }
        }

        SoftReference<Bitmap> softBitmap=new SoftReference<Bitmap>(retBmp);
        return softBitmap.get();
    }

    /**
     * Joins two page images side by side. A missing side still reserves the present image's width,
     * and the order is swapped for non-right-direction books. Both inputs are recycled. With both
     * missing, null is returned.
     */
    private Bitmap combineBmp(Bitmap b1, Bitmap b2) {
        int width, height;
        // The output is never narrower than twice the present image: a 600x800 page with no
        // partner gives 1200x800, and the empty half keeps the white fill. With both images
        // present, the height comes from b1.
        if (b1 == null && b2 == null) {
            return null;
        } else if (b1 == null) {
            width = b2.getWidth() << 1;
            height = b2.getHeight();
        } else if (b2 == null) {
            width = b1.getWidth() << 1;
            height = b1.getHeight();
        } else {
            width = b1.getWidth() + b2.getWidth();
            height = b1.getHeight();
        }

        Bitmap retBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(retBmp);
        canvas.drawColor(Color.WHITE);
        if (!viewer.getHamiBook().isPageRightDirection()) {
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
            // When b1 is missing after the swap, b2 is drawn at its own width, which places it in
            // the right half.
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
     * Centre of the visible area in scaled coordinates: the centre of virtualVp in landscape, or
     * the active slot's top-left plus half its size in portrait.
     */
    @Override
    public int[] getPivot() {
        int[] ret;
        if (viewer.isLandscape()) {
            ret = new int[]{(int)virtualVp.centerX(), (int)virtualVp.centerY()};
        } else {
            PdfOption option;
            if (viewer.getHamiBook().isPageRightDirection()) {
                option = options[0];
            } else {
                option = options[1];
            }

            Point pt = option.getTopLeftPt();
            ret = new int[]{pt.x + (option.getSize().width >> 1), pt.y + (option.getSize().height >> 1)};
        }

        return ret;
    }

    /**
     * Top-left of the visible area, in the same coordinates as getPivot.
     */
    @Override
    public int[] getLeftTopPivot() {
        int[] ret;
        if (viewer.isLandscape()) {
            ret = new int[]{(int)virtualVp.left, (int)virtualVp.top};
        } else {
            PdfOption option;
            if (viewer.getHamiBook().isPageRightDirection()) {
                option = options[0];
            } else {
                option = options[1];
            }

            Point pt = option.getTopLeftPt();
            ret = new int[]{pt.x , pt.y };
        }
        return ret;
    }

    /**
     * Destroys a core that is still open when this provider is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(core!=null){
            core.onDestroy();
            core=null;
        }
    }


    @Override
    public void release() {
        super.release();
        //-for content protection
        if (protecter != null) {
            protecter.obfuscate();
            protecter = null;
        }

        if (core != null) {
            core.onDestroy();
            core = null;
        }

        if (mPartBmp != null && !mPartBmp.isRecycled()) {
            mPartBmp.recycle();
        }

        // Clear all buffers
        BitmapManager.release();
        ByteBufferManager.release();
        ByteBufferManager.clear("");
        BitmapManager.clear("");
        System.gc();
    }

    /**
     * Predicts the portrait view centre for a zoom of the current scaleRatio times scaleRatio,
     * without moving anything. It repeats the portrait math of scale and the clamps of offset with
     * that product. For example, 1.5 × 2 gives 3. The result is in the new scaled coordinates and
     * always uses the direction's slot.
     */
    @Override
    public int[] getPivot(float scaleRatio) {
    	PdfOption option;
        if (viewer.getHamiBook().isPageRightDirection()) {
            option = options[0];
        } else {
            option = options[1];
        }

        float actualScale=this.scaleRatio*scaleRatio;

        float oScale = option.getScale();
        int[] pageSize = getPageSize();
        int oScaleWidth = (int) (pageSize[0] * oScale);
        int oScaleHeight = (int) (pageSize[1] * oScale);

        int nScaleWidth = (int) (pageSize[0] * actualScale);
        int nScaleHeight = (int) (pageSize[1] * actualScale);

        float s = nScaleWidth/(float)oScaleWidth;

        // Stays {0, 0} when there is no viewer, so the centre is not shifted.
        int[] rSize = new int[2];
        if (viewer != null) {            
            
            final int[] vpSize = viewer.getViewPort();
            int width = Math.min(nScaleWidth, vpSize[0]);
            int height = Math.min(nScaleHeight, vpSize[1]);
            rSize = new int[]{width, height};
        }

        Point centerPt = option.getTopLeftPt();
                    
        centerPt.offset(rSize[0] >> 1, rSize[1] >> 1);

        PointF centerPtf = new PointF(centerPt);
        centerPtf.x *= s;
        centerPtf.y *= s;
        
        int dx = (int)(centerPtf.x - centerPt.x);
        int dy = (int)(centerPtf.y - centerPt.y);
                    
        if (oScaleWidth < viewer.getViewPort()[0]) {
            dx = (nScaleWidth - oScaleWidth) >> 1;
            dx -= (viewer.getViewPort()[0] - oScaleWidth) >> 1;
        }

        if (oScaleHeight < viewer.getViewPort()[1]) {
            dy = (nScaleHeight - oScaleHeight) >> 1;
            dy -= (viewer.getViewPort()[1] - oScaleHeight) >> 1;
        }
        
        Point pt = option.getTopLeftPt();
        Point opt=new Point(pt);
        opt.offset(dx, dy);
        // Same clamps as checkLeftXAxisBound and checkYAxisBound, but judged against actualScale
        // and the predicted size.
        if (opt.x < 0 || actualScale < viewer.fitPageScale()) {
        	opt.x= 0;
        }
        
        // The right edge uses the slot's current width, not the predicted render width.
        if (opt.x + option.getSize().width > nScaleWidth) {
        	opt.x = nScaleWidth - option.getSize().width;
        }
        
        if (opt.y < 0 || actualScale < viewer.fitPageScale()) {
        	opt.y = 0;
        } else {
	        if (opt.y + rSize[1] > nScaleHeight) {
	        	opt.y = nScaleHeight - rSize[1];
	        }
        }
                
        return new int[]{opt.x + (rSize[0] >> 1),opt.y + (rSize[1] >> 1)};
    }
}
