/*
 * Wraps the Android sensor service for the device's default magnetic field sensor and passes each
 * reading to the SensorUpdate callback given at construction. The constructor only looks the
 * sensor up. Start registers this object as a listener at game rate and stop unregisters it, so
 * callbacks arrive only between those two calls.
 */
package com.evrabex.magneticforce;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MagnetometerControl implements SensorEventListener {
	private SensorManager mSensorManager = null;
	private Context mMainContext = null;
	private SensorUpdate mSensorUpdate = null;
	private Sensor mMagneticField = null;

	public MagnetometerControl(Context aCtx, SensorUpdate aSensorUpdate) {
		mSensorUpdate = aSensorUpdate;
		mMainContext = aCtx;
		mSensorManager = (SensorManager) mMainContext
				.getSystemService(Context.SENSOR_SERVICE);
		mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Log.d("SENSCTR", "Sensor manager initialized");
	}

	public void start() {
		mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The raw per-axis values (microtesla, per the Android sensor contract) and the event
		// timestamp (nanoseconds) are passed on unchanged; no filtering happens here.
		mSensorUpdate.sensorUpdate(event.timestamp, 
				event.values[0], // Field along the X axis
				event.values[1],   // Field along the Y axis
				event.values[2]	   // Field along the Z axis
				);

	}

}
