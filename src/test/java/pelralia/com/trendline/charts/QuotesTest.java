/*
 * Drives LookupActivity under Robolectric against a stub quote server: a test types a symbol,
 * clicks Go or Refresh and then runs the queued service by hand. It then checks the first list
 * row, the dialogs, the toasts and the stock list in the shared Singleton. setUp gets the device
 * Singleton and the server from Host and sets list mode before the activity is built. It then
 * idles the main looper so the activity's startup work has run. Service starts are queued, not
 * run, so every test that expects a quote calls Host.runNextService after its click. The stub is
 * closed after each test.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chartservice.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
	Singleton s;
	StubServer server;
	LookupActivity activity;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
		server = Host.server();
		// Mode 0 shows listView1, which the row helper reads, so the mode must be set before
		// setupActivity builds the screen.
		s.m_view_mode = 0;
		activity = Robolectric.setupActivity(LookupActivity.class);
		Host.idle();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * Fills the symbol field, clicks Go and runs the service that the click queued; without that
	 * last step no quote would reach the list.
	 */
	void lookUp(String symbol) {
		((TextView) activity.findViewById(R.id.stock_symbol)).setText(symbol);
		activity.findViewById(R.id.go_button).performClick();
		Host.runNextService();
	}

	/**
	 * Builds a fresh view for position 0 from the adapter instead of reading a laid-out child, so
	 * it works even if the list was never measured; only the first row is ever checked.
	 */
	String row(int id) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void goShowsTheQuoteOfAUsSymbol() {
		lookUp("AAPL");
		assertEquals("AAPL", row(R.id.stock_symbol));
		assertEquals("Apple Inc.", row(R.id.company_name_str));
		assertEquals("199.03", row(R.id.last_price));
		assertEquals("(-1.48/-0.74%)", row(R.id.price_change));
		assertEquals("198.88 - 202.92", row(R.id.days_range_str));
		assertEquals("12/14/2026, 4:00pm", row(R.id.trade_time_str));
		// Go must be enabled again once the lookup has finished, or no further lookup could be
		// started.
		assertTrue(activity.findViewById(R.id.go_button).isEnabled());
	}

	@Test
	public void goShowsTheQuoteOfALondonSymbol() {
		lookUp("VOD.L");
		assertEquals("VOD.L", row(R.id.stock_symbol));
		assertEquals("Vodafone Group Plc", row(R.id.company_name_str));
		// The .L suffix is rewritten into an exchange-prefixed query, so the first request the
		// stub saw must end with q=LON:VOD.
		assertTrue(server.requests.get(0).endsWith("q=LON:VOD"));
		// A delta of 8 accepts any price from 64 to 80, so this pins the size of the price, not an
		// exact figure.
		assertEquals(72, Double.parseDouble(row(R.id.last_price)), 8);
	}

	@Test
	public void emptySymbolIsInvalidInput() {
		// With the field left empty, Go must show Invalid input and start no service, so
		// getNextStartedService returns null.
		activity.findViewById(R.id.go_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid input", shadowOf(dialog).getTitle().toString());
		assertEquals(null, shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void goShowsAnUnknownSymbolWithNoValues() {
		lookUp("QQQX");
		// An unknown symbol is not an error: no dialog appears, the symbol fills both the symbol
		// and the name, and missing values read N/A.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("QQQX", row(R.id.stock_symbol));
		assertEquals("QQQX", row(R.id.company_name_str));
		assertEquals("N/A", row(R.id.days_range_str));
		assertEquals("N/A, N/A", row(R.id.trade_time_str));
		assertTrue(activity.findViewById(R.id.go_button).isEnabled());
	}

	@Test
	public void goWithTheServiceUnreachableCouldNotGetQuotes() throws Exception {
		// Closing the stub before the lookup makes the request fail, which must end in a Stopped!
		// dialog naming the symbol; pressing its positive button must re-enable Go.
		server.close();
		lookUp("AAPL");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stopped!", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Could not get quotes for \"AAPL\"."));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.findViewById(R.id.go_button).isEnabled());
	}

	@Test
	public void typingSuggestsSymbols() {
		AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.stock_symbol);
		// The activity is put on screen and the field focused before any text is typed, so the
		// suggestion popup can open; Host.idle then lets the filtering finish.
		Host.onScreen(activity);
		field.requestFocus();
		field.setText("vod");
		Host.idle();
		assertTrue(field.isPopupShowing());
		assertEquals(1, field.getAdapter().getCount());
		View item = field.getAdapter().getView(0, null, null);
		assertEquals("VOD.L: Vodafone Group Plc", ((TextView) item.findViewById(R.id.my_autocomplete_text)).getText().toString());
	}

	@Test
	public void refreshUpdatesEveryQuoteWithChineseOnesFromSina() {
		// add_new_info puts each symbol at the front, so the symbol_list extra reads newest first,
		// with VOD.L, added last, leading.
		s.add_new_info("AAPL", "");
		s.add_new_info("000001.SZ", "");
		s.add_new_info("RY.TO", "");
		s.add_new_info("QQQX", "");
		s.add_new_info("VOD.L", "");
		activity.findViewById(R.id.refreshButton).performClick();
		Intent intent = Host.runNextService();
		assertEquals("VOD.L,QQQX,RY.TO,000001.SZ,AAPL", intent.getStringExtra("symbol_list"));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// The .SZ symbol must be fetched from the Chinese quote source under its sz-prefixed code,
		// and its name, price, range and time come from that reply.
		assertTrue(server.requests.contains("http://hq.sinajs.cn/list=sz000001"));
		Singleton.StockInfo sz = s.stock_info_list.get(s.findInList("000001.SZ"));
		assertEquals("Ping An Bank Co., Ltd.", sz.m_company_name);
		assertEquals(11.64, sz.m_last_trade_price, 0);
		assertEquals("11.59 - 11.72", sz.m_days_range);
		assertEquals("2026-12-14 15:00:00", sz.m_trade_time);
		Singleton.StockInfo ry = s.stock_info_list.get(s.findInList("RY.TO"));
		assertEquals(124.58, ry.m_last_trade_price, 0);
		// The change may differ by 0.001, while the prices must match exactly.
		assertEquals(-2.19, ry.m_change, 0.001);
		assertEquals("76.00 - 76.52", s.stock_info_list.get(s.findInList("VOD.L")).m_days_range);
		assertEquals("N/A", s.stock_info_list.get(s.findInList("QQQX")).m_days_range);
	}

	@Test
	public void stopEndsTheQuoteRequest() {
		((TextView) activity.findViewById(R.id.stock_symbol)).setText("AAPL");
		activity.findViewById(R.id.go_button).performClick();
		Host.app().sendBroadcast(new Intent(calculateService.LOOKUP_MESSAGE).putExtra("status", "GETTING_QUOTE"));
		Host.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
		activity.findViewById(R.id.stopButton).performClick();
		assertEquals(calculateService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.GONE, activity.findViewById(R.id.stopButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshButton).getVisibility());
		assertTrue(activity.findViewById(R.id.go_button).isEnabled());
		assertEquals("Quote Stopped!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridColoursAndAlertBallsFollowQuotesAndAlerts() {
		// The list is newest first, so tiles 0, 1 and 2 are IBM, AAPL and KO. IBM has no alerts
		// and shows no ball. AAPL, quoted at 199.03 against a high alert of 150, must show green,
		// and KO, with a low alert of 70, red.
		s.add_new_info("KO", "").m_alert_low_price = 70;
		s.add_new_info("AAPL", "").m_alert_high_price = 150;
		s.add_new_info("IBM", "");
		// Switches to grid view before the refresh so that the tiles come from gridView1's
		// adapter.
		activity.findViewById(R.id.change_view_button).performClick();
		activity.findViewById(R.id.refreshButton).performClick();
		Host.runNextService();
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		int[] balls = new int[3];
		int[] colours = new int[3];
		for (int i = 0; i < 3; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			ImageView ball = (ImageView) tile.findViewById(R.id.alert_ball);
			// A hidden ball counts as 0, and a visible one records the drawable resource it was
			// created from.
			balls[i] = ball.getVisibility() == View.VISIBLE ? shadowOf(ball.getDrawable()).getCreatedFromResId() : 0;
			int[] gradient = ((GradientDrawable) ((ImageView) tile.findViewById(R.id.background_rect)).getDrawable()).getColors();
			// Only the second gradient stop is compared: a rise must make it greener than red, and
			// a fall or zero change must not.
			colours[i] = gradient[1];
		}
		assertEquals(0, balls[0]);
		assertEquals(R.drawable.alert_ball_green, balls[1]);
		assertEquals(R.drawable.alert_ball_red, balls[2]);
		for (int i = 0; i < 3; i++) {
			Singleton.StockInfo info = s.stock_info_list.get(i);
			boolean rise = info.m_change > 0;
			assertEquals(info.m_symbol, rise, Color.green(colours[i]) > Color.red(colours[i]));
		}
	}
}
