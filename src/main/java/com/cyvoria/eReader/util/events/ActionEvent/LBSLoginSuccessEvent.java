/*
 * Wraps one redirect string given at construction. The getter returns it unchanged and the setter
 * can replace it, so the value stays mutable after creation.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 登入成功事件
 */
public class LBSLoginSuccessEvent {

    private String tpuRedriectUri;

    /**
     * 登入成功事件
     * @param redirectUrl 儲存登入過後的Redirect_url以便跳轉
     */
    public LBSLoginSuccessEvent(String redirectUrl) {
        tpuRedriectUri = redirectUrl;
    }

    public String getTpuRedriectUri() {
        return tpuRedriectUri;
    }

    public void setTpuRedriectUri(String tpuRedriectUri) {
        this.tpuRedriectUri = tpuRedriectUri;
    }
}
