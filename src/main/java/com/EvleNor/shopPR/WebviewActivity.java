/*
 * Hosts the shop's web pages in a WebView beside a navigation drawer, and posts the device
 * identifiers, stored user credentials and current location with every page request. onResume
 * gathers the identifiers, a locale flag and a cached GPS fix, then runs HttpAsyncTask. Its
 * callback parses the saved menu JSON with Gson, configures the WebView, builds the drawer adapter
 * and posts the first page through notificationClick. Drawer taps, notification intents and
 * location updates all end by posting the same form-encoded parameter string to a URL. Pages call
 * back into the app by navigating to special URLs that LockonWebViewClient intercepts. The fields
 * lat, lon, adr and postUrl are shared between the drawer, the timeout handler and
 * onLocationChanged.
 */
package com.EvleNor.shopPR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click, item-click and location listener interfaces itself, so the menu button,
 * the drawer list and the location manager all call back into this one instance and share its
 * fields.
 */
public class WebviewActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationListener{
    /**
     * Null until the HttpAsyncTask callback parses the saved JSON; onClick and the drawer setup
     * check for null before reading ml, tr/tg/tb or br/bg/bb.
     */
    private Menu menu;//メニューデータ
    private SharedPreferences pref;//本アプリで保存しているデータ
    private String json;
    private ProgressBar progressBar;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TextView menuButton;
    private ActionBarDrawerToggle drawerToggle;
    private WebView webView;
    /**
     * Static, and replaced with a new instance on every completed resume; onClick reuses whichever
     * instance was created last.
     */
    static ImageListAdapter adapter;

    private GoogleCloudMessaging gcm;

    /**
     * Device ID and ANDROID_ID joined as plain text, sent unencoded as the uuid parameter.
     */
    private String uuid;
    private String registId;
    private String uid;
    /**
     * Sent as the uPass parameter; replaced when a page sends a p= payload.
     */
    private String up;
    /**
     * 1 only when the default locale is exactly Japanese/Japan, otherwise 0; passed to
     * HttpAsyncTask.
     */
    private int intRang;

    private boolean firstRegist = false;
    /**
     * Set in onCreate and cleared at the end of every notificationClick call, so the start page is
     * posted only on the first call after the activity is created.
     */
    private boolean startFlag = false;
    private Constants constants;

    /**
     * URL of the drawer entry chosen last; the timeout runnable and onLocationChanged post to it
     * after a fresh location fix arrives.
     */
    private String postUrl;

    /*picture*/
    private final int FILE_CHOOSER_REQUEST_CODE = 101;
    /**
     * Request codes let onActivityResult tell a file-chooser result apart from a position-change
     * result.
     */
    private final int CHANGE_POSITION_REQUEST_CODE = 102;
    /**
     * Pending upload callback from the page; it must receive exactly one value, so it is given
     * null when replaced and cleared after delivery.
     */
    private ValueCallback<Uri> mUploadMessage;

    private LinearLayout linearLayoutMenu;

    private Context context;

    /*gps*/
    private LocationManager locationManager;
    /**
     * Cached GPS fix read in onResume; selectItem reuses it rather than querying again.
     */
    private Location location;
    private double lat;
    private double lon;
    /**
     * Readable place name built by the geocoder; stays empty when no fix or no address is
     * available.
     */
    private String adr = "";

    /**
     * Background thread that runs the 10-second wait for a network fix; quitting it drops the
     * pending timeout.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Deep-link target rebuilt in onResume; when set it replaces the base URL for the first post.
     */
    private String schemeUrl;

