/*
 * On a background thread it registers with GCM for a token, posts that token with device and user
 * fields as a form body, and parses the JSON reply into a Menu with Gson. On HTTP 200 the reply
 * replaces the JSON saved in the "shoppr" preferences, together with uid and up, and DownloadTasks
 * are started for the menu images. All images download when succeedflag is unset; otherwise only
 * entries whose imgver differs from the saved entry with the same mid do. Any failure clears
 * succeedflag. The token, null if registration failed, goes to the callback, which must be set
 * before execute.
 */
package com.EvleNor.shopPR;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpAsyncTask extends AsyncTask<Void, Void, String> {

    private String uuid;
    private String appid;
    private String uid;
    private int intRang;
    private String userPass;
    private Context context;
    private CallBackTask callbacktask;
    /**
     * True when succeedflag is missing or false, which makes every menu image download.
     */
    private boolean first;
    /**
     * Counts pairs of new and saved entries that share a mid and an imgver.
     */
    int menuSize;
    private GoogleCloudMessaging gcm;
    private String token;
    /**
     * The menu parsed from the JSON saved by the previous successful call, read before that JSON
     * is overwritten.
     */
    private Menu oldMenu;

	public HttpAsyncTask(String uuid, String appid, String uid, int intRang, String userPass, Context context){
        this.uuid = uuid;
        this.appid = appid;
        this.uid = uid;
        this.intRang = intRang;
        this.userPass = userPass;
        this.context = context;
    }

    @Override
	protected String doInBackground(Void... params) {
        try {

            gcm = GoogleCloudMessaging.getInstance(context);
            // register blocks on the network, which is why it runs here on the background thread.
            token = gcm.register("YOUR_GCM_SENDER_ID");

            String url = "https://shop-api.example/forApp/getBase.aspx";

            // Only uid and userPass are Uri-encoded, so characters such as & or = in them cannot
            // split the form fields; the other values are inserted as they are.
            String postparam = String.format("token=%s&uuid=%s&app=%s&pro=%s&os=android&intRang=%s&userID=%s&userPass=%s", token, uuid, appid, Constants.PRO, intRang, Uri.encode(uid), Uri.encode(userPass));
            HttpPost method = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();
            StringEntity paramEntity = new StringEntity(postparam);
            // Turning off chunking makes the request carry a Content-Length header.
            paramEntity.setChunked(false);
            paramEntity.setContentType("application/x-www-form-urlencoded");
            method.setEntity(paramEntity);

            HttpResponse response = client.execute(method);
            StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            // The body is read before the status is checked, so it is consumed on error responses
            // too.
            String jsondata = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

            if(status == 200){
                //接続成功
                InputStream responseStream = new ByteArrayInputStream(jsondata.getBytes());

                SharedPreferences pref = context.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
                if(pref.getBoolean("succeedflag",false) == false)
                {
                    //前回がエラーだったか否か
                    first = true;
                }
                else{
                    first = false;
                }

                JsonReader reader = new JsonReader(new InputStreamReader(responseStream));
                Gson gson = new Gson();
                Menu obj = gson.fromJson(reader, Menu.class);

                //前回データの取得
                String lastjsondata = pref.getString("lastjsondata", "");
                InputStream responseLastStream = new ByteArrayInputStream(lastjsondata.getBytes());
                JsonReader lastreader = new JsonReader(new InputStreamReader(responseLastStream));
                Gson lastgson = new Gson();
                //前回JSONに含まれるJSON表現されたメニュー設定系データ格納変数へのデシリアライズ
                oldMenu = lastgson.fromJson(lastreader, Menu.class);

                //最終JSONデータの保存
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("lastjsondata", jsondata);

                editor.putString("uid", obj.uid);
                editor.putString("up",obj.up);

                // commit writes synchronously, so the new JSON, uid and up are stored before any
                // download starts.
                editor.commit();

                //メニューアイテム全体の解析・比較・　ここでDL処理
                int size = obj.ml.size();
                // Example: new entry mid=3 imgver=2 against saved mid=3 imgver=1 starts a
                // download; saved imgver=2 increments menuSize instead. A new mid with no saved
                // match starts nothing in this branch.
                for(int i = 0; i < size; i++){
                    int mid = obj.ml.get(i).mid;
                    int imgver = obj.ml.get(i).imgver;

                    if(first == false) {//完了フラグが立っている＝2回目以降かどうか
                        int lastsize = oldMenu.ml.size();

                        for (int j = 0; j < lastsize; j++) {
                            //前回データに同じmidの項目があれば画像バージョンを比較
                            int lastmid = oldMenu.ml.get(j).mid;
                            if (mid == lastmid) {
                                if (oldMenu.ml.get(j).imgver != imgver) {

                                    DownloadTask task = new DownloadTask(obj.ml.get(i).img, i, context);
                                    //コールバック渡し
                                    task.setOnCallBack(new DownloadTask.CallBackTask() {
                                        // Each finished download refreshes the list through
                                        // WebviewActivity's static adapter.
                                        public void CallBack(String result) {
                                            //リストの表示を更新
                                            WebviewActivity.adapter.notifyDataSetChanged();
                                        }
                                    });
                                    //DL実行
                                    task.execute();
                                }
                                else{
                                    //バージョンが等しければ件数を数える
                                    menuSize++;
                                }
                            }
                        }
                    }
                    else {
                        //都度DL
                        //DLタスク生成・開始
                        DownloadTask task = new DownloadTask(obj.ml.get(i).img, i, context);
                        //コールバック渡し
                        task.setOnCallBack(new DownloadTask.CallBackTask() {
                            public void CallBack(String result) {
                                //リストの表示を更新
                                WebviewActivity.adapter.notifyDataSetChanged();
                            }
                        });
                        //DL実行
                        task.execute();
                    }
                }



            } else {
                //接続エラー発生
                throw new Exception("");
            }
		}
		catch(Exception e) {
            e.printStackTrace();
            //完了フラグを下ろす
            SharedPreferences pref = context.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("succeedflag", false);
            editor.commit();
		}

		// The token is returned whether or not the request succeeded, and becomes the callback's
		// argument.
		return token;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

        //コールバックの呼び出し
        callbacktask.CallBack(result);


    }

    /**
     * A plain class with an empty method; callers override CallBack in anonymous subclasses.
     */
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
