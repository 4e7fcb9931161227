/*
 * Exercises the screener flow and Singleton's screen-file reader with its market filter.
 * ScreenerMenuActivity loads one day's screens from the stub, ScreenViewActivity shows one screen
 * as a table, and ScreenerChartActivity shows a detection chart. Every click that queues a service
 * is followed by Host.runNextService. Every click that opens a screen is read back with
 * Host.nextActivity, and that intent builds the next activity. Stored symbols use -- where the
 * displayed symbol has a dot, so tests convert with replace before comparing to screen text. The
 * stub is closed after each test.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import chartservice.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenerTest {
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

	/**
	 * Creating the menu queues the download of the day's screens, and running it before returning
	 * gives every caller a filled screen_list.
	 */
	ScreenerMenuActivity menu() {
		ScreenerMenuActivity activity = Robolectric.setupActivity(ScreenerMenuActivity.class);
		Host.runNextService();
		return activity;
	}

	static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the title of the most recent dialog; callers use it only after an action that must
	 * raise one.
	 */
	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void menuListsTheDaysScreensAndMovesBetweenDays() {
		ScreenerMenuActivity activity = menu();
		// Without m_activated, the first request asks for day=3, and the menu shows that day with
		// four screens.
		assertTrue(server.requests.get(0).contains("get_screen.php?day=3&"));
		assertEquals("2026-12-09", ChartViewTest.text(activity, R.id.screen_date_field));
		ListView list = (ListView) activity.findViewById(R.id.screener_listView);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Top line breakout (6 months)", row(list, 0, R.id.filter_name));
		assertEquals("4", row(list, 0, R.id.filter_count));

		// Older and then Newer move one day back and forward again, and each move needs its own
		// service run.
		activity.findViewById(R.id.older_button).performClick();
		Host.runNextService();
		assertEquals("2026-12-08", ChartViewTest.text(activity, R.id.screen_date_field));
		activity.findViewById(R.id.newer_button).performClick();
		Host.runNextService();
		assertEquals("2026-12-09", ChartViewTest.text(activity, R.id.screen_date_field));

		// A further Newer is refused with End reached, and its positive button opens
		// PaymentActivity with type 0.
		activity.findViewById(R.id.newer_button).performClick();
		assertEquals("End reached", title());
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Intent payment = Host.nextActivity();
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals(0, payment.getIntExtra("type", -1));

		// Three Older moves are queued together, and after all three runs the latest dialog must
		// be Stopped!.
		activity.findViewById(R.id.older_button).performClick();
		activity.findViewById(R.id.older_button).performClick();
		activity.findViewById(R.id.older_button).performClick();
		Host.runNextService();
		Host.runNextService();
		Host.runNextService();
		assertEquals("Stopped!", title());
	}

	@Test
	public void fullVersionStartsAtTheNewestDay() {
		// With m_activated saved to the cache, the menu built next starts on the newest day and
		// has no newer day to move to.
		s.m_activated = true;
		s.saveCache();
		ScreenerMenuActivity activity = menu();
		assertEquals("2026-12-14", ChartViewTest.text(activity, R.id.screen_date_field));
		activity.findViewById(R.id.newer_button).performClick();
		assertEquals("End reached", title());
		assertEquals("This is the most recent day.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void marketFilterNarrowsTheRows() {
		ScreenerMenuActivity activity = menu();
		Host.idle();
		((Spinner) activity.findViewById(R.id.market_combo)).setSelection(1);
		Host.idle();
		assertEquals(1, s.m_market_index);
		int rows = 0;
		for (Singleton.ScreenInfo screen : s.screen_list) {
			for (String line : screen.m_content) {
				assertFalse(line, line.split("\\|\\|")[0].contains("--"));
				rows++;
			}
		}
		assertTrue(rows > 0 && rows < 16);
	}

	/** The screen view of the first screen, opened from the menu. */
	ScreenViewActivity screen() {
		ScreenerMenuActivity activity = menu();
		// Clicking the first screen only queues ScreenViewActivity, so its intent is taken and
		// used to build the activity.
		shadowOf((ListView) activity.findViewById(R.id.screener_listView)).performItemClick(0);
		return Robolectric.buildActivity(ScreenViewActivity.class, Host.nextActivity()).setup().get();
	}

	/**
	 * Row 0 holds the header cells, and data rows start at row 1.
	 */
	static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void screenViewShowsTheTableAndOpensADetectionChart() {
		ScreenViewActivity activity = screen();
		assertEquals("Top line breakout (6 months)", ChartViewTest.text(activity, R.id.screen_name_field1));
		TableLayout table = (TableLayout) activity.findViewById(R.id.screen_table);
		// Five rows: the header plus the four hits that the menu counted for this screen.
		assertEquals(5, table.getChildCount());
		assertEquals("Symbol", cell(table, 0, 0));
		assertEquals("Volume", cell(table, 0, 3));
		Singleton.ScreenInfo info = s.screen_list.get(0);
		String[] first = info.m_content.get(0).split("\\|\\|");
		assertEquals(first[0].replace("--", "."), cell(table, 1, 0));

		table.getChildAt(1).performClick();
		Intent chart = Host.nextActivity();
		// The chart name joins the screen's day, 101 and the stored symbol with its -- kept, while
		// the symbol extra also keeps the stored form.
		assertEquals("2026-12-09_101_" + first[0] + ".png", chart.getStringExtra("chart"));
		assertEquals(first[0], chart.getStringExtra("symbol"));
		assertEquals(info.m_name, chart.getStringExtra("screener_name"));
	}

	@Test
	public void screenViewSharesTheRowsAsCsv() {
		ScreenViewActivity activity = screen();
		ChartViewTest.addShareTarget();
		activity.findViewById(R.id.shareButton).performClick();
		Intent share = Host.nextActivity();
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		String stored = s.screen_list.get(0).m_content.get(0).split("\\|\\|")[0];
		String symbol = stored.replace("--", ".");
		// Each CSV line holds the dotted symbol, the company name and an image link that uses the
		// stored -- form.
		assertTrue(text, text.contains("\n" + symbol + ", " + s.get_symbol_info(Host.app(), symbol).m_company_name
				+ ", http://www.chartsite.example/images/2026-12-09_101_" + stored + ".png\n"));
		// Splitting on the image prefix gives one more piece than there are links, so the minus
		// one counts exactly one link for each of the four rows.
		assertEquals(4, text.split("http://www.chartsite.example/images/").length - 1);
	}

	@Test
	public void detectionChartShowsItsPngLabelsAndSwipes() {
		ScreenViewActivity view = screen();
		((TableLayout) view.findViewById(R.id.screen_table)).getChildAt(1).performClick();
		ScreenerChartActivity activity = Robolectric.buildActivity(ScreenerChartActivity.class, Host.nextActivity()).setup().get();
		// The chart activity queues the image download, and the last request must end with the
		// same png name that the table row produced.
		Host.runNextService();
		String symbol = s.screen_list.get(0).m_content.get(0).split("\\|\\|")[0];
		assertTrue(server.requests.get(server.requests.size() - 1).endsWith("/images/2026-12-09_101_" + symbol + ".png"));
		assertTrue(ChartViewTest.showsChart(activity, R.id.chart_img_sc));
		assertEquals(symbol.replace("--", ".").toUpperCase(), ChartViewTest.text(activity, R.id.stock_symbol_sc));
		assertEquals(s.get_symbol_info(Host.app(), symbol).m_company_name, ChartViewTest.text(activity, R.id.company_name_label2));
		assertEquals("(Top line breakout (6 months))", ChartViewTest.text(activity, R.id.screener_name_sc));
		assertEquals("on 2026-12-09", ChartViewTest.text(activity, R.id.detection_date_sc));

		activity.findViewById(R.id.goto_realtime_button).performClick();
		assertEquals(symbol.replace("--", "."), Host.nextActivity().getStringExtra("symbol"));

		ChartViewTest.addShareTarget();
		activity.findViewById(R.id.shareButton).performClick();
		assertTrue(Host.nextActivity().getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("2026-12-09_101_" + symbol + ".png"));

		// A fling with negative x velocity opens the next hit, index 1, with its stored symbol. A
		// positive fling from index 0 has no earlier hit and only shows the Beginning of the list
		// toast.
		ChartViewTest.fling(activity, R.id.chart_img_sc, -400, 0);
		Intent next = Host.nextActivity();
		assertEquals(1, next.getIntExtra("index", -1));
		assertEquals(s.screen_list.get(0).m_content.get(1).split("\\|\\|")[0], next.getStringExtra("symbol"));
		ChartViewTest.fling(activity, R.id.chart_img_sc, 400, 0);
		ChartViewTest.fling(Robolectric.buildActivity(ScreenerChartActivity.class, next.putExtra("index", 0)).setup().get(), R.id.chart_img_sc, 400, 0);
		assertEquals("Beginning of the list", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chartNamesLeadingOutOfTheStorageFolderAreRefused() {
		// Loads the system info so that the storage folders are set before the chart name is
		// resolved against them.
		s.load_system_info(Host.app());
		ScreenerChartActivity activity = Robolectric.buildActivity(ScreenerChartActivity.class,
				new Intent().putExtra("chart", "../../evil.png").putExtra("symbol", "AAPL").putExtra("screener_name", "x")).setup().get();
		Host.runNextService();
		// A chart name climbing out of the storage folder must send no request and create no file,
		// and the activity must end in Stopped!.
		assertEquals(0, server.requests.size());
		assertFalse(new File(s.m_external_storage_dir, "../../evil.png").exists());
		assertEquals("Stopped!", title());
	}

	@Test
	public void screenFileMarketFilterKeepsTheChosenMarket() throws Exception {
		s.load_system_info(Host.app());
		// One header line opens a single screen, and its five rows carry one symbol for each
		// suffix style.
		File file = new File(s.m_internal_storage_dir, "m.scr");
		java.io.FileWriter writer = new java.io.FileWriter(file);
		writer.write("<d||c||1||n>h\nAAPL||1\nRY--TO||2\nVOD--L||3\n000001--SZ||4\nABC--XX||5\n");
		writer.close();
		// Each index is paired with the rows it must keep: 0 keeps all, 1 the plain symbol, 2 the
		// --TO row, 6 --L, 11 --SZ, 16 --XX and 3 none of them.
		int[] markets = {0, 1, 2, 6, 11, 16, 3};
		String[] expected = {"[AAPL||1, RY--TO||2, VOD--L||3, 000001--SZ||4, ABC--XX||5]", "[AAPL||1]", "[RY--TO||2]", "[VOD--L||3]",
				"[000001--SZ||4]", "[ABC--XX||5]", "[]"};
		for (int i = 0; i < markets.length; i++) {
			s.m_market_index = markets[i];
			// The file is read again for each index, since the filter set in m_market_index takes
			// effect when the file is loaded.
			s.load_screen_file(file.getPath(), Host.app());
			assertEquals(expected[i], s.screen_list.get(0).m_content.toString());
		}
	}
}
