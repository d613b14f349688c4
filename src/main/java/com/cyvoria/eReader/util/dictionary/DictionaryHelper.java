/*
 * Looks up a keyword in an online dictionary API on a new background thread and reports back on
 * the main thread. The keyword is percent-encoded onto the base URL and fetched synchronously. The
 * first heteronym's pronunciation and first definition are then read from the JSON, and one
 * callback method is posted through the main-looper handler.
 */
package com.cyvoria.eReader.util.dictionary;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryHelper {
    /**
     * The keyword is appended to this base path, percent-encoded.
     */
    private static final String API_URL = "https://www.moedict.tw/uni/";
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler;

    /**
     * Each lookup overwrites these fields, and every call shares them; the JSONException path
     * reads whatever bopomofo and def hold when parsing stopped.
     */
    private String bopomofo, def, quote;

    public DictionaryHelper() {
        this.mainHandler = new Handler(Looper.getMainLooper()); // 主线程用于 UI 回调
    }

    public void dictionaryText(String keyword, final dictionaryCallback callback) {
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(API_URL + Uri.encode(keyword)).build();

                Response response = client.newCall(request).execute();
                // A non-2xx status is reported as a no-entry failure, without parsing the body.
                if(!response.isSuccessful()) {
                    response.close();
                    mainHandler.post(() -> callback.onFailure("字典目前還沒有相符的條目。"));
                    return;
                }
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray temp1 = jsonObject.getJSONArray("heteronyms");
                bopomofo = temp1.getJSONObject(0).getString("bopomofo");
                JSONArray temp2 = temp1.getJSONObject(0).getJSONArray("definitions");
                def = temp2.getJSONObject(0).getString("def");
                // The quote array is passed on as its JSON text, for example ["a","b"].
                quote = temp2.getJSONObject(0).getJSONArray("quote").toString();
                mainHandler.post(() -> callback.onSuccess(keyword + "：" + bopomofo, quote));
            } catch(IOException e) {
                mainHandler.post(() -> callback.onFailure("請求錯誤：" + e.getMessage()));
            } catch(JSONException e) {
                // A missing key such as quote lands here and still reports success, with def as
                // the second value.
                mainHandler.post(() -> callback.onSuccess(keyword + "：" + bopomofo, def));
            } catch(Exception e) {
                mainHandler.post(() -> callback.onFailure("解析錯誤：" + e.getMessage()));
            }
        }).start();
    }

    // 回调接口（包含成功和失败两个回调）
    public interface dictionaryCallback {
        /**
         * Receives the keyword and the pronunciation joined by a full-width colon, then either the
         * quote JSON text or the definition.
         */
        void onSuccess(String bopomofo, String quote);

        void onFailure(String errorMessage);
    }
}
