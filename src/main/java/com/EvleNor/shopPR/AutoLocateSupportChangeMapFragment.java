/*
 * Shows a map centred on a shop position read from static fields of ChangePositionActivity. It
 * adds a marker there and, when the device has a last known fix, a 400 m circle. The map's
 * my-location layer is fed from both the GPS provider and the fused location provider. Setup runs
 * on each resume until getMap returns a map, and setup errors go to the host activity through
 * FragmentCallbacks, which onAttach requires. onResume starts location updates and onPause stops
 * them. A shared mDoFollow flag, set by camera changes and the my-location button, decides whether
 * each accepted fix recentres the camera.
 */
package com.EvleNor.shopPR;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AutoLocateSupportChangeMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener,GoogleMap.OnMyLocationButtonClickListener {
	public static interface FragmentCallbacks {
		public void catchExceptionFromFragment(AutoLocateSupportMapFragmentException e);
	}
	/**
	 * Alpha 40 out of 255 keeps the circle's fill mostly transparent so the streets under it stay
	 * readable, while the stroke colour is fully opaque.
	 */
	private static final int COLOR_MARKER_CIRCLE_FILL = Color.argb(  40,  60,  98, 117 );
	private static final int COLOR_MARKER_CIRCLE_STROKE = Color.rgb(  55,  61, 243 );
	private final static int MARKER_CIRCLE_RADIUS_METER = 400;
	private GoogleMap.InfoWindowAdapter mInfoWindow;
	/**
	 * In milliseconds. It serves as the GPS minimum time and the fused interval, and minus 200 ms
	 * as the throttle window in LocationSourceImpl.onLocationChanged.
	 */
	private final static long UPDATE_DURATION = 5000;
	private final static int DISPLACEMENT_SHORTEST_METER = 10;


	private GoogleMap mMap = null;
	private LocationSourceImpl mLocationSource = null;
	/**
	 * When true, every fix accepted by LocationSourceImpl recentres the camera. onCameraChange and
	 * onMyLocationButtonClick switch it, and it starts false, so the camera only follows after one
	 * of them sets it.
	 */
	private boolean mDoFollow = false;
	/**
	 * These defaults are overwritten from ChangePositionActivity in setUpMapIfNeeded before the
	 * first camera move reads them.
	 */
	private double cameraTargetLat = 35.681382;
	private double cameraTargetLon = 139.766084;
	private float cameraZoom = 13.0f;
	private float cameraBearing = 0.0f;
	private float cameraTilt = 0.0f;
	private FragmentCallbacks mCallback;
	private CameraPosition.Builder mBuilder;
	private Circle mCurrentCircle;

	public AutoLocateSupportChangeMapFragment setInfoWindow(GoogleMap.InfoWindowAdapter infoWindow){
		mInfoWindow=infoWindow;
		return this;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		setHasOptionsMenu(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBuilder = null;
		// onPause runs before onDestroyView, so stop() has already removed both update requests by
		// the time free() drops the listeners.
		if (mLocationSource != null) {
			mLocationSource.free();
			mLocationSource = null;
		}
		mMap = null;
	}
	@Override
	public void onResume() {
		super.onResume();
		onActivated();
	}
	@Override
	public void onPause() {
		onInactivated();
		super.onPause();
	}
/**
 * Does its work only while the map object is not yet obtained. Called from {@link #onActivated()}.
 * Initialize map object and set Google Maps options detail.
 * @throws AutoLocateSupportMapFragmentException if no location manager or no enabled location provider is available
 */
	private void setUpMapIfNeeded() throws AutoLocateSupportMapFragmentException {
// Do a null check to confirm that we have not already instantiated the map.
		if (null == mMap) {
// Try to obtain the map from the SupportMapFragment.
			mMap = getMap();
// Check if we were successful in obtaining the map.
			if (null != mMap) {
				// The source is created before the provider checks, so a throw below leaves a live
				// source that onActivated still starts.
				mLocationSource = new LocationSourceImpl();
				LocationManager mgr = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
				if (null == mgr) {
					throw new AutoLocateSupportMapFragmentException("Failed to instantiate Location Manager.", "ご利用の端末から現在地を検出することができませんでした。\n位置情報機能の有効な端末でご利用ください。");
				}
				// With enabledOnly set to true this returns null when every provider is switched
				// off, which is reported as a settings problem rather than a missing service. The
				// provider name itself is not used afterwards.
				String provider = mgr.getBestProvider(new Criteria(), true);
				if (null == provider) {
					throw new AutoLocateSupportMapFragmentException("Failed to get Location Provider.", "ご利用の端末は位置情報設定がオフになっています。\n次のように設定すると、正確に現在地を検出できるようになります:\n\n● 位置情報の設定でGPSとワイヤレスネットワークをオンにする\n\n● Wi-Fiをオンにする");
				}
				cameraTargetLat=ChangePositionActivity.latitude;
				cameraTargetLon=ChangePositionActivity.longitude;
				
				// GPS is tried first and the passive provider second. The fix only decides whether
				// the circle is drawn; the circle's centre is the shop position, not the fix.
				Location loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (null == loc) {
					loc = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
				if (null != loc) {
					// Any circle left from an earlier setup is removed so that two circles never
					// stack on the map.
					if (null != mCurrentCircle) {
						mCurrentCircle.remove();
					}
					mCurrentCircle = mMap.addCircle(new CircleOptions()
					.fillColor(COLOR_MARKER_CIRCLE_FILL)
					.strokeColor(COLOR_MARKER_CIRCLE_STROKE)
					.strokeWidth(2.0f)
					.center(new LatLng(cameraTargetLat, cameraTargetLon))
					.radius(MARKER_CIRCLE_RADIUS_METER));
				}
				LatLng pos = new LatLng(ChangePositionActivity.latitude, ChangePositionActivity.longitude);
				mMap.addMarker(new MarkerOptions().position(pos).title(ChangePositionActivity.shopname));
				if(mInfoWindow!=null){
					mMap.setInfoWindowAdapter(mInfoWindow);
				}
// Set up the map.
				mBuilder = new CameraPosition.Builder().bearing(cameraBearing).tilt(cameraTilt).zoom(cameraZoom)
				.target(new LatLng(cameraTargetLat, cameraTargetLon));
				// Uses moveCamera rather than animateCamera, so the first frame is already at zoom
				// 13 on the shop, with no animation from the map's default view.
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mBuilder.build()));
				UiSettings uiSettings = mMap.getUiSettings();
				uiSettings.setCompassEnabled(true);
				uiSettings.setZoomControlsEnabled(true);
				uiSettings.setMyLocationButtonEnabled(true);
				// The source must be set before my-location is enabled, so the blue dot comes from
				// LocationSourceImpl rather than the map's built-in provider.
				mMap.setLocationSource(mLocationSource);
				mMap.setMyLocationEnabled(true);
				mMap.setOnMyLocationButtonClickListener(this);
				mMap.setOnCameraChangeListener(this);
				
			}
		}
	}
/**
 * This will be executed each time this fragment becomes active.
 */
	private void onActivated() {
		try {
			setUpMapIfNeeded();
		} catch (AutoLocateSupportMapFragmentException e) {
			// mCallback is set in onAttach. If setup fails after mLocationSource was created,
			// start() below still runs. mMap is cleared so the next resume repeats setup.
			mMap = null;
			// mCallback is never null here because onAttach throws unless the activity implements
			// FragmentCallbacks.
			mCallback.catchExceptionFromFragment(e);
		}
		if (mLocationSource != null) {
			mLocationSource.start();
		}
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}
	}
