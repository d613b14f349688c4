package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBannerInfo;
import com.cyvoria.eReader.server.data.ServerBannerInfos;
import com.cyvoria.eReader.server.data.ServerBuyRecommend;
import com.cyvoria.eReader.server.data.ServerBuyRecommends;
import com.cyvoria.eReader.server.data.ServerHomeBanner;
import com.cyvoria.eReader.server.data.ServerPackage;
import com.cyvoria.eReader.server.data.ServerPackages;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
import com.cyvoria.eReader.server.data.ServerTickets;
import com.cyvoria.eReader.server.data.ServerUserSeriesBook;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;
import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  从云端快到本地数据的操作逻辑类
 *
 */
public class SyncDataLogic {

    private static final String LOGTAG;

    private Context cxt;

    /**
     * 解析banner资讯，并插入到数据库
     * @param serverBannerInfos
     * @param userId 当前用户
     */
    public void parseBannerInfo(ServerBannerInfos serverBannerInfos,String userId){
        // Only result code "0" is treated as success. Any other code is logged and the stored
        // banners are left untouched.
        if(serverBannerInfos.getResultCode().equals("0")){
            insertBannerInfo(serverBannerInfos,userId);
        }else{
            SystemManager.dbgLog(LOGTAG, "get banner data code error:" + serverBannerInfos.getResultCode());
        }
    }

    /**
     * 解析buyrecommend，并插入到数据库
     * @param serverBuyRecommends
     * @param userId 当前用户
     */
    public void parseBuyRecommend(ServerBuyRecommends serverBuyRecommends,String userId){
        // A non-"0" code leaves the existing buy recommendations in place, since only
        // insertBuyRecommend deletes them.
        if(serverBuyRecommends.getResultCode().equals("0")){
            insertBuyRecommend(serverBuyRecommends,userId);
        }else{
            SystemManager.dbgLog(LOGTAG, "get buyrecommend data code error:" + serverBuyRecommends.getResultCode());
        }
    }

    /**
     * 解析猜你喜欢,并插入数据库
     * @param sugBooks
     * @param userId 当前用户
     * @param packageId 套餐ID
     */
    public void parseSuggestBook(ServerSuggestBooks sugBooks,String userId,String packageId){
        // A non-"0" code skips the write, so the previously stored suggestions remain.
        if(sugBooks.getResultCode().equals("0")){
            insertBookListV5(null,sugBooks, userId,packageId, false);
        }else{
            SystemManager.dbgLog(LOGTAG, "get suggestbook data code error:" + sugBooks.getResultCode());
        }
    }

