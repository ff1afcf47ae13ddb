/*
 * Holds one place's latitude, longitude and name as public fields.
 */
package com.EvleNor.shopPR;

public class LocList {
    // JsonリクエストとつないでいるGSONクラス
    // JSONの属性名(KEY)に合わせてメンバー変数を定義
    public double lat;
    public double lon;
    public String name;
}