    /**
     * Only inflates the layout and arms startFlag; everything else is wired in onResume, so it
     * runs again each time the activity returns to the front.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        startFlag = true;
    }

    @Override
    public void onClick(View v) {
        // drawerList is assigned in the HttpAsyncTask callback just before the adapter is created,
        // so a non-null drawerList shows the drawer has been built.
        if(v == menuButton && drawerList != null){
            // The adapter is refilled from menu on every open, so titles, URLs and badge counts
            // from a reloaded menu appear without recreating it.
            adapter.clear();

            List<Item> list = new ArrayList<Item>();

            int count = 0;
            if(menu!=null){
                // count stays 0 when no menu is loaded, so the drawer opens empty instead of
                // failing.
                count = menu.ml.size();
            }

            for ( int i = 0 ; i < count ; i++ ) {
                Item item = new Item();
                item.setTitle(menu.ml.get(i).title);
                item.setUrl(menu.ml.get(i).url);
                item.setBcount(menu.ml.get(i).bdg);

                list.add(item);
            }

            adapter.addAll(list);
            adapter.notifyDataSetChanged();
            drawerList.invalidateViews();

            drawerLayout.openDrawer(drawerList);
        }
    }

    /**
     * Runs on every resume: it re-reads preferences, re-reads the location, starts a new
     * HttpAsyncTask and, in its callback, reconfigures the WebView and replaces the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent means the app was opened from a link; its data is rewritten onto a fixed
        // server page.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                schemeUrl = uri.toString();
                String url = "https://shop.example/forApp/scheme.aspx";
                // Skips 20 characters from the last occurrence of the marker; if the marker starts
                // at index 10, the parameter is taken from index 30 to the end and appended to the
                // fixed page address.
                int position = schemeUrl.lastIndexOf("bsshoptourebptour") + 20;
                String parameter = schemeUrl.substring(position);
                schemeUrl = url + parameter;

                // Switching the action to MAIN stops later resumes from processing the same link
                // again, while schemeUrl keeps the rebuilt value.
                intent.setAction(Intent.ACTION_MAIN);
            }
        }

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = tm.getDeviceId();
        final String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        uuid = deviceId + androidId;

        Locale locale = Locale.getDefault();
        // Locale.equals compares language and country, so Japanese without the JP country gives 0.
        if ( Locale.JAPAN.equals(locale)) {
            intRang = 1;
        } else {
            intRang = 0;
        }

        context = getApplicationContext();

        gcm = GoogleCloudMessaging.getInstance(this);

        pref = getSharedPreferences("shoppr", Context.MODE_PRIVATE);
        uid = pref.getString("uid", "");
        up = pref.getString("up", "");

        menuButton = (TextView)findViewById(R.id.menu);
        menuButton.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationManager.getProvider(LocationManager.GPS_PROVIDER);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(false);
        locationManager.getBestProvider(criteria, true);
        // Only the cached GPS fix is used here and no update is requested; with no cached fix, lat
        // and lon are 0 and adr is empty.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location!=null){
            lat = location.getLatitude();
            lon = location.getLongitude();

            try {
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addresses;
                addresses = gcd.getFromLocation(lat, lon, 1);

                // Null address parts become the text "null" in the concatenation and are stripped
                // below; country A, area B and two null parts give "A B  " with the spaces kept.
                if (addresses.size() > 0) {
                    adr = addresses.get(0).getCountryName() + " " +
                            addresses.get(0).getAdminArea() + " " +
                            addresses.get(0).getLocality() + " " +
                            addresses.get(0).getSubLocality();
                }
                if(adr==null){
                    adr="";
                }
                adr = adr.replaceAll("null","");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else{
            lat = 0;
            lon = 0;
            adr = "";
        }

        // This local Constants hides the field of the same name; the field is only set in
        // notificationClick, selectItem is served by it, not by this one.
        Constants constants = new Constants(this);
        String APP_ID = constants.getAppId();

        // Everything that needs webView, menu or the drawer waits for this callback, because those
        // are only assigned inside it.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(uuid, APP_ID, uid, intRang, up, context);
        httpAsyncTask.setOnCallBack(new HttpAsyncTask.CallBackTask() {
            @Override
            public void CallBack(String result) {
                SharedPreferences pref = getSharedPreferences("shoppr", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("succeedflag", true);
                editor.commit();

                uid = pref.getString("uid", "");
                up = pref.getString("up", "");

                json = pref.getString("lastjsondata", "");
                // An empty string makes Gson return null for the menu, which the null checks below
                // handle.
                InputStream is = new ByteArrayInputStream(json.getBytes());
                JsonReader jsonReader;
                jsonReader = new JsonReader(new InputStreamReader(is));
                Gson gson = new Gson();
                menu = gson.fromJson(jsonReader, Menu.class);
                webView = (WebView)findViewById(R.id.webview);
                // The LockonWebViewClient set a few lines later replaces this plain client.
                webView.setWebViewClient(new WebViewClient());
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSavePassword(true);
                settings.setSaveFormData(true);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.setWebViewClient(new LockonWebViewClient());
                webView.setWebChromeClient(new LockonWebChromeClient());
                // Clearing the cache on each resume makes the pages load from the network again.
                webView.clearCache(true);

                Intent intent = getIntent();
                String linkUrl = intent.getStringExtra("linkurl");
                String linkMenuId = intent.getStringExtra("linkmenuid");
                // Only linkurl is removed, so a later resume does not post the same notification
                // again; linkurl alone decides the branch in notificationClick.
                intent.removeExtra("linkurl");
                notificationClick(linkUrl, linkMenuId);

                if(menu!=null){
                    // Text colour comes from tr/tg/tb and background colour from br/bg/bb in the
                    // menu, each a 0–255 component.
                    menuButton.setTextColor(Color.rgb(menu.tr, menu.tg, menu.tb));
                }

                linearLayoutMenu = (LinearLayout)findViewById(R.id.linear_layout_menu);
                if(menu!=null){
                    linearLayoutMenu.setBackgroundColor(Color.rgb(menu.br, menu.bg, menu.bb));
                }

                drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
                drawerList = (ListView)findViewById(R.id.left_drawer);

                if(menu!=null){
                    drawerList.setBackgroundColor(Color.rgb(menu.br, menu.bg, menu.bb));
                    ColorDrawable separate_line_color = new ColorDrawable(Color.rgb(menu.tr, menu.tg, menu.tb));
                    drawerList.setDivider(separate_line_color);
                }
                drawerList.setDividerHeight(1);
                drawerList.setCacheColorHint(0);

                // Needs drawerLayout and drawerList assigned above, since it registers listeners
                // on both.
                setupNavigationDrawer();

                List<Item> list = new ArrayList<Item>();

                int count = 0;
                if(menu!=null){
                    count = menu.ml.size();
                }

                for ( int i = 0 ; i < count ; i++ ) {
                    Item item = new Item();
                    item.setTitle(menu.ml.get(i).title);
                    item.setUrl(menu.ml.get(i).url);
                    item.setBcount(menu.ml.get(i).bdg);

                    list.add(item);
                }

                adapter = new ImageListAdapter(WebviewActivity.this, R.layout.list_view_image_item, list);
                drawerList.setAdapter(adapter);
            }
        });
        // Runs asynchronously; onResume returns before the WebView and drawer are configured.
        httpAsyncTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the GCM helper's state before the activity is torn down.
        GCMRegistrar.onDestroy(this);

        super.onDestroy();
    }

    /**
     * A notification tapped while the activity is running arrives here; getIntent is not updated,
     * so onResume keeps reading the original intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String linkUrl = intent.getStringExtra("linkurl");
        String linkMenuId = intent.getStringExtra("linkmenuid");
        notificationClick(linkUrl, linkMenuId);
    }

    /**
     * Three outcomes: "999" only cancels the notification, any other linkUrl is posted to the push
     * landing page, and null posts the start page once per creation.
     */
    private void notificationClick(String linkUrl, String linkMenuId){
        if(linkUrl!=null){
            if(!linkUrl.equals("999")){
                //指定タブに飛ばす
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

                constants = new Constants(getApplicationContext());
                String APP_ID = constants.getAppId();
                int NOTIFICATION_ID = constants.getNotificationId();

                mNotificationManager.cancel(NOTIFICATION_ID);
                String url = "https://shop.example/forApp/fromPush.aspx";
                // linkUrl is put directly before "appID=" with no separator, so a value such as
                // "mid=5&" yields "mid=5&appID=…"; lat and lon print as Double.toString, for
                // example 0.0.
                String postparam = linkUrl + String.format("appID=%s&uid=%s&uPass=%s&uuid=%s&lat=%s&lon=%s&adr=%s", APP_ID, Uri.encode(uid), Uri.encode(up), uuid, lat, lon, Uri.encode(adr));
                webView.postUrl(url, postparam.getBytes());
            }else{
                //通知を消すだけ
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

                constants = new Constants(getApplicationContext());
                int NOTIFICATION_ID = constants.getNotificationId();
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
        }else{
            // startFlag is true only before the first call, so resumes after that do not reload
            // the start page.
            if(startFlag){//アプリ起動時に１回だけストアに飛ばす
                constants = new Constants(getApplicationContext());

                String url = constants.getBaseUrl();
                String APP_ID = constants.getAppId();

                String postparam = String.format("appID=%s&uid=%s&uPass=%s&uuid=%s&lat=%s&lon=%s&adr=%s", APP_ID, Uri.encode(uid), Uri.encode(up), uuid, lat, lon, Uri.encode(adr));
                // A deep link replaces the base URL but still receives the same parameters.
                if(schemeUrl!=null){
                    url = schemeUrl;
                }
                webView.postUrl(url, postparam.getBytes());
            }
        }

        // Cleared on every path, including the notification branches, so a notification at launch
        // also suppresses the start page.
        startFlag = false;
    }

    /**
     * The toggle's open and close callbacks do nothing; it is kept for the options-item and
     * configuration forwarding below.
     */
    private void setupNavigationDrawer(){
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the action-bar home item to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator after rotation or other configuration
        // changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    /**
     * Closes the drawer, records the entry's URL, refreshes lat, lon and adr from the cached fix,
     * then either posts at once or first waits up to 10 seconds for a network fix when the entry
     * has loc equal to 1.
     */
    private void selectItem(final int position) {
        drawerLayout.closeDrawer(drawerList);

        // Reads the constants field that notificationClick sets.
        String APP_ID = constants.getAppId();
        postUrl = menu.ml.get(position).url;
        int mid = menu.ml.get(position).mid;

        if (location == null) {
            lat = 0;
            lon = 0;
            adr = "";
        } else {
            lat = location.getLatitude();
            lon = location.getLongitude();

            try {
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addresses;
                addresses = gcd.getFromLocation(lat, lon, 1);

                if (addresses.size() > 0) {
                    adr = addresses.get(0).getCountryName() + " " +
                            addresses.get(0).getAdminArea() + " " +
                            addresses.get(0).getLocality() + " " +
                            addresses.get(0).getSubLocality();
                }
                if (adr == null) {
                    adr = "";
                }
                adr = adr.replaceAll("null", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A comma-separated list of enabled providers; an empty string means location is switched
        // off, which skips the wait.
        String locationProviders = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(menu.ml.get(position).loc==1 && locationProviders.length()>0){
            progressBar.setVisibility(View.VISIBLE);

            // Zero time and distance ask for the first update as soon as possible;
            // onLocationChanged posts and removes the listener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

            if (handlerThread != null) {
                // Quitting the earlier thread discards its pending timeout, so only the newest
                // selection times out.
                handlerThread.quit();
            }
            handlerThread = new HandlerThread("timeoutcheck");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // After 10000 ms without a fix, stops updates and posts with whatever lat, lon and adr
            // hold. If a fix arrived first, onLocationChanged quit this thread and this runnable
            // never runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(WebviewActivity.this);
                    handlerThread.quit();
                    // The handler runs on the background thread, so view and WebView work is moved
                    // back to the UI thread.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            progressBar.setVisibility(View.GONE); // ProgressBarを消す

                            String postparam = String.format("appID=%s&uid=%s&uPass=%s&uuid=%s&lat=%s&lon=%s&adr=%s",
                                    constants.getAppId(), Uri.encode(uid), Uri.encode(up), uuid, lat, lon, Uri.encode(adr));
                            webView.postUrl(postUrl, postparam.getBytes());
                        }
                    });
                }
            }, 10000);
        } else{
            String postparam = String.format("appID=%s&uid=%s&uPass=%s&uuid=%s&lat=%s&lon=%s&adr=%s",
                    APP_ID, Uri.encode(uid), Uri.encode(up), uuid, lat, lon, Uri.encode(adr));
            webView.postUrl(postUrl, postparam.getBytes());
        }
    }

    /**
     * Returning true tells the WebView the URL was handled and must not be loaded.
     */
    public class LockonWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString){
            super.shouldOverrideUrlLoading(view, urlString);
            boolean returnbool = false;
            // mailto opens a mail composer through SENDTO; tel uses DIAL, which shows the number
            // without placing the call.
            if (urlString.startsWith("mailto:")) {
                Uri uri = Uri.parse(urlString);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SENDTO);
                i.setData(uri);
                startActivity(i);
                returnbool = true;
            }else if (urlString.startsWith("tel:")) {
                Uri uri = Uri.parse(urlString);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_DIAL);
                i.setData(uri);
                startActivity(i);
                returnbool = true;
            }else if (urlString.endsWith(".pdf")) {
                Uri uri = Uri.parse(urlString);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+uri), "text/html");
                startActivity(i);
                returnbool = true;
            }else if ( urlString.matches(".*bs_shop//.*") ) {
                try {
                    // Plus signs are turned into %2b first so the decoder keeps them as "+"
                    // instead of turning them into spaces.
                    String decodedUrl = URLDecoder.decode(urlString.replace("+", "%2b"), "utf-8");
                    // "setUserParam" is 12 characters, so the cut starts right after its last
                    // occurrence; when absent, -1 + 12 starts the cut at index 11.
                    int position = decodedUrl.lastIndexOf("setUserParam")+12;
                    String cutStr = decodedUrl.substring(position);

                    // The branches are tested in order and the first match wins; for example a
                    // payload with both "loc=" and "msg=" opens the map.
                    if(cutStr.matches(".*tel=.*")){
                        cutStr = cutStr.replaceAll(" ", "");
                        // Spaces are removed first, so "{ tel = }" also counts as an empty number
                        // and is consumed without dialing.
                        if ( cutStr.equals("{tel=}") ) {
                            return true;
                        }
                        InputStream is = new ByteArrayInputStream(cutStr.getBytes());
                        JsonReader jsonReader;
                        jsonReader = new JsonReader(new InputStreamReader(is));
                        Gson gson = new Gson();
                        // Gson parses a JsonReader leniently, so name=value pairs in this brace
                        // text are accepted as JSON members.
                        BsShop bsshop = gson.fromJson(jsonReader, BsShop.class);
                        Uri uri = Uri.parse("tel:"+bsshop.tel);
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_DIAL);
                        i.setData(uri);
                        startActivity(i);
                        returnbool = true;
                    }else if(cutStr.matches(".*chgPos=.*")){
                        // "chgPos=" is 7 characters, so the text after it is parsed; the first lst
                        // entry supplies the point handed to ChangePositionActivity, whose answer
                        // comes back in onActivityResult.
                        position = cutStr.lastIndexOf("chgPos=")+7;
                        cutStr = cutStr.substring(position);
                        position = cutStr.lastIndexOf("}]}");
                        cutStr.substring(0, position);
                        InputStream is = new ByteArrayInputStream(cutStr.getBytes());
                        JsonReader jsonReader;
                        jsonReader = new JsonReader(new InputStreamReader(is));
                        Gson gson = new Gson();
                        BsShop bsshop = gson.fromJson(jsonReader, BsShop.class);
                        Intent intent = new Intent(WebviewActivity.this, ChangePositionActivity.class);
                        intent.putExtra("lat", bsshop.lst.get(0).lat);
                        intent.putExtra("lon", bsshop.lst.get(0).lon);
                        intent.putExtra("name", bsshop.lst.get(0).name);
                        startActivityForResult(intent, CHANGE_POSITION_REQUEST_CODE);
                        returnbool = true;
                    }else if(cutStr.matches(".*loc=.*")){
                        // "loc=" is 4 characters; the first lst entry is shown in
                        // MapSearchActivity, and no result is expected.
                        position = cutStr.lastIndexOf("loc=") + 4;
                        cutStr = cutStr.substring(position);
                        position = cutStr.lastIndexOf("}]}");
                        cutStr.substring(0, position);
                        InputStream is = new ByteArrayInputStream(cutStr.getBytes());
                        JsonReader jsonReader;
                        jsonReader = new JsonReader(new InputStreamReader(is));
                        Gson gson = new Gson();
                        BsShop bsshop = gson.fromJson(jsonReader, BsShop.class);
                        Intent intent = new Intent(WebviewActivity.this, MapSearchActivity.class);
                        intent.putExtra("lat", bsshop.lst.get(0).lat);
                        intent.putExtra("lon", bsshop.lst.get(0).lon);
                        intent.putExtra("name", bsshop.lst.get(0).name);
                        startActivity(intent);
                        returnbool = true;
                    }else if(cutStr.matches(".*c=.*")){
                        // The text between "c=" and the last "}" is split on "&": the first part
                        // goes to the clipboard and the text after "msg=" in the second part
                        // becomes the dialog message; "c=abc&msg=Done}" copies "abc" and shows
                        // "Done".
                        position = cutStr.lastIndexOf("c=") + 2;
                        cutStr = cutStr.substring(position);
                        position = cutStr.lastIndexOf("}");
                        cutStr = cutStr.substring(0, position);

                        String[] splitStr = cutStr.split("&");
                        splitStr[0] = URLDecoder.decode(splitStr[0], "utf-8");
                        splitStr[1] = URLDecoder.decode(splitStr[1], "utf-8");
                        position = splitStr[1].lastIndexOf("msg=") + 4;
                        splitStr[1] = splitStr[1].substring(position);

                        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("label", splitStr[0]);
                        clipboardManager.setPrimaryClip(clipData);

                        AlertDialog.Builder backDialog = new AlertDialog.Builder(WebviewActivity.this);
                        backDialog.setMessage(splitStr[1]);
                        backDialog.setCancelable(false);
                        backDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        backDialog.show();
                        returnbool = true;
                    }else if(cutStr.matches(".*msg=.*")){
                        // Shows the text between the last "msg=" and the last "}" in a dialog with
                        // one button that only closes it.
                        position = cutStr.lastIndexOf("msg=") + 4;
                        cutStr = cutStr.substring(position);
                        position = cutStr.lastIndexOf("}");
                        cutStr = cutStr.substring(0, position);
                        AlertDialog.Builder backDialog = new AlertDialog.Builder(WebviewActivity.this);
                        backDialog.setMessage(cutStr);
                        backDialog.setCancelable(false);
                        backDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        backDialog.show();
                        returnbool = true;
                    }else if(cutStr.matches(".*p=.*")){
                        // The whole cut text is parsed; its p value becomes up and is stored under
                        // "up", so later posts send it as uPass and the next resume restores it.
                        InputStream is = new ByteArrayInputStream(cutStr.getBytes());
                        JsonReader jsonReader;
                        jsonReader = new JsonReader(new InputStreamReader(is));
                        Gson gson = new Gson();
                        BsShop bsshop = gson.fromJson(jsonReader, BsShop.class);
                        SharedPreferences pref = getSharedPreferences("shoppr",Context.MODE_PRIVATE);
                        up = bsshop.p;
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("up", up);
                        editor.commit();
                        returnbool = true;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Every bs_shop URL is consumed, even when no branch matched or decoding failed.
                returnbool = true;
            }
            return returnbool;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
        @Override
        public void onLoadResource(WebView view, String url) {

        }
    }

    public class LockonWebChromeClient extends WebChromeClient{
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Returning true suppresses the WebView's own confirm dialog, so the page gets its
            // answer without asking the user.
            result.confirm();
            result.cancel();
            return true;
        }
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile,
                                    String acceptType,
                                    String capture) {
            // A chooser already waiting is answered with null so its page is not left waiting.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mUploadMessage = uploadFile;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, FILE_CHOOSER_REQUEST_CODE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    AlertDialog.Builder backDialog = new AlertDialog.Builder(this);
                    backDialog.setTitle(R.string.app_name);
                    backDialog.setMessage(R.string.finish);
                    backDialog.setIcon(R.drawable.ic_launcher);
                    backDialog.setCancelable(false);
                    backDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    backDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    backDialog.show();
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            // A cancelled chooser or missing data delivers null, and the callback is cleared so
            // the next chooser starts fresh.
            Uri result = intent == null || resultCode != RESULT_OK
                    ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        if (requestCode == CHANGE_POSITION_REQUEST_CODE) {
            if ( resultCode == RESULT_OK) {
                // The chosen point defaults to 0 when an extra is missing; it is passed to the
                // page only, without changing lat or lon.
                double tempLat = intent.getDoubleExtra("templat", 0);
                double tempLon = intent.getDoubleExtra("templon", 0);

                String tempAdr = "";
                try {
                    Geocoder gcd = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses;
                    addresses = gcd.getFromLocation(tempLat, tempLon, 1);

                    // tempAdr starts empty and concatenation never yields null, so only the "null"
                    // text needs stripping.
                    if (addresses.size() > 0) {
                        tempAdr = addresses.get(0).getCountryName() + " " +
                                addresses.get(0).getAdminArea() + " " +
                                addresses.get(0).getLocality() + " " +
                                addresses.get(0).getSubLocality();
                    }
                    tempAdr = tempAdr.replaceAll("null", "");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                constants = new Constants(getApplicationContext());
                // JavaScriptの文字列リテラルとして安全にする
                String jsAdr = tempAdr.replace("\\", "\\\\").replace("'", "\\'");
                // Doubles print through %s, so 12.5 and 45.25 produce changeloc(12.5,45.25,'…')
                // for the page's script.
                String jsTemp = String.format("javascript:changeloc(%s,%s,'%s');", tempLat,tempLon,jsAdr);
                webView.loadUrl(jsTemp);
            }
        }
    }

    /**
     * Called on the main looper because selectItem registered the listener from the UI thread;
     * posts to postUrl once, then stops updates and quits handlerThread, which drops the pending
     * timeout.
     */
    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();

        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;
            addresses = gcd.getFromLocation(lat, lon, 1);

            if (addresses.size() > 0) {
                adr = addresses.get(0).getCountryName() + " " +
                        addresses.get(0).getAdminArea() + " " +
                        addresses.get(0).getLocality() + " " +
                        addresses.get(0).getSubLocality();
            }
            if(adr==null){
                adr="";
            }
            adr = adr.replaceAll("null","");
        } catch (IOException e) {
            e.printStackTrace();
        }

        constants = new Constants(getApplicationContext());
        String APP_ID = constants.getAppId();

        String postparam = String.format("appID=%s&uid=%s&uPass=%s&uuid=%s&lat=%s&lon=%s&adr=%s",
                APP_ID, Uri.encode(uid), Uri.encode(up), uuid, lat, lon, Uri.encode(adr));
        webView.postUrl(postUrl, postparam.getBytes());

        // Removing the listener here keeps further updates from posting the same page again.
        locationManager.removeUpdates(this);
        handlerThread.quit();

        progressBar.setVisibility(View.GONE);
    }

    /**
     * The remaining LocationListener callbacks are required by the interface and do nothing.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
