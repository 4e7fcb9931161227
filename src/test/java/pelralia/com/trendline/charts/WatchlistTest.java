/*
 * Drives the watchlist in LookupActivity: sorting, switching between list and grid, removing and
 * clearing entries, the language dialog, persistence across a restart and the Chinese resources.
 * quotes fills the shared Singleton with three priced entries and a current quote timestamp before
 * the activity is built, so the screen starts with data. Context actions are fired through
 * onContextItemSelected with a menu item whose info names a row. Confirmations are answered with
 * Host.press.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {
	Singleton s;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
	}

	/** A watchlist of quotes, newest first, as the quote service leaves it. */
	void quotes() {
		add("KO", 60.0, -1.2, 100);
		add("AAPL", 190.0, 3.8, 300);
		add("MSFT", 400.0, 5.0, 200);
		s.m_quote_timestamp = System.currentTimeMillis();
	}

	/**
	 * Sets the price, change and time added after add_new_info, so that every sort rule has values
	 * to compare.
	 */
	void add(String symbol, double price, double change, long added) {
		Singleton.StockInfo info = s.add_new_info(symbol, symbol + " Inc.");
		info.m_last_trade_price = price;
		info.m_change = change;
		info.m_time_added = added;
	}

	String symbols() {
		String str = "";
		for (Singleton.StockInfo info : s.stock_info_list) {
			str += info.m_symbol + " ";
		}
		return str.trim();
	}

	LookupActivity lookup() {
		LookupActivity activity = Robolectric.setupActivity(LookupActivity.class);
		Host.idle();
		return activity;
	}

	/**
	 * The anonymous subclass returns an AdapterContextMenuInfo for the given row view and
	 * position, using the position as the id as well, so the activity can tell which entry the
	 * action targets.
	 */
	static RoboMenuItem contextItem(int id, final View row, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row, position, position);
			}
		};
	}

	TextView rowText(LookupActivity activity, int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		View row = list.getAdapter().getView(position, null, list);
		return (TextView) row.findViewById(id);
	}

	@Test
	public void sortsByEachChoice() {
		quotes();
		LookupActivity activity = lookup();
		Spinner sortby = (Spinner) activity.findViewById(R.id.sortby_combo);
		// Expected orders are indexed by choice. Choice 1 sorts by symbol. Choice 3 puts MSFT's
		// change of 5.0 ahead of AAPL's 3.8. Choice 2 ranks AAPL first even though its change is
		// smaller.
		String[] expected = {"AAPL MSFT KO", "AAPL KO MSFT", "AAPL MSFT KO", "MSFT AAPL KO"};
		for (int choice : new int[] {1, 2, 3, 0}) {
			sortby.setSelection(choice);
			Host.idle();
			assertEquals(expected[choice], symbols());
		}
		assertEquals("AAPL", rowText(activity, 0, R.id.stock_symbol).getText().toString());
	}

	@Test
	public void changeViewTogglesListAndGrid() {
		quotes();
		s.m_view_mode = 0;
		LookupActivity activity = lookup();
		View list = activity.findViewById(R.id.listView1);
		View grid = activity.findViewById(R.id.gridView1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		activity.findViewById(R.id.change_view_button).performClick();
		assertEquals(1, s.m_view_mode);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		activity.findViewById(R.id.change_view_button).performClick();
		assertEquals(0, s.m_view_mode);
		assertEquals(View.VISIBLE, list.getVisibility());

		activity.findViewById(R.id.change_view_button).performClick();
		// In grid mode the tile at position 1, AAPL, is removed after confirming. Back in list
		// mode, idling lets the list lay out its children, leaving two rows with KO second.
		activity.onContextItemSelected(contextItem(1, grid, 1));
		Host.press(DialogInterface.BUTTON_POSITIVE);
		activity.findViewById(R.id.change_view_button).performClick();
		Host.idle();
		ListView rows = (ListView) list;
		assertEquals(2, rows.getChildCount());
		assertEquals("KO", ((TextView) rows.getChildAt(1).findViewById(R.id.stock_symbol)).getText().toString());
	}

	@Test
	public void longPressRemoveAsksThenRemoves() {
		quotes();
		LookupActivity activity = lookup();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// Position 1 is AAPL, since the list reads MSFT AAPL KO as added; the negative button
		// keeps it, and only the positive one removes it.
		activity.onContextItemSelected(contextItem(1, list, 1));
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("MSFT AAPL KO", symbols());
		activity.onContextItemSelected(contextItem(1, list, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to remove \"AAPL\" from the list?",
				shadowOf(dialog).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("MSFT KO", symbols());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void clearEmptiesTheListAfterConfirming() {
		quotes();
		LookupActivity activity = lookup();
		// The list is emptied only after the positive button, and the adapter then reports no
		// rows.
		shadowOf(activity).clickMenuItem(R.id.clear_menuitem);
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, s.stock_info_list.size());
		shadowOf(activity).clickMenuItem(R.id.clear_menuitem);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, s.stock_info_list.size());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void languageMenuExplainsTheSettings() {
		LookupActivity activity = lookup();
		shadowOf(activity).clickMenuItem(R.id.language_menuitem);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Language settings", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("English and Simplfied Chinese"));
	}

	@Test
	public void listAndSettingsSurviveARestart() throws Exception {
		quotes();
		s.stock_info_list.get(1).m_alert_high_price = 200.5;
		// A controller is used so the activity can be paused, stopped and destroyed, after which
		// the list and settings must be readable by a Singleton fetched again from Host.
		ActivityController<LookupActivity> controller = Robolectric.buildActivity(LookupActivity.class).setup();
		Host.idle();
		((Spinner) controller.get().findViewById(R.id.sortby_combo)).setSelection(1);
		Host.idle();
		controller.get().findViewById(R.id.change_view_button).performClick();
		controller.pause().stop().destroy();

		s = Host.device();
		LookupActivity activity = lookup();
		// The symbol sort chosen before the restart is applied again, and AAPL's alert of 200.5
		// survives with AAPL now first.
		assertEquals("AAPL KO MSFT", symbols());
		assertEquals(200.5, s.stock_info_list.get(0).m_alert_high_price, 0);
		assertEquals(1, s.m_sortby_index);
		assertEquals(1, ((Spinner) activity.findViewById(R.id.sortby_combo)).getSelectedItemPosition());
		assertEquals(0, s.m_view_mode);
		assertEquals(View.GONE, activity.findViewById(R.id.gridView1).getVisibility());
	}

	@Test
	public void aCacheThatCannotBeWrittenLeavesTheListOpen() throws Exception {
		quotes();
		ActivityController<LookupActivity> controller = Robolectric.buildActivity(LookupActivity.class).setup();
		// Directories are created under the names of the cache and portfolio files so that writing
		// them fails on pause, yet the list must keep its three entries after resume.
		new File(s.m_internal_storage_dir, "cache.txt").mkdir();
		new File(s.m_internal_storage_dir, "tc_portfolio.dat").mkdir();
		controller.pause().resume();
		assertEquals(3, s.stock_info_list.size());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleReadsLabelsFromResources() {
		LookupActivity activity = lookup();
		Spinner sortby = (Spinner) activity.findViewById(R.id.sortby_combo);
		assertEquals("添加时间", sortby.getAdapter().getItem(0));
		assertEquals("代码", sortby.getAdapter().getItem(1));
		assertEquals("涨跌幅", sortby.getAdapter().getItem(2));
		assertEquals("涨跌额", sortby.getAdapter().getItem(3));
		ChartViewActivity chart = Robolectric.buildActivity(ChartViewActivity.class, new android.content.Intent().putExtra("symbol", "AAPL")).setup().get();
		assertEquals("1年", ((Spinner) chart.findViewById(R.id.duration_combo)).getAdapter().getItem(3));
		ScreenerMenuActivity menu = Robolectric.setupActivity(ScreenerMenuActivity.class);
		assertEquals("伦敦", ((Spinner) menu.findViewById(R.id.market_combo)).getAdapter().getItem(6));
	}
}
