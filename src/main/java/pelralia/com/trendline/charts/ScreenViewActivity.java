/*
 * Shows the result rows of one named stock screen as a table and lets the user open a chart for a
 * row or share the whole list as text. onCreate only stores the screen name from the "screen"
 * extra and wires the share button. Each onResume checks the license, sets ad visibility, loads
 * the symbol cache and the screen file into the Singleton, and then rebuilds the table through
 * loadFieldValues. A row click reaches onClick, which uses the row's tag as an index back into the
 * same m_content list. The screen_info field is shared by the table builder, onClick and do_share,
 * and onPause saves the cache.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class ScreenViewActivity extends Activity implements View.OnClickListener {

	Singleton.ScreenInfo screen_info=null;
	/**
	 * Keeps at most three fraction digits and drops trailing zeros, so "12.34567" shows as
	 * "12.346" and "5.0" as "5".
	 */
	public final DecimalFormat DF3 = new DecimalFormat("#.###");
	/**
	 * Screen name from the launching intent, used for the label, for findScreen lookups and in the
	 * share subject.
	 */
	String m_screen_name=""; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_view);
		
		Intent intent=getIntent();
		m_screen_name=intent.getStringExtra("screen");
		
	    ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
	    shareButton.setOnClickListener(new View.OnClickListener() {
	   
	      public void onClick(View arg0) {         	
	    	  do_share();
	      }
	    });		
		
	}

	/**
	 * Rebuilds the screen label, the date label and the whole table from Singleton data, so it
	 * must run after onResume has loaded the screen file.
	 */
	private void loadFieldValues() {
		TextView screen_label=(TextView)findViewById(R.id.screen_name_field1);
		Singleton s=Singleton.getInstance();
		if(screen_label!=null)
		{
			String lang = Locale.getDefault().getLanguage();
			// For Chinese locales the translated name is shown only when the screen is found;
			// otherwise the label keeps its layout text.
			if(lang.contains("zh")==true)
			{ 
				int index = s.findScreen(m_screen_name);
				if(index!=-1)
				{
					screen_info= s.screen_list.get(index);
					screen_label.setText(screen_info.m_zh_name);
				}					
			}
			else
			{				
				screen_label.setText(m_screen_name);
			}					
		}
		
		TextView date_label=(TextView)findViewById(R.id.screen_date_field2);
		date_label.setText(s.m_current_screen_date);
		
		int index = s.findScreen(m_screen_name);
		if(index!=-1){screen_info= s.screen_list.get(index);}
		
		if(screen_info!=null)
		{
			TableLayout content_table=(TableLayout)findViewById(R.id.screen_table);
			
		    // Clearing first keeps repeated onResume calls from stacking duplicate rows.
		    content_table.removeAllViews();

			
			// The header and every content row use "||" as the column separator, so
			// "Symbol||Close" gives two header cells.
			String[] str_array=screen_info.m_header.split("\\|\\|"); 
			
			
			TableRow tr=new TableRow(this);
			tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			
			
			for(int i=0;i<str_array.length;i++)
			{
				TextView t1=new TextView(this);
				t1.setText(str_array[i]);
				
				TableRow.LayoutParams layout_param=new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layout_param.setMargins(2,1,2,1);
				
				t1.setLayoutParams(layout_param);
				t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				t1.setTypeface(null, Typeface.BOLD);
				
				t1.setTextColor(Color.parseColor("#ffffff"));
				t1.setBackgroundColor(Color.parseColor("#000064"));
				
				tr.addView(t1);                
			}			

			content_table.addView(tr,new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			

			for(int i=0;i<screen_info.m_content.size();i++)
			{
				tr=new TableRow(this);
				tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				tr.setBackgroundResource(R.drawable.tablerow_selection);
				
				String[] str_array2= screen_info.m_content.get(i).split("\\|\\|");
				
				int start_index=0;
				// In debug mode column 0 holds the detection date, so it is skipped and the symbol
				// becomes the first shown column.
				if(s.m_debug_mode==true)
				{
					start_index=1;
				}
				
				for(int j=start_index;j<str_array2.length;j++)
				{
					TextView t1=new TextView(this);
					
					String display_text=str_array2[j];
					
					// The first shown column is the symbol, stored with "--" in place of ".", so
					// "BRK--B" is shown as "BRK.B".
					if(j==start_index)
					{
						display_text=display_text.replaceAll("--", ".");
					}
					else
					{
						try
						{
							// Any cell that does not parse as a number is shown unchanged, because
							// the exception is caught and display_text is left as it was.
							double num_val=Double.parseDouble(display_text);
							display_text=DF3.format(num_val); 					
						}
						catch(Exception e)
						{							
						}
					}					
					
					t1.setText(display_text);
					
					TableRow.LayoutParams layout_param=new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					layout_param.setMargins(2,1,2,1);
					
					t1.setLayoutParams(layout_param);
					t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					
					t1.setTextColor(Color.parseColor("#000000"));
					t1.setBackgroundColor(Color.parseColor("#ffffff"));
					
					tr.addView(t1);                
				}		
				
				// The tag is the row's position in m_content, not its position among the table's
				// children, because the header row is not counted.
				tr.setTag(i);
				tr.setOnClickListener(this);
				
				content_table.addView(tr,new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			} 
		}
	}	
	
	@Override
	public void onClick(View v) {
		// The tag set in loadFieldValues is turned back into an index into screen_info.m_content.
		int index=Integer.parseInt(v.getTag().toString());
		
		if (screen_info!=null)
		{
			String[] str_array2=screen_info.m_content.get(index).split("\\|\\|"); 
			String symbol_str=str_array2[0];
			Singleton s=Singleton.getInstance();
			String chart_name="";
			// The chart file name joins the screen date, the screen id and the stored symbol, so
			// id 7 and symbol "BRK--B" give "<date>_7_BRK--B.png" with "--" kept.
			chart_name=s.m_current_screen_date+"_"+screen_info.m_id+"_"+symbol_str+".png"; 
			
			// in debug mode the first column holds the detection date
			if(s.m_debug_mode==true)
			{
				symbol_str=str_array2[1];
				chart_name=str_array2[0]+"_"+screen_info.m_id+"_"+symbol_str+".png"; 
			}
			
			Intent intent = new Intent(this, ScreenerChartActivity.class);
			intent.putExtra("chart", chart_name);
			intent.putExtra("index", index);
			intent.putExtra("symbol", symbol_str); 
			
			if(s.m_debug_mode==true)
			{
				intent.putExtra("detection_date", str_array2[0]); 
			}
			else
			{
				intent.putExtra("detection_date", s.m_current_screen_date);
			}
			
			intent.putExtra("screener_name", screen_info.m_name);
			
			startActivity(intent);
		}
	}
		
	/**
	 * Runs before the table is drawn: it enforces the license, then reloads data on every return
	 * to the activity.
	 */
	@Override
	protected void onResume() {
		Singleton s = Singleton.getInstance();
		
		if (s.m_disabled)
		{
			// A disabled app is sent to the payment screen, with type 1 for a full version and 0
			// otherwise, and loading still continues below.
			Intent intent = new Intent(this, PaymentActivity.class);
			
			if (s.is_full_version())
			{
				intent.putExtra("type", 1);
			}
			else
			{
				intent.putExtra("type", 0);
			}
			startActivity(intent);			
		}
		
		super.onResume();
		
		boolean hideAds = false;
	    // hide ads before the cutoff time
		if (System.currentTimeMillis() / 1000 < 1387843200)
		{
			hideAds = true;
		}			
	  
		// show ads only in trial mode
		if (s.is_full_version() || hideAds)
		{
			AdView adView = (AdView)this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
		
		// load symbol cache
		s.loadCache(this);
	    
	    // Debug mode reads its own screen file, and in either mode a missing file leaves the data
	    // already held in the Singleton unchanged.
	    if (s.m_debug_mode)
	    {
			File file=new File(s.m_current_debug_screen_path);
			if(file.exists())
			{
				s.load_screen_file(s.m_current_debug_screen_path, this);	 	
			} 	    	
	    }
	    else
	    {
			File file=new File(s.m_current_screen_data_path);
			if(file.exists())
			{
				s.load_screen_file(s.m_current_screen_data_path, this);	 	
			} 	    	
	    }
	    
		loadFieldValues();
	}	

	
	@Override
	protected void onPause() {
			
		  // The cache is saved before super.onPause, so it is written each time the activity
		  // leaves the foreground.
		  Singleton s=Singleton.getInstance();
		  s.saveCache();		 
		  
	    super.onPause();
	}

	void loadCache()
	{
		Singleton s=Singleton.getInstance();
		
		// The cache lives in the app's private files directory as "cache.txt", and loading is
		// skipped when no such file exists.
		File cache_file=new File(getFilesDir(),"cache.txt");
		if (cache_file.isFile()) // file exists
		{
			s.loadCache(cache_file, getApplicationContext());
		}
	}		
	
	protected void saveCache() 
	{
		Singleton s=Singleton.getInstance();
		
		File cache_file=new File(getFilesDir(),"cache.txt");
	    s.saveCache(cache_file, getApplicationContext());
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_screen_view, menu);
		Singleton s=Singleton.getInstance();
		// The first menu item is hidden for full versions and when the m_amazon_app flag is set.
		if(s.is_full_version()||s.m_amazon_app)
		{
			MenuItem mi=menu.getItem(0);
			mi.setEnabled(false);
			mi.setVisible(false);
		}			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Singleton s = Singleton.getInstance();
	  // Handle item selection
	  switch (item.getItemId()) {
	  case R.id.share_menuitem:
		  do_share();
		  
		  break;
	  case R.id.pelralia_menuitem:
		  {
			Intent intent = new Intent(this, AboutActivity.class); 
			startActivity(intent);			
		  }
		break;
	  case R.id.about_trendline_menuitem:
		  {
			Intent intent = new Intent(this, AboutTrendlinesActivity.class);
			startActivity(intent);			
		  }
		break;
	  // This uses the same type values as onResume: 1 for a full version and 0 otherwise.
	  case R.id.activate_license_menuitem:
		  if (!s.m_amazon_app)
		  {
			Intent intent = new Intent(this, PaymentActivity.class);
		  
			if (s.is_full_version())
			{
				intent.putExtra("type", 1);
			}
			else
			{
				intent.putExtra("type", 0);
			}
			
			startActivity(intent);
		  }
		  else
		  {
			  // When the m_amazon_app flag is set, the item hides itself instead of opening
			  // payment.
			  item.setVisible(false);
		  }	  
		  break;
	  }
	  // The method returns true for every item, including ids that the switch does not handle.
	  return true;
	}
	
	/**
	 * Shared by the share button and the share menu item, it builds one CSV-style line per result
	 * row as "symbol, company, chart link".
	 */
	protected void do_share()
	{
		Singleton s=Singleton.getInstance();
		// screen_info is looked up again here because the share button can be pressed before
		// onResume has run loadFieldValues.
		int index=s.findScreen(m_screen_name);
		if(index!=-1)
		{screen_info= s.screen_list.get(index);}

		if (screen_info!=null)
		{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			
			String body_text="List of stocks qualifying \""+m_screen_name+"\" on "+s.m_current_screen_date+"\n"+"The following CSV (comma separated format) can by copy and pasted into Excel for further analysis.\n\n";

			for(int i=0;i<screen_info.m_content.size();i++)
			{
				String[] str_array2=screen_info.m_content.get(i).split("\\|\\|"); 
				// In debug mode column 0 holds the detection date and the symbol follows it. The
				// shared text shows the symbol with "." and the chart link keeps the stored "--" form.
				String stored_symbol=str_array2[s.m_debug_mode ? 1 : 0];
				String symbol_str=stored_symbol.replaceAll("--", ".");
				
				String company_name="";
					
				Singleton.StockSymbol symbol=s.get_symbol_info(getApplicationContext(), symbol_str);
				// When no symbol info is found, the company field stays empty and the line still
				// has its two commas.
				if (symbol!=null)
				{
					company_name=symbol.m_company_name;
				}				
				
				String chart_name="http://www.chartsite.example/images/";
				chart_name+=s.m_current_screen_date+"_"+screen_info.m_id+"_"+stored_symbol+".png";
				
				body_text+=symbol_str+", "+company_name+", "+chart_name+"\n";
			}
			
			body_text+="\n\nFor more screeners, visit http://www.chartsite.example";
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,body_text);

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Screen of \""+m_screen_name+"\"");

			// The intent is started only when some app can handle it, so on a device with no share
			// target the tap does nothing instead of throwing ActivityNotFoundException.
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(emailIntent, 0);
			if (activities.size() > 0)
			{
				startActivity(emailIntent);
			}
		}
		
		
	}
}
