/*
 * Drives MainActivity under Robolectric with a magnetometer added before each test, sending
 * readings straight to the sensor listeners. Each test then reads back the needle angle, LED
 * visibility, scale background, keep-screen-on flag, vibration, started intents or stored
 * preferences. Expected angles come from a model: exponential smoothing by 0.95 from zero, then a
 * linear or log-10 mapping to degrees offset by -31.5. Settings are written into the default
 * shared preferences before the activity starts, or before a pause and resume, since onResume is
 * where they are read.
 */
package com.evrabex.magneticforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Data expected on the rating intent, from both the menu item and the rating dialog.
	 */
	private static final String MARKET = "market://details?id=com.evrabex.magneticforce&hl=en";
	private Context mCtx;
	private SensorManager mSensorManager;
	private Sensor mSensor;

	@Before
	public void addMagnetometer() {
		mCtx = RuntimeEnvironment.getApplication();
		mSensorManager = (SensorManager) mCtx.getSystemService(Context.SENSOR_SERVICE);
		mSensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(mSensorManager).addSensor(mSensor);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mCtx);
	}

	private ActivityController<MainActivity> startMeter() {
		return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
	}

	private void readings(int count, float x, float y, float z) {
		for (int i = 0; i < count; i++) {
			// Timestamps run 0 to count-1 and restart with each call.
			shadowOf(mSensorManager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(mSensor, new float[] {x, y, z}).setTimestamp(i).build());
		}
	}

	/** The smoothed magnitude after count steady readings of the given magnitude, starting from 0. */
	private static double smoothed(int count, double magnitude) {
		// After n steady readings of magnitude m, starting from 0, the value is m(1-0.95^n). For
		// n=100 and m=50: 0.95^100 ≈ 0.00592, giving ≈ 49.70.
		return magnitude * (1 - Math.pow(0.95, count));
	}

	/** The needle's angle from vertical, in degrees, from the line that DrawPointer draws. */
	private static double needleAngle(MainActivity activity) {
		final float[] line = new float[4];
		ViewGroup pointer = (ViewGroup) activity.findViewById(R.id.imageView_pointer);
		((DrawPointer) pointer.getChildAt(0)).onDraw(new Canvas() {
			@Override
			public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
				line[0] = x1; line[1] = y1; line[2] = x2; line[3] = y2;
			}
		});
		// Screen y grows downward, so the start below the end means the needle points up.
		assertTrue("needle drawn", line[1] > line[3]);
		// atan2 of the rightward and upward offsets gives degrees from vertical, positive to the
		// right; for example, 1 right and 1 up gives 45.
		return Math.toDegrees(Math.atan2(line[2] - line[0], line[1] - line[3]));
	}

	private static int ledVisibility(MainActivity activity) {
		return activity.findViewById(R.id.imageView_led).getVisibility();
	}

	private static int scaleImage(MainActivity activity) {
		// getCreatedFromResId tells which drawable resource the scale image was loaded from.
		return shadowOf(((ImageView) activity.findViewById(R.id.imageView_scale)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void linearScaleTurnsSmoothedMagnitudeIntoNeedleAngle() {
		MainActivity activity = startMeter().get();
		readings(100, 30, 40, 0);
		// (30, 40, 0) has magnitude 50, smoothed ≈ 49.70, so 63/120 × 49.70 − 31.5 ≈ −5.41
		// degrees.
		assertEquals(63.0 / 120 * smoothed(100, 50) - 31.5, needleAngle(activity), 0.5);
		assertEquals(View.INVISIBLE, ledVisibility(activity));
		assertEquals(R.drawable.meter_bg_small, scaleImage(activity));
	}

	@Test
	public void logScaleSettingMapsDecadesOnTheLogBackground() {
		prefs().edit().putBoolean("pref_use_log_scale", true).commit();
		MainActivity activity = startMeter().get();
		readings(100, 0, 0, 100);
		// Magnitude 100, smoothed ≈ 99.41, log10 ≈ 1.997, so 21 × 1.997 − 31.5 ≈ 10.45 degrees.
		assertEquals(21 * Math.log10(smoothed(100, 100)) - 31.5, needleAngle(activity), 0.5);
		assertEquals(R.drawable.meter_bg_log, scaleImage(activity));
	}

	@Test
	public void outOfRangeParksNeedleLightsLedAndVibrates() {
		MainActivity activity = startMeter().get();
		readings(200, 0, 0, 300);
		// The smoothed value reaches about 300, which the linear mapping would put near 126
		// degrees; the needle is expected to be held at 32.5 instead.
		assertEquals(32.5, needleAngle(activity), 0.5);
		assertEquals(View.VISIBLE, ledVisibility(activity));
		assertTrue(shadowOf((Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void keepScreenOnSettingTakesEffectOnResume() {
		ActivityController<MainActivity> meter = startMeter();
		View cover = meter.get().findViewById(R.id.imageView_cover);
		assertFalse(cover.getKeepScreenOn());
		prefs().edit().putBoolean("pref_lock_screen", true).commit();
		// Pause and resume make the activity read the setting again in onResume.
		meter.pause().resume();
		assertTrue(cover.getKeepScreenOn());
	}

	@Test
	public void settingsItemOpensSettingsWhoseCheckboxesStoreBothSettings() {
		MainActivity activity = startMeter().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		ListView list = settings.getListView();
		// Clicks rows 0 and 1, turning on both checkboxes from false. Both settings are asserted
		// true, so the order of the two rows does not matter.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertTrue(prefs().getBoolean("pref_lock_screen", false));
		assertTrue(prefs().getBoolean("pref_use_log_scale", false));
	}

	@Test
	public void rateMeItemAsksToViewMarketPage() {
		MainActivity activity = startMeter().get();
		shadowOf(activity).clickMenuItem(R.id.action_rate_me);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(MARKET, started.getDataString());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted, such as dismissal and intents, before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backExitsAndAsksForRatingOnTheTwentiethPress() {
		MainActivity activity = startMeter().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With no stored count, the first back press stores 1 and finishes without a dialog.
		assertEquals(1, prefs().getInt("pref_number_of_runs", 0));

		// A stored 19 makes the next press the twentieth: the activity stays open and the rating
		// dialog shows.
		prefs().edit().putInt("pref_number_of_runs", 19).commit();
		activity = startMeter().get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		prefs().edit().putInt("pref_number_of_runs", 19).commit();
		activity = startMeter().get();
		activity.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Declining stores -50, starts nothing and still finishes.
		assertEquals(-50, prefs().getInt("pref_number_of_runs", 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void readingsStopMovingNeedleAfterPause() {
		ActivityController<MainActivity> meter = startMeter();
		readings(50, 0, 0, 60);
		double before = needleAngle(meter.get());
		meter.pause();
		readings(50, 0, 0, 120);
		// While paused, readings leave the needle exactly where it was, hence a tolerance of 0.
		assertEquals(before, needleAngle(meter.get()), 0);
		meter.resume();
		readings(50, 0, 0, 120);
		// After resume, readings of 120 pull the smoothed value above the earlier 60, so the angle
		// grows.
		assertTrue(needleAngle(meter.get()) > before);
	}
}
