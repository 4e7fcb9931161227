/*
 * Tests ChartViewActivity: opening a chart from the LookupActivity watchlist, changing duration
 * and trendlines, swiping between symbols and durations, sharing the saved chart image, and the
 * licence menu. setUp resets the Singleton and starts a StubServer with no account lines. The
 * helpers open, show and fling turn user actions into started intents. A chart request only
 * completes when the test runs the queued service with Host.runNextService.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import chartservice.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
	Singleton s;
	StubServer server;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
		server = Host.server();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** The watchlist with quotes of these symbols, and a tap on the row at position. */
	ChartViewActivity open(int position, String... symbols) {
		for (String symbol : symbols) {
			s.add_new_info(symbol, "");
		}
		// m_view_mode is fixed at 0 before the lookup screen is created, so every test taps the
		// watchlist in the same mode.
		s.m_view_mode = 0;
		LookupActivity lookup = Robolectric.setupActivity(LookupActivity.class);
		// The lookup screen queues a quote service; running it fills the rows before the tap.
		Host.runNextService();
		ListView list = (ListView) lookup.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(position);
		// The intent the tap started carries the row's symbol and position to the chart view.
		return show(Host.nextActivity());
	}

	static ChartViewActivity show(Intent intent) {
		ChartViewActivity activity = Robolectric.buildActivity(ChartViewActivity.class, intent).setup().get();
		// Idling the main looper delivers whatever the activity posted during setup before the
		// caller inspects its views.
		Host.idle();
		return activity;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean showsChart(android.app.Activity activity, int id) {
		ImageView image = (ImageView) activity.findViewById(id);
		// A chart only counts as shown when the image holds a bitmap exactly 480 pixels wide, so
		// any other drawable or width fails.
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 480;
	}

	/** A fling across the chart by dx, dy pixels in 100 ms. */
	static void fling(android.app.Activity activity, int id, float dx, float dy) {
		View chart = activity.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// All three events start from (300, 300). The move lands halfway after 50 ms and the up
		// lands at the full distance after 100 ms, e.g. dx -400 ends at x 0, about 4000 px/s.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
		Host.idle();
	}

	/**
	 * Robolectric's package manager resolves no ACTION_SEND intent unless one is registered, so
	 * the share test calls this before pressing share.
	 */
	static void addShareTarget() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "mail.app";
		info.activityInfo.name = "Compose";
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(send, info);
	}

	@Test
	public void tappingARowShowsItsChartAndQuote() {
		ChartViewActivity activity = open(0, "AAPL");
		Intent request = Host.runNextService();
		// The service intent names the symbol in its quote_and_chart extra.
		assertEquals("AAPL", request.getStringExtra("quote_and_chart"));
		// The chart request is the second-to-last one the server saw; on first open it carries f=0
		// and o=trendlines.
		assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 2).contains("gen_qchart.php?s=AAPL&f=0&o=trendlines"));
		assertTrue(showsChart(activity, R.id.chart_img));
		assertEquals("AAPL", text(activity, R.id.stock_symbol_cv));
		// The price, change and name come from the quotes.csv that Host.server copies.
		assertEquals("$199.03", text(activity, R.id.last_price_cv));
		assertEquals("(-1.48/-0.74%)", text(activity, R.id.price_change_cv));
		assertEquals("Apple Inc.", text(activity, R.id.company_name_label));

		// Opening the same symbol again starts no service yet still shows the chart, so a chart
		// already fetched is reused.
		ChartViewActivity again = show(new Intent(Host.app(), ChartViewActivity.class).putExtra("symbol", "AAPL").putExtra("position", 0));
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertTrue(showsChart(again, R.id.chart_img));
	}

	@Test
	public void durationAndTrendlinesAskForANewChart() {
		ChartViewActivity activity = open(0, "AAPL");
		Host.runNextService();
		Spinner duration = (Spinner) activity.findViewById(R.id.duration_combo);
		// Duration index 3 turns into sd=1y in the next chart request.
		duration.setSelection(3);
		Host.idle();
		assertEquals(3, s.m_duration_index);
		Host.runNextService();
		assertTrue(server.requests.get(server.requests.size() - 2).contains("&o=trendlines&") && server.requests.get(server.requests.size() - 2).contains("&sd=1y&"));

		((CheckBox) activity.findViewById(R.id.show_tl_checkbox)).performClick();
		Host.runNextService();
		assertTrue(server.requests.get(server.requests.size() - 2).contains("&o=&") && server.requests.get(server.requests.size() - 2).contains("&sd=1y&"));
		assertTrue(showsChart(activity, R.id.chart_img));

		// An upward fling of 400 px steps the duration index from 3 to 4 and restarts the screen:
		// this activity finishes and a new one starts for the same symbol.
		fling(activity, R.id.chart_img, 0, -400);
		assertEquals(4, s.m_duration_index);
		assertTrue(activity.isFinishing());
		assertEquals("AAPL", Host.nextActivity().getStringExtra("symbol"));
	}

	@Test
	public void horizontalSwipesStepThroughTheSymbols() {
		// Row 1 of three shows MSFT; a leftward fling (negative dx) asks for position 2, the last.
		ChartViewActivity activity = open(1, "AAPL", "MSFT", "KO");
		Host.runNextService();
		fling(activity, R.id.chart_img, -400, 0);
		Intent next = Host.nextActivity();
		assertEquals(2, next.getIntExtra("position", -1));
		ChartViewActivity last = show(next);
		fling(last, R.id.chart_img, -400, 0);
		// At the last position another leftward fling only shows the bound toast.
		assertEquals("Last symbol reached", ShadowToast.getTextOfLatestToast());
		fling(last, R.id.chart_img, 400, 0);
		assertEquals(1, Host.nextActivity().getIntExtra("position", -1));
		// The position extra alone decides the bound, so position 0 meets the first-symbol toast
		// even with KO as the symbol.
		ChartViewActivity first = show(new Intent(Host.app(), ChartViewActivity.class).putExtra("symbol", "KO").putExtra("position", 0));
		fling(first, R.id.chart_img, 400, 0);
		assertEquals("First symbol reached", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheChartOfADottedSymbol() {
		ChartViewActivity activity = open(0, "VOD.L");
		Host.runNextService();
		assertTrue(showsChart(activity, R.id.chart_img));
		addShareTarget();
		activity.findViewById(R.id.shareButton).performClick();
		Intent share = Host.nextActivity();
		assertNotNull(share);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String path = share.getParcelableExtra(Intent.EXTRA_STREAM).toString();
		// The file name holds the symbol in lower case with its dot written as --, so VOD.L
		// appears as vod--l, followed by the trendline option and the 6m duration.
		assertEquals("file://" + s.m_external_storage_dir + File.separator + "RT_vod--l_0_trendlines_6m_now.png", path);
	}

	@Test
	public void buyLicenceMenuOpensThePaymentScreen() {
		ChartViewActivity activity = open(0, "AAPL");
		shadowOf(activity).clickMenuItem(R.id.activate_license_menuitem);
		Intent payment = Host.nextActivity();
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		// From the chart view the licence item asks for payment type 0.
		assertEquals(0, payment.getIntExtra("type", -1));
	}
}
