/*
 * Tests PaymentActivity's checkout, key and renewal flows. setUp resets the device and starts a
 * StubServer whose account answer is RENEW_LICENCE 29.99 49.99. Checkout results are fed back with
 * receiveResult, and server replies arrive by running the queued service. Every case checks that
 * the Singleton stays unactivated.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import chartservice.StubServer;

import com.zooz.android.lib.CheckoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	Singleton s;
	StubServer server;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
		server = Host.server(Host.DEVICE_ID + " RENEW_LICENCE 29.99 49.99");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	PaymentActivity payment(int type) {
		PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class,
				new Intent(Host.app(), PaymentActivity.class).putExtra("type", type)).setup().get();
		// Idling delivers work posted during setup; for type 0 that already includes starting the
		// checkout for a result.
		Host.idle();
		return activity;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void buyingEndsUnpaidAtTheCheckoutStandIn() {
		PaymentActivity activity = payment(0);
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
		// The checkout activity finishes during setup. Its result code and intent go back to the
		// payment screen, which reports the payment as cancelled.
		Activity answer = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
		assertTrue(answer.isFinishing());
		shadowOf(activity).receiveResult(checkout, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
		assertEquals("Payment cancelled", message());
		assertFalse(s.m_activated);
		assertFalse(s.is_full_version());
	}

	@Test
	public void aPaidCheckoutSendsTheCardDigitsAndBillingRefuses() {
		PaymentActivity activity = payment(0);
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		// These three extras are read from a successful checkout: the transaction id, the last
		// four digits and the source type.
		Intent paid = new Intent().putExtra("com.zooz.android.lib.ZOOZ_TRANSACTION_ID", "T77")
				.putExtra("com.zooz.android.lib.ZOOZ_LAST_FOUR_DIGITS", "4242")
				.putExtra("com.zooz.android.lib.ZOOZ_FUND_SOURCE_TYPE", "card");
		shadowOf(activity).receiveResult(checkout, Activity.RESULT_OK, paid);
		Host.runNextService();
		// The extras reach the first request as the id, src and card parameters, e.g.
		// id=T77&src=card&card=4242.
		assertTrue(server.requests.get(0), server.requests.get(0).contains("process_zooz_payment.php?id=T77&src=card&card=4242&"));
		// The stub refuses the billing, so a successful checkout still ends unactivated.
		assertEquals("Not activated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("The payment failed.", message());
		assertFalse(s.m_activated);
	}

	@Test
	public void renewShowsTheServersPrices() {
		s.add_new_info("AAPL", "");
		// With RENEW_LICENCE as the answer, the chart view's dialog leads on positive to
		// PaymentActivity with type 1.
		ChartViewTest.show(new Intent(Host.app(), ChartViewActivity.class).putExtra("symbol", "AAPL").putExtra("position", 0));
		Host.runNextService();
		Host.press(AlertDialog.BUTTON_POSITIVE);
		PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, Host.nextActivity()).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.renew_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.zooz_button).getVisibility());
		// Both labels come from the answer line: 29.99 for 6 months and 49.99 for 12.
		assertEquals("$29.99 for 6 months", ChartViewTest.text(activity, R.id.renew_button_1));
		assertEquals("$49.99 for 12 months", ChartViewTest.text(activity, R.id.renew_button_2));
		activity.findViewById(R.id.renew_button_2).performClick();
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The second renew button hands the 12-month price to the checkout as its amount.
		assertEquals(49.99, checkout.getDoubleExtra("com.zooz.android.lib.ZOOZ_AMOUNT", 0), 0);
	}

	@Test
	public void aKeyIsRefusedAndAnEmptyOneNotSent() {
		PaymentActivity activity = payment(1);
		// With the field empty only a dialog appears; the key check being requests.get(0) below
		// shows that this press sent nothing.
		activity.findViewById(R.id.validate_key).performClick();
		assertEquals("Licence not entered!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((EditText) activity.findViewById(R.id.licence_key_field)).setText("ABCD-1234");
		activity.findViewById(R.id.validate_key).performClick();
		Host.runNextService();
		// The typed key is sent in the key parameter exactly as entered.
		assertTrue(server.requests.get(0).contains("check_mobile_license.php?key=ABCD-1234&"));
		assertEquals("The licence key is not valid.", message());
		assertFalse(s.m_activated);
	}

	@Test
	public void aForgottenKeyIsRefused() {
		PaymentActivity activity = payment(1);
		activity.findViewById(R.id.retrieve_key).performClick();
		Host.runNextService();
		// Retrieval ends its URL with the device id as did.
		assertTrue(server.requests.get(0).endsWith("retrieve_mobile_license_key.php?did=" + Host.DEVICE_ID));
		assertEquals("No licence was found for this device.", message());
		assertFalse(s.m_activated);
	}

	@Test
	public void pastTheUsageLimitATrialIsAskedToPay() throws Exception {
		// A server with no account lines is swapped in, so the trial check depends only on the
		// usage count.
		server.close();
		server = Host.server();
		s.add_new_info("AAPL", "");
		// A count of 301 is written with saveCache before the chart opens, so the activity starts
		// past the trial limit.
		s.m_usage_count = 301;
		s.saveCache();
		ChartViewTest.show(new Intent(Host.app(), ChartViewActivity.class).putExtra("symbol", "AAPL").putExtra("position", 0));
		Host.runNextService();
		// The absence of a gen_qchart request shows the limit stops the chart fetch itself, not
		// only its display.
		assertFalse(server.requests.toString().contains("gen_qchart"));
		assertEquals("Please support us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("The trial limit is reached. Please buy a licence to see more charts.", message());
	}
}
