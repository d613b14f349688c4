package org.ebookdroid;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.droids.mupdf.codec.MuPdfDocument;
import org.ebookdroid.droids.mupdf.codec.MuPdfPage;
import org.ebookdroid.droids.mupdf.codec.PdfContext;

public class EBookMuPDFCore {
    private int pageNum = -1;
    private int numPages = -1;
    public float pageWidth;
    public float pageHeight;
    private MuPdfDocument pdfDoc;
    private MuPdfPage pdfPage;

    public EBookMuPDFCore(String fname, String password)
    {
        // Opens the document at once; an empty password is passed by the one-argument constructor.
        pdfDoc = new PdfContext().openDocument(fname, password);
    }

    public EBookMuPDFCore(String fname)
    {
        this(fname, "");
    }

    /**
     * pageNum is 0-based and is clamped to 1..numPages in the document's 1-based numbering; with
     * 10 pages, 12 becomes 10 and -3 becomes 1.
     */
    public void gotoPage(int pageNum)
    {
        countPages();

        if ((pageNum + 1) > this.numPages) {
            pageNum = numPages;
        }
        else if ((pageNum + 1) > 0) {
            pageNum++; // Actual pages start from 1
        }
        else {
            pageNum = 1;
        }

        // The page is reloaded only when it changes; the old page is recycled only after the new
        // one is loaded.
        if(this.pageNum != pageNum)
        {
            MuPdfPage oldPage = pdfPage;
            this.pdfPage = pdfDoc.getPage(pageNum);
            if(oldPage != null)
            {
                oldPage.recycle();
            }
            this.pageNum = pageNum;
            pageWidth = pdfPage.getWidth();
            pageHeight = pdfPage.getHeight();
        }
    }

    /**
     *
     * @param pageNum
     * @param viewWidth 要顯示出來的 bitmap 寬度 (非 PDF Content 實際寛度)
     * @param viewHeight 要顯示出來的 bitmap 高度 (非 PDF Content 實際高度)
     * @param viewX 要求顯示出來的 bitmap 位置起始X (非 PDF Content 實際起點X位置)
     * @param viewY 要求顯示出來的 bitmap 位置起始Y (非 PDF Content 實際起點Y位置)
     * @param viewX2 要求顯示出來的 bitmap 寛改終點X (非 PDF Content 實際寛度終點位置)
     * @param viewY2 要求顯示出來的 bitmap 高度終點Y (非 PDF Content 實際高度起點Y位置)
     * @return 傳回 view 建議大小的 bitmap
     */
    public ByteBufferBitmap drawPage(int pageNum, int viewWidth, int viewHeight, float viewX, float viewY, float viewX2, float viewY2) {
        // this.pageNum is 1-based while the argument is 0-based, hence the +1.
        if ((pageNum + 1) != this.pageNum) {
            gotoPage(pageNum);
        }

        // The rectangle is the view's region as given; the bitmap is rendered at viewWidth x
        // viewHeight.
        RectF pageRect = new RectF(viewX, viewY, viewX2, viewY2);
        return pdfPage.render(viewWidth, viewHeight, pageRect);
    }

    public PointF getPageSize(int pageNum)
    {
        if ((pageNum + 1) != this.pageNum) {
            gotoPage(pageNum);
        }
        return new PointF(pdfPage.getWidth(), pdfPage.getHeight());
    }





    public List<? extends RectF> searchText(String text ) {
        // Returns null until a page has been loaded through gotoPage, drawPage or getPageSize.
        if(pdfPage == null)
        {
            return null;
        }
        else
        {
            return pdfPage.searchText(text);
        }
    }

    public int countPages()
    {
        // The page count is read once and cached; -1 means not read yet.
        if(numPages < 0)
        {
            numPages = pdfDoc.getPageCount();
        }
        return numPages;
    }


    public void onDestroy()
    {
        release();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * After release, pdfPage and pdfDoc are null, so later page calls would fail; calling release
     * twice does nothing more.
     */
    private synchronized void release() {
        if(pdfPage != null)
        {
            pdfPage.recycle();
        }
        if(pdfDoc != null)
        {
            pdfDoc.recycle();
        }

        pdfPage = null;
        pdfDoc = null;
    }


}
