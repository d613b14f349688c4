/*
 * Translates text through the Google Cloud Translation v2 REST endpoint. translateText builds a
 * JSON body with source and target codes and plain-text format, posts it on a new thread and takes
 * the first entry of data.translations. It sends success or failure to the callback on the main
 * thread through mainHandler. Each call starts its own thread, while the OkHttp client is shared
 * by all calls on one instance.
 */
package com.cyvoria.eReader.util.translate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TranslationHelper {

    private static final String API_KEY = "YOUR_API_KEY"; // 替換為你的實際 API 金鑰
    private static final String API_URL = "https://translation.googleapis.com/language/translate/v2";

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); // 用於呼叫主執行緒

    public interface TranslationCallback {
        void onSuccess(String translatedText);

        void onFailure(String error);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public void translateText(String text, String sourceLang, String targetLang, TranslationCallback callback) {
        // 建立一個新執行緒來進行網路請求
        new Thread(() -> {
            // IOException from the call or the body read is reported as a request error; anything
            // else, such as a missing JSON key, as a parse error.
            try {
                // 構建請求的 JSON 字串
                String jsonBody = new JSONObject()
                        .put("q", text)
                        .put("source", sourceLang)
                        .put("target", targetLang)
                        .put("format", "text")
                        .toString();
                RequestBody body = RequestBody.create(JSON, jsonBody);

                // 構建 Request 對象，並將 API 金鑰作為查詢參數傳遞
                Request request = new Request.Builder()
                        .url(API_URL + "?key=" + API_KEY)
                        .post(body)
                        .build();

                // 執行請求
                Response response = client.newCall(request).execute();

                // 處理請求的響應
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String responseBody = response.body().string();
                    // 使用 JSONObject 來解析響應
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // Only the first translation is used; a missing or empty array throws and ends
                    // in the parse-error callback.
                    String translatedText = jsonObject
                            .getJSONObject("data")
                            .getJSONArray("translations")
                            .getJSONObject(0)
                            .getString("translatedText");

                    // 使用 mainHandler 將成功的回調執行在主執行緒上
                    mainHandler.post(() -> callback.onSuccess(translatedText));
                } else {
                    // 處理失敗響應
                    mainHandler.post(() -> callback.onFailure("伺服器錯誤：" + response.message()));
                    // Closed here because the failed body is never read.
                    response.close();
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