/**
 * This will be executed when this fragment becomes inactive.
 */
	private void onInactivated() {
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		if (mLocationSource != null) {
			mLocationSource.stop();
		}
	}
/**
 * Camera position listener interface.
 * Detect user's swipe of the map
 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (mMap != null) {
			Location myloc = mMap.getMyLocation();
			if (null != myloc) {
				double deltalat = Math.abs(myloc.getLatitude() - position.target.latitude);
				double deltalon = Math.abs(myloc.getLongitude() - position.target.longitude);
				// The threshold is in degrees. For example, a target 0.00001° of latitude away
				// from the fix exceeds 0.000005, so following stops. A camera centred within that
				// distance by follow animations sets it back to true.
				if (deltalat > 0.000005 || deltalon > 0.000005) {
// User moved the map
					mDoFollow = false;
				} else {
					mDoFollow = true;
				}
			}
		}
	}
/**
 * Detect user's push of the my-location button
 */
	@Override
	public boolean onMyLocationButtonClick() {
		if (mMap != null) {
			// Stopping a running follow animation first keeps it from fighting the new animation
			// to the user's position.
			mMap.stopAnimation();
			Location myloc = mMap.getMyLocation();
			if (null != myloc) {
// Center camera on the user's location
				mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myloc.getLatitude(), myloc.getLongitude())));
			}
			mDoFollow = true;
		}
		// Returning true consumes the click, so the map's default centring does not run on top of
		// the animation above.
		return true;
	}
	/**
	 * Uses the spherical law of cosines on a sphere of equator radius 6378.137 km, so the result
	 * is in kilometres. For identical points the sum is cos²θ+sin²θ = 1 and acos gives 0. Math.min
	 * caps rounding that would push the value above 1 and make acos return NaN.
	 */
	public double calcDistanceByLatLng(double lat1, double lng1, double lat2, double lng2) {
		double equatorRadius = 6378.137;
		double theta1 = Math.PI * lat1 / 180;
		double theta2 = Math.PI * lat2 / 180;
		double theta3 = Math.PI * lng2 / 180 - Math.PI * lng1 / 180;
		return equatorRadius * Math.acos(Math.min(1.0, Math.cos(theta1) * Math.cos(theta2) * Math.cos(theta3) + Math.sin(theta1) * Math.sin(theta2)));
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting at attach time makes a host without FragmentCallbacks fail at once, instead
			// of failing later when setup reports an error.
			mCallback = (FragmentCallbacks)activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException("activity should implement FragmentCallbacks", e);
		}
	}
