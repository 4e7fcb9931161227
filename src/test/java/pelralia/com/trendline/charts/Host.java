/*
 * Test support that plays the device's and the system's part. It sets ANDROID_ID, resets the app's
 * Singleton in place, and starts a StubServer on a free port over temporary copies of stubs/data.
 * It runs services the app queued and drives the main looper and dialogs. Robolectric only records
 * started services and activities, so tests call runNextService and nextActivity to act on them in
 * the order they were started.
 */
package pelralia.com.trendline.charts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewRootImpl;

import chartservice.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The host's part in the tests: a device id, a fresh Singleton, and started services run. */
class Host {
	static final String DEVICE_ID = "a1b2c3d4e5f60718";

	/**
	 * The stand-in server on a free loopback port, over a copy of stubs/data whose accounts file
	 * holds the given lines, with the JVM's proxy settings pointed at it.
	 */
	static StubServer server(String... accounts) throws Exception {
		// Each call copies the data into a new temp directory, so one test's accounts file cannot
		// affect another's.
		File data = Files.createTempDirectory("stub-data").toFile();
		File screens = new File(data, "screens");
		screens.mkdir();
		Files.copy(new File("stubs/data/quotes.csv").toPath(), new File(data, "quotes.csv").toPath());
		for (File file : new File("stubs/data/screens").listFiles()) {
			Files.copy(file.toPath(), new File(screens, file.getName()).toPath());
		}
		// Each argument becomes one line; with no arguments the accounts file is empty.
		Files.write(new File(data, "accounts.txt").toPath(), Arrays.asList(accounts));
		// Port 0 lets the server take a free port, which port() then reports.
		StubServer server = new StubServer(data, 0);
		// These JVM proxy properties route plain HTTP connections for any host to the local
		// server, so the app's requests reach it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new device: its ANDROID_ID set, and the app's process-wide Singleton as a new process has it. */
	static Singleton device() throws Exception {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		Singleton s = Singleton.getInstance();
		Singleton fresh = new Singleton();
		// Copies every instance field that is neither static nor final from a new Singleton into
		// the instance getInstance returns, so code already holding it sees reset state; final
		// fields keep their values.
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
			// An absent request fails the test at once instead of as a NullPointerException
			// further on.
			throw new AssertionError("no service was started");
		}
		ServiceController<calculateService> controller = Robolectric.buildService(calculateService.class, intent).create();
		// onHandleIntent runs on the calling thread, so the work is done before idle delivers what
		// it posted.
		controller.get().onHandleIntent(intent);
		controller.destroy();
		idle();
		return intent;
	}

	/**
	 * The window manager's part once an activity is shown: its window is visible and has the
	 * focus. Robolectric leaves the window's visibility GONE, which keeps drop-downs closed.
	 */
	static void onScreen(Activity activity) {
		ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		// dispatchAppVisibility is not public API, so it is called by reflection; it makes the
		// window visible so spinners can open.
		ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog on top, as a person would. */
	static void press(int button) {
		// Only the latest dialog is used, so the press always goes to whichever dialog was created
		// last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static Intent nextActivity() {
		// Each call consumes one recorded start and returns null once none remain.
		return shadowOf(app()).getNextStartedActivity();
	}
}
