/*
 * Base class that gives request events an integer status, requestResultCode, to compare against
 * the shared constants. The field starts at REQUEST_FAIL, so subclasses report failure until a
 * producer sets another code.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/*
*
* API 呼叫回來的事件通用 Class
* */
public class RequestResultEvent
{
    //  定義請求狀態碼
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAIL = 1;
    public static final int REQUEST_TIMEOUT = -60;

    // 資料層 (Data Layer) 連線狀況 預設 失敗
    public int requestResultCode = REQUEST_FAIL;

    public int getRequestResultCode() {
        return requestResultCode;
    }

    public void setRequestResultCode(int requestResultCode) {
        this.requestResultCode = requestResultCode;
    }

}
