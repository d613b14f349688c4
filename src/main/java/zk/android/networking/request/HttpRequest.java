/*
 * Builds and runs one HTTP request over HttpURLConnection. Subclasses queue URL parameters,
 * headers and body entries through the add methods. Then execute opens the connection and applies
 * the method and timeouts, then the headers, then writes the body, all before it reads the status.
 * The body is multipart form-data when any file entry exists, JSON when the content type contains
 * application/json, and URL-encoded form data otherwise. Responses below 400 collect Set-Cookie
 * values and hand the input stream to onSuccess; other statuses go to onFail unless isStop is set.
 * The connection and stream are shared fields, and stopRequest releases them.
 */
package zk.android.networking.request;

import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class HttpRequest extends Request {
    /**
     * File bytes are copied in chunks of this size, 512 * 1024 = 524288 bytes per read, and a new
     * buffer is allocated for each uploaded file.
     */
    protected static final int mBuffer = 512 * 1024;

    public enum RequestType {
        POST,
        GET,
        PUT,
        DELETE,
    }

    /**
     * URL
     */
    protected String mURL;
    /**
     * 請求的參數
     */
    protected List<Pair<String, String>> mUrlParams;

    /**
     * 請求的Request Header
     */
    protected List<Pair<String, String>> mHeaders;

    /**
     * 請求的實體Body參數
     */
    protected List<Pair<String, String>> mEntities;

    /**
     * 請求的實體Body參數
     */
    protected List<Pair<String, Integer>> mIntEntities;

    /**
     *實體Body參數中具體的檔案名稱
     */
    protected List<Pair<String, String>> mFileEntities;

    /**
     * When this is null, prepareConnection leaves the connection's default method unchanged.
     */
    protected RequestType mType;

    /**
     * 要求的內文格式 (類型)
     */
    protected String mRequestContentType = "";

    static final String COOKIES_HEADER = "Cookie";

    static final String RES_COOKIES_HEADER =  "Set-Cookie";

    protected String cookieSetting;

    protected HttpURLConnection urlConnection = null;

    protected boolean mUseCaches = false;

    protected InputStream mInputStream;

    protected String mCharset = "UTF-8";

    protected List<HttpCookie> responseCookies;

    /**
     * Built once from the construction time, for example "===1700000000000===". The multipart
     * Content-Type header and every body delimiter read this same field, so it must not change
     * between prepareHeaders and prepareEntities.
     */
    protected String mBoundary = "===" + System.currentTimeMillis() + "===";

    /**
     * Milliseconds since the epoch, taken just before the connection is opened. It stays 0 if
     * execute returns at the first isStop check.
     */
    public long startLogTime=0;

    protected HttpRequest(long id, String url) {
        super(id);
        mURL = url;
    }

    protected void setRequestMethod(RequestType type) {
        mType = type;
    }

    protected void setCookiesHeader(String cookie) {
        cookieSetting = cookie;
    }

    protected void setRequestContentType (String contentType) {
        mRequestContentType = contentType;
    }

    protected String getUrl() throws UnsupportedEncodingException {
        String url = mURL;
        // 名稱與值
        if (mUrlParams != null && mUrlParams.size() >= 1) {
            boolean firstFlag = true;
            StringBuilder urlParams = new StringBuilder();
            for (Pair<String, String> entity : mUrlParams) {
                // 第1次不加分隔符號，之後加上 &
                if (firstFlag) {
                    firstFlag = false;
                } else {
                    urlParams.append("&");
                }
                // 記錄名稱與值
                urlParams.append(URLEncoder.encode(entity.first, mCharset));
                urlParams.append("=");
                urlParams.append(URLEncoder.encode(entity.second, mCharset));
            }
            url += "?" + urlParams;
        }
        return url;
    }

    /**
     * Must run after urlConnection is assigned and before the connection is opened, because
     * HttpURLConnection rejects a method change after connecting. Only POST and PUT enable output,
     * which is what lets prepareEntities open the output stream.
     */
    protected void prepareConnection() throws ProtocolException {
        if (mType != null) {
            urlConnection.setRequestMethod(mType.name());
            if (mType == RequestType.POST || mType == RequestType.PUT) {
                urlConnection.setDoOutput(true);
            }
        }
        // 連接與讀取逾時時間設定
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);
        urlConnection.setUseCaches(this.mUseCaches);
        urlConnection.setDoInput(true);
    }

    public RequestType getRequestType() {
        return mType;
    }

    /**
     * Takes effect only if it is set before execute reaches prepareConnection, which reads the
     * value.
     */
    public void setConnectionTimeout(int msec) {
        CONNECTION_TIMEOUT = msec;
    }

    public void setReadTimeout(int msec) {
        READ_TIMEOUT = msec;
    }

    /**
     * Each add method is synchronized on this, creates its list on first use, and keeps duplicate
     * keys in insertion order.
     */
    protected synchronized void addUrlParameter(String key, String value) {
        if (mUrlParams == null) {
            mUrlParams = new ArrayList<>();
        }
        mUrlParams.add(new Pair<>(key, value));
    }

    protected synchronized void addHeader(String key, String value) {
        if (mHeaders == null) {
            mHeaders = new ArrayList<>();
        }
        mHeaders.add(new Pair<>(key, value));
    }

    protected synchronized void addEntity(String key, String value) {
        if (mEntities == null) {
            mEntities = new ArrayList<>();
        }

        mEntities.add(new Pair<>(key, value));
    }

    protected synchronized void addIntEntity(String key, int value) {
        if (mIntEntities == null) {
            mIntEntities = new ArrayList<>();
        }

        mIntEntities.add(new Pair<>(key, value));
    }

    protected synchronized void addFileEntity(String key, String value) {
        if (mFileEntities == null) {
            mFileEntities = new ArrayList<>();
        }

        mFileEntities.add(new Pair<>(key, value));
    }

    /**
     * Properties are set in list order, and setRequestProperty replaces an earlier value for the
     * same key. So a later duplicate header wins, and the Cookie and Content-Type set below
     * override same-named entries from mHeaders.
     */
    protected void prepareHeaders() {
        if (mHeaders != null) {
            for (Pair<String, String> entity : mHeaders) {
                urlConnection.setRequestProperty(entity.first, entity.second);
            }
        }

        if (cookieSetting != null && cookieSetting.length() > 0) {
            urlConnection.setRequestProperty(COOKIES_HEADER,cookieSetting);
        }

        if(mType == HttpRequest.RequestType.POST || mType == HttpRequest.RequestType.PUT){
            // Any file entry forces a multipart Content-Type whose boundary matches the body, and
            // mRequestContentType is then ignored.
            if(mFileEntities!=null && mFileEntities.size()>0){
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.mBoundary);
            } else {
                if (mRequestContentType != null && mRequestContentType.length() > 0) {
                    urlConnection.setRequestProperty("Content-Type", mRequestContentType);
                }
            }
        }
    }

    /**
     * Writes the request body for POST, PUT or a null type, choosing multipart, JSON or form
     * encoding. The writer and out share one underlying stream.
     */
    protected void prepareEntities() throws Exception {
        if (mType == RequestType.GET || mType == RequestType.DELETE) {
            return;
        }
        OutputStream out = null;
        Writer writer = null;
        boolean firstFlag;
        try {
            out = new DataOutputStream (urlConnection.getOutputStream());
            if(mFileEntities!=null && mFileEntities.size()>0){
                firstFlag = true;
                // Text written through the writer and raw file bytes written to out go to the same
                // stream, so the writer is flushed before each raw write to keep the parts in
                // order.
                writer = new PrintWriter(new OutputStreamWriter(out, mCharset),true); // true = autoFlush, important!

                if (mEntities != null && mEntities.size() > 0) {
                    for(Pair<String, String> p : mEntities){
                        writer.append("--" + mBoundary);
                        writer.append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"" + p.first+ "\"");
                        writer.append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + mCharset);
                        writer.append("\r\n");
                        writer.append("\r\n");
                        writer.append(p.second);
                        writer.append("\r\n");
                        writer.flush();
                    }
                }

                for(Pair<String, String> p : mFileEntities){
                    String fn = p.second.replace("file://", "");
                    File file = new File(fn);
                    if(!file.exists()) continue;

                    writer.append("--" + mBoundary);
                    writer.append("\r\n");
                    // The filename sent is the decimal hash code of the path, not the file's own
                    // name.
                    writer.append("Content-Disposition: form-data; name=\"" + p.first + "\"; filename=\"" + fn.hashCode() + "\"");
                    writer.append("\r\n");
                    writer.append("Content-Type: application/octet-stream");
                    writer.append("\r\n");
                    writer.append("\r\n");
                    writer.flush();

                    FileInputStream inputStream = new FileInputStream(file);
                    BufferedInputStream mFileInputStream = new BufferedInputStream(inputStream);
                    try {
                        byte[] data = new byte[HttpRequest.mBuffer];
                        int len = 0;
                        while((len = mFileInputStream.read(data)) != -1){
                            out.write(data, 0, len);
                        }
                        out.flush();
                    } finally {
                        mFileInputStream.close();
                        inputStream.close();
                    }
                    writer.append("\r\n");
                    writer.flush();
                }

                // The closing boundary follows the line break that ends the last part. The closing
                // boundary is the only one that ends with "--".
                writer.flush();

                // Only the closing delimiter ends with "--", which marks the end of the multipart
                // body.
                writer.append("--" + mBoundary + "--");
                writer.append("\r\n");
                writer.flush();
            }
            else if(mEntities!=null && mEntities.size()>=1){
                // Reached only when at least one string entry exists, so integer entries alone
                // produce no body. String entries become JSON strings and integer entries become
                // JSON numbers. If no integer entry was added the list is null, the second loop
                // throws, and the catch keeps the string entries already put.
                if (this.mRequestContentType.contains("application/json")){
                    JSONObject jsonParam = new JSONObject();
                    try {
                        for (Pair<String, String> entity : this.mEntities) {
                            jsonParam.put(entity.first, entity.second);
                        }

                        for (Pair<String, Integer> entity : this.mIntEntities) {
                            jsonParam.put(entity.first, entity.second);
                        }
                    } catch ( Exception e ){
                        e.printStackTrace();
                    }
                    // The JSON bytes are always UTF-8, whatever mCharset holds.
                    byte[] output = jsonParam.toString().getBytes("utf-8");
                    out.write(output, 0, output.length);
                } else {
                    writer = new BufferedWriter(new OutputStreamWriter(out, mCharset));
                    firstFlag = true;
                    for (Pair<String, String> pair : mEntities) {
                        // Pairs with a null or empty key or value are dropped. The separator goes
                        // in only after the first written pair, so (a,""), (b,"c d") yields
                        // "b=c+d" with no leading "&".
                        if (pair.first == null || "".equals(pair.first) || pair.second == null || "".equals(pair.second))
                            continue;
                        if (firstFlag) {
                            firstFlag = false;
                        } else {
                            writer.write("&");
                        }
                        // 編碼
                        writer.write(URLEncoder.encode(pair.first, mCharset));
                        writer.write("=");
                        writer.write(URLEncoder.encode(pair.second, mCharset));


                        if (DEBUG) {
                            Log.d(TAG, "pair getName=" + pair.first + ", getValue=" + pair.second);
                        }
                    }

                    writer.flush();
                }
            }
        } catch (SocketException e){
            e.printStackTrace();
            throw e;
        } finally {
            if (writer != null){
                writer.flush();
                writer.close();
            }
            if (out != null){
                out.close();
            }
        }
    }

    /**
     * Runs the whole exchange: build the URL, then prepare the connection, headers and body, then
     * connect and dispatch the result. The finally block calls stopRequest on every path,
     * including the early returns.
     */
    @Override
    protected void execute() throws Exception {
        try {
            if (isStop)
                return;
            startLogTime = System.currentTimeMillis();
            urlConnection = getHttpsURLConnection(getUrl());
            prepareConnection();
            prepareHeaders();
            prepareEntities();

            // Hook for subclasses, called after the body is written and before the status is read.
            onConnectionReady();

            // _stopRequest clears this field, so if it was cleared before this point the request
            // is reported as a connection error with status 500.
            if(urlConnection==null){
                this.mStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                this.requestFail(new RequestError(RequestError.ErrorType.CONNECTION, this.mStatusCode));
                return;
            }

            // Connect and status-read failures are mapped to status 500 with a connection error.
            // These include IOException subclasses such as timeouts.
            try {
                urlConnection.connect();
                this.mStatusCode = urlConnection.getResponseCode();
            } catch (NullPointerException e) {
                e.printStackTrace();
                this.mStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                requestFail(new RequestError(RequestError.ErrorType.CONNECTION, this.mStatusCode, "系統底層網路 Socket 路由中斷 (getRoute 為 null)"));
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.mStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                requestFail(new RequestError(RequestError.ErrorType.CONNECTION, this.mStatusCode, "網路通道遭系統強行取消或眼鏡連線瞬斷 (Canceled)"));
                return;
            }
            // A stop during the exchange suppresses both callbacks.
            if (isStop) {
                return;
            }
            // The first test is covered by the second, so every status below 400 counts as
            // success, including 1xx and 3xx.
            if (mStatusCode == HttpURLConnection.HTTP_OK || mStatusCode < 400) {
                final Map<String, List<String>> headers = urlConnection.getHeaderFields();
                // Only the first cookie parsed from each Set-Cookie header is kept, and headers
                // that fail to parse are ignored. Without any Set-Cookie header, the list from an
                // earlier run is left as it was.
                final List<String> cookies = headers.get(HttpRequest.RES_COOKIES_HEADER);
                if (cookies != null) {
                    responseCookies = new ArrayList<>();
                    for (final String cookie : cookies) {
                        try {
                            final List<HttpCookie> cookieBuffer = HttpCookie.parse(cookie);
                            if (cookieBuffer != null && !cookieBuffer.isEmpty()) {
                                responseCookies.add(cookieBuffer.get(0));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // The stream is stored so _stopRequest can close it. Because the finally block
                // runs stopRequest after onSuccess returns, callbacks must read the stream before
                // returning.
                mInputStream = urlConnection.getInputStream();
                requestSuccess(mInputStream);
            } else {
                // The error stream may be null, for example when the server sent no body.
                mInputStream = urlConnection.getErrorStream();
                requestFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode));
            }
        }catch (ConnectTimeoutException e) {
            e.printStackTrace();
            requestFail(new RequestError(RequestError.ErrorType.TIMEOUT, this.mStatusCode, e.getMessage()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            requestFail(new RequestError(RequestError.ErrorType.CONNECTION, this.mStatusCode, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            requestFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, e.getMessage()));
        } finally {
            stopRequest();
        }
    }

    protected HttpURLConnection getHttpsURLConnection(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    @Override
    protected void stopRequest() throws Exception {
        // On the main looper thread, closing and disconnecting run on a new thread, because
        // Android disallows network I/O there. In that case this returns before cleanup finishes,
        // and errors are only printed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> {
                try {
                    _stopRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            _stopRequest();
        }
    }

    private void _stopRequest() throws Exception {
        if(DEBUG)
            Log.d(TAG, "stopRequest() called");

        // Copies the fields into locals so that clearing them elsewhere cannot null them midway
        // through closing.
        InputStream is = mInputStream;
        HttpURLConnection conn = urlConnection;

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing InputStream", e);
            }
        }

        if (conn != null) {
            try {
                // getErrorStream returns null when there was no error response, and any exception
                // while fetching it is ignored.
                InputStream ins = conn.getErrorStream();
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Error closing ErrorStream", e);
                    }
                }
            } catch (Exception e) {

            }

            try {
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting connection", e);
            }
        }

        // Clearing both fields makes a repeated call, as after execute followed by endQueueItem,
        // do nothing but log.
        mInputStream = null;
        urlConnection = null;
    }

    @Override
    protected void endQueueItem() throws Exception {
        super.endQueueItem();
        stopRequest();
    }

    /**
     * A stopped request reports no failure to subclasses.
     */
    private final void requestFail(RequestError error) throws Exception {
        if (isStop) {
            return;
        }
        onRequestFail(error);
    }

    /**
     * The stream is stored before the isStop check so _stopRequest still closes it when the
     * callback is skipped.
     */
    private final void requestSuccess(final InputStream is) {
        mInputStream = is;
        if (isStop) {
            return;
        }

        onRequestFinished(is);

    }

    /**
     * Override point that delegates to onFail by default.
     */
    protected void onRequestFail(RequestError error) throws Exception {
        onFail(error);
    }

    /**
     * Override point that delegates to onSuccess by default. The stream stays open only until
     * execute's finally block runs.
     */
    protected void onRequestFinished(final InputStream is) {
        onSuccess(is);
    }

    /**
     * Logs every frame of the current thread's stack, including the frames for getStackTrace and
     * this method.
     */
    public void printCallStack() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            Log.d("StackTrace", element.toString());
        }
    }

    /**
     * 連線已準備完成，Header 及 Body 參數部分也填入了
     */
    protected void onConnectionReady(){

    }

}
