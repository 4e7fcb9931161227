/*
 * Drives each account answer the StubServer can give through ChartViewActivity and
 * ScreenerMenuActivity, and checks which dialog appears and where its button leads. Each case
 * calls answer, which wipes the app's files, resets the Singleton and starts a new server whose
 * accounts file holds one line for the device id. answered then sets up the activity and runs the
 * queued service so the reply arrives. It reads the dialog title, presses a button and tears the
 * activity down. Afterwards cache.txt is read to check what the answer stored.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import chartservice.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String MARKET = "market://details?id=pelralia.com.trendline.charts";
	/**
	 * PAY0 and PAY1 are the strings lead returns for a PaymentActivity start with type 0 and type
	 * 1.
	 */
	static final String PAY0 = "pay 0", PAY1 = "pay 1";
	StubServer server;

	@After
	public void tearDown() throws Exception {
		// server is only set by answer, and every test here reaches answer before this runs.
		server.close();
	}

	/** Where a started activity leads: the payment screen and its type, or the intent's data. */
	static String lead() {
		Intent intent = Host.nextActivity();
		// A PaymentActivity start is reduced to its type extra, or -1 when the extra is absent.
		// Any other start is read through its data URI, e.g. the market link or a mailto link.
		if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PaymentActivity.class.getName())) {
			return "pay " + intent.getIntExtra("type", -1);
		}
		return intent.getData().toString();
	}

	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	Singleton answer(String answer) throws Exception {
		// Closing the previous server first lets one test ask for several answers in turn.
		if (server != null) {
			server.close();
		}
		// Deleting the top-level files of both directories removes cache.txt, so activated or
		// disabled state from the last answer does not carry into the next case.
		for (File dir : new File[] {Host.app().getFilesDir(), Host.app().getExternalFilesDir(null)}) {
			for (File file : dir.listFiles()) {
				file.delete();
			}
		}
		Singleton s = Host.device();
		// The accounts line is the device id, a space, then the answer, e.g. the id followed by
		// ASK_PAY 25.75 47.73.
		server = Host.server(Host.DEVICE_ID + " " + answer);
		return s;
	}

	/** The chart view of AAPL with the account answer, its dialog's title and where its button leads. */
	String chart(String answer, int button) throws Exception {
		// AAPL is added after the reset, so it sits at position 0 of the watchlist, which matches
		// the position extra.
		answer(answer).add_new_info("AAPL", "");
		return answered(Robolectric.buildActivity(ChartViewActivity.class,
				new Intent(Host.app(), ChartViewActivity.class).putExtra("symbol", "AAPL").putExtra("position", 0)), button);
	}

	String screener(String answer, int button) throws Exception {
		answer(answer);
		return answered(Robolectric.buildActivity(ScreenerMenuActivity.class), button);
	}

	static String answered(ActivityController<? extends Activity> controller, int button) {
		controller.setup();
		// The dialog only appears once the started service has run and its reply has been
		// delivered, so title must be read after this.
		Host.runNextService();
		String title = title();
		Host.press(button);
		// The activity is destroyed before lead reads the intent the button started, so no
		// lifecycle of one case overlaps the next.
		controller.pause().stop().destroy();
		return title + " -> " + lead();
	}

	static String cache() throws Exception {
		return Singleton.loadFileAsString(new File(Host.app().getFilesDir(), "cache.txt").getPath());
	}

	@Test
	public void chartViewShowsEachAccountAnswer() throws Exception {
		assertEquals("Please support us -> " + PAY0, chart("ASK_PAY 25.75 47.73", AlertDialog.BUTTON_POSITIVE));
		// With ASK_PAY 25.75 47.73 the second number is stored in m_price2.
		assertEquals(47.73, Singleton.getInstance().m_price2, 0);
		assertEquals("Please support us -> " + MARKET, chart("ASK_REVIEW", AlertDialog.BUTTON_NEUTRAL));
		assertEquals("Please update -> " + MARKET, chart("UPDATE", AlertDialog.BUTTON_POSITIVE));
		assertEquals("Please update -> " + MARKET, chart("FORCE_UPDATE", AlertDialog.BUTTON_POSITIVE));
		assertEquals("Please pay -> " + PAY0, chart("FORCE_PAY 25.75 47.73", AlertDialog.BUTTON_POSITIVE));
		// A FORCE_PAY answer leaves the cache with activated||false.
		assertTrue(cache().contains("activated||false"));
		assertEquals("Please pay -> " + PAY1, chart("RENEW_LICENCE 29.99 49.99", AlertDialog.BUTTON_POSITIVE));
		// With RENEW_LICENCE 29.99 49.99 the first number is stored in m_price.
		assertEquals(29.99, Singleton.getInstance().m_price, 0);
		// The chart view and the screener menu aim DISABLE's mail link at different addresses;
		// both put the device id in the subject.
		assertEquals("Disabled! -> mailto:contact@mail.example?subject=Trendline Charts (" + Host.DEVICE_ID + ")",
				chart("DISABLE", AlertDialog.BUTTON_POSITIVE));
		assertTrue(cache().contains("disabled||true"));
	}

	@Test
	public void screenerMenuShowsEachAccountAnswer() throws Exception {
		assertEquals("Please support us -> " + PAY0, screener("ASK_PAY 25.75 47.73", AlertDialog.BUTTON_POSITIVE));
		assertEquals("Please support us -> " + MARKET, screener("ASK_REVIEW", AlertDialog.BUTTON_NEUTRAL));
		assertEquals("Please update -> " + MARKET, screener("UPDATE", AlertDialog.BUTTON_POSITIVE));
		assertEquals("Please update -> " + MARKET, screener("FORCE_UPDATE", AlertDialog.BUTTON_POSITIVE));
		assertEquals("Please pay -> " + PAY0, screener("FORCE_PAY 25.75 47.73", AlertDialog.BUTTON_POSITIVE));
		assertEquals("Please pay -> " + PAY1, screener("RENEW_LICENCE 29.99 49.99", AlertDialog.BUTTON_POSITIVE));
		assertTrue(cache().contains("activated||false"));
		assertEquals("Disabled! -> mailto:support@app-contact.example?subject=Trendline Charts (" + Host.DEVICE_ID + ")",
				screener("DISABLE", AlertDialog.BUTTON_POSITIVE));
		assertTrue(cache().contains("disabled||true"));
	}

	@Test
	public void aDisabledAccountMeetsItOnResume() throws Exception {
		// No service is run below, so each activity meets the disabled state this call left in
		// place.
		screener("DISABLE", AlertDialog.BUTTON_POSITIVE);
		Intent screen = new Intent().putExtra("screen", "x").putExtra("chart", "x.png").putExtra("symbol", "AAPL").putExtra("screener_name", "x");
		Class<?>[] dialogs = {LookupActivity.class, ChartViewActivity.class, ScreenerMenuActivity.class};
		for (Class<?> type : dialogs) {
			// new Intent(screen) copies the extras, so each type gets its own intent instead of
			// changing the shared one.
			Robolectric.buildActivity(type.asSubclass(Activity.class), new Intent(screen).putExtra("symbol", "AAPL")).setup();
			assertEquals(type.getSimpleName(), "Disabled!", title());
			Host.press(AlertDialog.BUTTON_POSITIVE);
			// From each of these screens, the disabled dialog's positive button leads to
			// PaymentActivity with type 0, not to the mail link.
			assertEquals(PAY0, lead());
		}
		// Nothing is pressed for these two: setup alone starts the payment screen.
		Robolectric.buildActivity(ScreenViewActivity.class, screen).setup();
		assertEquals(PAY0, lead());
		Robolectric.buildActivity(ScreenerChartActivity.class, screen).setup();
		assertEquals(PAY0, lead());
	}
}
