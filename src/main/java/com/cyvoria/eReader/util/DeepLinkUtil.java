/*
 * Turns an incoming deep-link URL into an Intent that starts MainActivityV5. parseURL checks the
 * URL scheme against a string resource and maps the URI host to a BookShelfLogic.WebReturnCode
 * action. It hands the path segments to one private process helper, which packs them into a
 * Bundle. A second switch on the same action then picks the bundleType extra and the extra key
 * under which that Bundle travels, so the two switches must stay in step whenever an action is
 * added. Side effects on BookShelfLogic and SyncDataLogic happen before the activity is started.
 */
package com.cyvoria.eReader.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeepLinkUtil {
    public static final String TAG = "DeepLinkUtil";

    /**
     * Does nothing when the activity is gone, the URL is null or empty, or its scheme differs from
     * R.string.app_scheme_txt. Once the scheme matches, the method ends in startActivity, even for
     * an action it does not know.
     */
    public static void parseURL( final WeakReference<Activity> activityRef, String url )
    {
        if( activityRef == null || activityRef.get() == null )
        {
            return;
        }

        if( url == null || url.isEmpty() )
        {
            return;
        }

        Uri uri = Uri.parse(url);

        if( uri == null )
        {
            return;
        }

        LogUtil.i(TAG, "uri : " + uri);

        // The scheme comparison below is an exact, case-sensitive String.equals against the
        // resource text.
        String scheme = uri.getScheme();
        LogUtil.i(TAG, "scheme : " + scheme);

        LogUtil.i(TAG, "host : " + uri.getHost());

        // Verify it's a Deep Link URL
        if( activityRef.get().getString(R.string.app_scheme_txt).equals(scheme) )
        {
            // 取得動作
            String action = uri.getHost();
            LogUtil.i(TAG, "action : " + action);

            // 其他參數
            List<String> paramList = uri.getPathSegments();

            // bundle stays null only for an action with no case below, and in that case the second
            // switch never attaches it.
            Bundle bundle = null;

            BookShelfLogic.WebReturnCode actionType = BookShelfLogic.WebReturnCode.other;

            // 未知的動作維持 other
            try{
                // valueOf is case-sensitive, so a host like Open does not match open. It throws
                // for names outside the enum and for a null host, and either way actionType stays
                // other. other matches no case in either switch, so MainActivityV5 starts with no
                // extras at all.
                actionType = BookShelfLogic.WebReturnCode.valueOf(action);
            }catch (Exception ex){
            }

            // 依動作解析參數
            switch(actionType)
            {
                // 開啟書籍
                case open: {

                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processOpenParams(paramList);
                    // open and bookinfo both store the same last-menu preference value before the
                    // activity starts; chapter does not touch it.
                    BookShelfLogic.getInstance().saveLastMenuPref("-7");
                }
                break;

                // 開啟書籍資訊
                case bookinfo:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processOpenBookInfoParams(paramList);
                    BookShelfLogic.getInstance().saveLastMenuPref("-7");
                }
                break;

                case chapter:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processOpenChapterInfoParams(paramList);
                }
                break;
                
                case lbs:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    String redirect_uri = "";

                    // Path segments come from the path only, so the ?redirect= query does not
                    // count toward the three segments checked below.
                    if( paramList != null )
                    {
                        // ceylon://lbs/otp/{otp}/{tp_account}?redirect={url}
                        if( (paramList.size() == 3) && paramList.get(0).equals("otp") )
                        {
                            String paramsString = uri.toString();

                            if( paramsString.contains("?redirect=") )
                            {
                                // The limit of 2 keeps any later redirect= inside the value
                                // intact, and the contains check above guarantees that index 1
                                // exists.
                                String redirectStr = paramsString.split("redirect=", 2)[1];

                                if( redirectStr != null )
                                {
                                    if( redirectStr.startsWith("/") )
                                    {
                                        redirectStr = redirectStr.substring(1);
                                    }

                                    redirect_uri = redirectStr;
                                }
                            }
                        }
                    }

                    // redirect_uri stays an empty string unless the path is otp with exactly three
                    // segments and a redirect part is present.
                    bundle = processLBSParams(paramList, redirect_uri);
                }
                break;

                case blog:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    // ex.: ceylon://blog/{blogId}?specialevent=VIP
                    String specialEvent = uri.getQueryParameter("specialevent");

                    // VIP is matched in any letter case; any other value, or a missing one, takes
                    // the plain blog path.
                    if( specialEvent != null && specialEvent.equalsIgnoreCase("VIP"))
                    {
                        bundle = processOpenSpecialEventParams(paramList);
                        // Reassigning actionType here makes the second switch file the bundle
                        // under openSpecialEvent instead of openblog.
                        actionType = BookShelfLogic.WebReturnCode.specialEvent;
                    }
                    else {
                        // ex.: ceylon://blog/{blogId}
                        bundle = processOpenBlogParams(paramList);
                    }
                }
                break;

                //OMIA文章
                case omiaArticle:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    // ex.: ceylon://omiaArticle/{bookId}/{articleId}?specialevent=VIP
                    String specialEvent = uri.getQueryParameter("specialevent");

                    if( specialEvent != null && specialEvent.equalsIgnoreCase("VIP"))
                    {
                        bundle = processOpenSpecialEventParams(paramList);
                        // As with blog, the reassignment routes this link to the specialEvent
                        // extras in the second switch, not to openOmiaArticle.
                        actionType = BookShelfLogic.WebReturnCode.specialEvent;
                    }
                    else {
                        // ex.: ceylon://omiaArticle/{bookId}/{articleId}
                        bundle = processOpenOmiaArticleParams(uri, paramList);
                    }
                }
                break;

                case specialEvent:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processOpenSpecialEventParams(paramList);

                }
                break;

                // 開啟有聲書
                case audiobook:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processOpenAudioBookParams(paramList);
                }
                break;

                case mission:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processAssignShelfParams("ASSIGN_SHELF_TYPE_MISSION", paramList);
                }
                break;
                
                case award:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processAssignShelfParams("ASSIGN_SHELF_TYPE_AWARD", paramList);
                }
                break;

                case goodbook:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processAssignShelfParams("ASSIGN_SHELF_TYPE_GOODBOOK", paramList);
                }
                break;

                case recommendpurchase:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processAssignShelfParams("ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE", paramList);
                }
                break;

                case recent:
                {
                    LogUtil.i(TAG, "收到URI定義為 recentpurchase");

                    bundle = processAssignShelfParams("ASSIGN_SHELF_TYPE_RECENT_PURCHASE", paramList);
                    // Only for recent: a logged-in user also triggers a book list sync with fixed
                    // arguments, started before the activity opens.
                    if( PersonalLogic.getInstance().isLogin() )
                        SyncDataLogic.getInstance().getBookListV5("0", "999999", "0");
                }
                break;

                case openbooklist:
                {
                    LogUtil.i(TAG, "收到URI定義為 " + action);

                    bundle = processAssignShelfParams("ASSIGN_SHELF_TYPE_BOOKLIST", paramList);
                }
                break;
            }

            // The Intent is built only after the first switch, so actionType already holds any
            // specialEvent reassignment.
            Intent intent = new Intent();
            intent.setClass(activityRef.get(), MainActivityV5.class);

            // Maps each action to a bundleType value and to the extra key that carries the Bundle.
            // The keys differ per action: openbook, lbs, openblog, openOmiaArticle,
            // openSpecialEvent, openaudiobook and assignShelf. The receiving activity has to read
            // the same keys.
            switch( actionType )
            {
                case open:
                case bookinfo:
                case chapter:
                {
                    // open, bookinfo and chapter share the openbook key; the receiver tells them
                    // apart by the openType stored inside the Bundle.
                    intent.putExtra("bundleType", "openbook");
                    intent.putExtra("openbook", bundle);

                    LogUtil.i(TAG, "加上openbook bundle");
                }
                break;

                case lbs: {
                    intent.putExtra("bundleType", "lbs");
                    intent.putExtra("lbs", bundle);

                    LogUtil.i(TAG, "加上lbs bundle");
                }
                break;

                case blog:
                {
                    intent.putExtra("bundleType", "blog");
                    intent.putExtra("openblog", bundle);

                    LogUtil.i(TAG, "加上blog bundle");
                }
                break;

                case omiaArticle:
                {
                    intent.putExtra("bundleType", "omiaArticle");
                    intent.putExtra("openOmiaArticle", bundle);

                    LogUtil.i(TAG, "加上omiaArticle bundle");
                }
                break;

                case specialEvent:
                {
                    intent.putExtra("bundleType", "specialEvent");
                    intent.putExtra("openSpecialEvent", bundle);

                    LogUtil.i(TAG, "加上specialEvent bundle");
                }
                break;

                case audiobook:
                {
                    intent.putExtra("bundleType", "audiobook");
                    intent.putExtra("openaudiobook", bundle);

                    LogUtil.i(TAG, "加上audiobook bundle");
                }
                break;

                case mission:
                case award:
                case goodbook:
                case recommendpurchase:
                case recent:
                case openbooklist:
                {
                    // All six shelf actions share one key; the shelf string inside the Bundle says
                    // which shelf is meant.
                    intent.putExtra("bundleType", "assignShelf");
                    intent.putExtra("assignShelf", bundle);

                    LogUtil.i(TAG, "加上assignShelf bundle");
                }
                break;

            }

            activityRef.get().startActivity(intent);
        }
    }

    /**
     * Reads positional segments: bookId, trial flag, chapter and openDirectly. Each later segment
     * is optional and falls back to false, -1 or false. Example: open/12345/true/20 gives bookId
     * 12345, isTrial true, chapter "20" and openDirectly false.
     */
    private static Bundle processOpenParams( List<String> paramList )
    {
        String bookId = "";
        boolean isTrial = false;
        int chapter = -1;
        boolean openDirectly = false;

        // 取得bookId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                bookId = paramList.get(0);
            }catch (Exception ex){
                LogUtil.e("取得bookId失敗");
            }

            // Boolean.parseBoolean never throws and returns true only for "true" in any case, so a
            // value like "yes" gives false; only a missing segment reaches the catch.
            try{
                // ceylon://open/{bookid}/{true:試閱/false:非試閱}/{章節}/{直接開啟書籍}
                // ceylon://open/12345/true/20
                isTrial = Boolean.parseBoolean(paramList.get(1));
            }catch (IndexOutOfBoundsException ex){
                // server沒有給trial參數
                LogUtil.e("取得trial參數失敗, server沒有給trial參數");
                isTrial = false;
            }catch (Exception ex){
                // 解析isTrial資料異常
                LogUtil.e("取得trial參數失敗");
                isTrial = false;
            }

            // A non-numeric chapter throws NumberFormatException, which is logged, and chapter
            // stays -1.
            try{
                // ceylon://open/{bookid}/{true:試閱/false:非試閱}/{章節}/{直接開啟書籍}
                // ceylon://open/12345/true/20
                chapter = Integer.parseInt(paramList.get(2));
            }catch (IndexOutOfBoundsException ex){
                // server沒有給chapter參數
                LogUtil.e("取得chapter參數失敗, server沒有給chapter參數");
            }catch (Exception ex){
                // 解析chapter資料異常
                LogUtil.e("取得chapter參數失敗");
            }

            // Like the trial flag, any text other than "true" gives false, and a link with only
            // three segments leaves openDirectly false.
            try{
                // ceylon://open/{bookid}/{true:試閱/false:非試閱}/{章節}/{直接開啟書籍}
                // ceylon://open/12345/true/20/true
                openDirectly = Boolean.parseBoolean(paramList.get(3));
            }catch (IndexOutOfBoundsException ex){
                // server沒有openDirectly參數
                LogUtil.e("取得openDirectly參數失敗, server沒有給openDirectly參數");
            }catch (Exception ex){
                // 解析openDirectly資料異常
                LogUtil.e("取得openDirectly參數失敗");
            }
        }

        Bundle bundle = new Bundle();

        // With no bookId the Bundle is returned empty, and parseURL still attaches it to the
        // Intent.
        if( !"".equals(bookId) )
        {
            bundle.putString("openType", "openbook");
            bundle.putString("bookId", bookId);
            bundle.putBoolean("isTrial", isTrial);
            // chapter travels as text, so a missing or unparsable chapter arrives as "-1".
            bundle.putString("chapter", String.valueOf(chapter));
            bundle.putBoolean("openDirectly", openDirectly);
        }

        return bundle;
    }

    /**
     * Same layout as open, but segment 1 (the trial flag) is skipped and openDirectly is not read.
     * chapter is parsed only when at least three segments exist, so bookinfo/12345 gives chapter
     * "-1".
     */
    private static Bundle processOpenBookInfoParams( List<String> paramList )
    {
        String bookId = "";
        int chapter = -1;

        // 取得bookId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                bookId = paramList.get(0);
            }catch (Exception ex){
                LogUtil.e("取得bookId失敗");
            }

            // ignore [1]
            if(paramList.size() > 2){
                try{
                    // ceylon://bookinfo/{bookid}/{true:試閱/false:非試閱}/{章節}
                    // ceylon://bookinfo/12345/true/20
                    chapter = Integer.parseInt(paramList.get(2));
                }catch (IndexOutOfBoundsException ex){
                    // server沒有給chapter參數
                    LogUtil.e("取得chapter參數失敗, server沒有給chapter參數");
                }catch (Exception ex){
                    // 解析chapter資料異常
                    LogUtil.e("取得chapter參數失敗");
                }
            }
        }

        Bundle bundle = new Bundle();

        if( !"".equals(bookId) )
        {
            // openinfo is what separates this Bundle from an open-book Bundle under the shared
            // openbook extra.
            bundle.putString("openType", "openinfo");
            bundle.putString("bookId", bookId);
            bundle.putString("chapter", String.valueOf(chapter));
        }

        return bundle;
    }

    /**
     * Takes only the first segment as articleId and ignores any further segments; with no segments
     * the Bundle is empty.
     */
    private static Bundle processOpenChapterInfoParams( List<String> paramList )
    {
        String articleId = "";

        // 取得articleId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                // ceylon://chapter/{articleid}
                // ceylon://chapter/12345
                articleId = paramList.get(0);
            }catch (Exception ex){
                LogUtil.e("取得articleId失敗");
            }
        }

        Bundle bundle = new Bundle();

        if( !"".equals(articleId) )
        {
            bundle.putString("openType", "openarticle");
            bundle.putString("articleId", articleId);
        }

        return bundle;
    }

    /**
     * Accepts two shapes. Exactly two segments starting with qr in any case give a qrcode; exactly
     * three starting with otp in exact case give otp, tp_account and the redirect passed in. Every
     * other shape, including qr with an empty code, returns an empty Bundle.
     */
    private static Bundle processLBSParams( List<String> paramList, String redirect_uri )
    {
        Bundle bundle = new Bundle();

        if( paramList == null )
        {
            return bundle;
        }

        // QR code或是SMS認證都從這裡打開
        //
        // Check format:
        // ceylon://lbs/qr/{qrcode}
        // ceylon://lbs/otp/{otp}/{tp_account}
        //
        if( paramList.size() == 2 )
        {
            String qrcode = "";

            try{
                // ceylon://lbs/qr/{qrcode}
                String identify = paramList.get(0);

                if( identify != null && identify.equalsIgnoreCase("qr") )
                {
                    try{
                        qrcode = paramList.get(1);
                    }catch (Exception ex){
                        LogUtil.e("取得lbs qrcode資料失敗");
                    }
                }
            }catch (Exception ex){
                LogUtil.e("取得lbs qrcode格式失敗");
            }

            // An empty qrcode here also covers a first segment that is not qr, since qrcode is
            // then never set.
            if( qrcode == null || qrcode.isEmpty() )
            {
                return bundle;
            }
            else{
                bundle.putString("openType", "lbs");
                bundle.putString("qrcode", qrcode);
            }
        }
        else if( paramList.size() == 3 && paramList.get(0).equals("otp") )
        {
            // ceylon://lbs/otp/{otp}/{tp_account}
            bundle.putString("openType", "lbs");
            // Positions are fixed: segment 1 is the OTP and segment 2 is the account.
            bundle.putString("otp", paramList.get(1));
            bundle.putString("tp_account", paramList.get(2));
            // redirect_uri may be an empty string when parseURL found no redirect part.
            bundle.putString("redirect_uri", redirect_uri);
        }

        return bundle;
    }

    /**
     * Uses segment 0 as blogId; a link with no segments returns an empty Bundle.
     */
    private static Bundle processOpenBlogParams( List<String> paramList )
    {
        String blogId = "";
        Bundle bundle = new Bundle();

        // 取得blogId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                // ceylon://blog/{blogid}
                // ceylon://blog/12345
                blogId = paramList.get(0);
            }catch (Exception ex){
                LogUtil.e("取得blogId失敗");
            }
        }

        if( !"".equals(blogId) )
        {
            bundle = new Bundle();

            bundle.putString("openType", "openblog");
            bundle.putString("blogId", blogId);
        }

        return bundle;
    }

    /**
     * Reads segment 0 as blogId for every action routed here. A VIP omiaArticle link therefore
     * passes its bookId segment as blogId and drops its articleId.
     */
    private static Bundle processOpenSpecialEventParams( List<String> paramList )
    {
        String blogId = "";
        Bundle bundle = new Bundle();

        // 取得blogId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                // ceylon://blog/{blogid}?specialevent=VIP
                // ceylon://blog/12345?specialevent=VIP
                blogId = paramList.get(0);
            }catch (Exception ex){
                LogUtil.e("取得blogId失敗");
            }
        }

        if( !"".equals(blogId) )
        {
            bundle.putString("openType", "openSpecialEvent");
            bundle.putString("blogId", blogId);
        }

        return bundle;
    }

    /**
     * Needs both segments. With only one, get(1) throws after bookId is set, articleId stays
     * empty, and the Bundle comes back empty.
     */
    private static Bundle processOpenOmiaArticleParams( Uri uri, List<String> paramList )
    {
        String bookId = "";
        String articleId = "";
        Bundle bundle = new Bundle();

        // 取得bookId及articleId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                // ceylon://omiaArticle/{bookId}/{articleId}
                bookId = paramList.get(0);
                articleId = paramList.get(1);
            }catch (Exception ex){
                LogUtil.e("取得OMIA bookId或articleId失敗");
            }
        }

        if( !"".equals(bookId) && !"".equals(articleId) )
        {
            bundle.putString("openType", "openOmiaArticle");
            bundle.putString("omiaBookId", bookId);
            bundle.putString("omiaArticleId", articleId);
        }

        return bundle;
    }

    /**
     * openType is set up front here, so even a link with no segments yields a non-empty Bundle.
     * categoryId (segment 0) and bookId (segment 1) are each added only when present; for example,
     * audiobook/7 gives categoryId 7 and no bookId.
     */
    private static Bundle processOpenAudioBookParams( List<String> paramList )
    {
        String categoryId = "";
        String bookId = "";

        Bundle bundle = new Bundle();
        bundle.putString("openType", "openaudiobook");

        // 取得categoryId參數, bookId參數
        if( paramList != null && !paramList.isEmpty() )
        {
            try{
                // ceylon://audiobook/categoryId/bookId
                categoryId = paramList.get(0);
            }catch (Exception ex){
                LogUtil.e("processOpenAudioBookParams 取得categoryId失敗");
            }

            try{
                bookId = paramList.get(1);
            }catch (Exception ex){
                LogUtil.e("processOpenAudioBookParams 取得bookId失敗");
            }

            if( categoryId != null && !categoryId.isEmpty() )
            {
                bundle.putString("categoryId", categoryId);
            }

            if( bookId != null && !bookId.isEmpty() )
            {
                bundle.putString("bookId", bookId);
            }
        }

        return bundle;
    }

    /**
     * openType and shelf are always set. bookId from segment 0 is added only for the
     * recent-purchase shelf, compared ignoring case, so segments on other shelf links are dropped.
     */
    private static Bundle processAssignShelfParams(String shelf, List<String> paramList )
    {
        // ceylon://recent/{bookid}
        Bundle bundle = new Bundle();
        bundle.putString("openType", "assignShelf");
        bundle.putString("shelf", shelf);

        if( shelf.equalsIgnoreCase("ASSIGN_SHELF_TYPE_RECENT_PURCHASE") )
        {
            if( paramList != null && !paramList.isEmpty() )
            {
                bundle.putString("bookId", paramList.get(0));
            }
        }

        return bundle;
    }
}
