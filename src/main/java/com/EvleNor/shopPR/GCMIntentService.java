/*
 * Handles push message intents passed on by a wakeful broadcast receiver: it reads the payload
 * extras, builds a link string, and for an ordinary data message whose text is longer than one
 * character posts a notification that opens WebviewActivity with that link. Send-error and deleted
 * message types are only logged. The link is built before the message type is checked, so it is
 * ready whichever branch runs. After normal handling the intent is handed back to
 * GCMBroadcastReceiver.completeWakefulIntent so the receiver's wakeful work ends.
 */
package com.EvleNor.shopPR;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";
    /**
     * Created anew for each notification posted and used only to obtain the notification id.
     */
    private Constants constants;

    public GCMIntentService() {
        // IntentService uses this name for its worker thread, so TAG doubles as the thread name.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        String dataPtn, dataIid, dataOid, dataUrl, dataMessage;

        dataPtn = intent.getStringExtra("ptn");
        dataIid = intent.getStringExtra("iid");
        dataOid = intent.getStringExtra("oid");
        dataUrl = intent.getStringExtra("url");
        dataMessage = intent.getStringExtra("message");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // 渡されてきたGoogleCloudMessagingのIntentからメッセージタイプを取得
        String messageType = gcm.getMessageType(intent);

        // A null url would be formatted as the text "null", so it is turned into an empty string
        // first.
        if (dataUrl == null) dataUrl = "";

        // Comparing from the literal side also works when ptn is null. Otherwise every field is
        // formatted in: ptn=1, iid=5, oid=7 and an empty url give "ptn=1&iid=5&oid=7&shurl=&",
        // while a null iid or oid appears as "null".
        if ("999".equals(dataPtn)) {
        	dataUrl = "999";
        }
        else dataUrl = String.format("ptn=%s&iid=%s&oid=%s&shurl=%s&", dataPtn, dataIid, dataOid, dataUrl);

        //bodyに何か入っている時のみ処理する
        if(!extras.isEmpty()){
            // 送信エラーのメッセージをログ出力
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
                // 削除されたメッセージをログ出力
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
                // GCMのメッセージをログ出力
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());

                // Null, empty and one-character message texts post nothing, although the message
                // is still logged above.
                if(dataMessage != null && dataMessage.length() > 1){

                    // Get a reference to the NotificationManager:
                    //通知サービス用領域取得
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);

                    // Instantiate the Notification:
                    int icon = R.drawable.notify_icon;
                    CharSequence tickerMessage = getString(R.string.notification_ticker_message);
                    long when = System.currentTimeMillis();

                    //Notificationの設定
                    CharSequence contentTitle = getString(R.string.app_name);
                    Intent notificationIntent = new Intent(getApplicationContext(), WebviewActivity.class);
                    notificationIntent.putExtra("linkurl", dataUrl);

                    constants = new Constants(getApplicationContext());
                    // The same id serves as the PendingIntent request code and the notification
                    // id. If it repeats an earlier value, the new notification replaces the old
                    // one, and FLAG_UPDATE_CURRENT makes the earlier PendingIntent carry the new
                    // linkurl extra.
                    int NOTIFICATION_ID = constants.getNotificationId();
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    //通知
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setContentIntent(contentIntent)
                            .setSmallIcon(icon)
                            .setTicker(tickerMessage)
                            .setContentTitle(contentTitle)
                            .setContentText(dataMessage)
                            .setWhen(when)
                            .getNotification();

                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        // 受け取ったブロードキャストを処理したので
        // BroadcastReceiverを終了
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
