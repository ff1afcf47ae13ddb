/*
 * Launches WebviewActivity against the app's menu server and checks what the page WebView posts,
 * how the drawer menu is built and coloured from the menu JSON, and how menu images are cached per
 * row. It also checks how the WebViewClient and WebChromeClient handle links, page commands, file
 * picking, confirms and the back key. Posts are read from ShopTestSupport's recording WebView.
 * Most tests start from launch(), which waits for the menu request and the image downloads.
 */
package com.EvleNor.shopPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class WebviewActivityTest extends ShopTestSupport {

    private static WebView webView(Activity activity) {
        // Returns the page WebView, whose shadow exposes the installed clients and the last loaded
        // URL.
        return (WebView) activity.findViewById(R.id.webview);
    }

    private static String userParams() {
        // Builds the form prefix every page post starts with from the stored uid and password,
        // with an empty uuid.
        return String.format("appID=1001&uid=%s&uPass=%s&uuid=", prefs().getString("uid", ""), prefs().getString("up", ""));
    }

    @Test
    public void launchPostsTopPageWithIssuedUserAndColoursMenu() throws Exception {
        WebviewActivity activity = launch();

        String uid = prefs().getString("uid", "");
        // The first launch must have obtained a user id of "U" plus six digits and saved menu JSON
        // containing the coupon title.
        assertTrue(uid, uid.matches("U\\d{6}"));
        assertTrue(prefs().getBoolean("succeedflag", false));
        assertTrue(prefs().getString("lastjsondata", "").contains("クーポン"));
        assertEquals(1, posts().size());
        // Exactly one post, to the base URL, with the user prefix first. When no location is
        // known, it ends with lat and lon of 0.0 and an empty adr.
        assertTrue(lastPost(), lastPost().startsWith(new Constants(activity).getBaseUrl() + " " + userParams()));
        assertTrue(lastPost(), lastPost().endsWith("&lat=0.0&lon=0.0&adr="));

        // The menu text and bar colours come from the menu data: white text on rgb 33,33,33. The
        // drawer lists three items.
        assertEquals(Color.rgb(255, 255, 255), ((TextView) activity.findViewById(R.id.menu)).getCurrentTextColor());
        assertEquals(Color.rgb(33, 33, 33), ((ColorDrawable) activity.findViewById(R.id.linear_layout_menu).getBackground()).getColor());
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void firstLaunchDownloadsEveryMenuImageIntoItsRow() throws Exception {
        WebviewActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < 3; i++) {
            // Each row's image is stored as menuimg0 to menuimg2, and the adapter turns it into a
            // drawable for that row.
            assertFalse(prefs().getString("menuimg" + i, "").isEmpty());
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertNotNull(((ImageView) row.findViewById(R.id.item_image)).getDrawable());
        }
    }

    @Test
    public void laterLaunchDownloadsOnlyImagesWhoseVersionChanged() throws Exception {
        launch();
        String json = prefs().getString("lastjsondata", "");
        // Every stored "imgver": 2 is lowered to 1 and the cached images are removed. The asserts
        // expect only row 2 to differ from the served version afterwards, so only menuimg2 is
        // fetched again. Rows 0 and 1 stay absent because their versions still match.
        prefs().edit().putString("lastjsondata", json.replace("\"imgver\": 2", "\"imgver\": 1"))
                .remove("menuimg0").remove("menuimg1").remove("menuimg2").commit();

        launch();
        assertFalse(prefs().contains("menuimg0"));
        assertFalse(prefs().contains("menuimg1"));
        assertTrue(prefs().contains("menuimg2"));
    }

    @Test
    public void failedMenuRequestClearsSucceedFlag() throws Exception {
        prefs().edit().putBoolean("succeedflag", true).commit();
        final String[] called = new String[1];
        HttpAsyncTask task = new HttpAsyncTask("uuid", "1001", "U999999", 0, "wrong", context());
        task.setOnCallBack(new HttpAsyncTask.CallBackTask() {
            @Override
            public void CallBack(String result) {
                called[0] = result;
            }
        });
        // The callback must still run on a failed request, with a non-null result, and succeedflag
        // must be reset to false.
        task.execute();
        settle();
        assertNotNull(called[0]);
        assertFalse(prefs().getBoolean("succeedflag", true));
    }

    @Test
    public void menuButtonOpensDrawerWithTitlesAndBadges() throws Exception {
        WebviewActivity activity = launch();
        activity.findViewById(R.id.menu).performClick();
        // One second of looper time lets the open animation run, and computeScroll settles the
        // drawer's scroller so isDrawerOpen reports true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        layout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertTrue(layout.isDrawerOpen(drawer));
        String[] titles = {"お知らせ", "クーポン", "近くのお店"};
        for (int i = 0; i < 3; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_text)).getText().toString());
            TextView badge = (TextView) row.findViewById(R.id.item_bcount);
            // Only the first row shows its badge, with the count 3. The other rows hide theirs
            // with GONE.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
        }
        assertEquals("3", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.item_bcount)).getText().toString());
    }

    @Test
    public void menuButtonBeforeMenuArrivesIsIgnored() throws Exception {
        // A no-op executor means no AsyncTask ever runs, so the menu data never arrives.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
            }
        });
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        activity.findViewById(R.id.menu).performClick();
        // The click is ignored, and no adapter is attached to the drawer.
        assertNull(((ListView) activity.findViewById(R.id.left_drawer)).getAdapter());
    }

    @Test
    public void choosingMenuItemPostsItsPage() throws Exception {
        WebviewActivity activity = launch();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        // Row 1 posts its page with the user prefix.
        assertTrue(lastPost(), lastPost().startsWith("https://shop.example/forApp/coupon.aspx " + userParams()));
    }

    @Test
    public void locationItemPostsOnNetworkFix() throws Exception {
        WebviewActivity activity = launch();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
        // Row 2 posts nothing at once. It shows the progress bar and waits for a location fix.
        assertEquals(1, posts().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A network fix must end the wait: the near page is posted with that lat and lon, and the
        // progress bar is hidden.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lastPost(), lastPost().startsWith("https://shop.example/forApp/near.aspx " + userParams()));
        assertTrue(lastPost(), lastPost().endsWith("&lat=35.5&lon=139.25&adr="));
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void locationItemPostsAfterTenSecondsWithoutFix() throws Exception {
        WebviewActivity activity = launch();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
        // After nine seconds nothing has been posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, posts().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Past ten seconds the fallback post may be queued from another thread. This loop
        // therefore polls up to 100 times, 50 ms apart (about five seconds in all), idling the
        // looper each round.
        for (int i = 0; i < 100 && posts().size() == 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lastPost(), lastPost().startsWith("https://shop.example/forApp/near.aspx " + userParams()));
        // Even without a fix, the near page is posted and the progress bar is hidden.
        assertEquals(View.GONE, ((ProgressBar) activity.findViewById(R.id.progressbar)).getVisibility());
    }

    @Test
    public void deepLinkPostsSchemePage() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("bsshoptourebptour://?shop=5&item=7")));
        assertEquals(1, posts().size());
        // The deep link's query string is appended to the scheme page URL, which is posted with
        // the user parameters.
        assertTrue(lastPost(), lastPost().startsWith("https://shop.example/forApp/scheme.aspx?shop=5&item=7 appID=1001&"));
    }

    @Test
    public void pageLinksOpenMailDialerAndPdfViewer() throws Exception {
        WebviewActivity activity = launch();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A true return means the app handled the link itself. A mailto link starts ACTION_SENDTO
        // with the same address.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:shop@shop.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shop@shop.example", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0312345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A URL ending in .pdf opens a Google Docs viewer URL that wraps the PDF address.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.example/menu.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("http://docs.google.com/viewer?url=https://shop.example/menu.pdf", pdf.getDataString());

        // An ordinary page returns false so the WebView loads it, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://shop.example/next.aspx"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageCommandsDialOrOpenMaps() throws Exception {
        WebviewActivity activity = launch();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Commands are URLs containing "bs_shop//setUserParam", followed by a body of key=value
        // pairs in braces.
        String command = "https://shop.example/bs_shop//setUserParam";

        assertTrue(client.shouldOverrideUrlLoading(view, command + "{tel=0312345678}"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // A blank tel value is still consumed, but nothing is dialled.
        assertTrue(client.shouldOverrideUrlLoading(view, command + "{tel= }"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // chgPos opens ChangePositionActivity with the first listed shop's lat, lon and name. loc,
        // below, opens MapSearchActivity the same way.
        assertTrue(client.shouldOverrideUrlLoading(view, command + "{chgPos={lst=[{lat=35.5,lon=139.25,name=ShopA}]}}"));
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePositionActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(35.5, change.getDoubleExtra("lat", 0), 0);
        assertEquals(139.25, change.getDoubleExtra("lon", 0), 0);
        assertEquals("ShopA", change.getStringExtra("name"));

        assertTrue(client.shouldOverrideUrlLoading(view, command + "{loc={lst=[{lat=34.25,lon=135.5,name=ShopB}]}}"));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapSearchActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(34.25, map.getDoubleExtra("lat", 0), 0);
        assertEquals("ShopB", map.getStringExtra("name"));
    }

    @Test
    public void pageCommandsCopyShowMessagesAndStorePassword() throws Exception {
        WebviewActivity activity = launch();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String command = "https://shop.example/bs_shop//setUserParam";

        // %26 inside the body separates keys. So c copies "COUPON-42" to the clipboard, and msg
        // shows "Copied" in a dialog.
        assertTrue(client.shouldOverrideUrlLoading(view, command + "{c=COUPON-42%26msg=Copied}"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("COUPON-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertTrue(client.shouldOverrideUrlLoading(view, command + "{msg=Welcome}"));
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // p stores the password decoded to "new&pass". The next page post encodes it again as
        // new%26pass.
        assertTrue(client.shouldOverrideUrlLoading(view, command + "{p=new%26pass}"));
        assertEquals("new&pass", prefs().getString("up", ""));
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(0);
        assertTrue(lastPost(), lastPost().contains("&uPass=new%26pass&"));
    }

    @Test
    public void chosenPositionIsHandedToPage() throws Exception {
        WebviewActivity activity = launch();
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://shop.example/bs_shop//setUserParam{chgPos={lst=[{lat=35.5,lon=139.25,name=ShopA}]}}");
        Intent request = shadowOf(activity).getNextStartedActivity();

        Intent data = new Intent().putExtra("templat", 35.75).putExtra("templon", 139.5);
        // An OK result from the position screen is passed to the page as a changeloc JavaScript
        // call, with the returned lat and lon and an empty third argument.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        assertEquals("javascript:changeloc(35.75,139.5,'');", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void photoUploadPicksImageOrNull() throws Exception {
        WebviewActivity activity = launch();
        WebView view = webView(activity);
        final List<Uri> picked = new ArrayList<Uri>();
        ValueCallback<Uri> page = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                picked.add(value);
            }
        };

        // openFileChooser starts an ACTION_GET_CONTENT picker limited to the given MIME type.
        shadowOf(view).getWebChromeClient().openFileChooser(page, "image/*", "");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(Arrays.asList(photo), picked);

        shadowOf(view).getWebChromeClient().openFileChooser(page, "image/*", "");
        // A cancelled pick still calls back, with null, so the page is never left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(photo, null), picked);
    }

    @Test
    public void backKeyAsksBeforeFinishing() throws Exception {
        WebviewActivity activity = launch();
        // The back key is consumed and only shows a confirmation. No keeps the activity open; Yes
        // finishes it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.finish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageConfirmIsAcceptedWithoutDialog() throws Exception {
        WebviewActivity activity = launch();
        WebView view = webView(activity);
        final Boolean[] first = new Boolean[1];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult completed) {
                // Only the first completion is kept, in case the result is completed more than
                // once.
                if (first[0] == null) {
                    first[0] = completed.getResult();
                }
            }
        });
        // onJsConfirm returns true and confirms the result itself, so no dialog is shown and the
        // page sees OK.
        assertTrue(shadowOf(view).getWebChromeClient().onJsConfirm(view, "https://shop.example/", "OK?", result));
        assertTrue(first[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
