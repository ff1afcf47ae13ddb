/*
 * Fetches one image over HTTP on a background thread, saves it as a Base64 string in shared
 * preferences, then hands the same string, or null, to a registered callback on the UI thread. The
 * caller builds the task with a URL and a row index and must call setOnCallBack before execute,
 * because onPostExecute calls the callback with no null check. The stored string is read back
 * later by that row index.
 */
package com.EvleNor.shopPR;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads one menu image and stores it Base64 in the prefs "shoppr" under "menuimg" + index,
 * where ImageListAdapter reads it for that row.
 */
public class DownloadTask extends AsyncTask<Void, Void, String> {

    private String url;
    private int index;
    private Context context;
    private CallBackTask callbacktask;

    public DownloadTask(String url, int index, Context context){
        this.url = url;
        this.index = index;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String strBitmap = null;
        try {
            HttpGet method = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(method);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked, so a non-200 reply is consumed but
            // never stored.
            byte[] data = EntityUtils.toByteArray(response.getEntity());

            // Only a 200 reply writes to preferences. Any other status, or an exception, writes
            // nothing, so an image stored earlier stays as it was, and the method returns null.
            if(status == 200){
                //画像をBase64で保存
                strBitmap = Base64.encodeToString(data, Base64.DEFAULT);
                SharedPreferences pref = context.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // For example, index 2 gives the key "menuimg2".
                editor.putString("menuimg" + String.valueOf(index), strBitmap);
                // commit writes synchronously, which is acceptable here because doInBackground
                // runs off the main thread.
                editor.commit();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return strBitmap;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        //コールバックの呼び出し
        callbacktask.CallBack(result);
    }

    public static class CallBackTask
    {
        public void CallBack(String result)
        {}
    }

    public void setOnCallBack(CallBackTask callBackTask)
    {
        callbacktask = callBackTask;
    }
}
