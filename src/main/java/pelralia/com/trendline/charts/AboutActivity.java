/*
 * Inflates the activity_about layout as the about screen; it keeps no state and sets no listeners.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
