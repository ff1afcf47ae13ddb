/*
 * Posts a form-encoded body to a URL on a background thread and records the outcome in the
 * "shoppr" SharedPreferences. The flag passed to the constructor decides what happens after a 200
 * response. With "menuget", the JSON body is parsed with Gson into a Menu, and its uid, up, the
 * registration id and the raw text are saved. With "saloninfo", the buffered body goes to getXml,
 * which fills four fields that are then saved. Any other flag only sends the request.
 */
package com.EvleNor.shopPR;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerPost extends AsyncTask<String, Void, Boolean> {
	private String mUrl;
	private String mParams;
	private String mRegId;
	private String mFlag;
	private Context mContext;
	/**
	 * Buffers the response text so the JSON reader or getXml can read it after the HTTP entity has
	 * been consumed.
	 */
	private InputStream result;

	/**
	 * Written by getXml and read back in doInBackground; they end up holding the values from the
	 * last article element parsed.
	 */
	private double xmlLat;
	private double xmlLon;
	private double xmlDistance;
	private String xmlShopname;

	// コンストラクタ
	public ServerPost(String url, String params, String regid, String flag, Context context) {
		mUrl = url;
		mParams = params;
		mRegId = regid;
		mFlag = flag;
		mContext = context;
	}

	/**
	 * The varargs given to execute are ignored; every input comes from the constructor fields.
	 */
	@Override
	protected Boolean doInBackground(String... params) {

		try {
			//　サーバーへのアクセス処理
			HttpPost method = new HttpPost(this.mUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			StringEntity se = new StringEntity(mParams);
			se.setChunked(false);
			se.setContentType("application/x-www-form-urlencoded");
			method.setEntity(se);
			HttpResponse response = httpClient.execute(method);

			//　ステータスコード
			int status = response.getStatusLine().getStatusCode();
			//　レスポンスボディ
			// The body is read before the status check, so it is consumed on error responses too.
			String getStr = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any other status, for example 404, throws into the catch below, so the task returns
			// false and, for "menuget", clears the stored success flag.
			if (status != 200) {
				//　エラーが発生
				throw new Exception("");
			}
			//	 InputStreamに変換
			result = new ByteArrayInputStream(getStr.getBytes());

			// flagデータを保存
			if (mFlag.equals("menuget")) {
				SharedPreferences pref = mContext.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("succeedflag", true);
				editor.putString("registid", mRegId);
				//　jsonで返ってきたので、jsonParse
				JsonReader jsonReader = new JsonReader(new InputStreamReader(result));
				Gson gson = new Gson();
				Menu menu = gson.fromJson(jsonReader, Menu.class);
				editor.putString("uid", menu.uid);
				editor.putString("up", menu.up);
				editor.putString("lastjsondata", getStr);
				editor.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// エラーが発生した場合の処理
			if (mFlag.equals("menuget")) {
				SharedPreferences pref = mContext.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("succeedflag", false);
				editor.putString("registid", "");
				editor.commit();
			}
			return false;
		}

		if (mFlag.equals("saloninfo")) {
			// result is set only after a 200 response. This XML step runs outside the try, and its
			// values are stored only when parsing succeeds.
			boolean xmlflag = getXml(result);
			SharedPreferences pref = mContext.getSharedPreferences("shoppr", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// These values are staged even when parsing fails, but they reach storage only through
			// the commit below.
			editor.putFloat("lat", (float) xmlLat);
			editor.putFloat("lon", (float) xmlLon);
			editor.putFloat("distance", (float) xmlDistance);
			editor.putString("shopname", xmlShopname);
			if (xmlflag) {
				editor.commit();
			}
			return xmlflag;
		} else {
			return true;
		}
	}

	/**
	 * Steps through pull-parser events. Each article start tag resets the four fields, and any
	 * other start tag has its text read with nextText. A later lat therefore overwrites an earlier
	 * one, and only the last article's values remain. Returns false on XML, IO or number errors,
	 * otherwise true.
	 */
	public boolean getXml(InputStream stream) {

		//　Android標準のPullParserを生成
		XmlPullParser parser = Xml.newPullParser();

		try {
			//　XMLのパース開始
			parser.setInput(stream, null);
			//　最初のイベントを取得
			int eventType = parser.getEventType();
			//　終了イベントまで処理を続ける
			while (eventType != XmlPullParser.END_DOCUMENT) {
				//　イベントタイプで処理を分岐
				switch (eventType) {
				//　タグの開始を処理
				case XmlPullParser.START_TAG:
					//　articleの開始の場合、各値を初期化
					String elementname = parser.getName();
					// Tag names are matched exactly and case-sensitively; unknown tags have their
					// text read and dropped.
					if (elementname.equals("article")) {
						xmlLat = 0;
						xmlLon = 0;
						xmlDistance = 0;
						xmlShopname = null;
					} else {
						//　要素からテキストを取り出す
						String text = parser.nextText();
						// 各要素の処理
						if (elementname.equals("lat")) {
							// parseDouble throws NumberFormatException on non-numeric text, and
							// getXml then returns false.
							xmlLat = Double.parseDouble(text);
						} else if (elementname.equals("lon")) {
							xmlLon = Double.parseDouble(text);
						} else if (elementname.equals("distance")) {
							xmlDistance = Double.parseDouble(text);
						} else if (elementname.equals("shopname")) {
							xmlShopname = text;
						}
					}
					break;
				//　タグの終了を処理
				case XmlPullParser.END_TAG:
					// End tags need no handling because nextText has already moved past each leaf
					// element's end tag.
					break;
				}

				//　次のイベントを取得
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}
}