/**
 * Custom LocationSource implementation class. Keep updating user's location at specific time span and
 * provide location data to the map object.
 * Sources of user location data are both GPS (LocationManager) and the fused location provider
 * of Google Play services.
 */
	private class LocationSourceImpl implements LocationSource,LocationListener,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		/**
		 * mLastLocMsec is the wall-clock time of the last fix passed on, shared by GPS and fused
		 * callbacks. mSourceListener is the map's listener, non-null only between activate and
		 * deactivate.
		 */
		private FusedLocationProviderApi fusedLocationProviderApi =LocationServices.FusedLocationApi;
		private LocationManager mLocMgr = null;
		private GoogleApiClient mLocClient = null;
		private boolean mReconnect = false;
		private long mLastLocMsec = 0;
		private LocationSource.OnLocationChangedListener mSourceListener = null;
		/**
		 * Adapts platform GPS callbacks into the same onLocationChanged used by the fused
		 * provider, so both go through one throttle.
		 */
		private android.location.LocationListener mGpsListener = new android.location.LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				LocationSourceImpl.this.onLocationChanged(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		LocationSourceImpl() {
			// Only builds the client; connecting waits for start(), and the fused request is made
			// in onConnected.
			mLocClient = new GoogleApiClient.Builder(getActivity())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			mLocMgr = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		}
		void start() {
			// Minimum time 5,000 ms and minimum distance 10 m between GPS updates, as in the fused
			// request in onConnected.
			mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_DURATION, DISPLACEMENT_SHORTEST_METER, mGpsListener);
			// Calling connect while already connected or connecting is avoided, since start runs
			// on every resume.
			if (!mLocClient.isConnected() && !mLocClient.isConnecting()) {
				mReconnect = false;
				mLocClient.connect();
			}
		}
		void stop() {
			mReconnect = false;
			mLocClient.disconnect();
			// Errors from removing GPS updates are swallowed so that stop can run without a prior
			// start.
			try {
				mLocMgr.removeUpdates(mGpsListener);
			} catch (IllegalArgumentException e) {
			}
		}
		@Override
		public void activate(OnLocationChangedListener listener) {
			mSourceListener = listener;
		}
		@Override
		public void deactivate() {
			mSourceListener = null;
		}
		
		@Override
		public void onConnected(Bundle bundle) {
			mReconnect = true;
			LocationRequest req = LocationRequest.create();
			req.setFastestInterval(UPDATE_DURATION);
			req.setInterval(UPDATE_DURATION);
			req.setSmallestDisplacement(DISPLACEMENT_SHORTEST_METER);
			req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			
			fusedLocationProviderApi.requestLocationUpdates(mLocClient,req, this);
		}
		@Override
		public void onConnectionSuspended(int cause) {
		}
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}
		
		@Override
		public void onLocationChanged(Location loc) {
			boolean gps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
			long curMsec = System.currentTimeMillis();
			// GPS fixes always pass, while other fixes need 4800 ms since the last one passed. For
			// example, with the last fix at 10000 ms, a fused fix at 14700 is dropped (4700 <
			// 4800), and one at 14800 passes. GPS fixes reset the window too.
			if (gps || curMsec - mLastLocMsec >= (UPDATE_DURATION - 200)) {
				mLastLocMsec = curMsec;
				if (null != mSourceListener) {
					mSourceListener.onLocationChanged(loc);
				}
				// Camera following runs even when the map has deactivated the source, as long as
				// mMap is set and following is on.
				if (null != mMap && mDoFollow) {
// Center camera to user's current location
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
				}
			}
			
		}
		public void free() {
			// Drops references to the map's listener and the GPS adapter. Call it only after
			// stop(), since removeUpdates needs the original listener.
			mSourceListener = null;
			mGpsListener = null;
		}
	}
}
