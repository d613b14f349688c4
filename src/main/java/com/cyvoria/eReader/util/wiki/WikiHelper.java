/*
 * Fetches a Wikipedia page summary for a title. wikiText sends a GET to the zh.wikipedia REST
 * summary endpoint with the title URL-encoded and Accept-Language zh-TW. It reads the "extract"
 * field and posts the title and that text to the callback on the main thread. Any unsuccessful
 * status gives the same no-entry message, and exceptions are split into request and parse errors.
 */
package com.cyvoria.eReader.util.wiki;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WikiHelper {

    private static final String API_URL = "https://zh.wikipedia.org/api/rest_v1/page/summary/";

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); // 用於呼叫主執行緒

    public interface WikiCallback {
        void onSuccess(String text, String translatedText);

        void onFailure(String error);
    }

    public void wikiText(String title, WikiCallback callback) {
        new Thread(() -> {
            try {

                // Uri.encode percent-encodes the title, so spaces or slashes stay inside one path
                // segment.
                Request request = new Request.Builder()
                        .url(API_URL + Uri.encode(title))
                        .addHeader("Accept-Language", "zh-TW")
                        .build();


                // 執行請求
                Response response = client.newCall(request).execute();

                // 處理請求的響應
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    // 使用 JSONObject 來解析響應
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // The summary text; if the field is absent a JSONException is reported as a
                    // parse error.
                    String translatedText = jsonObject.getString("extract");

                    // 使用 mainHandler 將成功的回調執行在主執行緒上
                    mainHandler.post(() -> callback.onSuccess(title, translatedText));
                } else {
                    // 處理失敗響應
                    response.close();
                    // Every unsuccessful status, not only a missing page, gives this fixed
                    // message.
                    mainHandler.post(() -> callback.onFailure("維基百科目前還沒有與上述標題相同的條目。"));
                }
            } catch (IOException e) {
                // 處理網路請求的異常
                mainHandler.post(() -> callback.onFailure("請求錯誤：" + e.getMessage()));
            } catch (Exception e) {
                // 處理其他異常
                mainHandler.post(() -> callback.onFailure("解析錯誤：" + e.getMessage()));
            }
        }).start(); // 啟動新執行緒
    }
}
