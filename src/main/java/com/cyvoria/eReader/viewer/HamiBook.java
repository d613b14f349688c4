/*
 * Base model of a paged book that translates between reading positions and image-file page numbers
 * through pageIndex, where entry i holds the file page shown at position i. Subclasses supply
 * counts, thumbnails, reading direction and file locations, the latter written into the caller's
 * StringBuffer; the list starts empty and this class never fills it.
 */
package com.cyvoria.eReader.viewer;

import java.util.List;
import java.util.Vector;

public abstract class HamiBook {
    protected String workingDir;
    protected String bookId;
    protected BookEnumType.EncryptType encryptType;
    protected List<Integer> pageIndex;
    protected String aesKey;

    public HamiBook(String bookId, String workingDir,
                    BookEnumType.EncryptType encryptType, String aesKey) {
        this.workingDir = workingDir;
        this.bookId = bookId;
        this.encryptType = encryptType;
        this.aesKey = aesKey;
        pageIndex = new Vector<Integer>();
    }

    abstract public void createPageIndex();

    abstract public int getTotalPageNum();

    abstract public List<String> getThumbList();

    // 参数1：顺序页
    // 参数2：文件路径
    // 返回值：所在参数1页是否在参数2文件的首页
    abstract public int getPageIndexLocation(int pageIndex, StringBuffer file);

    abstract public boolean isPageRightDirection();

    // 参数1：顺序页
    // 参数2：文件路径
    // 返回值：所在参数1页是否在参数2文件的首页
    abstract public int getPreviewLocation(int pageIndex, StringBuffer file);

    // 查找缩略图
    // 参数1：顺序页
    // 参数2：文件路径
    // 返回值：所在参数1页是否在参数2文件的首页
    abstract public int getThumbLocation(int pageIndex, StringBuffer file);

    // 顺序页找图档顺序页
    // 参数1：顺序页
    // 返回值：图档顺序
    public int getPageNo(int pageIndex) {
        // For example, with [3, 5, 7], position 1 gives 5 and position 3 gives -1 rather than
        // throwing.
        if (this.pageIndex != null && pageIndex >= 0 && pageIndex < this.pageIndex.size()) {
            return this.pageIndex.get(pageIndex);
        }
        return -1;
    }

    // 图档顺序页找顺序页
    // 参数1：图档顺序
    // 返回值：顺序页
    public int getPageIndex(int pageNo) {
        // Returns the first matching position, so [3, 5, 7] with 7 gives 2.
        for (int i=0; i < pageIndex.size(); i++) {
            if (pageNo == pageIndex.get(i)) {
                return i;
            }
        }
        return -1;
    }

    // 是否第一页
    // 参数1：顺序页
    public boolean isFirstPage(int pageNoInIndex) {
        // Compares against the stored value, so the argument is a file page number; an empty list
        // throws.
        return (pageIndex.get(0) == pageNoInIndex);
    }

    // 是否最后一页
    // 参数1：顺序页
    public boolean isLastPage(int pageNoInIndex) {
        // The final entry is the end page, so this checks the one before it and needs at least two
        // entries.
        return (pageIndex.get(pageIndex.size() - 2) == pageNoInIndex);
    }

    // 是否结束页
    // 参数1：顺序页
    public boolean isEndPage(int pageNoInIndex) {
        return (pageIndex.get(pageIndex.size() - 1) == pageNoInIndex);
    }

    public String getWorkingDir() {
        return this.workingDir;
    }

    public String getBookId() {
        return this.bookId;
    }
}
