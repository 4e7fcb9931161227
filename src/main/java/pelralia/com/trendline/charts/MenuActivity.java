/*
 * Menu screen that inflates activity_menu and wires two buttons, each of which starts one
 * activity: search opens LookupActivity and screener opens ScreenerMenuActivity.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class MenuActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		
		// The lookups must come after setContentView, since findViewById returns null until the
		// layout is inflated.
		Button searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// MenuActivity.this is needed because inside the anonymous listener a plain this
				// is the listener, not a Context.
				startActivity(new Intent(MenuActivity.this, LookupActivity.class));
			}
		});
		
		Button screenerButton = (Button) findViewById(R.id.screenerButton);
		screenerButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				startActivity(new Intent(MenuActivity.this, ScreenerMenuActivity.class));
			}
		});
	}
}
