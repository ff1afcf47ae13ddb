/*
 * Gson target whose lst field receives the JSON "lst" array as LocList items.
 */
package com.EvleNor.shopPR;

import java.util.List;

public class Lst {
    // JsonリクエストとつないでいるGSONクラス
    // JSONの属性名(KEY)に合わせてメンバー変数を定義
    public List<LocList> lst;
}
