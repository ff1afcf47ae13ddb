/*
 * Checks three small shared helpers: the values Constants derives from the app id, the distance
 * formula in both map fragments, and the static cleanupView, which strips images from a whole view
 * tree.
 */
package com.EvleNor.shopPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class HelpersTest extends ShopTestSupport {

    @Test
    public void constantsUseAppId() {
        Constants constants = new Constants(context());
        assertEquals("1001", constants.getAppId());
        assertEquals(1001, constants.getNotificationId());
        assertEquals("https://app-server.example/forApp/Default.aspx", constants.getBaseUrl());
        // Each menu URL is expected to end with "/1001", the same app id that getAppId returns.
        for (String url : new String[] {constants.getSiteNameUrl(), constants.getMenu01Url(), constants.getMenu02Url(),
                constants.getMenu03Url(), constants.getMenu04Url(), constants.getMenu05Url()}) {
            assertTrue(url, url.endsWith("/1001"));
        }
        assertTrue(constants.getMenu09Url().endsWith("?salon=1001&type=2&device="));
    }

    @Test
    public void distanceIsInKilometres() {
        // One degree of longitude on the equator, and one degree of latitude at 139°E, both come
        // out at 111.32 within 0.01. That shows the result is in kilometres rather than metres or
        // degrees.
        assertEquals(111.32, new AutoLocateSupportMapFragment().calcDistanceByLatLng(0, 0, 0, 1), 0.01);
        assertEquals(111.32, new AutoLocateSupportChangeMapFragment().calcDistanceByLatLng(35, 139, 36, 139), 0.01);
    }

    @Test
    public void cleanupViewClearsDrawablesOfTree() {
        FrameLayout root = new FrameLayout(context());
        LinearLayout inner = new LinearLayout(context());
        ImageView image = new ImageView(context());
        ImageButton button = new ImageButton(context());
        image.setImageDrawable(new ColorDrawable(0xFF00796B));
        button.setImageDrawable(new ColorDrawable(0xFF2E7D32));
        inner.addView(image);
        root.addView(inner);
        root.addView(button);

        // The drawables sit one and two levels down, and ImageButton is an ImageView subclass, so
        // both nulls show that the walk recurses into nested groups.
        MapSearchActivity.cleanupView(root);
        assertNull(image.getDrawable());
        assertNull(button.getDrawable());

        // After one image is refilled, ChangePositionActivity.cleanupView must clear it in the
        // same way.
        image.setImageDrawable(new ColorDrawable(0xFF00796B));
        ChangePositionActivity.cleanupView(root);
        assertNull(image.getDrawable());
    }
}
