/*
 * Lets the user pick a map position. onCreate copies the lat, lon and name extras into static
 * fields, wires the page-back and select images, fetches the map from the fragment and attaches
 * marker and info-window listeners. Select returns the current camera centre as templat and
 * templon with RESULT_OK, page-back returns RESULT_CANCELED, and both finish the activity.
 * Exceptions the fragment reports through catchExceptionFromFragment are kept and shown as a
 * notice dialog whose OK button finishes the activity; any other setup failure shows a generic
 * error dialog.
 */
package com.EvleNor.shopPR;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class ChangePositionActivity extends FragmentActivity
			implements AutoLocateSupportChangeMapFragment.FragmentCallbacks, View.OnClickListener{
	
	/**
	 * Static, so each onCreate overwrites them; they fall back to 0.0 when the intent lacks the
	 * extra.
	 */
	public static double latitude =0.0d;
	public static double longitude =0.0d;
	
	/**
	 * Null when the intent carries no name extra.
	 */
	public static String shopname;
	
	/*
	 * Private Fields to control Google Maps 
	 */
	private AutoLocateSupportChangeMapFragment mFragment;
	private GoogleMap mMap;
	private GoogleMap.OnMarkerClickListener mMarkerListener;
	private GoogleMap.OnInfoWindowClickListener mInfoWindowListener;
	/**
	 * Holds the last exception the fragment reported; throwMapExceptionIfExists reads it from
	 * here.
	 */
	private Exception mCurrentException = null;
	
	private ImageView pageback,select;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("lat",  0);
		longitude = intent.getDoubleExtra("lon", 0);
		shopname = intent.getStringExtra("name");
        
        try {
    	    setContentView(R.layout.change_position);
    	    
    	    pageback = (ImageView)findViewById(R.id.pageback);
    	    select = (ImageView)findViewById(R.id.select);
    	    
    	    pageback.setOnClickListener(this);
    	    select.setOnClickListener(this);
    	    
    	    // Get a handle to the fragment
    	    mFragment = (AutoLocateSupportChangeMapFragment)
    	    		getSupportFragmentManager().findFragmentById(R.id.map);
    	    // Shows the notice dialog if the fragment already reported a setup failure; the
    	    // exception is caught inside, so the code below still runs.
    	    throwMapExceptionIfExists();
	
    	    // Get default Google Maps
    	    mMap = mFragment.getMap();
    	    
    	    // events
    	    mMarkerListener = new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					marker.getTitle();
					// Returning false keeps the map's default marker-click handling.
					return false;
				}
    	    };
    	    mMap.setOnMarkerClickListener(mMarkerListener);
    	    mInfoWindowListener = new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// No setResult is called here, so the caller sees the default RESULT_CANCELED.
					finish();
				}
    	    };
    	    mMap.setOnInfoWindowClickListener(mInfoWindowListener);
    	    
        } catch (Exception e) {
        	// Any exception from inflating the layout through attaching listeners ends here, in a
        	// non-cancelable dialog whose only button finishes the activity.
        	Log.e(getClass().getName(), "Loading Map Exception: " + e.getMessage());
        	
        	AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        	alertDlg.setCancelable(false);
        	alertDlg.setTitle("エラー");
        	alertDlg.setMessage("地図の起動に失敗しました。しばらくしてからもう一度お試しください。");
        	alertDlg.setPositiveButton(
        			"OK",
        			new DialogInterface.OnClickListener() {
        		        @Override
        		        public void onClick(DialogInterface dialog, int which) {
        		        	finish();
        		        }
        			});
        	alertDlg.create().show();
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Listeners are detached before the references are dropped, so the map keeps no callbacks
    	// into the destroyed activity.
    	if (mMap != null) {
	    	mMap.setOnMarkerClickListener(null);
	    	mMap.setOnInfoWindowClickListener(null);
    	}
    	mMarkerListener = null;
    	mInfoWindowListener = null;
    	mFragment = null;
    }
    
    /**
     * Release unused View Object
     * @param view
     */
    public static final void cleanupView(View view) {
    	// ImageButton is tested before ImageView because it is a subclass of it; both branches
    	// just drop the drawable.
    	if (view instanceof ImageButton) {
    		ImageButton ib = (ImageButton) view;
    		ib.setImageDrawable(null);
    	} else if (view instanceof ImageView) {
    		ImageView iv = (ImageView) view;
    		iv.setImageDrawable(null);
    	} else if (view instanceof SeekBar) {
    		SeekBar sb = (SeekBar) view;
    		sb.setProgressDrawable(null);
    		sb.setThumb(null);
    	}
    	
    	// Recurses through every child, so calling this on a root clears the drawables of the
    	// whole subtree.
    	if (view instanceof ViewGroup) {
    		ViewGroup vg = (ViewGroup) view;
    		final int size = vg.getChildCount();
    		for (int i = 0; i < size; ++i) {
    			cleanupView(vg.getChildAt(i));
    		}
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    public void throwMapExceptionIfExists() {
    	try {
			// Throws the stored exception only to catch it at once, so the alert runs for
			// AutoLocateSupportMapFragmentException alone; other types are ignored and nothing
			// reaches the caller.
			if (mCurrentException != null && mCurrentException instanceof AutoLocateSupportMapFragmentException) {
				throw (AutoLocateSupportMapFragmentException) mCurrentException;
			}
		} catch (AutoLocateSupportMapFragmentException e) {
			Log.e(getClass().getName(), "Initialize Map Exception: " + e.getMessage());
			
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle("お知らせ");
			// Shows the user-facing text given as the constructor's second argument, not the log
			// message.
			alertDlg.setMessage(e.getMessageNotified());
			alertDlg.setPositiveButton(
	    			"OK",
	    			new DialogInterface.OnClickListener() {
	    		        @Override
	    		        public void onClick(DialogInterface dialog, int which) {
	    		        	finish();
	    		        }
	    			});
	    	alertDlg.create().show();
		}
    }

	@Override
	public void catchExceptionFromFragment(AutoLocateSupportMapFragmentException e) {
		// Stored first because throwMapExceptionIfExists reads the exception from the field, not
		// from a parameter.
		mCurrentException = e;
		throwMapExceptionIfExists();
	}

	@Override
	public void onClick(View v) {
		if (v == select) {
			// setAlpha here takes 0 to 255, so 128 dims the tapped image to about half opacity.
			select.setAlpha(128);
			// The camera target is the centre of the visible map, which is the position handed
			// back to the caller.
			CameraPosition cameraPos = mMap.getCameraPosition();
			Intent data = new Intent();
			data.putExtra("templat", cameraPos.target.latitude);
			data.putExtra("templon", cameraPos.target.longitude);
			setResult(RESULT_OK, data);
			finish();
		}
		if (v == pageback) {
			pageback.setAlpha(128);
			CameraPosition cameraPos = mMap.getCameraPosition();
			Intent data = new Intent();
			// The result Intent is empty, so the caller gets no coordinates on cancel.
			setResult(RESULT_CANCELED, data);
			finish();
		}
	}

}
