/*
 * Shows the about screen. Two link labels open a website in a browser, and an email label starts a
 * support message whose subject carries the app name and the Singleton's m_android_id. The options
 * menu leads to PaymentActivity only when the license state calls for it. The shared Singleton
 * cache is written to a private file whenever the screen stops.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.io.File;

public class AboutTrendlinesActivity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_trendlines);
		
		// Both link labels fire the same ACTION_VIEW intent, so either one opens the same page in
		// whatever app handles web links.
		TextView LinkButton = (TextView) findViewById(R.id.url_link4);
		LinkButton.setOnClickListener(new OnClickListener() 
		{
			@Override
		  	public void onClick(View v) 
		  	{
					Uri uri = Uri.parse("http://www.chartsite.example"); 
						Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(openBrowser);	
		   	}
		});
		
		TextView LinkButton2 = (TextView) findViewById(R.id.url_link5);
		LinkButton2.setOnClickListener(new OnClickListener() 
		{
			@Override
		  	public void onClick(View v) 
		  	{
					Uri uri = Uri.parse("http://www.chartsite.example"); 
						Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(openBrowser);	
		   	}
		});
		
		TextView emailButton = (TextView) findViewById(R.id.email_link2);
		emailButton.setOnClickListener(new OnClickListener() 
		{
			@Override
		  	public void onClick(View v) 
		  	{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Singleton s = Singleton.getInstance();
                // The subject is the app name followed by the id in parentheses, built as raw text
                // straight into the mailto URI.
                Uri data = Uri.parse("mailto:support@mail.example?subject=" 
                	 	+ getResources().getText(R.string.app_name) + " (" + s.m_android_id 
                	 	+ ")");
                intent.setData(data);
                startActivity(intent);
		   	}       			
		});
	}
	
	@Override
    protected void onStop() 
    { 
		// Saving before super.onStop keeps the Singleton's state on disk once the screen is left,
		// even if the process is later ended.
		saveCache();
		super.onStop();
	}
	
	protected void saveCache()
	{
		Singleton s = Singleton.getInstance();
		File cache_file  = new File( this.getFilesDir(), "cache.txt");
		s.saveCache(cache_file, this.getApplicationContext());
	}
	
	//--------------------------------------
	// Menu
	//--------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.activity_about_trendlines, menu);
    		
    	Singleton s = Singleton.getInstance();
    		
    	// Menu item 0 is both disabled and hidden for full-version or m_amazon_app installs, so
    	// the payment entry only shows on other installs; this relies on that item being first in
    	// the menu resource.
    	if (s.is_full_version() // full version
    		|| s.m_amazon_app) // amazon app
    	{
    		menu.getItem(0).setEnabled(false);
    		menu.getItem(0).setVisible(false);
    	}
    		
    	return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Singleton s = Singleton.getInstance();
			
		switch (item.getItemId()) 
		{
			case R.id.activate_license_menuitem:
					
					// Even if the item is reached, m_amazon_app installs never open
					// PaymentActivity; the "type" extra tells it 1 for an existing full version
					// and 0 otherwise.
					if (!s.m_amazon_app)
					{
						Intent intent = new Intent(this, PaymentActivity.class);	
						if ( s.is_full_version())
						{						
							intent.putExtra("type", 1);
						}
						else
						{
							intent.putExtra("type", 0);
						}
						startActivity(intent);
					}
		       break;
			
			default:
				break;
		}
   		
		// Whether or not the item was handled above, the selection is still passed to the
		// superclass and its result is returned.
		return super.onOptionsItemSelected(item);
	}
}
