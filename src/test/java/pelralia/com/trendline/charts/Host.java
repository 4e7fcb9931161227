package pelralia.com.trendline.charts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part in the tests: a device id, a fresh Singleton, and started services run. */
class Host {
	static final String DEVICE_ID = "a1b2c3d4e5f60718";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new device: its ANDROID_ID set, and the app's process-wide Singleton as a new process has it. */
	static Singleton device() throws Exception {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		Singleton s = Singleton.getInstance();
		Singleton fresh = new Singleton();
		for (Field f : Singleton.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(s, f.get(fresh));
			}
		}
		return s;
	}

	/** Runs the next service the app started, as the system would, and delivers its broadcasts. */
	static Intent runNextService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null) {
			throw new AssertionError("no service was started");
		}
		ServiceController<calculateService> controller = Robolectric.buildService(calculateService.class, intent).create();
		controller.get().onHandleIntent(intent);
		controller.destroy();
		idle();
		return intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog on top, as a person would. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
