/*
 * Launches the app through its own launcher intent, then prints a plain-text screen: the app name
 * as a heading, each string that posts() reports as sent to the WebView, and one line per drawer
 * row, with the badge count in brackets only when the badge is visible.
 */
package com.EvleNor.shopPR;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: launches the app under Robolectric the way Android's launcher does,
 * lets the launch finish against the app server replacement, and prints what the screen holds.
 */
public class StartApp extends ShopTestSupport {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage gives null when the package declares no main launcher
        // activity.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        WebviewActivity activity = launch(launcher);

        StringBuilder screen = new StringBuilder("\n== " + activity.getString(R.string.app_name) + " ==\n");
        for (String post : posts()) {
            screen.append("WebView posted: ").append(post).append('\n');
        }
        screen.append("Drawer:\n");
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so rows print even
            // if the drawer has not laid them out.
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView badge = (TextView) row.findViewById(R.id.item_bcount);
            screen.append("  ").append(((TextView) row.findViewById(R.id.item_text)).getText());
            if (badge.getVisibility() == View.VISIBLE) {
                screen.append(" [").append(badge.getText()).append(']');
            }
            screen.append('\n');
        }
        System.out.println(screen);
    }
}
