/*
 * Tests the push path end to end. A GCM broadcast goes through GCMBroadcastReceiver to
 * GCMIntentService, which posts notification 1001. The notification's tap intent is then launched
 * as WebviewActivity, and its recorded WebView posts are checked. DialogActivity's yes/no dialog
 * is tested separately with a hand-built intent.
 */
package com.EvleNor.shopPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends ShopTestSupport {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Broadcasts a GCM message as Play services would and runs the service the receiver starts. */
    private static Notification push(String ptn, String message) {
        // The action and package category are those a GCM delivery carries. ptn, iid, oid, url and
        // message are the payload fields whose effects the tests check.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("ptn", ptn).putExtra("iid", "12").putExtra("oid", "34")
                .putExtra("url", "https://shop.example/news/5").putExtra("message", message);
        context().sendBroadcast(gcm);
        // Idling the main looper runs the receiver, which only starts the service. handleIntent
        // below then runs the service's work synchronously.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        // 1001 is the notification id Constants derives from the app id, so null here means
        // nothing was posted.
        return notifications().getNotification(1001);
    }

    @Test
    public void pushMessageNotifiesAndTapPostsPushPage() throws Exception {
        Notification notification = push("1", "Sale today");
        assertEquals(context().getString(R.string.notification_ticker_message), notification.tickerText.toString());
        assertEquals(context().getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Sale today", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<WebviewActivity> screen = Robolectric.buildActivity(WebviewActivity.class, tap).setup();
        // Two settles are needed before the post is read: the first lets the menu request finish,
        // and the second runs the AsyncTasks its callback queued.
        settle();
        settle();
        assertEquals(1, posts().size());
        // The push page receives ptn, iid, oid, the pushed url as shurl, the app id and the issued
        // uid, in that order.
        assertTrue(lastPost(), lastPost().startsWith("https://shop.example/forApp/fromPush.aspx "
                + "ptn=1&iid=12&oid=34&shurl=https://shop.example/news/5&appID=1001&uid=U"));
        // Opening the screen from the notification removes the notification.
        assertNull(notifications().getNotification(1001));

        // Resuming again must not post the push page a second time.
        screen.pause().resume();
        settle();
        assertEquals(1, posts().size());
    }

    @Test
    public void pushWithoutPatternOrMessageIsCompletedSilently() throws Exception {
        // With neither ptn nor message, no notification is posted. The released wake lock shows
        // the service still completed the wakeful intent.
        assertNull(push(null, null));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushPattern999OnlyClearsNotification() throws Exception {
        Notification notification = push("999", "Thanks");
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Pattern 999 reaches the tap intent as the linkurl extra itself.
        assertEquals("999", tap.getStringExtra("linkurl"));

        launch(tap);
        // Launching with that value posts no page at all, yet the notification is still cleared.
        assertTrue(posts().isEmpty());
        assertNull(notifications().getNotification(1001));
    }

    @Test
    public void pushDialogOpensUrlOnYesAndClosesOnNo() throws Exception {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("message", "New coupon").putExtra("url", "https://shop.example/coupon")).setup().get();
        assertEquals("New coupon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Yes opens WebviewActivity with the pushed url as linkurl, and the dialog screen
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://shop.example/coupon", open.getStringExtra("linkurl"));
        assertTrue(activity.isFinishing());

        DialogActivity no = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("message", "New coupon").putExtra("url", "https://shop.example/coupon")).setup().get();
        // No only finishes the screen and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(no).getNextStartedActivity());
        assertTrue(no.isFinishing());
    }
}
