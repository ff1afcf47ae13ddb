/*
 * Holds fixed server endpoints and builds per-app URLs by appending the app_id string resource,
 * which is why an instance needs a Context.
 */
package com.EvleNor.shopPR;

import android.content.Context;

public class Constants {
	
	public static final int PRO = 1;
	
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String MENU_GET_URL = "https://app-server.example/forApp/getBase.aspx";
	public static final String POSITION_URL = "https://app-server.example/forApp/";
	public static final String REVIEW_URL	= "https://app-server.example/forApp/review.aspx";
	public static final String FROM_PUSH_URL = "https://app-server.example/forApp/fromPush.aspx";
	public static final String TOP_URL = "https://app-server.example/forApp/Default.aspx";
	
    private Context context;

    public Constants(Context context) {
        this.context = context;
    }
    
    /**
     * アプリID
     */
    public String getAppId() {
        return context.getString(R.string.app_id);
    }
    
    /**
     * 通知id
     */
    public int getNotificationId() {
        // Parses app_id as a decimal int, so a non-numeric app_id throws NumberFormatException.
        return Integer.parseInt(context.getString(R.string.app_id));
    }
    
    /**
     * ベースURL
     */
    public String getBaseUrl() {
        // Returns the fixed TOP_URL constant; the context is not used.
        return TOP_URL;
    }
    
    /**
     * サイト名取得用URL
     */
    public String getSiteNameUrl() {
        return "http://shop.portal.example/salon/app/no/" + context.getString(R.string.app_id);
    }
    
    /**
     * メニュー01
     */
    public String getMenu01Url() {
        // Builds the same URL as getSiteNameUrl.
        return "http://shop.portal.example/salon/app/no/" + context.getString(R.string.app_id);
    }
    
    /**
     * カタログ
     */
    public String getMenu02Url() {
        return "http://shop.portal.example/salon/app-catalog/no/" + context.getString(R.string.app_id);
    }
    
    /**
     * メニュー
     */
    public String getMenu03Url() {
        return "http://shop.portal.example/salon/app-menu/no/" + context.getString(R.string.app_id);
    }
    
    /**
     * クーポン
     */
    public String getMenu04Url() {
        return "http://shop.portal.example/salon/app-coupon/no/" + context.getString(R.string.app_id);
    }
    
    /**
     * お知らせ
     */
    public String getMenu05Url() {
        return "http://shop.portal.example/salon/app-news-list/salon_no/" + context.getString(R.string.app_id);
    }
    
    /**
     * 端末登録用URL
     */
    public String getMenu09Url() {
        // Ends with an empty device parameter, so the caller must append the device identifier.
        return "http://portal.example/smart/salon/register-device-detail/?salon=" + context.getString(R.string.app_id) + "&type=2&device=";
    }
}
