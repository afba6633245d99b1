/*
 * Launcher runs its one run method through JUnit so that Robolectric builds the Android runtime,
 * then keeps a stack of activity controllers whose top is the screen in front. Each input line
 * goes first to act, which performs it on the showing dialog or the front activity and then drains
 * the main looper. It then goes to report, which launches the activities the app asked for, prints
 * one status line, and pops the front activity if it is finishing. The loop stops when input runs
 * out or the stack empties.
 */
package com.evrabex.magneticforce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start here, with Robolectric as its host: it does the phone's part and no more. It gives
 * the device a magnetometer, brings MainActivity up as Android does, then reads the user's actions
 * from standard input, one a line, and prints what the phone shows after each:
 * "X Y Z" (a magnetometer reading in µT), "menu NAME", "tap TEXT", "back", "shot FILE".
 * Not a test: mvn -q test-compile exec:exec runs it through main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Stack of live activities, with peek as the one in front. report pushes an activity when the
	 * app starts one and pops it once it is finishing; an empty stack ends the run loop.
	 */
	private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
	private Application mApp;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * Sensor event time in nanoseconds. It advances by 20000000 (20 ms) before each reading, so
	 * the first reading carries 20000000 and each later one is later than the last.
	 */
	private long mTimestamp = 0;

	public static void main(String[] args) {
		// Request.method runs only run, under the Robolectric runner named on the class. Failure
		// traces go to stderr, and the exit code is 0 on success and 1 otherwise.
		Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException {
		mApp = RuntimeEnvironment.getApplication();
		mSensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		mSensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(mSensorManager).addSensor(mSensor);
		// setup takes MainActivity through create, start and resume to visible; window focus is
		// then given, as on a device.
		mActivities.push(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		// The empty-stack check comes first, so no further line is read once the last activity has
		// gone. Blank lines are skipped and print nothing.
		while (!mActivities.isEmpty() && (line = in.readLine()) != null) {
			if (!line.trim().isEmpty()) {
				act(line.trim());
				report();
			}
		}
	}

	private void act(String line) {
		Activity front = mActivities.peek().get();
		AlertDialog dialog = dialog();
		// When a dialog is showing, taps and shots aim at its window rather than the activity
		// behind it; menu always uses the front activity.
		View window = (dialog != null ? dialog.getWindow() : front.getWindow()).getDecorView();
		// At most two words, so tap text and file names may hold spaces. A bare "menu", "tap" or
		// "shot" makes words[1] throw, and that is reported as not done.
		String[] words = line.split("\\s+", 2);
		try {
			switch (words[0]) {
			case "menu":
				menu(front, words[1]);
				break;
			case "tap":
				tap(window, words[1]);
				break;
			case "back":
				if (dialog != null) {
					dialog.onBackPressed();
				}
				else {
					front.onBackPressed();
				}
				break;
			case "shot":
				// A window of zero width or height makes createBitmap throw, which also ends in
				// not done.
				Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				// Settles state-list drawables in their final state, so the picture does not catch
				// a transition halfway.
				window.jumpDrawablesToCurrentState();
				window.draw(new Canvas(shot));
				try (OutputStream out = new FileOutputStream(words[1])) {
					shot.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				// Any other first word means a reading, for example "30 40 0". Fewer than three
				// numbers, or a word that is not a number, throws; words past the third are
				// ignored.
				String[] xyz = line.split("\\s+");
				float[] values = {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])};
				mTimestamp += 20000000L;
				shadowOf(mSensorManager).sendSensorEventToListeners(
						SensorEventBuilder.newBuilder(mSensor, values).setTimestamp(mTimestamp).build());
			}
		} catch (RuntimeException | IOException e) {
			// A bad line only prints this, so the session goes on and report still runs for it.
			System.out.println("not done: " + line + " (" + e + ")");
		}
		// Runs the work the action posted to the main thread, such as click handlers and dialog
		// showing, before report reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the item from the options menu that the activity inflated into its action bar. */
	private static void menu(Activity front, String name) {
		// name is an id resource name such as action_settings, resolved in the app's own package.
		int id = front.getResources().getIdentifier(name, "id", front.getPackageName());
		for (View view : views(front.getWindow().getDecorView())) {
			if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
				((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + name);
	}

	/** Taps the view that shows the text: a list row through its list, anything else by a click. */
	private static void tap(View window, String text) {
		// views lists parents before children, so of several shown TextViews with exactly this
		// text, the shallowest one is tapped.
		for (View view : views(window)) {
			if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
				View row = view;
				// Climbs until the parent is an AdapterView or is not a View at all (the window
				// root), so row ends as the list's direct child when there is one.
				while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
					row = (View) row.getParent();
				}
				if (row.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) row.getParent();
					// Gives the item click listener the position and id that a real tap on that
					// row would give.
					int position = list.getPositionForView(row);
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
				}
				else {
					view.performClick();
				}
				return;
			}
		}
		throw new IllegalArgumentException("nothing shows " + text);
	}

	/** Prints what the phone shows, and starts or finishes the app's own activities as Android does. */
	private void report() {
		StringBuilder shows = new StringBuilder();
		Intent started;
		// Drains every intent started since the last line. One without a component, such as a view
		// request for a web address, is only printed with its data; an explicit one is built and
		// pushed.
		while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
			if (started.getComponent() == null) {
				shows.append(" started=").append(started.getDataString());
				continue;
			}
			shows.append(" started=").append(started.getComponent().getShortClassName());
			try {
				Class<? extends Activity> activity = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				// The old front is paused and stopped before the new activity is set up on top, in
				// Android's order.
				mActivities.peek().pause().stop();
				mActivities.push(Robolectric.buildActivity(activity, started).setup());
			} catch (ClassNotFoundException e) {
				shows.append(" (not found)");
			}
		}
		// Read after the pushes above, so a newly started activity is reported as the front.
		ActivityController<? extends Activity> front = mActivities.peek();
		boolean screenOn = false;
		// screen_on is true if any view in the front window keeps the screen on.
		for (View view : views(front.get().getWindow().getDecorView())) {
			screenOn |= view.getKeepScreenOn();
		}
		// Inserted at the start so the status fields come before the started entries, e.g.
		// "front=MainActivity vibrated=false screen_on=false started=SettingsActivity".
		shows.insert(0, "front=" + front.get().getClass().getSimpleName()
				+ " vibrated=" + shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()
				+ " screen_on=" + screenOn);
		AlertDialog dialog = dialog();
		if (dialog != null) {
			shows.append(" dialog=\"").append(shadowOf(dialog).getMessage()).append('"');
		}
		// The finishing activity is paused and the one beneath is resumed with focus before the
		// finished one stops and is destroyed, as on a device. If nothing is left beneath, the run
		// loop ends.
		if (front.get().isFinishing()) {
			shows.append(" finishing");
			mActivities.pop().pause();
			if (!mActivities.isEmpty()) {
				mActivities.peek().restart().resume().windowFocusChanged(true);
			}
			front.stop().destroy();
		}
		System.out.println(shows);
		// Lets a vibration end before the next line, so that each line tells its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed; only a showing one counts, otherwise callers
		// fall back to the activity window.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Breadth-first list of root and all its descendants. The list grows while it is walked by
	 * index, so children added at the end are visited in turn.
	 */
	private static List<View> views(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					views.add(group.getChildAt(j));
				}
			}
		}
		return views;
	}
}
