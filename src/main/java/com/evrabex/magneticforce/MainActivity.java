/*
 * Shows an analog-style meter whose needle follows the magnitude of the magnetic field.
 * MagnetometerControl is started in onResume and stopped in onPause, and it calls sensorUpdate
 * with each reading. sensorUpdate smooths the magnitude, and imageUpdate maps it to a needle angle
 * on a linear or logarithmic scale, then passes line coordinates to mDrawPointer. The meter
 * geometry in mWidth, mHeight and their offsets is set only when the window gains focus, so
 * readings before that give a zero-length needle. A back-press counter kept in shared preferences
 * decides when to offer a rating prompt.
 */
package com.evrabex.magneticforce;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity implements SensorUpdate {
	private MagnetometerControl mSensorMagneticField = null;
	private RelativeLayout imageView_pointer;
	private DrawPointer mDrawPointer;
	private ImageView imageView_cover = null;
	private ImageView imageView_scale = null;
	private ImageView imageView_led = null;
	private Resources mResources;
	private AdView adView = null;
	private AdRequest mAdRequest = null;
	private Vibrator mVib = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mWidth_offset = 0;
    private int mHeight_offset = 0;
    
    /**
     * Full-scale value of the linear scale, in the same units as the smoothed magnitude.
     */
    private static final double mScale_small_range = 120;
    /**
     * Total needle sweep in degrees, so the scale runs from -31.5 to +31.5 around vertical.
     */
    private static final double mScale_needle_angle = 63;
    /**
     * Upper end of the logarithmic scale; since log10(1000) is 3, the scale covers three decades
     * from 1 to 1000.
     */
    private static final int mScale_logarithmic_range = 1000;
    private static final int mScale_use_small = 1;
    private static final int mScale_use_large = 2;
    private static final int mScale_use_logarithmic = 3;
    /**
     * Smoothed magnitude kept across updates; it starts at 0, so the needle rises from the left
     * end on launch.
     */
    private double mFieldStrength = 0;
    private int mScale = mScale_use_small;
    
    /**
     * Back-press counter, loaded in onResume and saved on every back press.
     */
    private int number_of_runs = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Set black background for the screen
		LinearLayout textFieldsLayout = (LinearLayout) findViewById(R.id.LinearLayout2);
		textFieldsLayout.setBackgroundColor(Color.BLACK);
		
		imageView_pointer = (RelativeLayout) findViewById(R.id.imageView_pointer);
		RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The pointer view is added as a child that fills the pointer container.
		mDrawPointer = new DrawPointer(this);
		mDrawPointer.setLayoutParams(lpp);
		imageView_pointer.addView(mDrawPointer);
		imageView_scale = (ImageView) findViewById(R.id.imageView_scale);
		imageView_cover = (ImageView) findViewById(R.id.imageView_cover);
		imageView_led = (ImageView) findViewById(R.id.imageView_led);
		mResources = getResources();

		adView = (AdView)findViewById(R.id.adView);

		mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// The activity serves as both the context and the callback; the sensor is not registered
		// until onResume calls start.
		mSensorMagneticField = new MagnetometerControl(this, this);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// Runs on every focus gain, not only the first, so the geometry is recomputed and a new ad
		// request is loaded each time.
		if (hasFocus && (imageView_cover != null))  { 
			imageView_cover.setImageDrawable(mResources.getDrawable(R.drawable.meter));
			mWidth = imageView_cover.getWidth();
			mHeight = imageView_cover.getHeight();
			// Reduces the cover view to its largest centred square. For example, a 480x800 view
			// gives mHeight_offset 160 and mWidth = mHeight = 480; needle coordinates are computed
			// inside this square and then shifted by the offsets.
			if (mWidth <= mHeight) {
				mWidth_offset = 0;
				mHeight_offset = (mHeight - mWidth)/2;
				mHeight = mWidth;
			}
			else {
				mWidth_offset = (mWidth - mHeight)/2;
				mHeight_offset = 0;
				mWidth = mHeight;
			}
			imageView_led.setImageDrawable(mResources.getDrawable(R.drawable.meter_led));
			// The LED starts hidden and becomes visible only when imageUpdate sees an off-scale
			// reading.
			imageView_led.setVisibility(View.INVISIBLE);
	         
	        mAdRequest = new AdRequest.Builder().build();
	        adView.loadAd(mAdRequest);
	        adView.setAdListener(new AdListener(){
					@Override
					public void onAdOpened(){
		            	Log.d("MAINADD", "Add has been loaded");
					}
			    });
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int id = item.getItemId();

		// Settings returns true without calling the superclass; any other item, including rate-me
		// after it tries to open the store page, returns the superclass result.
		if (id == R.id.action_settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		}
		else {
			if (id == R.id.action_rate_me) {
				try {
		    	this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrabex.magneticforce&hl=en")));
				}
				catch (ActivityNotFoundException e) {
					Log.e("MAINRATE", "No application opens the market page");
				}
			}
			res = super.onOptionsItemSelected(item);
		}	
		
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean screen_lock = sharedPreferences.getBoolean(
				"pref_lock_screen", false);
		boolean use_log_scale = sharedPreferences.getBoolean("pref_use_log_scale", false);
		// Reloaded here so the count survives restarts of the activity.
		number_of_runs = sharedPreferences.getInt("pref_number_of_runs", 0);
		if (screen_lock) {
			imageView_cover.setKeepScreenOn(true);
		}
		else {
			imageView_cover.setKeepScreenOn(false);
		}
		if (use_log_scale) {
			mScale = mScale_use_logarithmic;
			// The mapping in imageUpdate and the background image must agree, so both are set from
			// the same preference.
			imageView_scale.setImageDrawable(mResources.getDrawable(R.drawable.meter_bg_log));
		}
		else {
			mScale  = mScale_use_small;
			imageView_scale.setImageDrawable(mResources.getDrawable(R.drawable.meter_bg_small));
		}
		
		// Registering here and unregistering in onPause means readings arrive only while the
		// activity is in the foreground.
		mSensorMagneticField.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// to stop the listener and save battery
		if (mSensorMagneticField != null) {
			mSensorMagneticField.stop();
		}
		else {
			Log.e("MAGFLDMES", "Magnetometer handler does not exist! Why?");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSensorMagneticField = null;
	}
	
	@Override
    public void onBackPressed() {
		// Kept so the click listener can pass the activity as the Context for preferences.
		final MainActivity activity = this;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		            try {
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrabex.magneticforce&hl=en")));
		            }
		            catch (ActivityNotFoundException e) {
		            	Log.e("MAINRATE", "No application opens the market page");
		            }
		            // The activity closes whether or not the store opened. The counter stays at
		            // 20, so later presses move it past 20 and the prompt does not appear again.
		            finish();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	// Don't ask about rating any more
		        	number_of_runs = -50;
		            // Saved as -50, the counter reaches 20 again only after 70 more back presses.
		            SharedPreferences settings = PreferenceManager
			                .getDefaultSharedPreferences(activity);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putInt("pref_number_of_runs", number_of_runs);
			        editor.commit();		            
		            finish();
		            break;
		        }
		    }
		};

		// Make 20 "backs" before offering the user a chance to support the project
		number_of_runs++;
		SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pref_number_of_runs", number_of_runs);
        // commit writes synchronously, so the count is stored before the activity finishes.
        editor.commit();		            
        
        // Only the exact value 20 shows the dialog, and then the activity is not finished here. It
        // finishes from a button click, while dismissing the dialog any other way leaves it open.
        if (number_of_runs == 20) {
        
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("If you find this application useful, please rate it or give us your feedback.").setPositiveButton("OK", dialogClickListener)
		    .setNegativeButton("No, thanks", dialogClickListener).show();
        }
        else {
        	this.finish();
        }
    }

	@Override
	public void sensorUpdate(long timestamp, float X, float Y, float Z) {
        double magneticField = 0.0; 
      
        // The Euclidean magnitude of the field vector does not depend on how the phone is held.
        magneticField = Math.sqrt( Math.pow(X, 2) 
        		+ Math.pow(Y, 2) + Math.pow(Z, 2));
      
        // Exponential smoothing with weight 0.05 on the new sample. A steady reading of 50
        // starting from 0 gives 2.5 after one update and 50*(1-0.95^n) after n updates, about 95%
        // after 60 updates.
        mFieldStrength = (mFieldStrength*0.95 + magneticField*0.05);
      
        imageUpdate(mFieldStrength);
	}

	/**
	 * Maps the strength to a needle angle in degrees, where 0 is straight up and negative is to
	 * the left. It then converts the angle to line coordinates for mDrawPointer and sets the
	 * overflow LED.
	 */
	private void imageUpdate(double strength) 
	{

		try {
	   		double meter_strength = 0;
	   		double needle_length;
	   		boolean light_on = false;
	   		
	   		switch (mScale) {
	   		case mScale_use_small:
	   			if (strength < 0) {
	   				strength = 0;
	   			}
	   			// Uses 63/120 degrees per unit minus 31.5, so 0 gives -31.5, 60 gives 0 and 120
	   			// gives +31.5.
	   			meter_strength = mScale_needle_angle/mScale_small_range*strength - mScale_needle_angle/2;
	   			break;
	   		case mScale_use_large:
	   			break;
	   		case mScale_use_logarithmic:
	   		default:
	   			// Values below 1 are raised to 1 so log10 never receives zero or a negative
	   			// number, and the needle rests at the left end.
	   			if (strength < 1) {
	   				strength = 1;
	   			}
	   			// Gives 21 degrees per decade: 1 maps to -31.5, 10 to -10.5, 100 to 10.5 and 1000
	   			// to 31.5.
	   			double strength_factor = mScale_needle_angle/Math.log10(mScale_logarithmic_range);
	   			meter_strength = strength_factor*Math.log10(strength) - mScale_needle_angle/2;
	   			break;
	   		}
	   		
	   		// Clamp the needle just beyond the end of the scale and signal overflow
	   		if (meter_strength > (mScale_needle_angle/2)) {
	   			meter_strength = mScale_needle_angle/2+1;
	   			light_on = true;
				// The 50 ms vibration repeats on every sensor update while the reading stays off
				// scale.
				mVib.vibrate(50);
	   		}
	   		else if (meter_strength < (-mScale_needle_angle/2)) {
	   			meter_strength = -(mScale_needle_angle/2+1);
	   			light_on = true;
				mVib.vibrate(50);
	   		}
 
	   		// Uses integer arithmetic on mHeight. A 480 square gives a 288-pixel needle pivoting
	   		// at y=384, four fifths of the way down.
	   		needle_length = mHeight * 6 / 10;
 
	   		double angle = Math.toRadians(meter_strength);
	   		double angle_sin = Math.sin(angle);
	   		double angle_cos = Math.cos(angle);
	    
	   		// The angle is measured from vertical, so cosine gives the rise and sine the sideways
	   		// offset. The rise is subtracted because screen y grows downward, so at 0 degrees the
	   		// tip sits at 384-288=96.
	   		double y_end = needle_length * angle_cos;
	   		double y_abs = (mHeight*4/5) - y_end;
	    
	   		double x_end = needle_length * angle_sin;
	   		double x_abs = (mWidth / 2) + x_end;
	    
	   		// Both ends are shifted by the square's offsets, and invalidate then requests a redraw
	   		// with the new coordinates.
	   		mDrawPointer.setLineCoordinates(mWidth/2+mWidth_offset,mHeight*4/5+mHeight_offset,(int)x_abs+mWidth_offset,(int)y_abs+mHeight_offset);
	   		mDrawPointer.invalidate();
	   		// Visibility is set on every update, so the LED turns off as soon as the reading
	   		// returns to the scale.
	   		if (light_on) {
	    		imageView_led.setVisibility(View.VISIBLE);
	   		}
	   		else {
	   			imageView_led.setVisibility(View.INVISIBLE);
	   		}
	    } catch (Exception e) {
	    	Log.e("MAGMAIN","Main Screen Drawing failed: "+e);
	    	// Any exception during drawing is logged, and the whole process exits with status -1.
	    	System.exit(-1);
	    }
	}

}
