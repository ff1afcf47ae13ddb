/*
 * Shows a map from AutoLocateSupportMapFragment after copying the latitude, longitude and name
 * from the launching intent into static fields. Errors that the fragment reports through
 * catchExceptionFromFragment are stored and shown in a notice dialog whose OK button closes the
 * activity. Any exception during layout or map setup shows a fixed error dialog that also closes
 * it. Tapping an info window or the back image finishes the activity, and onDestroy detaches the
 * map listeners. cleanupView is a standalone static helper that strips drawables from a view tree.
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
import com.google.android.gms.maps.model.Marker;

public class MapSearchActivity extends FragmentActivity implements AutoLocateSupportMapFragment.FragmentCallbacks, View.OnClickListener{

	
	private AutoLocateSupportMapFragment mFragment;
	private GoogleMap.OnMarkerClickListener mMarkerListener;
	
	private GoogleMap.OnInfoWindowClickListener mInfoWindowListener;
	
	private GoogleMap mMap;
	
	private Exception mCurrentException = null;
	
	private ImageView pageback;
	
	/**
	 * These are static, so the values are shared across instances and overwritten by each
	 * onCreate; missing extras leave 0.0 and a null name.
	 */
	public static double latitude = 0.000000;
	public static double longitude = 0.000000;
	public static String shopname;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("lat", 0.000000);
        longitude = intent.getDoubleExtra("lon", 0.000000);
        shopname = intent.getStringExtra("name");
        
        try{
            setContentView(R.layout.map_search);
            
            pageback = (ImageView) findViewById(R.id.pageback);
            pageback.setOnClickListener(this);

        	mFragment = (AutoLocateSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            // Make sure that there is no exception occurred.
            // Or there will be a runtime error occurred
            throwMapExceptionIfExists();
            
            // Any exception from here on, including one caused by a null map, lands in the catch
            // below.
            mMap = mFragment.getMap();

            // Configuring Marker Listener Listener
            mMarkerListener = new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.getTitle();
                    // Returning false lets the map's default marker-click behaviour run.
                    return false;
                }
            };
            
            // Configuring Map
            mMap.setOnMarkerClickListener(mMarkerListener);
            
            // Configuring Map InfoWindow Listener
            mInfoWindowListener = new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    finish();
                }
            };
            mMap.setOnInfoWindowClickListener(mInfoWindowListener);
            
        } catch (Exception e) {
            Log.e(getClass().getName(), "Loading Map Exception: " + e.getMessage());

            // Alert dialog is shown to users.
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so OK, which finishes the activity, is the only way
            // out.
            alertDlg.setCancelable(false);
            alertDlg.setTitle("エラー");
            alertDlg.setMessage("地図の起動に失敗しました。しばらくしてからもう一度お試しください。");
            alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
        // mMap stays null when setup failed before getMap, so the listeners are detached only if
        // it was obtained.
        if(mMap != null) {
            mMap.setOnMarkerClickListener(null);
            mMap.setOnInfoWindowClickListener(null);
        }
        mMarkerListener = null;
        mInfoWindowListener = null;
        mFragment = null;
    }

    /***
     * Clears the drawables of the view and of all its children.
     */
	public static final void cleanupView(View view) {
        // ImageButton is tested before ImageView because it is a subclass; both branches clear the
        // image drawable.
        if(view instanceof ImageButton) {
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
        // This check is separate from the chain above, so any view group's children are cleaned
        // recursively whatever its own type.
        if (view instanceof ViewGroup){
            ViewGroup vg=(ViewGroup)view;
            int size = vg.getChildCount();
            for (int i=0; i<size; i++){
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
            if(mCurrentException != null) {
                // Only an AutoLocateSupportMapFragmentException stored in mCurrentException leads
                // to the dialog; a null field does nothing.
                if(mCurrentException instanceof AutoLocateSupportMapFragmentException) {
                    throw (AutoLocateSupportMapFragmentException) mCurrentException;
                }
            }
        } catch (AutoLocateSupportMapFragmentException e) {
            Log.e(getClass().getName(), "Initialize Map Exception: " + e.getMessage());

            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
            alertDlg.setTitle("お知らせ");
            alertDlg.setMessage(e.getMessageNotified());
            alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
		// The error is stored so the check in onCreate also sees an error the fragment reported
		// before that point.
		mCurrentException = e;
        throwMapExceptionIfExists();
	}
	
	@Override
    public void onClick(View v) {
        if(v == pageback) {
        	// ImageView.setAlpha(int) takes 0–255, so 128 makes the button roughly half
        	// transparent just before the activity closes.
        	pageback.setAlpha(128);
        	this.finish();
        }
    }
}
