/*
 * Reads a line-based meta info file describing byte ranges of a remote PDF, and prepares a local
 * file to receive that PDF's bytes piece by piece. The constructor parses the meta file into one
 * ShePDFMetaInfo, then opens the local file and, if it is empty, sizes it to the remote length
 * reported by an HTTP GET. Callers then ask for lists of MultiPartOffset ranges: getInitOffsets
 * for the fixed sections, pages nodes and page entries, and getPDFAtPageOffsets for the objects of
 * one page. All range data lives in the single metaInfo instance, which clear() empties, and
 * alreadyInit reports whether the local file held data before this helper ran.
 */
package com.cyvoria.eReader.util.shepdflib;

import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.util.stream.SheMutliPartDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * PdfShe Meta Info helper class
 */

public class ShePDFDLHelper {

    /**
     * Assigned in the constructor before parsing starts, so it is never null on a constructed
     * helper; every getter reads from it.
     */
    private ShePDFMetaInfo metaInfo;

    /**
     * True when the local PDF file already had at least one byte at construction, in which case no
     * size request was made.
     */
    private boolean alreadyInit = false;

    private String pdfFileUrl;
    private String localPdfTmpPath;
    private String localMetaTmpPath;

    /**
     * constructor
     *
     * @param pdfFileUrl      DL pdf file url
     * @param localMetaPath   local meta info file path
     * @param localPdfTmpPath local file path
     * @throws Exception if init failed
     */
    public ShePDFDLHelper(String pdfFileUrl, String localMetaPath, String localPdfTmpPath) throws Exception {

        this.pdfFileUrl = pdfFileUrl;
        this.localPdfTmpPath = localPdfTmpPath;
        this.localMetaTmpPath = localMetaPath;

        // Must exist before initPDFMetaInfo runs, because parsing writes straight into its fields
        // and lists.
        metaInfo = new ShePDFMetaInfo();

        try {
            initPDFMetaInfo();
        } catch (Exception e) {
            // A parse or network failure removes the file at localPdfTmpPath, even one that
            // existed before, and the wrapped rethrow means no helper instance is returned.
            deletePdfTmpFile();
            throw new Exception(e);
        }

    }

    /**
     * init ShePDF meta info
     *
     * @throws Exception if init failed. (include any exception)
     */
    public void initPDFMetaInfo() throws Exception {

        // parse meta info file
        parseShePDFMetaInfo(localMetaTmpPath);

        // create local empty file
        createPaddingEmptyFile(pdfFileUrl, localPdfTmpPath);
    }

    // internal.
    private void parseShePDFMetaInfo(String path) throws Exception {

        BufferedReader br = null;
        String line;

        try {
            br = new BufferedReader(new FileReader(path));

            // Fixed-section lines may appear in any order; a repeated one overwrites the earlier
            // value, and lines with no known keyword are skipped.
            line = br.readLine();
            while (line != null) {

                // block sections start at their "Total" line and run until a line that doesn't belong to them
                switch (parseToken(line)) {
                    case PDF_HEADER:
                        metaInfo.header = parseLocation(line);
                        break;
                    case PDF_FOOTER:
                        metaInfo.footer = parseLocation(line);
                        break;
                    case PDF_TRAILER:
                        metaInfo.trailer = parseLocation(line);
                        break;
                    case PDF_XREF:
                        metaInfo.xref = parseLocation(line);
                        break;
                    case PDF_ROOT:
                        metaInfo.rootNode = parseLocation(line);
                        break;
                    // The Total line itself is passed to the block method first, so it sets
                    // pagesNodeCount before the entries are collected.
                    case PDF_TOTAL_PAGES_NODES:
                        // A block loop ends on the first line it does not accept, and that line is
                        // then dispatched again by the outer loop.
                        while (parsePagesNode(line)) {
                            // At end of file readLine gives null, the block method returns false,
                            // and the outer while stops on that null line.
                            line = br.readLine();
                        }
                        continue;
                    case PDF_TOTAL_OBJS:
                        // Example: "Total Objets,3" sets objCount to 3, each following
                        // "Object,..." line appends a Location, and "End Objets" ends the block
                        // and is then skipped by the outer loop as an unhandled token.
                        while (parseObjects(line)) {
                            line = br.readLine();
                        }
                        continue;
                    case PDF_TOTAL_PAGES:
                        // Same pattern as the objects block: the Total Pages line sets pageCount
                        // and each Page line appends one PageInfo.
                        while (parsePages(line)) {
                            line = br.readLine();
                        }
                        continue;
                }

                // Runs after every line except the line that ended a block.
                line = br.readLine();
            }

        } catch (Exception e) {
            // A NumberFormatException from a bad number or an ArrayIndexOutOfBoundsException from
            // a short line also lands here; fields parsed so far stay set.
            e.printStackTrace();
            throw new Exception(e);
        } finally {
            try {
                // Errors while closing are ignored so they cannot replace a parse error.
                if (br != null)
                    br.close();
            } catch (IOException ignore) {
            }
        }

    }

