package com.talrevex.object.util;

public class Item_Advertisement {
     /**
     * 代碼
     */
    public String code;
    /**
     * 百搭, 自訂廣告
     */
    public String type;
    /**
     * 百搭, 廣告代碼
     */
    public String name;
    /**
     * 自訂廣告, 廣告代碼
     */
    public String adCode;
    /**
     * 素材類型
     */
    public String materialType;
    /**
     * 標題
     */
    public String title;
    /**
     * 圖片
     */
    public String images1;
    /**
     * 連結
     */
    public String link;
    /**
     * 第二連結
     */
    public String link1;
    public String images2;
    /**
     * (廣告動畫時間)
     */
    public String closeTime;
    /**
     * 權重
     */
    public String weight;
    /**
     * 重複播放
     */
    public String repeatFlag;
    /**
     * 影片聲音
     */
    public String mute;
    /**
     * 廣告編號
     */
    public String adId;
    /**
     * 廣告單位
     */
    public String adPage;
}
