/*
 * Drives ChangePositionActivity and MapSearchActivity under Robolectric with a shadowed
 * LocationManager, and asserts what they draw on the GoogleMap: the shop marker, the 400 m circle,
 * the camera position, dialogs and results. Helpers build the launching intent with lat, lon and
 * name extras, plant location fixes and fetch the map from the R.id.map fragment. Every test
 * builds fresh activities and reads their state through shadows.
 */
package com.EvleNor.shopPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;

public class MapActivitiesTest extends ShopTestSupport {

    private static Intent shop(Class<?> screen) {
        // Builds the launch intent for either screen, carrying the shop's lat, lon and name extras
        // that assertShopShown later checks.
        return new Intent(context(), screen).putExtra("lat", 35.5).putExtra("lon", 139.25).putExtra("name", "ShopA");
    }

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamps the fix with the current elapsed-realtime clock so it carries a real time rather
        // than zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Expects the marker titled and placed at the shop, the camera centred on it, and exactly one
     * circle of radius 400 centred on the shop. The circle appears only when a last known fix
     * exists, as mapWithoutLastFixDrawsNoCircle shows.
     */
    private static void assertShopShown(GoogleMap map) {
        Marker marker = map.getMarkers().get(0);
        assertEquals("ShopA", marker.getTitle());
        assertEquals(35.5, marker.getPosition().latitude, 0);
        assertEquals(139.25, map.getCameraPosition().target.longitude, 0);
        assertEquals(1, map.getCircles().size());
        assertEquals(400, map.getCircles().get(0).getRadius(), 0);
        assertEquals(35.5, map.getCircles().get(0).getCenter().latitude, 0);
    }

    @Test
    public void changePositionReturnsCameraCentreOrCancels() throws Exception {
        // The last known GPS fix lies away from the shop, so a camera centred on 35.5/139.25 shows
        // that the screen centres on the shop, not on the device.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.0, 139.0));
        ChangePositionActivity activity = Robolectric.buildActivity(ChangePositionActivity.class, shop(ChangePositionActivity.class)).setup().get();
        GoogleMap map = map(activity);
        assertShopShown(map);

        // After the camera is moved, pressing select must return the camera centre, not the shop,
        // in templat and templon with RESULT_OK.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.75, 139.5)));
        activity.findViewById(R.id.select).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(35.75, shadowOf(activity).getResultIntent().getDoubleExtra("templat", 0), 0);
        assertEquals(139.5, shadowOf(activity).getResultIntent().getDoubleExtra("templon", 0), 0);

        // A second instance is built because the first one has already finished.
        ChangePositionActivity back = Robolectric.buildActivity(ChangePositionActivity.class, shop(ChangePositionActivity.class)).setup().get();
        back.findViewById(R.id.pageback).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void mapSearchShowsShopAndClosesOnInfoWindowOrBack() throws Exception {
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.0, 139.0));
        MapSearchActivity activity = Robolectric.buildActivity(MapSearchActivity.class, shop(MapSearchActivity.class)).setup().get();
        GoogleMap map = map(activity);
        assertShopShown(map);
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
        // With the providers left enabled, no location-off notice dialog is shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

        // Tapping the marker's info window closes the screen.
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
        assertTrue(activity.isFinishing());

        MapSearchActivity back = Robolectric.buildActivity(MapSearchActivity.class, shop(MapSearchActivity.class)).setup().get();
        back.findViewById(R.id.pageback).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void mapWithoutLastFixDrawsNoCircle() throws Exception {
        // No last known fix is planted here, so the marker is drawn but no circle is.
        MapSearchActivity activity = Robolectric.buildActivity(MapSearchActivity.class, shop(MapSearchActivity.class)).setup().get();
        assertEquals(0, map(activity).getCircles().size());
        assertEquals("ShopA", map(activity).getMarkers().get(0).getTitle());
    }

    private static void setLocationsEnabled(boolean enabled) {
        // Switches the GPS, network and passive providers together, so no provider is left to
        // report a fix.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            locations().setProviderEnabled(provider, enabled);
        }
    }

    @Test
    public void locationOffShowsNoticeAndMapIsSetUpOnceItIsOn() throws Exception {
        for (Class<? extends FragmentActivity> screen : Arrays.asList(MapSearchActivity.class, ChangePositionActivity.class)) {
            setLocationsEnabled(false);
            // With every provider off, setup must raise the notice dialog instead of failing.
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen, shop(screen)).setup();
            String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(notice, notice.startsWith("ご利用の端末は位置情報設定がオフになっています。"));

            setLocationsEnabled(true);
            // Pausing and resuming after the providers come back on runs the deferred map setup,
            // which the appearing shop marker confirms.
            controller.pause().resume();
            assertEquals("ShopA", map(controller.get()).getMarkers().get(0).getTitle());
        }
    }

    @Test
    public void myLocationButtonStartsFollowModeAndPanEndsIt() throws Exception {
        MapSearchActivity activity = Robolectric.buildActivity(MapSearchActivity.class, shop(MapSearchActivity.class)).setup().get();
        GoogleMap map = map(activity);

        // A fix that arrives before the my-location button is pressed must not move the camera off
        // the shop.
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.0, 135.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.5, map.getCameraPosition().target.latitude, 0);

        // The click handler returns true and recentres on the latest fix, 34.0, which starts
        // follow mode.
        assertTrue(map.getOnMyLocationButtonClickListener().onMyLocationButtonClick());
        assertEquals(34.0, map.getCameraPosition().target.latitude, 0);

        // Six seconds of main-looper time pass before the next fix, and the camera then follows it
        // to 34.5/135.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.5, 135.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(34.5, map.getCameraPosition().target.latitude, 0);
        assertEquals(135.5, map.getCameraPosition().target.longitude, 0);

        // A manual pan to 36.0/140.0 ends follow mode. The next fix moves the my-location point to
        // 33.0, but the camera stays where it was and the screen stays open.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(36.0, 140.0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 33.0, 134.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36.0, map.getCameraPosition().target.latitude, 0);
        assertEquals(33.0, map.getMyLocation().getLatitude(), 0);
        assertFalse(activity.isFinishing());
    }
}