    // internal
    private boolean parsePagesNode(String line) {
        if (line == null || "".equals(line)) {
            return false;
        }
        // Returns true only for lines that belong to the block, so the caller keeps reading; the
        // end marker or any other keyword returns false and leaves that line for the outer loop.
        switch (parseToken(line)) {
            case PDF_PAGES_NODE:
                metaInfo.pagesNodes.add(parseLocation(line));
                break;
            case PDF_TOTAL_PAGES_NODES:
                metaInfo.pagesNodeCount = parseCount(line);
                break;
            case PDF_END_PAGES_NODE:
                return false;
            default:
                return false;
        }
        return true;
    }

    // internal
    private boolean parseObjects(String line) {
        if (line == null || "".equals(line)) {
            return false;
        }
        switch (parseToken(line)) {
            case PDF_TOTAL_OBJS:
                metaInfo.objCount = parseCount(line);
                break;
            // Objects are kept in file order, and that position, not any value on the line, is the
            // number page entries use to refer to them.
            case PDF_OBJ:
                metaInfo.objs.add(parseLocation(line));
                break;
            case PDF_END_OBJ:
                return false;
            default:
                return false;
        }
        return true;
    }

    // internal
    private boolean parsePages(String line) {
        if (line == null || "".equals(line)) {
            return false;
        }
        switch (parseToken(line)) {
            case PDF_TOTAL_PAGES:
                metaInfo.pageCount = parseCount(line);
                break;
            // A null PageInfo cannot be added here, because empty lines already returned false
            // above.
            case PDF_PAGE:
                metaInfo.pages.add(parsePageInfo(line));
                break;
            case PDF_END_PAGE:
                return false;
            default:
                return false;
        }
        return true;
    }

    // internal. meta info file内容分析用
    private static int parseCount(String line) {
        if (line == null || "".equals(line)) {
            return -1;
        }
        // Takes the second comma-separated field, e.g. "Total Pages,12" gives 12; parseInt does
        // not trim, so a space after the comma throws.
        String[] token = line.split(",");
        return Integer.parseInt(token[1]);
    }

    // internal
    private static Location parseLocation(String line) {
        if (line == null || "".equals(line)) {
            return null;
        }
        Location loc = new Location();
        // For "xref,1000,250" this gives start 1000 and len 250; the leading keyword field is
        // ignored and any extra fields are dropped.
        String[] token = line.split(",");
        loc.start = Integer.parseInt(token[1]);
        loc.len = Integer.parseInt(token[2]);
        return loc;
    }

    // internal
    private static PageInfo parsePageInfo(String line) {
        if (line == null || "".equals(line)) {
            return null;
        }
        PageInfo pge = new PageInfo();
        // For "Page,0,500,3,4,7,9": start 0, len 500, objCountInPage 3 and objsInPage [4, 7, 9];
        // the declared count is not checked against the listed numbers.
        String[] token = line.split(",");
        pge.loc.start = Integer.parseInt(token[1]);
        pge.loc.len = Integer.parseInt(token[2]);
        pge.objCountInPage = Integer.parseInt(token[3]);

        // objずつ読み込む
        for (int i = 4; i < token.length; ++i) {
            // Every field from the fifth on is a position in metaInfo.objs.
            pge.objsInPage.add(Integer.parseInt(token[i]));
        }
        return pge;
    }

