/*
 * A plain holder for one drawer row: a title, a link set by the caller and a count, read back
 * through getters.
 */
package com.EvleNor.shopPR;

public class Item {
    // ドロワーの1行分のデータ
    private String title;
    private String url;
    private int bcount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBcount() {
        return bcount;
    }

    public void setBcount(int bcount) {
        this.bcount = bcount;
    }
}
