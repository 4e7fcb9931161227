/*
 * Checks that each MenuActivity button starts its screen: after each click the next recorded
 * activity must be LookupActivity, then ScreenerMenuActivity, in that order.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	@Test
	public void eachButtonOpensItsScreen() throws Exception {
		Host.device();
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		menu.findViewById(R.id.searchButton).performClick();
		assertEquals(LookupActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		menu.findViewById(R.id.screenerButton).performClick();
		assertEquals(ScreenerMenuActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
	}
}