    // internal. 行の解析用
    private static PdfSHEMetaToken parseToken(String line) {
        if (line == null || "".equals(line)) {
            return PdfSHEMetaToken.PDF_UNKNOWN;
        }
        // Matching is by prefix, so order matters: "Total Pages Nodes" must be tested before
        // "Total Pages", and "Pages node" before "Page", or those lines would be taken for the
        // shorter keywords.
        if (line.startsWith("header")) {
            return PdfSHEMetaToken.PDF_HEADER;
        } else if (line.startsWith("footer")) {
            return PdfSHEMetaToken.PDF_FOOTER;
        } else if (line.startsWith("trailer")) {
            return PdfSHEMetaToken.PDF_TRAILER;
        } else if (line.startsWith("xref")) {
            return PdfSHEMetaToken.PDF_XREF;
        } else if (line.startsWith("Root")) {
            return PdfSHEMetaToken.PDF_ROOT;
        } else if (line.startsWith("Total Pages Nodes")) {
            return PdfSHEMetaToken.PDF_TOTAL_PAGES_NODES;
        } else if (line.startsWith("Pages node")) {
            return PdfSHEMetaToken.PDF_PAGES_NODE;
        } else if (line.startsWith("End Pages Nodes")) {
            return PdfSHEMetaToken.PDF_END_PAGES_NODE;
        } else if (line.startsWith("Total Objets")) {
            return PdfSHEMetaToken.PDF_TOTAL_OBJS;
        } else if (line.startsWith("Object")) {
            return PdfSHEMetaToken.PDF_OBJ;
        } else if (line.startsWith("End Objets")) {
            return PdfSHEMetaToken.PDF_END_OBJ;
        } else if (line.startsWith("Total Pages")) {
            return PdfSHEMetaToken.PDF_TOTAL_PAGES;
        } else if (line.startsWith("Page")) {
            return PdfSHEMetaToken.PDF_PAGE;
        } else {
            return PdfSHEMetaToken.PDF_UNKNOWN;
        }
    }

    // internal. create local padding empty file
    private void createPaddingEmptyFile(String fileURL, String filePath) throws Exception {
        File tmpFile = null;
        RandomAccessFile out = null;

        try {
            tmpFile = new File(filePath);
            // Mode "rw" creates the file if it is missing, so a new path reaches the empty branch
            // below.
            out = new RandomAccessFile(tmpFile, "rw");

            if (out.length() < 1) {
                // Example: a remote size of 2048 makes the file 2048 bytes long, while a reported
                // -1 is clamped to 0.
                alreadyInit = false;
                // The file is preallocated to the full remote size so byte ranges can be written
                // at their offsets in any order; with no size given it stays empty and grows as
                // the ranges are written.
                out.setLength(Math.max(getFileSize(fileURL), 0));
            } else {
                // already init. so return
                alreadyInit = true;
            }
        } catch (Exception e) {
            // The file at filePath is deleted whether or not it was just created, then the error
            // is rethrown wrapped.
            if (tmpFile != null) {
                tmpFile.delete(); // 中途半端なファイルは削除した方がいい
            }
            throw new Exception(e);
        } finally {
            // Runs after success and failure alike; an IOException from close is not caught here.
            if (out != null)
                out.close();
        }
    }

