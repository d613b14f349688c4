/*
 * Models a suggested-books response as three nested layers: the outer result (resultCode, msg,
 * data), a SuggestBookData page header with counters and a list of SuggestBook entries, and an
 * optional BookPkg inside each entry. Every field is private and is reached only through a
 * getter/setter pair that stores or returns the value as given, with no validation, parsing or
 * copying. Callers walking from getData() to getBooks() to getBook_pkg() must check for null at
 * each step, because any layer the source never filled stays null.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSuggestBooks {
    /**
     * resultCode is a String, so callers must compare it with equals, not with == or as a number.
     * It is null when absent.
     */
    private String resultCode;
    private String msg;
    private SuggestBookData data;

    public String getResultCode() {
        return resultCode;
    }

    /**
     * Stores the value as given. An empty or null code is accepted without complaint.
     */
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Returns null if no data was set, so the result must be checked before calling getBooks or
     * any counter getter on it.
     */
    public SuggestBookData getData() {
        return data;
    }

    public void setData(SuggestBookData data) {
        this.data = data;
    }

    public static class SuggestBookData {
        /**
         * All paging counters are ints that read 0 when absent. Nothing here relates totalPage to
         * totalBook or maxResult; each getter returns only what was stored.
         */
        private int starIndex;
        private int maxResult;
        private int memberId;
        private int totalBook;
        private int totalPage;
        private int platform;
        private List<SuggestBook> books;

        public int getStarIndex() {
            return starIndex;
        }

        public void setStarIndex(int starIndex) {
            this.starIndex = starIndex;
        }

        public int getMaxResult() {
            return maxResult;
        }

        public void setMaxResult(int maxResult) {
            this.maxResult = maxResult;
        }

        public int getMemberId() {
            return memberId;
        }

        public void setMemberId(int memberId) {
            this.memberId = memberId;
        }

        public int getTotalBook() {
            return totalBook;
        }

        public void setTotalBook(int totalBook) {
            this.totalBook = totalBook;
        }

        public int getTotalPage() {
            return totalPage;
        }

        public void setTotalPage(int totalPage) {
            this.totalPage = totalPage;
        }

        public int getPlatform() {
            return platform;
        }

        public void setPlatform(int platform) {
            this.platform = platform;
        }

        /**
         * Returns the stored list reference itself, not a copy, so adding or removing items
         * through it changes this object. It is null if never set.
         */
        public List<SuggestBook> getBooks() {
            return books;
        }

        /**
         * Keeps the caller's list reference, so later changes the caller makes to that list show
         * up here too.
         */
        public void setBooks(List<SuggestBook> books) {
            this.books = books;
        }

        /**
         * One suggested book. Every field is a raw String except book_isTrial, an int, and
         * book_pkg, a nested object, so numeric or time-like values must be parsed by callers.
         */
        public static class SuggestBook {
            private String book_id;
            private String book_name;
            private String book_cp;
            private String book_cover_large;
            private String book_canPreview;
            private String book_category;
            private String book_category_name;
            private String multimedia;
            /**
             * Release, start and end values are kept as text. No format is checked, and null means
             * the value was absent.
             */
            private String book_releaseTime;
            private String book_version;
            private String book_author;
            private String book_ISBN;
            private String book_md5;
            private String format;
            private String ttsflag;
            private String book_cover_huge;
            private String book_subcategory;
            private String book_subcategory_name;
            /**
             * filesize is a String rather than a number. Callers that need a size must parse it
             * and handle null or non-numeric text.
             */
            private String filesize;
            private String book_product_name_pinyin;
            private String book_author_pinyin;
            private String book_cp_pinyin;
            private String book_readerType;
            private String book_start_time;
            private String book_end_time;
            private String bookdata_id;
            private String book_isbn_name;
            private String book_isbn_supplier;
            /**
             * book_isTrial is an int and reads 0 when absent, while book_canPreview is a String,
             * so the two flags are checked differently.
             */
            private int book_isTrial;
            /**
             * Stays null when the entry carries no package object.
             */
            private BookPkg book_pkg;

            /**
             * May return null; callers must check before reading id or times from the package.
             */
            public BookPkg getBook_pkg() {
                return book_pkg;
            }

            public void setBook_pkg(BookPkg book_pkg) {
                this.book_pkg = book_pkg;
            }

            public String getBookdata_id() {
                return bookdata_id;
            }

            public void setBookdata_id(String bookdata_id) {
                this.bookdata_id = bookdata_id;
            }

            public String getBook_id() {
                return book_id;
            }

            public void setBook_id(String book_id) {
                this.book_id = book_id;
            }

            public String getBook_name() {
                return book_name;
            }

            public void setBook_name(String book_name) {
                this.book_name = book_name;
            }

            public String getBook_author() {
                return book_author;
            }

            public void setBook_author(String book_author) {
                this.book_author = book_author;
            }

            public String getBook_version() {
                return book_version;
            }

            public void setBook_version(String book_version) {
                this.book_version = book_version;
            }

            public String getBook_ISBN() {
                return book_ISBN;
            }

            public void setBook_ISBN(String book_ISBN) {
                this.book_ISBN = book_ISBN;
            }

            public String getBook_isbn_name() {
                return book_isbn_name;
            }

            public void setBook_isbn_name(String book_isbn_name) {
                this.book_isbn_name = book_isbn_name;
            }

            public String getBook_isbn_supplier() {
                return book_isbn_supplier;
            }

            public void setBook_isbn_supplier(String book_isbn_supplier) {
                this.book_isbn_supplier = book_isbn_supplier;
            }

            public String getBook_cp() {
                return book_cp;
            }

            public void setBook_cp(String book_cp) {
                this.book_cp = book_cp;
            }

            public String getBook_releaseTime() {
                return book_releaseTime;
            }

            public void setBook_releaseTime(String book_releaseTime) {
                this.book_releaseTime = book_releaseTime;
            }

            /**
             * Returns 0 both for a stored zero and for a missing value.
             */
            public int getBook_isTrial() {
                return book_isTrial;
            }

            public void setBook_isTrial(int book_isTrial) {
                this.book_isTrial = book_isTrial;
            }

            /**
             * Returns the raw String or null. No conversion to boolean is done here.
             */
            public String getBook_canPreview() {
                return book_canPreview;
            }

            public void setBook_canPreview(String book_canPreview) {
                this.book_canPreview = book_canPreview;
            }

            public String getBook_readerType() {
                return book_readerType;
            }

            public void setBook_readerType(String book_readerType) {
                this.book_readerType = book_readerType;
            }

            /**
             * These start/end values belong to the book entry and are independent of the
             * start_time/end_time inside BookPkg; neither pair is synchronized with the other.
             */
            public String getBook_start_time() {
                return book_start_time;
            }

            public void setBook_start_time(String book_start_time) {
                this.book_start_time = book_start_time;
            }

            public String getBook_end_time() {
                return book_end_time;
            }

            public void setBook_end_time(String book_end_time) {
                this.book_end_time = book_end_time;
            }

            public String getMultimedia() {
                return multimedia;
            }

            public void setMultimedia(String multimedia) {
                this.multimedia = multimedia;
            }

            public String getBook_cover_large() {
                return book_cover_large;
            }

            public void setBook_cover_large(String book_cover_large) {
                this.book_cover_large = book_cover_large;
            }

            public String getBook_cover_huge() {
                return book_cover_huge;
            }

            public void setBook_cover_huge(String book_cover_huge) {
                this.book_cover_huge = book_cover_huge;
            }

            public String getBook_category() {
                return book_category;
            }

            public void setBook_category(String book_category) {
                this.book_category = book_category;
            }

            public String getBook_category_name() {
                return book_category_name;
            }

            public void setBook_category_name(String book_category_name) {
                this.book_category_name = book_category_name;
            }

            public String getBook_subcategory() {
                return book_subcategory;
            }

            public void setBook_subcategory(String book_subcategory) {
                this.book_subcategory = book_subcategory;
            }

            public String getBook_subcategory_name() {
                return book_subcategory_name;
            }

            public void setBook_subcategory_name(String book_subcategory_name) {
                this.book_subcategory_name = book_subcategory_name;
            }

            public String getBook_md5() {
                return book_md5;
            }

            public void setBook_md5(String book_md5) {
                this.book_md5 = book_md5;
            }

            public String getFormat() {
                return format;
            }

            public void setFormat(String format) {
                this.format = format;
            }

            public String getBook_product_name_pinyin() {
                return book_product_name_pinyin;
            }

            public void setBook_product_name_pinyin(String book_product_name_pinyin) {
                this.book_product_name_pinyin = book_product_name_pinyin;
            }

            public String getBook_author_pinyin() {
                return book_author_pinyin;
            }

            public void setBook_author_pinyin(String book_author_pinyin) {
                this.book_author_pinyin = book_author_pinyin;
            }

            public String getBook_cp_pinyin() {
                return book_cp_pinyin;
            }

            public void setBook_cp_pinyin(String book_cp_pinyin) {
                this.book_cp_pinyin = book_cp_pinyin;
            }

            /**
             * Returns the size text exactly as stored, which may be null.
             */
            public String getFilesize() {
                return filesize;
            }

            public void setFilesize(String filesize) {
                this.filesize = filesize;
            }

            /**
             * Returns the flag as a raw String, not a boolean, so callers compare its text
             * themselves.
             */
            public String getTtsflag() {
                return ttsflag;
            }

            public void setTtsflag(String ttsflag) {
                this.ttsflag = ttsflag;
            }

            /**
             * A small package record of three Strings (id, start_time, end_time) with plain
             * accessors. All three read null when absent.
             */
            public static class BookPkg {
                private String id;
                private String start_time;
                private String end_time;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                /**
                 * Returned as stored text with no time parsing and no check that it precedes
                 * end_time.
                 */
                public String getStart_time() {
                    return start_time;
                }

                public void setStart_time(String start_time) {
                    this.start_time = start_time;
                }

                public String getEnd_time() {
                    return end_time;
                }

                public void setEnd_time(String end_time) {
                    this.end_time = end_time;
                }
            }
        }
    }
}
