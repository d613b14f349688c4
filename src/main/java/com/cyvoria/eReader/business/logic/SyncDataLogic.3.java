package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.IBookInfo;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookChapter;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.server.data.ServerChapterMask;
import com.cyvoria.eReader.server.data.ServerDefault;
import com.cyvoria.eReader.server.data.ServerPushItem;
import com.cyvoria.eReader.server.data.ServerPushItems;
import com.cyvoria.eReader.util.StringUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class SyncDataLogic
{
    private static final String LOGTAG;

    private Context cxt;
    

    private void insertPushlist(ServerPushItems pushlist,String userId)
    {
        long start = System.currentTimeMillis();

        // A null list or an empty message list writes nothing and logs nothing.
        if (pushlist == null || pushlist.getPushMessage() == null || pushlist.getPushMessage().size() <= 0)
        {
            return;
        }
        
        List<ContentValues> pushValues = new ArrayList<ContentValues>();
        
        List<String> packageList = new ArrayList<String>();
        
        // These are the package ids the user owns, used below to filter typed pushes. Rows without
        // a packageId column are skipped. The cursor is closed only after it has been read
        // completely.
        Cursor c = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if(c != null)
        {        
            if (c.moveToFirst())
            {
                do
                {
                    int packageIndex = c.getColumnIndex("packageId"); 
                    if (packageIndex > -1)
                    {
                        packageList.add(c.getString(packageIndex));
                    }
                    
                }while(c.moveToNext());
            }
            
            c.close();
        }
        
        boolean isShowAll = false;
        // Trial users see the "0" audience and are hidden from the "1" audience.
        if(PersonalLogic.getInstance().isTrialUser())
        {
            //试用用户
            isShowAll = true;
        }
    
        for (ServerPushItem item:pushlist.getPushMessage())
        {
            long pushTime = 0;

            try
            {
                pushTime = Long.parseLong(item.push_time);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            long firstStartAppTime = UserPreferencesManager.getInstance().getFirstStartAppTime();// in milliseconds
            // push_time is compared in seconds and the first-start time is stored in milliseconds,
            // hence the division. For example, a first start at 1,500,000,000,000 ms becomes
            // 1,500,000,000 s. An unparsable push_time leaves pushTime at 0, so that item is
            // skipped whenever the first start is at least one second after the epoch.
            if (pushTime > (firstStartAppTime / 1000))
            {
                ContentValues cv = new ContentValues();
                cv.put("pushId",item.id);
                cv.put("title", item.title);
                cv.put("push_time", item.push_time);
                cv.put("data", item.data);
                cv.put("content", item.content);
                cv.put("userId",userId);
                
                // rent_status picks the audience. "0" items reach only trial users, "1" items only
                // non-trial users, and "2" items everyone. Items from those three cases then go on
                // to the push_type mapping below.
                if ("0".equals(item.rent_status))
                {
                    //普通公版用户
                    if(!isShowAll)
                    {
                        continue;
                    }
                }
                else if ("1".equals(item.rent_status))
                {
                    //付费用户
                    if(isShowAll)
                    {
                        continue;
                    }
                }
                else if ("2".equals(item.rent_status))
                {
                    //全部显示
                }
                else if(item.type!=null && !"".equals(item.type))
                {
                    String type =item.type;
                    // Any type containing "pkg_10001_", in any letter case, collapses to the
                    // single key "PKG_10001". That key always takes the else branch below, so such
                    // items are always added.
                    if(type.toLowerCase().contains("pkg_10001_"))//目前只考虑时光里的情况
                    {
                        type = "PKG_10001";
                    }
                    // A type is accepted when the user owns that package or it is the collapsed
                    // key. Otherwise only the literal types "url" and "blog" get through.
                    if(!packageList.contains(type)&&!type.contains("PKG_10001"))
                    {
                        if("url".equals(type))
                        {
                            
                            pushValues.add(cv);
                        }
                        else if("blog".equals(type))
                        {
                            pushValues.add(cv);
                        }                        
                        continue;
                    }
                    else
                    {
                        pushValues.add(cv);
                        continue;
                    }
                }                
                else
                {
                    continue;//当文字类型为空，且没有控制属性，则过滤此广播
                }
                // push_type sets the stored "type": "2" gives book, "1" gives url, "0" gives the
                // item's pkg_id, "3" gives blog and "4" gives omia. Any other value, or null,
                // drops the item even after it passed the rent_status filter.
                if(item.push_type!=null && "2".equals(item.push_type))
                {
                    cv.put("type", "book");
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "1".equals(item.push_type))
                {
                    cv.put("type", "url");
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "0".equals(item.push_type))
                {
                    cv.put("type", item.pkg_id);
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "3".equals(item.push_type))
                {
                    cv.put("type", "blog");
                    pushValues.add(cv);
                }
                else if(item.push_type!=null && "4".equals(item.push_type))
                {
                    cv.put("type", "omia");
                    pushValues.add(cv);
                }
            }
        }
        
        // bulkInsert runs only when at least one item survived the filters.
        if(pushValues.size()>0)
        {
            ContentValues[] cvArray = new ContentValues[pushValues.size()];
            pushValues.toArray(cvArray);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PushItem,
                    cvArray);
        }  
        
        SystemManager.dbgLog(LOGTAG, "Pushlist execute time ="
                + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * This writes masks, description and AR flag every time. It builds the chapter, download and
     * item structure only when that structure is missing, or when checkPDFHasChapterCover reports
     * 2.
     */
    private void insertBookInfo(IBookInfo serverBook,String userId)
    {
        String bookId = serverBook.getBook_id();
        String description = serverBook.getDesc();
        String has_ar_images = serverBook.getHas_ar_images();
        String modified_date_t = serverBook.getModified_date_t();
        int format = -1;
        if(serverBook.getFormat()!=null && !"".equals(serverBook.getFormat()))
        {
            // A non-empty format that is not an integer throws NumberFormatException here. A
            // missing format stays -1 and takes the per-chapter path.
            format = Integer.valueOf(serverBook.getFormat());
        }
        
        List<ServerChapterMask> serverMask = serverBook.getChapter_mask();
        if (serverMask != null && serverMask.size() > 0)
        {
            // 处理书籍本地配置信息 - 书籍掩码
            HashMap<String, ContentValues> valueMap = new HashMap<String, ContentValues>();
            for (ServerChapterMask mask : serverMask)
            {
                ContentValues cv = new ContentValues();
                cv.put("bookId", bookId);
                cv.put("chapter", mask.getChapter_order());
                cv.put("availableTime", mask.getAvailable_time_t());
                // Masks are keyed by chapter order, so a duplicate order keeps the last mask seen.
                valueMap.put(mask.getChapter_order(), cv);
            }
            if(valueMap.size() > 0)
            {
                ContentValues[] values = new ContentValues[valueMap.size()];
                valueMap.values().toArray(values);
                cxt.getContentResolver().bulkInsert(
                        CloudUpdateProvider.URI_DeleteAndInsert_BookMask, values);
            }
        }

        // 更新Book Description 、 modified_date 、 是否含有我的AR

        String modified_date = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
        String detail_modified_time ;
        if(modified_date == null || "".equals(modified_date))
        {
            detail_modified_time = null; // 为了保证两次都比较，在前一次为null时，无论后台说的时间是多少，都为不同
        }
        else 
        {
            detail_modified_time = modified_date_t;
            if("".equals(detail_modified_time))
            {
                detail_modified_time = null;
            }
        }
        BookDBManager.getInst().updateBookDetailDescription(bookId, description, modified_date_t);

        // Null, empty or the literal text "null" are all stored as "0".
        if(has_ar_images == null || has_ar_images.equalsIgnoreCase("null") || has_ar_images.length() == 0)
        {
            has_ar_images = "0";
        }
        BookDBManager.getInst().updateBookDetailHasArImages(bookId, has_ar_images);

        // 此处需要对本地数据进行分册处理
        ArrayList<ChapterDownloaded> cdValueList = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> cdetailList = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> idetailList = new ArrayList<ItemDetail>();
         
        int pdfHasCover = BookDBManager.getInst().checkPDFHasChapterCover(userId, bookId);
        // This returns after the description, mask and AR updates have already run. Only the
        // structure rebuild is skipped.
        if (BookDBManager.getInst().isHaveBookStructure(userId,bookId) && pdfHasCover != 2)
        {
            // 已经存在，且如果为PDF书籍，新的处理逻辑是在解析章节信息是填入章节pdfImg。
            return;
        }
        
        // Formats 1, 2 and 3 are stored as one whole-book entry. The book id doubles as chapter,
        // item and file id, and -1 marks chapter, page and rank as "not per chapter".
        if(format == 2 ||format == 3 ||format == 1)
        {
            ChapterDownloaded cdValue = new ChapterDownloaded();
            cdValue.userId = userId;
            cdValue.bookId = bookId;
            cdValue.chapterId = bookId;
            cdValue.chapter = -1;
            cdValue.BDId = userId + "_" + bookId;
            cdValueList.add(cdValue);
            
            ChapterDetail cdetail = new ChapterDetail();
            cdetail.bookId = bookId;
            cdetail.chapterId = bookId;
            cdetail.chapter = -1;
            cdetail.name = "";
            cdetailList.add(cdetail);

            ItemDetail idetail = new ItemDetail();
            idetail.chapterId = bookId;
            idetail.bookId = bookId;
            idetail.itemId = bookId;
            idetail.fileName = bookId;
            idetail.urlFileName = "";
            idetail.pageNo =  -1;
            idetail.chapter = -1;
            idetail.rank = -1;
            idetailList.add(idetail);
        }
        else
        {
            List<ServerBookChapter> chapterList = serverBook.getBook_chapter();
            if (chapterList != null && chapterList.size() > 0)
            {
                for (ServerBookChapter chapter : chapterList)
                {
                    // Chapter ids are bookId_serial, e.g. book "B1" with serial "3" gives "B1_3".
                    String chapterId = bookId + "_" + chapter.getSerial_no();
                    // ChapterDownload 表
                    ChapterDownloaded cdValue = new ChapterDownloaded();
                    cdValue.userId = userId;
                    cdValue.chapterId = chapterId;
                    cdValue.bookId = bookId;
                    // Serial numbers must be integers, otherwise Integer.valueOf throws and
                    // nothing for this book is inserted.
                    cdValue.chapter = Integer.valueOf(chapter.getSerial_no());
                    cdValue.BDId = userId + "_" + bookId;
                    cdValue.isDownloaded = false;
                    cdValueList.add(cdValue);

                    // ChapterDetail 表
                    ChapterDetail cdetail = new ChapterDetail();
                    cdetail.bookId = bookId;
                    cdetail.chapterId = chapterId;
                    cdetail.chapter = Integer.valueOf(chapter.getSerial_no());
                    cdetail.name = chapter.getChapter_name();
                    cdetail.pdfImg = chapter.getPdfImg();
                    cdetailList.add(cdetail);

                    // Item Detail 表
                    String pagesInChapter = chapter.getChapter_page_in_chapter();
                    // The chapter's page list is comma separated, so "4,5,6" yields three item
                    // rows. A null page string would throw here.
                    String[] pageList = pagesInChapter.split(",");

                    for (int i = 0; i < pageList.length; i++)
                    {
                        ItemDetail idetail = new ItemDetail();
                        idetail.bookId = bookId;
                        idetail.chapterId = chapterId;

                        // For formats 0, 6 and 7, every page after the first in a chapter is
                        // marked downloaded up front. Only the first row is left to be fetched.
                        if(format == 0 ||format == 6 ||format == 7)
                        {
                            if(i>0)
                            {
                                idetail.isDownloaded = true;
                            }
                        }
                        idetail.fileName = "";
                        idetail.urlFileName = chapter.getSerial_no();
                        if (pageList[i] != "")
                        {
                            try
                            {
                                // Item ids are chapterId_page, e.g. "B1_3_12" with pageNo 12. A
                                // non-numeric page falls back to suffix "_1" with pageNo -1.
                                idetail.itemId = chapterId + "_" +Integer.valueOf(pageList[i]);
                                idetail.pageNo = Integer.valueOf(pageList[i]);
                            }
                            catch (Exception ex)
                            {
                                idetail.itemId = chapterId + "_" + "1";
                                idetail.pageNo = -1;
                            }
                        }
                        else
                        {
                            // 页码为空，使用默认条目
                            idetail.itemId = chapterId + "_" + "1";
                            idetail.pageNo = -1;
                        }

                        // Rank comes from the chapter order and must be an integer, like the
                        // serial.
                        idetail.rank = Integer.valueOf(chapter.getChapter_order());
                        idetail.chapter = Integer.valueOf(chapter.getSerial_no());
                        idetailList.add(idetail);
                    }
                }
            }
        }
        // The three tables are written in this order, and only after them are observers on the
        // mask-based download view notified.
        BookDBManager.getInst().insertChapterDownloaded(cdValueList);
        BookDBManager.getInst().insertChapterDetail(cdetailList);
        BookDBManager.getInst().insertItemDetail(idetailList);

        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask,
                null);
    }

    /**
     * Only the first book of the response is processed, so the list must hold at least one entry.
     */
    private void insertBookInfos(ServerBookInfos serverBooks,String userId)
    {
        if (serverBooks != null && serverBooks.getBooks() != null)
        {
            ServerBookInfo bookObj = serverBooks.getBooks().get(0); 
            insertBookInfo(bookObj, userId);
        }
    }

    /**
     * Maps are keyed so that a repeated book id, or a repeated book and package pair, keeps only
     * the last row built.
     */
    private void insertCloudBookList(ServerBookList serverBookList,String userId)
    {
        long start = System.currentTimeMillis();
        
        //Server book detail 主要用来直接插到本地数据库的
        HashMap<String, ContentValues> bookDetails = new HashMap<String, ContentValues>();
        
        //为公版书本准备的数据
        HashMap<String, ContentValues> cloudBookList = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> cloudOrderDetails = new HashMap<String, ContentValues>();
        
        HashMap<String, ContentValues> categoryDetails = new HashMap<String, ContentValues>();  
        HashMap<String, ContentValues> subCategoryDetails = new HashMap<String, ContentValues>();
        

        // 公版书
        ServerDefault bookDefault = serverBookList.getDefault();
        if (bookDefault != null)
        {
            // Modified time is recorded in whole seconds, e.g. 1,500,000,000,123 ms becomes
            // "1500000000".
            String modified_time = String.valueOf(System.currentTimeMillis()/1000);
            List<ServerBook> defaultBooks = serverBookList.getDefault().getBook();
            if (defaultBooks != null && defaultBooks.size() > 0)
            {
                for (ServerBook book : defaultBooks)
                {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("allformat", book.allformat);
                    cv2.put("bookAuthor", book.book_author);
                    cv2.put("bookCoverGiantURL", book.book_cover_giant);
                    cv2.put("bookCoverHugeURL", book.book_cover_huge);
                    cv2.put("bookCoverLargeURL", book.book_cover_large);
                    cv2.put("bookCoverURL", book.book_cover);
                    cv2.put("bookCP", book.book_cp);
                    cv2.put("bookId", book.book_id);
                    cv2.put("categoryId", book.getBook_category());
                    cv2.put("bookMd5", book.book_md5);
                    cv2.put("ISBNId", book.book_ISBN);
                    cv2.put("ISBNName", book.book_isbn_name);
                    cv2.put("bookName", book.book_name);
                    cv2.put("format", book.format);
                    cv2.put("fileSize", book.filesize);

                    // A missing ttsflag defaults to "2" and a missing special_reader to "0".
                    cv2.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
                    cv2.put("special_reader", (book.special_reader != null ? book.special_reader : "0"));
                    
                    // Both an unparsable value and -1 end up stored as 0.
                    int summary_flag = StringUtil.parseInt(book.summary_flag, 0);
                    if (summary_flag == -1)
                    {
                        summary_flag = 0;
                    }
                    cv2.put("summary_flag", summary_flag);

                    int tts_audio_flag = StringUtil.parseInt(book.tts_audio_flag, 0);
                    if (tts_audio_flag == -1)
                    {
                        tts_audio_flag = 0;
                    }
                    cv2.put("tts_audio_flag", tts_audio_flag);

                    cv2.put("bookNamePinyin", book.book_product_name_pinyin);
                    cv2.put("bookAuthorPinyin", book.book_author_pinyin);
                    cv2.put("bookCPPinyin", book.book_cp_pinyin);
                    
                    // bookVersion is the ISBN followed by the version, e.g. "X" and "3" give "X3".
                    // When the version is absent, empty or the text "null", the book id is
                    // appended instead.
                    if (book.book_version != null && !"".equals(book.book_version) &&
                            !"null".equals(book.book_version))
                    {
                        cv2.put("bookVersion", book.book_ISBN + book.book_version);
                    } 
                    else 
                    {
                        cv2.put("bookVersion", book.book_ISBN + book.book_id);
                    }
                    
                    if(book.book_subcategory != null)
                    {
                        cv2.put("subCategoryId", book.book_subcategory);
                    }
                    
                    //针对多媒体进行的修改
                    if(book.multimedia == null || !book.multimedia.equals("1"))
                    {
                        cv2.put("multiMedia", 0);
                    }
                    else
                    {
                        cv2.put("multiMedia", 1);
                    }
                  
                    bookDetails.put(book.book_id, cv2);

                    cv2 = new ContentValues();
                    cv2.put("CBLId", userId
                            + "_" + book.book_id);
                    cv2.put("userId", userId);
                    cv2.put("bookId", book.book_id);
                    cv2.put("bookIsTrial", book.book_isTrial);
                    cv2.put("rank", 0);
                    cloudBookList.put(book.book_id, cv2);

                    cv2 = new ContentValues();
                    cv2.put("CBLId", userId
                            + "_" + book.book_id);
                    cv2.put("userId", userId);
                    cv2.put("bookId", book.book_id);
                    cv2.put("available", 1);
                    cv2.put("publishTime", book.getBook_orderTime_t()); 
                    cv2.put("unAvailableTime", book.getBook_end_time());
                    cv2.put("orderId", book.orderId);
                    // Only 10-character release times are kept, which is the length of a
                    // seconds-resolution epoch value.
                    if(book.getBook_releaseTime_t()!=null && book.getBook_releaseTime_t().length()==10)
                    {
                        cv2.put("CPPublishTime", book.getBook_releaseTime_t());
                    }
                    // A JSON null order time is stored as "-1" in orderTime, while publishTime and
                    // serverOrderTime take the raw value.
                    if(JSONObject.NULL.equals(book.getBook_orderTime_t()))
                    {
                        cv2.put("orderTime", "-1");
                    }
                    else
                    {
                        cv2.put("orderTime", book.getBook_orderTime_t());
                    }
                    
                    cv2.put("orderType",0);                    
                    cv2.put("serverOrderTime", book.getBook_orderTime_t());                    
                    cv2.put("modifiedTime", modified_time);
                    // The "_general" suffix keeps the default-book order row apart from paid
                    // package rows of the same book.
                    cloudOrderDetails.put(book.book_id+"_"+"general", cv2);
                }
            }
        }

        // 付费书
        if (serverBookList.getPkg() != null)
        {
            String modified_time = String.valueOf(System.currentTimeMillis()/1000);
            List<ServerBook> payBooks = serverBookList.getPkg().getBook();
            if (payBooks != null && payBooks.size() > 0)
            {
                for (ServerBook payBook : payBooks)
                {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("allformat", payBook.allformat);
                    cv2.put("bookAuthor", payBook.book_author);
                    cv2.put("bookCoverGiantURL", payBook.book_cover_giant);
                    cv2.put("bookCoverHugeURL", payBook.book_cover_huge);
                    cv2.put("bookCoverLargeURL", payBook.book_cover_large);
                    cv2.put("bookCoverURL", payBook.book_cover);
                    cv2.put("bookCP", payBook.book_cp);
                    cv2.put("bookId", payBook.book_id);
                    cv2.put("categoryId", payBook.getBook_category());
                    cv2.put("bookMd5", payBook.book_md5);
                    cv2.put("ISBNId", payBook.book_ISBN);
                    cv2.put("ISBNName", payBook.book_isbn_name);
                    cv2.put("bookName", payBook.book_name);
                    cv2.put("format", payBook.format);
                    cv2.put("fileSize", payBook.filesize);
                    cv2.put("ttsflag", payBook.ttsflag != null ?  payBook.ttsflag : "2");
                    cv2.put("bookNamePinyin",payBook.book_product_name_pinyin);
                    cv2.put("bookAuthorPinyin",payBook.book_author_pinyin);
                    cv2.put("bookCPPinyin", payBook.book_cp_pinyin);
                    
                    if (payBook.book_version != null && !"".equals(payBook.book_version) &&
                            !"null".equals(payBook.book_version))
                    {
                        cv2.put("bookVersion", payBook.book_ISBN + payBook.book_version);
                    } 
                    else 
                    {
                        cv2.put("bookVersion", payBook.book_ISBN + payBook.book_id);
                    }
                    
                    if(payBook.book_subcategory != null)
                    {
                        cv2.put("subCategoryId", payBook.book_subcategory);
                    }
                    
                    //针对多媒体进行的修改
                    if(payBook.multimedia == null || !payBook.multimedia.equals("1"))
                    {
                        cv2.put("multiMedia", 0);
                    }
                    else
                    {
                        cv2.put("multiMedia", 1);
                    }
                    
                    bookDetails.put(payBook.book_id, cv2);

                    cv2 = new ContentValues();
                    cv2.put("CBLId", userId
                            + "_" + payBook.book_id);
                    cv2.put("userId", userId);
                    cv2.put("bookId", payBook.book_id);
                    cv2.put("bookIsTrial", payBook.book_isTrial);
                    cv2.put("rank", 0);
                    cloudBookList.put(payBook.book_id, cv2);


                    List<ServerBook.PkgEx> pkgExs = payBook.getBook_pkg_ex();

                    // Extended package entries carry their own start and end times. Without them,
                    // each plain package id uses the book's own start and end time.
                    if(pkgExs!= null)
                    {
                        for (int i = 0; i < pkgExs.size(); i++)
                        {
                            ServerBook.PkgEx pkg = pkgExs.get(i);
                            String packageId = pkg.id;
                            // Any "pkg_10001_" package, in any letter case, collapses to
                            // "PKG_10001". This matches the key the push filter compares against.
                            if(packageId.toLowerCase().contains("pkg_10001_"))//目前只考虑时光里的情况
                            {
                                packageId = "PKG_10001";
                            }
                            String pkgExStart = pkg.start_time;
                            String pkgExEnd = pkg.end_time;
                            cv2 = new ContentValues();
                            cv2.put("CBLId", userId + "_" + payBook.book_id);
                            cv2.put("userId", userId);
                            cv2.put("bookId", payBook.book_id);
                            cv2.put("available", 1);
                            cv2.put("packageId", packageId);
                            cv2.put("publishTime", pkgExStart);
                            cv2.put("unAvailableTime", pkgExEnd);
                            cv2.put("orderId", payBook.orderId);
                            cv2.put("orderTime", payBook.book_orderTime_t);
                            // orderType 1 marks a paid package order and 0 marks a default book.
                            cv2.put("orderType",1);
                            if(payBook.getBook_releaseTime_t()!= null && payBook.getBook_releaseTime_t().length()==10)
                            {
                                cv2.put("CPPublishTime", payBook.getBook_releaseTime_t());
                            }
                            cv2.put("serverOrderTime", payBook.getBook_orderTime_t());
                            cv2.put("modifiedTime", modified_time);
                            cloudOrderDetails.put(payBook.book_id + "_"+ pkg, cv2);
                        }
                    }
                    else
                    {
                        for(String pkgId:payBook.getBook_pkg_id())
                        {
                            String packageId = pkgId;
                            if(packageId.toLowerCase().contains("pkg_10001_"))//目前只考虑时光里的情况
                            {
                                packageId = "PKG_10001";
                            }
                            cv2 = new ContentValues();
                            cv2.put("CBLId", userId + "_" + payBook.book_id);
                            cv2.put("userId", userId);
                            cv2.put("bookId", payBook.book_id);
                            cv2.put("available", 1);
                            cv2.put("packageId", packageId);
                            cv2.put("publishTime", payBook.getBook_start_time());
                            cv2.put("unAvailableTime", payBook.getBook_end_time());
                            cv2.put("orderId", payBook.orderId);
                            cv2.put("orderTime", payBook.book_orderTime_t);
                            cv2.put("orderType",1);
                            if(payBook.getBook_releaseTime_t()!= null && payBook.getBook_releaseTime_t().length()==10)
                            {
                                cv2.put("CPPublishTime", payBook.getBook_releaseTime_t());
                            }
                            cv2.put("serverOrderTime", payBook.getBook_orderTime_t());
                            cv2.put("modifiedTime", modified_time);
                            // One order row is written per book and package, while the book detail
                            // and cloud list rows stay one per book.
                            cloudOrderDetails.put(payBook.book_id + "_"+ packageId, cv2);
                        }
                    }
                }
            }
            // book本体信息
            if (bookDetails.size() > 0)
            {
                // Category and subcategory maps are never filled in this method, so saveBookList
                // skips those inserts.
                saveBookList(bookDetails, cloudBookList, cloudOrderDetails, categoryDetails,subCategoryDetails);
            }
            // The maps are cleared once saving is done.
            bookDetails.clear();
            cloudBookList.clear();
            cloudOrderDetails.clear();
        }

        // 通知Adapter 更新
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);

        // 通知PDFAdapter 更新
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent,
                null);

        // 刷新UI (我的文档)
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);

        SystemManager.dbgLog(LOGTAG, "CloudBookList execute time ="
                + (System.currentTimeMillis() - start) + "ms");
   }

    /**
     * Each map is bulk-inserted only when it is non-empty. The order is book details, categories,
     * cloud book list, order details, then subcategories. The map keys are used only for
     * de-duplication and are not written.
     */
    private void saveBookList(HashMap<String, ContentValues> bookDetailMap,
            HashMap<String, ContentValues> cloudBookListMap,
            HashMap<String, ContentValues> cloudOrderDetailMap,
            HashMap<String, ContentValues> categoryDetailMap,
            HashMap<String, ContentValues> subCategoryDetailMap)
    {
        if (bookDetailMap.size() > 0)
        {
            ContentValues[] bookDetailArray = new ContentValues[bookDetailMap.size()];
            bookDetailMap.values().toArray(bookDetailArray);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail,
                    bookDetailArray);
        }

        if (categoryDetailMap.size() > 0)
        {
            ContentValues[] categoryDetailArray = new ContentValues[categoryDetailMap.size()];
            categoryDetailMap.values().toArray(categoryDetailArray);
            cxt.getContentResolver().bulkInsert(
                    CloudUpdateProvider.URI_InsertOrUpdate_Categories, categoryDetailArray);
        }
        
        if (cloudBookListMap.size() > 0)
        {
            ContentValues[] cloudBookListArray = new ContentValues[cloudBookListMap.size()];
            cloudBookListMap.values().toArray(cloudBookListArray);
            cxt.getContentResolver().bulkInsert(
                    CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, cloudBookListArray);
        }

        if (cloudOrderDetailMap.size() > 0)
        {
            ContentValues[] cloudOrderDetailArray = new ContentValues[cloudOrderDetailMap.size()];
            cloudOrderDetailMap.values().toArray(cloudOrderDetailArray);
            cxt.getContentResolver().bulkInsert(
                    CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, cloudOrderDetailArray);
        }
        
        if (subCategoryDetailMap.size() > 0)
        {
            ContentValues[] subCategoryDetailArray = new ContentValues[subCategoryDetailMap.size()];
            subCategoryDetailMap.values().toArray(subCategoryDetailArray);
            
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_SubCategory, subCategoryDetailArray);
        }
    }

}