    // 引数の URLのファイルのサイズを返す
    private long getFileSize(String url) throws Exception {
        Response response = null;
        try {
            // Builds a separate client from the shared one with 10-second connect and read
            // timeouts, leaving the shared client's settings as they were.
            OkHttpClient client = HttpClientHelper.getOkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            // A full GET is sent, but only the headers are used; the body is closed unread in
            // finally.
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            response = client.newCall(request).execute();

            // Check if the request was successful
            if (!response.isSuccessful()) {
                // Any status outside 200 to 299 fails initialization, e.g. 404 gives "HTTP error:
                // 404".
                throw new Exception("HTTP error: " + response.code());
            }

            // contentLength is -1 when the server sends no length.
            return response.body().contentLength(); // file size
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * get init task Offset list
     *
     * @return Offset list
     */
    public List<SheMutliPartDownloader.MultiPartOffset> getInitOffsets() {

        // Order is fixed: header, footer, trailer, xref, root, then each pages node, then each
        // page entry's own range. Example: 2 pages nodes and 3 pages give 5 + 2 + 3 = 10 offsets.
        List<SheMutliPartDownloader.MultiPartOffset> offsets = new LinkedList<>();
        // meta information
        SheMutliPartDownloader.MultiPartOffset opi = new SheMutliPartDownloader.MultiPartOffset();
        // Requires all five fixed sections in the meta file, since each is read directly.
        opi.offset = metaInfo.header.start;
        opi.length = metaInfo.header.len;
        offsets.add(opi);

        opi = new SheMutliPartDownloader.MultiPartOffset();
        opi.offset = metaInfo.footer.start;
        opi.length = metaInfo.footer.len;
        offsets.add(opi);

        opi = new SheMutliPartDownloader.MultiPartOffset();
        opi.offset = metaInfo.trailer.start;
        opi.length = metaInfo.trailer.len;
        offsets.add(opi);

        opi = new SheMutliPartDownloader.MultiPartOffset();
        opi.offset = metaInfo.xref.start;
        opi.length = metaInfo.xref.len;
        offsets.add(opi);

        opi = new SheMutliPartDownloader.MultiPartOffset();
        opi.offset = metaInfo.rootNode.start;
        opi.length = metaInfo.rootNode.len;
        offsets.add(opi);

        // Loops run to the declared counts, not the list sizes, so a count above the parsed
        // entries throws IndexOutOfBoundsException and a lower count leaves the extra entries out.
        for (int i = 0; i < metaInfo.pagesNodeCount; ++i) {
            Location pn = metaInfo.pagesNodes.get(i);
            opi = new SheMutliPartDownloader.MultiPartOffset();
            opi.offset = pn.start;
            opi.length = pn.len;
            offsets.add(opi);
        }
        for (int i = 0; i < metaInfo.pageCount; ++i) {
            // Only the page entry's own range is added here; the page's objects come from
            // getPDFAtPageOffsets.
            Location page = metaInfo.pages.get(i).loc;
            opi = new SheMutliPartDownloader.MultiPartOffset();
            opi.offset = page.start;
            opi.length = page.len;
            offsets.add(opi);
        }

        return offsets;
    }

    /**
     * get PDF data task Offset list
     *
     * @param pageIndex page index. start by 0.
     * @return Offset list
     */
    public List<SheMutliPartDownloader.MultiPartOffset> getPDFAtPageOffsets(int pageIndex) {

        List<SheMutliPartDownloader.MultiPartOffset> offsets = new LinkedList<>();
        SheMutliPartDownloader.MultiPartOffset opi;

        // pageIndex is a 0-based position among the parsed Page lines; out of range throws
        // IndexOutOfBoundsException.
        PageInfo pge = metaInfo.pages.get(pageIndex);

        for (int i = 0; i < pge.objCountInPage; ++i) {
            // Each listed number is a 0-based position among all Object lines. Example: objsInPage
            // [4, 7] with objCountInPage 2 yields the ranges of the fifth and eighth Object lines.
            int objNo = pge.objsInPage.get(i);
            Location obj = metaInfo.objs.get(objNo);
            opi = new SheMutliPartDownloader.MultiPartOffset();
            opi.offset = obj.start;
            opi.length = obj.len;
            offsets.add(opi);
        }

        return offsets;
    }

    /**
     * get meta information position and size
     *
     * @return [startPosition, size]
     */
    public int[] getMetaLength() {
        if (metaInfo != null) {
            int[] ret = new int[2];
            // Only the xref range is returned, e.g. [1000, 250] for "xref,1000,250".
            ret[0] = metaInfo.xref.start;
            ret[1] = metaInfo.xref.len;

            return ret;
        }
        return null;
    }

    /**
     * DL PDF total page count
     *
     * @return pdf page count
     */
    public int getPdfTotalPage() {
        if (metaInfo != null) {
            // Taken from the Total Pages line; 0 if that line was absent, since the field keeps
            // its int default.
            return metaInfo.pageCount;
        }
        return -1;
    }

    /**
     * PDF local path is already init ?
     *
     * @return true if the local file already had content when this helper was created
     */
    public boolean alreadyInit() {
        // Reflects the check made during construction and is not updated afterwards.
        return alreadyInit;
    }

    /**
     * delete local pdf file
     */
    public void deletePdfTmpFile() {
        // Deletes whatever is at localPdfTmpPath; the result of delete is ignored.
        File file = new File(localPdfTmpPath);
        if (file.exists())
            file.delete();
    }

    /**
     * free memory
     */
    public void clear() {
        if (metaInfo != null) {
            // Only the lists are emptied, while counts and fixed ranges stay, so afterwards both
            // offset getters throw IndexOutOfBoundsException whenever the relevant count is above
            // zero.
            metaInfo.clear();
        }
    }

    // internal 文字列解析用enum
    private enum PdfSHEMetaToken {
        /**
         * parseToken maps each known line prefix to one of these values, and anything else to
         * PDF_UNKNOWN.
         */
        PDF_HEADER,
        PDF_FOOTER,
        PDF_TRAILER,
        PDF_XREF,
        PDF_ROOT,
        PDF_TOTAL_PAGES_NODES,
        PDF_PAGES_NODE,
        PDF_END_PAGES_NODE,
        PDF_TOTAL_OBJS,
        PDF_OBJ,
        PDF_END_OBJ,
        PDF_TOTAL_PAGES,
        PDF_PAGE,
        PDF_END_PAGE,
        PDF_UNKNOWN,
    }
}
