/*
 * Gson target for the server's menu JSON. tr, tg and tb give the list text colour, uid and up are
 * saved to preferences, and ml holds the entries whose mid and imgver decide which images
 * download.
 */
package com.EvleNor.shopPR;

import java.util.List;

public class Menu {
    // JsonリクエストとつないでいるGSONクラス
    // JSONの属性名(KEY)に合わせてメンバー変数を定義
    public String uid;
    public String up;
    public String snm;
    public int nid;
    public String nmsg;
    public int br;
    public int bg;
    public int bb;
    public int tr;
    public int tg;
    public int tb;
    public int npat;
    public String nurl;
    public int pnt;
    public int ps;
    public String backImg;
    public int backImgPat;
    public int backImgVer;
    public List<MenuList> ml;

}
