/*
 * One menu entry. Entries are matched across responses by mid, imgver decides whether the image
 * downloads again, and img is passed to DownloadTask.
 */
package com.EvleNor.shopPR;

public class MenuList {

    public int mid;
    public String title;
    public String img;
    public int imgver;
    public String url;
    public int bdg;
    public long loc;

    public MenuList(String title, String img, int imgver, String url, int mid, int bdg, long loc)
    {
        this.title = title;
        this.img = img;
        this.imgver = imgver;
        this.url = url;
        this.mid = mid;
        this.bdg = bdg;
        this.loc = loc;
    }

}
