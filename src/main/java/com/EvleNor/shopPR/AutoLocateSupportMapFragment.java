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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map fragment that feeds its own location source to the map, shows the shop marker and circle,
 * and keeps the camera on the user while follow mode is on. The hosting activity must implement
 * FragmentCallbacks, or onAttach throws.
 */
public class AutoLocateSupportMapFragment extends SupportMapFragment
		implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener {
	
    /**
     * 地図更新間隔
     */
    private static final long UPDATE_DURATION = 1000L * 5L;		// 5 seconds
    
    /**
     * 地図更新距離 
     */
    private static final int DISPLACEMENT_SHORTEST_METER = 10;	// 10 meters

    /**
     * 現在地のマーカーとともに表示される円の半径(メートル)
     */
    private static final int MARKER_CIRCLE_RADIUS_METER = 400;
    
    /**
     * 現在地のマーカーとともに表示される透明の円の背景塗りつぶし色 
     */
    private static final int COLOR_MARKER_CIRCLE_FILL = Color.argb(40, 60, 98, 117);
    
    /**
     * 現在地のマーカーとともに表示される透明の円のストローク色
     */
    private static final int COLOR_MARKER_CIRCLE_STROKE = Color.rgb(55, 61, 243);
	
    /**
     * Delegate that must be implemented by the activity that uses this fragment
     *
     */
    public interface FragmentCallbacks {
    	/**
    	 * Pass exception occurred in Map Fragment to the activity
    	 * 
    	 * @param e exception information
    	 */
    	void catchExceptionFromFragment(AutoLocateSupportMapFragmentException e);
    }
    
    /**
     * GPSとGoogle Play Servicesから現在地を提供するLocationSourceの実装
     */
    private class LocationSourceImpl
    	implements LocationSource, LocationListener,
    		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
    {
    	/**
    	 * Fused location API of Google Play Services
    	 */
    	private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
    	
    	/**
    	 * The location manager to obtain GPS location from the terminal.
    	 */
    	private LocationManager mLocMgr = null;
    	
    	/**
    	 * The client to obtain location from Google Play Services API.
    	 */
    	private GoogleApiClient mLocClient = null;
    	/**
    	 * Set true once the Play Services client connects; start() and stop() reset it to false.
    	 */
    	private boolean mReconnect = false;
    	/**
    	 * Wall-clock time of the last fix passed on, used to throttle fixes that are not from GPS.
    	 */
    	private long mLastLocMsec = 0L;
    	
    	/**
    	 * Listener enable to change current location marker's position
    	 */
		private LocationSource.OnLocationChangedListener mSourceListener = null;
		
		/**
		 * Listener for GPS location reporting
		 */
	    private android.location.LocationListener mGpsListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// GPS fixes take the same path as fused fixes, so throttling and camera follow
				// apply to both.
				LocationSourceImpl.this.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
	    };
    	
		/**
		 * Calls getActivity(), so construct only while the fragment is attached.
		 */
		LocationSourceImpl() {
			mLocClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
			mLocMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		}
		
		void start() {
			// GPS reports at most every 5 s and only after 10 m of movement, as the fused provider
			// does.
			mLocMgr.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, UPDATE_DURATION, DISPLACEMENT_SHORTEST_METER, mGpsListener);
			
			// Connects only when idle, so repeated resumes never restart a live or pending
			// connection.
			if (!mLocClient.isConnected() && !mLocClient.isConnecting()) {
				mReconnect = false;
				mLocClient.connect();
			}
		}
		
		void stop() {
			mReconnect = false;
			mLocClient.disconnect();
			try {
				// An IllegalArgumentException here is ignored, so stop() always completes after
				// the client is disconnected.
				mLocMgr.removeUpdates(mGpsListener);
			} catch (IllegalArgumentException e) {
			}
		}
		
		@Override
		public void activate(LocationSource.OnLocationChangedListener listener) {
			// The map passes in its listener here; fixes reach the blue dot only while it is set.
			mSourceListener = listener;
		}

		@Override
		public void deactivate() {
			mSourceListener = null;
		}

		@Override
		public void onConnected(Bundle bundle) {
			mReconnect = true;
			// Fused request: at most one fix per 5 s, only after 10 m of movement, at high
			// accuracy.
			LocationRequest req = LocationRequest.create();
			req.setFastestInterval(UPDATE_DURATION);
			req.setInterval(UPDATE_DURATION);
			req.setSmallestDisplacement(DISPLACEMENT_SHORTEST_METER);
			req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			fusedLocationProviderApi.requestLocationUpdates(mLocClient, req, this);
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// Failures are ignored; no fused fixes arrive until start() connects again.
			return;
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Suspensions are ignored as well.
			return;
		}

		@Override
		public void onLocationChanged(Location loc) {
			// GPS fixes are never throttled. Other fixes are dropped within 4800 ms (5000 minus
			// 200 ms of slack) of the last accepted fix. Example: with a fix accepted at t=0, a
			// fused fix at t=4900 passes and one at t=4700 is dropped.
			final boolean gps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
			final long curMsec = System.currentTimeMillis();
			if (!gps) {
				if (curMsec - mLastLocMsec < UPDATE_DURATION - 200L) {
					return;
				}
			}

			// Every accepted fix, GPS included, restarts the throttle window.
			mLastLocMsec = curMsec;

			if (mSourceListener != null) {
				mSourceListener.onLocationChanged(loc);
			}

			if (mMap != null) {
				// The camera follows only in follow mode; onCameraChange turns it off once the
				// user pans away.
				if (AutoLocateSupportMapFragment.this.mDoFollow) {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(
							new LatLng(loc.getLatitude(), loc.getLongitude())));
				}
			}
		}
		
		/**
		 * Drops listener references when the view is torn down; the Play Services client is not
		 * touched here.
		 */
		public void free() {
			mSourceListener = null;
			mGpsListener = null;
		}
    }

    /*
     * Overridable Fields
     */
	private GoogleMap.InfoWindowAdapter mInfoWindow;
	/**
	 * Returns this for chaining. The adapter is applied only during first map setup, so set it
	 * before that.
	 */
	public AutoLocateSupportMapFragment setInfoWindow(GoogleMap.InfoWindowAdapter iw) {
		mInfoWindow = iw;
		return this;
	}
	
    /*
     * Private Fields
     */
	private FragmentCallbacks mCallback;
	
	/**
	 * Null until getMap() succeeds and setup completes, and again after onDestroyView;
	 * setUpMapIfNeeded keeps retrying while it is null.
	 */
	private GoogleMap mMap = null;
	private LocationSourceImpl mLocationSource = null;
	private boolean mDoFollow = false;
	
	private Circle  mCurrentCircle;
	
    /*
     * Default camera settings
     */
	private double cameraTargetLat = 35.681382;
	/**
	 * Initial camera target; replaced by MapSearchActivity's coordinates once an enabled provider
	 * is found.
	 */
	private double cameraTargetLon = 139.766084;
	private float cameraZoom = 13f;
	private float cameraBearing = 0;
	private float cameraTilt = 0;

    /*
     * Private Fields used temporarily
     */
	private CameraPosition.Builder mBuilder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The map and location source belong to the view, so a new view runs setup again.
		mBuilder = null;
		if (mLocationSource != null) {
			mLocationSource.free();
			mLocationSource = null;
		}
		mMap  = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Setup and location updates run on every resume and stop on pause, so no fixes are
		// requested in the background.
		onActivated();
	}
	
	@Override
	public void onPause() {
		onInactivated();
		super.onPause();
	}

	/**
	 * Runs only while mMap is null. If getMap() returns null, nothing changes and the next resume
	 * retries. When it throws, onActivated clears mMap, so the next resume repeats setup.
	 */
	private void setUpMapIfNeeded() throws AutoLocateSupportMapFragmentException {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			mMap = getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				/* customize the map. */
				mLocationSource = new LocationSourceImpl();
				
				// Obtain the current location.
				LocationManager mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				if (mgr != null) {
                	// Passing true makes getBestProvider return null when every provider is off.
                	String provider = mgr.getBestProvider(new Criteria(), true);
                	if (provider != null) {
                		// Camera and circle centre on the shop position from MapSearchActivity,
                		// not on the device.
                		cameraTargetLat = MapSearchActivity.latitude;
            			cameraTargetLon = MapSearchActivity.longitude;
                		
                		// Obtain last-known location
                		Location loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                		// Falls back to the passive provider. The circle is drawn only if some
                		// last-known fix exists, yet it is centred on the target.
                		if (loc == null) {
                			loc = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                		}
                		
                		if (loc != null) {
                			// Removes any earlier circle so that at most one is shown.
                			if (mCurrentCircle != null) {
                				mCurrentCircle.remove();
                			}
                			
                			// create the circle around the target position
                			mCurrentCircle = mMap.addCircle(new CircleOptions()
                				.fillColor(COLOR_MARKER_CIRCLE_FILL)
                				.strokeColor(COLOR_MARKER_CIRCLE_STROKE)
                				.strokeWidth(2)
                				.center(new LatLng(cameraTargetLat, cameraTargetLon))
                				.radius(MARKER_CIRCLE_RADIUS_METER));
                		}
                	} else {
                		throw new AutoLocateSupportMapFragmentException(
                				"Failed to get Location Provider.",
                				"ご利用の端末は位置情報設定がオフになっています。\n"
                						+ "次のように設定すると、正確に現在地を検出できるようになります:\n\n"
                						+ "● 位置情報の設定でGPSとワイヤレスネットワークをオンにする\n\n"
                						+ "● Wi-Fiをオンにする");
                	}
				} else {
					throw new AutoLocateSupportMapFragmentException(
							"Failed to instantiate Location Manager.",
							"ご利用の端末から現在地を検出することができませんでした。\n"
									+ "位置情報機能の有効な端末でご利用ください。");
				}
				
				/* show the target marker */
    			LatLng pos = new LatLng(MapSearchActivity.latitude, MapSearchActivity.longitude);
    			mMap.addMarker(new MarkerOptions().position(pos).title(MapSearchActivity.shopname));
				if (mInfoWindow != null) {
					mMap.setInfoWindowAdapter(mInfoWindow);
				}
				/* initial camera position */
				mBuilder = new CameraPosition.Builder()
					.bearing(cameraBearing)
					.tilt(cameraTilt)
					.zoom(cameraZoom)
					.target(new LatLng(cameraTargetLat, cameraTargetLon));
				
				// Jumps to the start position without animation.
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mBuilder.build()));
				mMap.getUiSettings().setCompassEnabled(true);
				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				
				// set the location source using GPS and Google Play Services
    			mMap.setLocationSource(mLocationSource);
    			// Turning on the my-location layer makes the map activate mLocationSource.
    			mMap.setMyLocationEnabled(true);
				
				/* event listener */
				mMap.setOnMyLocationButtonClickListener(this); // Google's own button
				// Any camera move re-evaluates follow mode.
				mMap.setOnCameraChangeListener(this); // for follow mode release
			}
		}
	}
	
	private void onActivated() {
        try {
            setUpMapIfNeeded();
        } catch (AutoLocateSupportMapFragmentException e) {
        	// The error goes to the activity, and location updates below still start.
        	mMap = null;
        	mCallback.catchExceptionFromFragment(e);
        }
        if (mLocationSource != null) {
        	mLocationSource.start();
        }
        if (mMap != null) {
        	mMap.setMyLocationEnabled(true);
        }
	}
	
	private void onInactivated() {
		// Turns off the my-location layer before the sources stop.
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		if (mLocationSource != null) {
			mLocationSource.stop();
		}
	}
	
    /****************************
     * Event Listener Callbacks *
     ****************************/
	
	@Override
	public void onCameraChange(CameraPosition position) {
		if (mMap != null) {
			Location myloc = mMap.getMyLocation();
			if (myloc != null) {
				final double deltalat = Math.abs(myloc.getLatitude() - position.target.latitude);
				final double deltalon = Math.abs(myloc.getLongitude() - position.target.longitude);
				// Follow mode stays on only while the camera target is within 5e-6 degrees of the
				// fix on both axes. That is about 0.56 m of latitude (1e-5 degrees is about 1.11
				// m).
				mDoFollow = (deltalat <= 1e-05 * 0.5) && (deltalon <= 1e-05 * 0.5);
			}
		}
	}
	
	@Override
	public boolean onMyLocationButtonClick() {
		if (mMap != null) {
			// Stops any running animation so the centring below is not overridden.
			mMap.stopAnimation();
			
			/* move current position to the center */
			Location myloc = mMap.getMyLocation();
			if (myloc != null) {
				mMap.animateCamera(CameraUpdateFactory.newLatLng(
						new LatLng(myloc.getLatitude(), myloc.getLongitude())));
			}
			
			/* follow mode */
			mDoFollow = true;
		}
		// Returning true consumes the click, so the map's built-in centring does not run as well.
		return true;
	}
	
	/**
	 * Spherical law of cosines with an equatorial radius of 6378.137 km; inputs are in degrees and
	 * the result is in kilometres. Example: two equator points 1 degree of longitude apart give
	 * 6378.137 × π/180 ≈ 111.32 km.
	 */
	public double calcDistanceByLatLng(double lat1, double lng1, double lat2, double lng2) {
	    double radLat1 = Math.PI * lat1 / 180.0;
	    double radLat2 = Math.PI * lat2 / 180.0;
	    double radLng1 = Math.PI * lng1 / 180.0;
	    double radLng2 = Math.PI * lng2 / 180.0;
	    double diffLng = radLng2 - radLng1;
	    double r = 6378.137; // 赤道半径
	    return r * Math.acos(Math.min(1.0, Math.sin(radLat1) * Math.sin(radLat2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(diffLng)));
	}
	
    /***************************************
     * Overriding methods to setup fragment 
     ***************************************/
	
    /**
     * Makes sure that the container activity has implemented
     * the callback interface. If not, it throws an exception
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            // Fails at attach time, so mCallback is never a wrong type later.
            throw new IllegalStateException("activity should implement FragmentCallbacks", e);
        }
    }
}
