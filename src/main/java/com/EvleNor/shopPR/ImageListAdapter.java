/*
 * Inflates one row per Item, colouring the title with tr/tg/tb from the menu JSON saved in the
 * "shoppr" preferences. A badge shows only for a positive count. The row image is decoded from a
 * Base64 string stored under "menuimg" plus the row position. The saved menu is parsed once in the
 * constructor, so colours change only when a new adapter is built. Images are read from
 * preferences on every getView, so an image saved after a download shows on the next refresh.
 */
package com.EvleNor.shopPR;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ImageListAdapter extends ArrayAdapter<Item> {

    private int resourceId;
    private List<Item> items;
    private Item item;
    private LayoutInflater inflater;
    private Context context;

    private Menu menu;



    public ImageListAdapter(Context context, int resourceId, List<Item> items){
        super(context, resourceId, items);
        this.resourceId = resourceId;
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //メニューのjson解析取得
        SharedPreferences pref = context.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
        String lastjsondata = pref.getString("lastjsondata", "");
        InputStream responseStream = new ByteArrayInputStream(lastjsondata.getBytes());

        JsonReader reader = new JsonReader(new InputStreamReader(responseStream));
        Gson gson = new Gson();
        // Parsed once here; getView reads its colour fields for every row.
        menu = gson.fromJson(reader, Menu.class);
    }

    //リストのアイテム数を取得する
    @Override
    public int getCount() {
        return items.size();
    }

    //アイテムを取得する
    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    //Idを取得する
    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated every time and convertView is ignored, so no earlier row's image
        // or badge state can carry over.
        View view = inflater.inflate(resourceId, null);
        item = getItem(position);

        if(item != null){
            //行Viewの書式適用
            TextView itemTextView = (TextView)view.findViewById(R.id.item_text);
            // tr, tg and tb are taken as 0–255 red, green and blue components by Color.rgb.
            itemTextView.setTextColor(Color.rgb(menu.tr, menu.tg, menu.tb));
            itemTextView.setText(item.getTitle());

            //バッジカウント値の設定・取得
            TextView badge = (TextView)view.findViewById(R.id.item_bcount);
            // A count of 0 hides the badge; a count of 3 shows it with the text "3".
            if(item.getBcount()>0){
                badge.setVisibility(View.VISIBLE);
            }
            else{
                badge.setVisibility(View.GONE);
            }
            badge.setText(String.valueOf(item.getBcount()));

            ImageView itemImageView = (ImageView)view.findViewById(R.id.item_image);
            SharedPreferences pref = context.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
            // Position 0 reads "menuimg0". The empty default means no image is stored, and the row
            // keeps its layout's default image.
            String strBitmap = pref.getString("menuimg" + String.valueOf(position), "");
            //bitmapを渡す
            if(!strBitmap.equals("")){
                byte[] b = Base64.decode(strBitmap,Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);

                //VIEWに渡す
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
                itemImageView.setImageBitmap(bmp);
            }
        }


        return view;
    }
}
