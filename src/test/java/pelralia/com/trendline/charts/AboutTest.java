/*
 * Robolectric tests that the about screens open from LookupActivity's options menu and that their
 * mail links start the expected intents. Each test resets the device with Host.device and acts
 * through menu or view clicks. It then takes the next started activity from the application
 * shadow, so every started intent is consumed in the order it was started.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutScreensOpenFromTheMenu() throws Exception {
		Host.device();
		LookupActivity lookup = Robolectric.setupActivity(LookupActivity.class);

		shadowOf(lookup).clickMenuItem(R.id.pelralia_menuitem);
		Intent intent = Host.nextActivity();
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) about.findViewById(android.R.id.content);
		// The title is found by position, as the first child of the first child of the content
		// root, so reordering the views in activity_about breaks this assertion.
		TextView title = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		assertEquals("Trendline Charts", title.getText().toString());

		shadowOf(lookup).clickMenuItem(R.id.about_trendline_menuitem);
		AboutTrendlinesActivity trendlines = Robolectric.buildActivity(AboutTrendlinesActivity.class, Host.nextActivity()).setup().get();
		trendlines.findViewById(R.id.email_link2).performClick();
		// The subject ends in the ANDROID_ID that Host.device set, so the expected link changes
		// with the device id.
		assertEquals("mailto:support@mail.example?subject=Trendline Charts (" + Host.DEVICE_ID + ")",
				Host.nextActivity().getData().toString());
	}

	@Test
	public void activateLicenseShowsItsTextAndMailLink() throws Exception {
		Host.device();
		// The info_text extra is expected to appear unchanged in the info_text view.
		ActivateLicense activity = Robolectric.buildActivity(ActivateLicense.class,
				new Intent(Host.app(), ActivateLicense.class).putExtra("info_text", "Enter the key from your e-mail.")).setup().get();
		assertEquals("Enter the key from your e-mail.", ((TextView) activity.findViewById(R.id.info_text)).getText().toString());
		activity.findViewById(R.id.email_link_al).performClick();
		Intent mail = Host.nextActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto: support@mail.example?subject=Trendline Chart Activation Help", mail.getData().toString());
	}
}
