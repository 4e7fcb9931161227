/*
 * Checks that SetAlertActivity, reached from the watchlist's context menu, shows the symbol and
 * its last price and stores the high and low alert prices on the symbol's StockInfo. open adds one
 * priced symbol and a current quote timestamp. It then selects context item 2 on row 0 of
 * LookupActivity and builds SetAlertActivity from the intent that this selection started.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetAlertActivityTest {
	SetAlertActivity open(Singleton s) {
		Singleton.StockInfo info = s.add_new_info("VOD.L", "Vodafone Group Plc");
		info.m_last_trade_price = 72.5;
		s.m_quote_timestamp = System.currentTimeMillis();
		LookupActivity lookup = Robolectric.setupActivity(LookupActivity.class);
		ListView list = (ListView) lookup.findViewById(R.id.listView1);
		lookup.onContextItemSelected(WatchlistTest.contextItem(2, list, 0));
		Intent intent = Host.nextActivity();
		return Robolectric.buildActivity(SetAlertActivity.class, intent).setup().get();
	}

	@Test
	public void setsTheAlertPricesOfTheSymbol() throws Exception {
		Singleton s = Host.device();
		SetAlertActivity activity = open(s);
		assertEquals("VOD.L", ((TextView) activity.findViewById(R.id.symbol_label)).getText().toString());
		assertEquals("$72.5", ((TextView) activity.findViewById(R.id.last_trade_label)).getText().toString());
		((EditText) activity.findViewById(R.id.high_price_field)).setText("80");
		((EditText) activity.findViewById(R.id.low_price_field)).setText("65.25");
		activity.findViewById(R.id.done_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Price alert set for VOD.L!", shadowOf(dialog).getMessage().toString());
		// The activity finishes only after the dialog's positive button. Both prices are then read
		// from entry 0, the only one open added.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(80, s.stock_info_list.get(0).m_alert_high_price, 0);
		assertEquals(65.25, s.stock_info_list.get(0).m_alert_low_price, 0);
	}

	@Test
	public void badInputShowsADialogAndKeepsTheAlerts() throws Exception {
		Singleton s = Host.device();
		SetAlertActivity activity = open(s);
		((EditText) activity.findViewById(R.id.high_price_field)).setText("abc");
		((EditText) activity.findViewById(R.id.low_price_field)).setText("");
		activity.findViewById(R.id.done_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid input", shadowOf(dialog).getTitle().toString());
		// A non-numeric high price and an empty low price bring Invalid input, and the high alert
		// stays at 0.
		assertEquals(0, s.stock_info_list.get(0).m_alert_high_price, 0);
	}
}
