package com.zooz.android.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the payment SDK's checkout screen: no billing service is reached here, so every
 * checkout ends unpaid (RESULT_CANCELED, with no data).
 */
public class CheckoutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK screen shows a payment form; this one sets no layout and closes at once.
		setResult(RESULT_CANCELED);
		finish();
	}
}
