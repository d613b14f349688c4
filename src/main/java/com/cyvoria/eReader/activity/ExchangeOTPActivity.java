/*
 * Opens the book store for the user, handing the store address, an optional UTM query string and,
 * when logged in, a one-time password to SystemManager.gotoBookStore, then closes itself. onCreate
 * picks the address from the build type and intent extras. When logged in, it sends a
 * SessionKey2OTPRequest on a background thread and waits for the RequestEventSessionKey2OTP bus
 * event. onGetDefaultOTPEvent then does the store handoff on the main thread. When logged out, it
 * opens the store at once with an empty password. The bus subscriber is registered in onCreate and
 * unregistered in onDestroy, and the address and UTM fields are shared by both paths.
 */
package com.cyvoria.eReader.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.feed.SessionKey2OTPRequest;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSessionKey2OTP;
import com.squareup.otto.Subscribe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zk.android.networking.Request;

public class ExchangeOTPActivity extends BaseActivity {

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetDefaultOTPEvent(RequestEventSessionKey2OTP messages) {
            ExchangeOTPActivity.this.onGetDefaultOTPEvent(messages);
        }
    };

    /**
     * Set from the success message in onGetDefaultOTPEvent; it stays empty on the logged-out path,
     * which passes a literal empty string instead.
     */
    private String OTPString = "";
    private static final String TAG = ExchangeOTPActivity.class.getSimpleName();
    /**
     * The bus event may be delivered on whatever thread posts it, so all UI work and finish() are
     * posted through this main-looper handler.
     */
    public Handler mHandler;
    private String bookStoreAddress;
    private String utmStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setContentView(R.layout.activity_exchange_otp);
        // Created before the bus registration and the request, so the handler exists by the time
        // any event or failure callback posts to it.
        mHandler = new Handler(Looper.getMainLooper());
        BusProvider.getInstance().register(mEventBusHandler);

        // Default address, replaced below whenever the intent carries extras; a missing
        // "bookStoreAddress" key then keeps this default.
        if (FeedApiURL.isTest()) {
            bookStoreAddress = "http://shop-lab.example/";
        } else {
            bookStoreAddress = "http://shop.example/";
        }

        if (getIntent().getExtras() != null) {
            // The default argument keeps the build-type address when the extras exist but lack
            // this key; utmStr stays null unless it is supplied.
            bookStoreAddress = getIntent().getExtras().getString("bookStoreAddress", bookStoreAddress);
            utmStr = getIntent().getExtras().getString("utmStr",null);
        }

        if (PersonalLogic.getInstance().isLogin()) {
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            long requestId = Request.generateRequestId(SessionKey2OTPRequest.class, true);
            SessionKey2OTPRequest sessionKey2OTPRequest = new SessionKey2OTPRequest(requestId, sessionId);
            CommunicationLogic.getInstance().RequestSetListener(sessionKey2OTPRequest);
            // The HTTP call blocks, so it runs on a background thread; the result comes back
            // through the bus, not through this lambda. A thrown exception is printed and no
            // event arrives, so the activity finishes itself on the main thread.
            AsyncTask.execute(() -> {
                try {
                    sessionKey2OTPRequest.executeHttp();
                } catch (Exception e) {
                    e.printStackTrace();
                    // finish must run on the main thread, hence the post instead of a direct call
                    // from the pool thread.
                    mHandler.post(this::finish);
                }
            });
        } else {
            // 如果沒有 utmStr，嘗試從 bookStoreAddress 中提取
            if (utmStr == null || utmStr.isEmpty()) {
                if (bookStoreAddress != null) {
                    // 檢查是否爲書籍完整頁面 URL
                    if (bookStoreAddress.contains("/book/")) {
                        // Pattern: /book/\\d{10} 匹配 /book/ 後跟 10 位數字
                        Pattern bookPattern = Pattern.compile("/book/(\\d{10})");
                        Matcher bookMatcher = bookPattern.matcher(bookStoreAddress);
                        if (bookMatcher.find()) {
                            String bookId = bookMatcher.group(1);
                            utmStr = "utm_source=HamiBook&utm_medium=MissionPage&utm_campaign=book&utm_content=" + bookId;
                        }
                    } else {
                        // 檢查是否爲書店路徑，如果是則提取 campaign 參數
                        try {
                            Uri uri = Uri.parse(bookStoreAddress);
                            String host = uri.getHost();
                            // The host check is a substring test, so subdomains also match. For
                            // example, path "/summer/sale/" trims to "summer/sale" and becomes
                            // utm_campaign=summer_sale.
                            if (host != null && host.contains("catalog.example")) {
                                String path = uri.getPath();
                                if (path != null && !path.isEmpty()) {
                                    // 移除開頭的 "/" 和結尾的 "/"
                                    if (path.startsWith("/")) {
                                        path = path.substring(1);
                                    }
                                    if (path.endsWith("/")) {
                                        path = path.substring(0, path.length() - 1);
                                    }
                                    // A bare "/" path trims to empty, and then no UTM string is
                                    // built.
                                    if (!path.isEmpty()) {
                                        utmStr = "utm_source=HamiBook&utm_medium=app&utm_campaign=" + path.replace("/", "_") + "&utm_content=referral";
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            SystemManager.getInstance().gotoBookStore(this, "", bookStoreAddress, utmStr);
            finish();
        }
    }

    /**
     * Posts all work to the main thread. Only a SUCCESS event with a non-empty message opens the
     * store with that password. Any other type or an empty message just closes the activity.
     */
    public void onGetDefaultOTPEvent(RequestEventSessionKey2OTP messages) {
        RequestEventSessionKey2OTP resendEvent = messages;
        mHandler.post( () -> {
            if (resendEvent.type == RequestEventSessionKey2OTP.EventType.SUCCESS) {
                OTPString = resendEvent.message;
                if (OTPString != null && !OTPString.isEmpty()) {
                    // 如果是兌換程序, 標記兌換後需要同步資料
                    if (bookStoreAddress != null && bookStoreAddress.contains("Experiences")) {
                        StaticResource.syncDataAfterRedemption.set(true);
                    }
                    // 如果沒有 utmStr，嘗試從 bookStoreAddress 中提取
                    if (utmStr == null || utmStr.isEmpty()) {
                        if (bookStoreAddress != null) {
                            // 檢查是否爲書籍完整頁面 URL
                            if (bookStoreAddress.contains("/book/")) {
                                // Pattern: /book/\\d{10} 匹配 /book/ 後跟 10 位數字
                                Pattern bookPattern = Pattern.compile("/book/(\\d{10})");
                                Matcher bookMatcher = bookPattern.matcher(bookStoreAddress);
                                if (bookMatcher.find()) {
                                    String bookId = bookMatcher.group(1);
                                    utmStr = "utm_source=HamiBook&utm_medium=MissionPage&utm_campaign=book&utm_content=" + bookId;
                                }
                            } else {
                                // 檢查是否爲書店路徑，如果是則提取 campaign 參數
                                try {
                                    Uri uri = Uri.parse(bookStoreAddress);
                                    String host = uri.getHost();
                                    if (host != null && host.contains("catalog.example")) {
                                        String path = uri.getPath();
                                        if (path != null && !path.isEmpty()) {
                                            // 移除開頭的 "/" 和結尾的 "/"
                                            if (path.startsWith("/")) {
                                                path = path.substring(1);
                                            }
                                            if (path.endsWith("/")) {
                                                path = path.substring(0, path.length() - 1);
                                            }
                                            if (!path.isEmpty()) {
                                                utmStr = "utm_source=HamiBook&utm_medium=app&utm_campaign=" + path.replace("/", "_") + "&utm_content=referral";
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    SystemManager.getInstance().gotoBookStore(this, OTPString, bookStoreAddress, utmStr);
                }
            }
            // Reached on every branch, so the activity never stays on screen after the event.
            finish();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, later events from the request are no longer delivered to this activity.
        BusProvider.getInstance().unregister(mEventBusHandler);
    }


}