    /**  将搜索推荐关键字全表替换至数据库
     * @param keyword
     */
    private void insertSearchKeywords(ServerRecommendKeyword keyword) {
        if(keyword != null && keyword.getBooks() != null && keyword.getBooks().size() > 0) {
            //将搜索关键字实体类数据 转换成ContentValues，并封装到map中
            HashMap<String,ContentValues> m = new HashMap<String,ContentValues>();
            ContentValues sv = null;
            for(String ks : keyword.getBooks()) {
                sv = new ContentValues();
                sv.put("keyword", ks);

                // Keying by the keyword drops duplicates. HashMap iteration order is not the
                // server order, so the order of the inserted rows is unspecified.
                m.put(ks, sv);
            }

            if(m.size() > 0) {
                ContentValues[] valueList = new ContentValues[m.size()];
                m.values().toArray(valueList);
                // This URI deletes the existing keywords and inserts the new set. A null or empty
                // keyword list never reaches it, so the old keywords are kept.
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookSearch, valueList);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendKeyword, null);
            }
        }
    }

    /** 输出用户的package到text的log，for分析issue
     */
    private void debugLogPackage(ServerPackages pkgs, String userId) {

        FileOutputStream os = null;

        try {
            // "kk" gives hours 1 to 24, so midnight is written as 24 rather than 00.
            String now = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(System.currentTimeMillis());

            // The millisecond timestamp in the name gives each dump its own file, so repeated
            // calls don't overwrite earlier logs.
            String fileName = BookManager.getInstance().getSDCardPath() + "/package_" + System.currentTimeMillis() + ".txt";
            os = new FileOutputStream(new File(fileName));

            os.write((now + "\n").getBytes());

            os.write((userId + "\n").getBytes());



            Gson gson = new Gson();
            String json = gson.toJson(pkgs);

            os.write(json.getBytes());

            os.flush();

        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when a write throws. The exception is
            // only printed.
            FileUtil.safeClose(os);
        }

    }


    /* ************************************************ 用户pkg，start ************************************************ */
    /**
     * 将服务器返回的用户套餐写入数据库
     *
     * @param serverPkgs
     * @param userId
     */
    private void insertUserPackageInfo(ServerPackages serverPkgs, String userId) {

        String enrypthEmail = UserPreferencesManager.getInstance().getEmail();
        long starttime = System.currentTimeMillis();
        if(serverPkgs != null && serverPkgs.getPackages() != null && serverPkgs.getPackages().size() > 0) {
            //判断用户是否有申租历史（是否为第一次申租）
            UserPreferencesManager.getInstance().setIsExistRentHistory(userId,serverPkgs.isRentHistory);

            HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
            HashMap<String,ContentValues> mapPainfo = new HashMap<String,ContentValues>();
            HashMap<String,ContentValues> mapTicketsPlaninfo = new HashMap<String,ContentValues>();
            // 1.先取出原本的cloudOrder中的packageId、type
            Cursor orderC = BookDBManager.getInst().getUserPackageHistory(userId);
            HashMap<String,String> serOrderMap = new HashMap<String,String>();
            HashMap<String,String> cliOrderMap = new HashMap<String,String>();
            List<String> newRentPackageIds = new ArrayList<String>();

            //每次将用户preferences中的有自动申领优惠拟真套餐pkgId清空
            UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userId, "");
            // When the history cursor is null, neither map is filled. The comparison loops below
            // then find no change, the book list version is not reset, and no package is marked as
            // newly rented.
            if(orderC != null) {
                // 服务器中所有的packageid和type
                for (ServerPackage po : serverPkgs.getPackages()) {
                    String key = po.getPkgid();
                    // A server id that starts with "PKG_10001_" is stored in preferences in full
                    // but collapsed to "PKG_10001" as the map key, so it lines up with the
                    // packageId written to cloudPackages further down. If several packages match,
                    // the last one in server order is the one left in preferences.
                    if (key.contains("PKG_10001_")) {//判断服务器返回的pkg是否包含自动申领优惠拟真套餐ID字段，有则写入preferences
                        UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userId, key);
                        key = "PKG_10001";
                    }else if(key.equalsIgnoreCase("PKG_10001")){
                        UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userId, "");
                    }
                    serOrderMap.put(key, po.getType());
                }

                // 本地资料表中的packageid和type
                for (orderC.moveToPosition(-1); orderC.moveToNext(); ) {
                    String serPkgId = orderC.getString(orderC.getColumnIndexOrThrow("packageId"));
                    String type = orderC.getString(orderC.getColumnIndexOrThrow("type"));
                    cliOrderMap.put(serPkgId, type);
                    int isNewRentPkg  = orderC.getInt(orderC.getColumnIndexOrThrow("isNewRentPkg"));

                    //记录本地标记为新申租的packageId
                    if (isNewRentPkg == 1){
                        newRentPackageIds.add(serPkgId);
                    }
                }

                orderC.close();
                orderC = null;
            }

            //判断本地资料表中的packageid和type，只要packageid、type是有异动(申租状态)的就要执行整个快取清空工作
            for (String serPkgId: cliOrderMap.keySet()) {
                String pkgType = cliOrderMap.get(serPkgId);
                // 申租过期
                if ("rent".equals(pkgType) && !serOrderMap.containsKey(serPkgId)) {
                    LogUtil.i(getClass().getSimpleName(), "申租狀態變動(退租) 需完整更新" +" user:"+userId+" packageId:" +serPkgId);
                    // 清空快取
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    BookDBManager.getInst().updateCloudOrderDetialOrderTime(userId, serPkgId);

                } else if (serOrderMap.containsKey(serPkgId)) {
                    String serType = serOrderMap.get(serPkgId);
                    // A package whose type changed is added to newRentPackageIds whatever its new
                    // type is. So a change away from "rent" also gets isNewRentPkg = 1.
                    if (!serType.equals(cliOrderMap.get(serPkgId))) {
                        // 清空快取
                        LogUtil.i(getClass().getSimpleName(), "申租狀態變動(申租) 需完整更新" +" user:"+userId+" packageId:" +serPkgId);
                        UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                        newRentPackageIds.add(serPkgId);
                    }
                }
            }

            // 新申的packageid
            for (String serPkgId : serOrderMap.keySet()) {
                // A package the server has and the local table lacks always resets the cache. Only
                // "rent" packages are flagged as newly rented.
                if (!cliOrderMap.containsKey(serPkgId)) {
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    LogUtil.i(getClass().getSimpleName(), "申租狀態變動(新申租) 需完整更新" + " user:"+userId+" packageId:" +serPkgId);
                    if(serOrderMap.get(serPkgId).equalsIgnoreCase("rent")){
                        newRentPackageIds.add(serPkgId);
                    }
                }
            }

            for(ServerPackage p : serverPkgs.getPackages()) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("userId", userId);

                //服务器返回的pkg在自动申领拟真套餐ID的情况下，写入cloudPackages表的packageId写成自动申领拟真套餐ID：PKG_10001
                String type = p.getType();
                if(type != null && type.equals("rent")) {
                    // Only the exact type "rent" counts as available. Any other or null type
                    // stores 0.
                    initialValues.put("available", 1);
                }else {
                    initialValues.put("available", 0);
                }

                String packageId = p.getPkgid();
                if(packageId.contains("PKG_10001_")){
                    packageId = "PKG_10001";
                }
                initialValues.put("packageId", packageId);
                initialValues.put("type", p.getType());
                initialValues.put("item_type", p.getItem_type());
                initialValues.put("startDate", p.getStartdate_t());
                initialValues.put("endDate", p.getEnddate_t());
                initialValues.put("lastDate", p.getLastdate_t());
                try {
                    // If encryption throws, the email column is simply left out and the row is
                    // still written.
                    initialValues.put("email", AESCrypt.encrypt("EMAIL_ENCRYPTION_PASSWORD", enrypthEmail));
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                //判断申租的方案是否为7天以内的试用期
                String startDateTimeStr = p.getStartdate_t();
                String endDateTimeStr = p.getEnddate_t();
                // The check reads `type` directly, so it assumes every package has a type.
                // Non-numeric dates make Long.valueOf throw NumberFormatException.
                if (type.equalsIgnoreCase("rent")&&startDateTimeStr!= null && startDateTimeStr.length()>0 && endDateTimeStr != null && endDateTimeStr.length()>0) {
                    long startDateTime = Long.valueOf(startDateTimeStr);
                    long endDateTime = Long.valueOf(endDateTimeStr);
                    //7天或再少
                    if (endDateTime - startDateTime <= 7 * 24 * 60 * 60) {
                        UserPreferencesManager.getInstance().setIs7DaysEvaluationUser(SystemManager.getInstance().getCurrentUser(), true);
                    }else{
                        UserPreferencesManager.getInstance().setIs7DaysEvaluationUser(SystemManager.getInstance().getCurrentUser(), false);
                    }
                }

                //判断是服务器返回的申租套餐是否为新申租套餐,是更新数据库字段(是，是新申租 否，不是新申租)
                boolean isFound = false;
                if(newRentPackageIds.size() > 0){
                    for(String packageId_stored: newRentPackageIds){
                        // Matching is case-insensitive, and it uses the collapsed packageId, so a
                        // "PKG_10001_" package matches an entry stored as "PKG_10001".
                        if(packageId_stored.equalsIgnoreCase(packageId)){
                            isFound = true;
                            break;
                        }
                    }

                }
                if(isFound){
                    initialValues.put("isNewRentPkg", 1);
                }else{
                    initialValues.put("isNewRentPkg", 0);
                }

                if ("true".equals(p.getShow_subcategory())){
                    initialValues.put("showSubCategory", 1);
                } else {
                    initialValues.put("showSubCategory", 0);
                }

                if ("true".equals(p.getShow_publish_time())){
                    initialValues.put("showPublishTime", 1);
                } else {
                    initialValues.put("showPublishTime", 0);
                }

                // The same last_time_bought_book and days_show_new_book values from the response
                // are copied into every package row.
                initialValues.put("last_time_bought_book", serverPkgs.last_time_bought_book);
                initialValues.put("days_show_new_book", serverPkgs.days_show_new_book);
                //对应到不同的servicePlan
                map.put(packageId, initialValues);


                //packageInfo
                ContentValues values_ = new ContentValues();
                values_.put("packageId", packageId);
                values_.put("packageName", p.getPkg_name());
                values_.put("planId", p.getPlanid());
                values_.put("planName", p.getPlan_name());
                values_.put("mainTitle", p.getMain_title());
                values_.put("subTitle", p.getSub_title());
                values_.put("backgroundPhone", p.getBackground_phone());
                values_.put("backgroundPad", p.getBackground_pad());
                mapPainfo.put(packageId,values_);

                //如果有isFamily字段代表是家庭方案，可进行家庭分享
                if (p.getIsFamily()) {
                    UserPreferencesManager.getInstance().setIsFamily(userId, p.getIsFamily());//如果是家庭套餐就会有familyid
                    UserPreferencesManager.getInstance().setFamilyId(userId, p.getFamilyId());
                } else {//如果不是家庭套餐就设置为false,并把familyId置为空
                    UserPreferencesManager.getInstance().setIsFamily(userId, false);
                    String familyId = p.getFamilyId();
                    UserPreferencesManager.getInstance().setFamilyId(userId, familyId == null ? "" : familyId);
                }



            }

            // 套餐的体验券(以userId、planId为键)
            ServerTickets serverTickets = serverPkgs.getTickets();
            if (serverTickets != null) {

                List<ServerTickets.Exp> tickets = serverTickets.getExp();
                if (tickets != null && tickets.size() > 0) {
                    for (int i = 0; i < tickets.size(); i++) {
                        ServerTickets.Exp ticket = tickets.get(i);
                        ContentValues values = new ContentValues();
                        values.put("userId", userId);
                        values.put("packageId", ticket.getPkg_id());
                        values.put("planId", ticket.getPlan_id());
                        values.put("planName", ticket.getPlan_name());
                        // The key is userId + "_" + planId, so tickets that share a plan collapse
                        // into the last one. Its packageId and planName win.
                        mapTicketsPlaninfo.put(userId + "_" + ticket.getPlan_id(), values);
                    }
                }
            }

            // Package info is written before the user package rows. Both maps hold one entry per
            // collapsed packageId.
            if (mapPainfo.size() > 0) {
                ContentValues[] valueList = new ContentValues[mapPainfo.size()] ;
                mapPainfo.values().toArray(valueList) ;
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Package, valueList) ;
            }

            if (map.size() > 0) {
                ContentValues[] valueList = new ContentValues[map.size()] ;
                map.values().toArray(valueList) ;

                //更新，将当前登录用户的所有申租的packageId状态清零
                BookDBManager.getInst().updateUserAllPkgUnRent(userId);

                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_UserPKG, valueList);
            }

            if(mapTicketsPlaninfo.size()>0){
                ContentValues[] valueList = new ContentValues[mapTicketsPlaninfo.size()];
                mapTicketsPlaninfo.values().toArray(valueList);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Tickets, valueList);
            } else {
                // An empty or missing ticket list removes all of this user's tickets, so the local
                // table matches the server.
                BookDBManager.getInst().deleteTicketsByUser(userId);
            }


            // This is notified once after all tables are written, so bookshelf filters see
            // packages and tickets that agree with each other.
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);

            newRentPackageIds.clear();
            long usetime = System.currentTimeMillis() - starttime;
            SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + usetime + "ms");
        }
    }
    /* ************************************************ 用户pkg，end ************************************************ */

    /* ************************************************ 追踪系列start ************************************************ */
    private void insertSubscription(List<ServerUserSeriesBook> userSeriesBooks,String userId) {
        long starttime = System.currentTimeMillis();
        // Old subscriptions are deleted before the new ones are built. An empty server list
        // therefore leaves the table empty, and no change is notified for that case.
        BookDBManager.getInst().deleteAllSubscription(userId);
        List<ContentValues> valuesList = new ArrayList<ContentValues>();

        for (ServerUserSeriesBook userSeriesbookList : userSeriesBooks) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("bookId", userSeriesbookList.getBook_id());
            values.put("bookISBN", userSeriesbookList.getISBN());
            values.put("type", userSeriesbookList.getType());
            values.put("createDate", userSeriesbookList.getCreateDate());
            values.put("article_id", userSeriesbookList.getArticle_id());
            values.put("uniqueId", userSeriesbookList.getUniqueId());
            values.put("originBookID", userSeriesbookList.originBookID);
            valuesList.add(values);
        }
        if (valuesList.size() > 0) {
            ContentValues[] cvs = new ContentValues[valuesList.size()];
            valuesList.toArray(cvs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Subscription, cvs);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSubFilterCategories, null);
        }
        long usetime = System.currentTimeMillis() - starttime;
        SystemManager.dbgLog(LOGTAG, "UserSeriesBooks execute time =" + usetime + "ms");
    }
    /* ************************************************ 追踪系列end ************************************************ */


    /* ************************************************ 推荐购买start ************************************************ */
    private void insertBuyRecommend(ServerBuyRecommends serverBuyRecommends, String userId) {

        if(serverBuyRecommends!=null){
            //做全表更新
            BookDBManager.getInst().deleteAllBuyRecommend(userId);

            if(serverBuyRecommends.getData() == null || serverBuyRecommends.getData().size() <=0){ //服务器数据为0, 本地数据更新
                cxt.getContentResolver().notifyChange(BookDBProvider.URI_BuyRecommendBook, null);
                return;
            }else{
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (ServerBuyRecommend s : serverBuyRecommends.getData()) {
                ContentValues values_ = new ContentValues();
                values_.put("userId", userId);
                values_.put("data_id", s.getId());
                values_.put("book_id", s.getBook_id());
                values_.put("book_name", s.getBook_name());
                values_.put("book_author", s.getBook_author());
                values_.put("pc_link", s.getPc_link());
                values_.put("platform", s.getPlatform());
                values_.put("start_time", s.getStart_time());
                values_.put("end_time", s.getEnd_time());
                values_.put("book_cover_larage", s.getBook_cover_large());
                values_.put("device", s.getDevice());
                values_.put("active", s.getActive());

                valuesList.add(values_);
            }
            if (valuesList.size() > 0) {
                ContentValues[] cvs = new ContentValues[valuesList.size()];
                valuesList.toArray(cvs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BuyRecommendBook, cvs);
            }
            }
        }
    }
    /* start 会员 首页Banner图*/
    public void parseHomeBanner(List<ServerHomeBanner> banners,String userId,String packageId) {
        //当获取不到广告时为空，不需要处理 ，保持原状
        if (banners != null && banners.size() != 0) {
            //全表刷新
            BookDBManager.getInst().deleteAllHomeBanner(userId,packageId);
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (ServerHomeBanner ad : banners) {
                ContentValues values_ = new ContentValues();
                values_.put("userId", userId);
                values_.put("packageId", packageId);
                values_.put("dataId", ad.id);
                values_.put("title",ad.title);
                values_.put("pic",ad.image);
                values_.put("url",ad.url);
                values_.put("device",ad.device);
                valuesList.add(values_);
            }
            if (valuesList.size() > 0) {
                ContentValues[] cvs = new ContentValues[valuesList.size()];
                valuesList.toArray(cvs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_HomeBanner, cvs);
            }
        }

    }
    private void insertBannerInfo(ServerBannerInfos serverBannerInfos,String userId) {
        long now = System.currentTimeMillis()/1000;
        // With no banner data, the old banner rows are kept, because the delete happens only
        // inside this branch.
        if(serverBannerInfos!=null && serverBannerInfos.getData()!=null && serverBannerInfos.getData().size()>0){
            //做全表更新
            BookDBManager.getInst().deleteAllBannerInfo(userId);
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (ServerBannerInfo s : serverBannerInfos.getData()) {
                ContentValues values_ = new ContentValues();
                values_.put("userId", userId);
                values_.put("dataId", s.getId());
                values_.put("title", s.getTitle());
                values_.put("pic", s.getPic());
                values_.put("url", s.getUrl());
                values_.put("device", s.getDevice());
                values_.put("priority", s.getPriority());
                values_.put("startTime", s.getStart_time());
                values_.put("endTime", s.getEnd_time());
                values_.put("type", s.getType());
                values_.put("platform", s.getPlatform());

                valuesList.add(values_);
            }
            if (valuesList.size() > 0) {
                ContentValues[] cvs = new ContentValues[valuesList.size()];
                valuesList.toArray(cvs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BannerInfo, cvs);
            }
        }
    }

}
