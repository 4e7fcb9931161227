/*
 * Shows one stored chart image for a symbol that a screener flagged, fetching it through
 * calculateService when it is not yet on disk, and lets the user swipe to the neighbouring entry
 * in the same screen list. onCreate reads the intent extras and wires the buttons and gesture
 * handling, and onResume loads the cache and screen file, fills the labels and either shows the
 * image or starts the download. Progress messages arrive in update_report_progress, which drives a
 * single shared progress dialog and shows the image on DONE. A fling relaunches this activity with
 * the next or previous entry's extras and finishes the current one.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.util.List;
import java.util.Locale;

/////////////////////////////////////////////////////////
//
// Detection Chart
//
/////////////////////////////////////////////////////////
public class ScreenerChartActivity extends Activity 
						   implements View.OnClickListener {
	
	/**
	 * These four strings come from intent extras in onCreate; m_chart_name is the file name looked
	 * up under Singleton's m_external_storage_dir by onResume, update_report_progress and
	 * do_share.
	 */
	String m_chart_name = "";
	String m_symbol = "";
	String m_detection_date = "";
	String m_screener_name = "";
	
	/**
	 * Position of this chart in m_screen_info.m_content; the default -1 turns swiping off in
	 * onFling.
	 */
	int m_index = -1;
	
	/**
	 * Stays null when the screener name is not found, which turns off swiping and the Chinese
	 * screener label.
	 */
	Singleton.ScreenInfo m_screen_info = null;
	
	/**
	 * A new receiver is registered in each onResume and unregistered in onPause, so messages are
	 * only handled while the activity is in the foreground.
	 */
	private MessageReceiver messageReceiver = null;
	/**
	 * One dialog shared by the GET_CHART, DONE and FAIL branches and by onDestroy.
	 */
	private ProgressDialog progress_dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screener_chart);
		
		Intent intent = getIntent();     
		m_chart_name = intent.getStringExtra("chart");
		m_symbol = intent.getStringExtra("symbol");
		m_detection_date = intent.getStringExtra("detection_date");
		m_screener_name = intent.getStringExtra("screener_name");
		m_index = intent.getIntExtra("index", -1);
		
		Singleton s = Singleton.getInstance();
		// A result of -1 is treated as no match and leaves m_screen_info null.
		int screen_index = s.findScreen(m_screener_name);
		if (screen_index != -1) {
			m_screen_info = s.screen_list.get(screen_index);
		}
		
		Button realtime_button = (Button) findViewById(R.id.goto_realtime_button);
		realtime_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
        		// Turns a stored symbol such as "BRK--B" into "BRK.B" before passing it to
        		// ChartViewActivity.
        		String yahoo_symbol = m_symbol.replaceAll("--", ".");
        		
           	 	Intent intent = new Intent(ScreenerChartActivity.this, 
                   						   ChartViewActivity.class);
           	 	intent.putExtra("symbol", yahoo_symbol);
            	startActivity(intent);
        	}
    	});
		
		
		ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
		shareButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				do_share();				
			}		
		});
		
		gestureDetector = new GestureDetector(new MyGestureDetector());
		
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
		
        ImageView chart_img = (ImageView) findViewById(R.id.chart_img_sc);
        // The click listener makes the image clickable, so it keeps the ACTION_DOWN and receives
        // the rest of the gesture, which the touch listener passes to the detector for fling
        // detection.
        chart_img.setOnClickListener(this);
        chart_img.setOnTouchListener(gestureListener);
        
	}
	
	/**
	 * Handles the status strings "FAIL", "DONE" and "GET_CHART"; any other status does nothing.
	 */
	public void update_report_progress(String status, String message) {
		
		if (status.equals("FAIL")) {
			
			if (progress_dialog != null) {
				progress_dialog.dismiss();
			}
		    
		    // The download service is stopped before the user sees the failure, so it does no more
		    // work behind the dialog.
		    stopService();
		    
		    String tmp_str = getResources().getString(R.string.general_str_stopped);
		    String ok_str = getResources().getString(R.string.button_str_ok);
		    
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		    alertDialogBuilder.setTitle(tmp_str);
		    
		    alertDialogBuilder.setMessage(message)
		        .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
		            // The OK button only closes the dialog; the activity stays open with whatever
		            // image it already had.
		            public void onClick(DialogInterface dialog, int id) {
		            }
		        })
		    .setCancelable(false);
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
		    
		    return;
		}
		else if (status.equals("DONE")) {
			
			if (progress_dialog != null) {
				progress_dialog.dismiss();
			}
			
			Singleton s = Singleton.getInstance();
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
	        fadeIn.setDuration(1000);
	        fadeIn.setFillAfter(true);
				
            ImageView chart_img = (ImageView) findViewById(R.id.chart_img_sc);
            
            File imgFile = new  File(s.m_external_storage_dir+File.separator+m_chart_name);	
            // If the file is still missing, the image view keeps its current content but the
            // fade-in below still runs.
            if(imgFile.exists()){

	            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	            chart_img.setImageBitmap(myBitmap);
            }
            
            chart_img.setAnimation(fadeIn);
            
            String tmp_str = getResources().getString(R.string.general_str_swipe_msg1);
            // The swipe tip shows only while m_usage_count is at most 5 and m_chart_view_count is
            // below 3; with the counter starting at 0, that allows three toasts at most.
            if (s.m_usage_count <= 5 && s.m_chart_view_count < 3) {
            	Toast.makeText(this, tmp_str, Toast.LENGTH_LONG).show();
            	s.m_chart_view_count++;
            }

		}
		else if (status.equals("GET_CHART")) {
			
	 		// A new dialog is built only when none is showing, so repeated GET_CHART messages
	 		// update nothing and do not stack dialogs.
	 		if (progress_dialog == null || (progress_dialog != null && !progress_dialog.isShowing())) {
				
				String tmp_str = getResources().getString(R.string.general_str_downloading_chart);
				String retry_str = getResources().getString(R.string.chart_view_str_retry);
				
				progress_dialog = new ProgressDialog(this);
				progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		progress_dialog.setTitle(tmp_str);
	    		progress_dialog.setCanceledOnTouchOutside(false);
	    		progress_dialog.setMessage(message);
	    		// Retry stops the running service, closes the dialog and starts the service again
	    		// with the same chart name.
	    		progress_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, retry_str, 
	    			new DialogInterface.OnClickListener() {
	    			
	    		      public void onClick(DialogInterface dialog, int which) {
	    		    	    
	    		    	  stopService();
	  			    	  progress_dialog.dismiss();
	    		    	  
	    		    	  Intent intent = new Intent(ScreenerChartActivity.this, calculateService.class);
	    		    	  intent.putExtra("get_chart", m_chart_name);
	    		    	  startService(intent);
	    		      }

	    		      
	    		});
	    		
	    		progress_dialog.show();
	 		}
		}
	}
	
	/**
	 * Stops calculateService through the platform's stopService(Intent); update_report_progress
	 * and the Retry button both call it.
	 */
	protected void stopService() {
	    Intent intent = new Intent(ScreenerChartActivity.this, calculateService.class);
	    stopService(intent);
    }
	
	@Override
	protected void onPause() {
		// Pairs with the registration at the end of onResume.
		unregisterReceiver(messageReceiver);
		
		Singleton s = Singleton.getInstance();
		s.saveCache();
		
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		
		Singleton s = Singleton.getInstance();
		// A disabled app sends the user to PaymentActivity, with type 1 for the full version and 0
		// otherwise, but this method still goes on to set up the screen.
		if (s.m_disabled) {
			Intent intent = new Intent(this, PaymentActivity.class);
			
			if (s.is_full_version()) {
				intent.putExtra("type", 1);
			}
			else {
				intent.putExtra("type", 0);
			}
			startActivity(intent);
		}
		
		super.onResume();
		
		
		// Broadcasts with action SCREENER_CHART_MESSAGE reach this activity only between onResume and
		// onPause.
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(calculateService.SCREENER_CHART_MESSAGE);
		messageReceiver =  new MessageReceiver(this) ;
		registerReceiver(messageReceiver, ifilter);
		
		// ads stay hidden before this epoch time
		long epoch = System.currentTimeMillis()/1000;
		boolean hide_ad = false;
		// Ads are hidden while the current time in seconds is below this fixed threshold, or
		// always for the full version.
		if (epoch < 1387843200L) {
			hide_ad = true;
		}
		
		if (s.is_full_version() || hide_ad) {		
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
			
	
	 	// The cache is loaded before the screen file, and both happen before the labels and chart
	 	// are filled.
	 	s.loadCache(this);
        
		// Debug mode reads the screen list from its own path; a missing file at the chosen path is
		// skipped.
		if (s.m_debug_mode) {
			File file = new File(s.m_current_debug_screen_path);
			if (file.exists()) {
				s.load_screen_file(s.m_current_debug_screen_path, this);
			}
		}
		else {
			File file = new File(s.m_current_screen_data_path);
			if (file.exists()) {
				s.load_screen_file(s.m_current_screen_data_path, this);
			}
		}
		
		String yahoo_symbol = m_symbol.replaceAll("--", ".");
		TextView symbol_label = (TextView) findViewById(R.id.stock_symbol_sc);
		symbol_label.setText(yahoo_symbol.toUpperCase());
		
		TextView screener_name_label = (TextView) findViewById(R.id.screener_name_sc);
		
        String lang = Locale.getDefault().getLanguage();
        // The Chinese screener name is used only when the device language contains "zh" and the
        // screener was found in onCreate.
        if (lang.contains("zh") && m_screen_info != null) {
        	screener_name_label.setText("("+m_screen_info.m_zh_name+")");
        }
        else {
			screener_name_label.setText("("+m_screener_name+")");
        }
		
		TextView detection_date_label = (TextView) findViewById(R.id.detection_date_sc);
		detection_date_label.setText("on "+m_detection_date);
			
		TextView company_name_label = (TextView) findViewById(R.id.company_name_label2);
	    if (company_name_label != null) {
	    	Singleton.StockSymbol info = s.get_symbol_info(getApplicationContext(), m_symbol);
	    	if (info != null) {
	    		company_name_label.setText(info.m_company_name);
	    	}
	    	else {
	    		company_name_label.setText("N/A");
	    	}
	    } 
        
        // A missing chart starts a download; once DONE is reported, update_report_progress loads
        // the same file path into the view.
        File file = new File(s.m_external_storage_dir+File.separator+m_chart_name);
        if (file.exists()==false) {
        	Intent intent = new Intent(this, calculateService.class);
 	    	intent.putExtra("get_chart", m_chart_name);
 	    	startService(intent);
        }
        else {
		
        	AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
	        fadeIn.setDuration(1000);
	        fadeIn.setFillAfter(true);
			
            ImageView chart_img = (ImageView) findViewById(R.id.chart_img_sc);
            
            
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            chart_img.setImageBitmap(myBitmap);
            
            chart_img.setAnimation(fadeIn);
            
            String tmp_str = getResources().getString(R.string.general_str_swipe_msg1);
            if (s.m_usage_count <= 5 && s.m_chart_view_count < 3) {
            	Toast.makeText(this, tmp_str, Toast.LENGTH_LONG).show();
            	s.m_chart_view_count++;
            }
        }
	}
	

	@Override
	protected void onDestroy() {
		
		// Dismissing the dialog here keeps a still-showing dialog from outliving its window.
		if (progress_dialog != null && progress_dialog.isShowing()) {
			progress_dialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_screener_chart, menu);
		
		Singleton s = Singleton.getInstance();
		// Menu item 0 is hidden and disabled for the full version or when m_amazon_app is set.
		if (s.is_full_version() || s.m_amazon_app) {
    		menu.getItem(0).setEnabled(false);
    		menu.getItem(0).setVisible(false);
    	}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		Singleton s = Singleton.getInstance();
		
	    // Handle item selection
	    switch (item.getItemId()) {
	    
	        case R.id.activate_license_menuitem:
	        	 
	        	// When m_amazon_app is set, this item does nothing.
	        	if (!s.m_amazon_app) {

		        	Intent intent = new Intent(this, PaymentActivity.class);
		        	
		        	if (s.is_full_version()) {
		        		intent.putExtra("type", 1);
		        	}
		        	else {
		        		intent.putExtra("type", 0);
		        	}
		        	startActivity(intent); 
	        	}
	 
		        break;
	        
	        case R.id.about_trendline_menuitem:
	        	 
	        	Intent intent2 = new Intent(this, AboutTrendlinesActivity.class);
	        	startActivity(intent2); 
	 
		        break;
	        
	      case R.id.pelralia_menuitem:
	        	 
	        	Intent intent3 = new Intent(this, AboutActivity.class);
	        	startActivity(intent3); 

	        break;
		}
	
	    // Every item, including unknown ones, is reported as handled.
	    return true;
	}
	
	/**
	 * Shares the chart file with a store link and a subject line, and does nothing if the chart
	 * has not been downloaded yet.
	 */
	protected void do_share() {
		
		Singleton s = Singleton.getInstance();
		File chart_file = new File(s.m_external_storage_dir+File.separator+m_chart_name);
		if (chart_file.exists()) {
		
		    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        emailIntent.setType("text/plain");
	        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+chart_file));
	        // m_amazon_app chooses which store link goes into the body text.
	        if (s.m_amazon_app) {
	        	emailIntent.putExtra(Intent.EXTRA_TEXT, 
	        		          "\n\nThis is a screenshot from "+getResources().getText(R.string.app_name)+" App. "
		        		      +"http://www.amazon.com/gp/mas/dl/android?p="
		        		      +getResources().getText(R.string.package_name));
	        }
	        else {
	        	emailIntent.putExtra(Intent.EXTRA_TEXT, 
	        		          "\n\nThis is a screenshot from "+getResources().getText(R.string.app_name)+" App. "
		        		      +"https://play.google.com/store/apps/details?id="
		        		      +getResources().getText(R.string.package_name));
	        }
	        
	        // For screener "Wedge" and symbol "ABC" the subject is: Wedge pattern in "ABC".
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, m_screener_name+" pattern in \""+m_symbol+"\"");
	        List<ResolveInfo> activities = getPackageManager()
	        		   .queryIntentActivities(emailIntent, 0 );
	        // The intent is only started when some installed activity can handle it; with none,
	        // sharing silently does nothing.
	        if (activities.size() > 0) {
	            startActivity(emailIntent);
	        }   
		}
	}
	
	/**
	 * Left empty; it exists only so the chart image is clickable.
	 */
	@Override
	public void onClick(View v) {
		//nothing here	
	}
	
	/**
	 * Fling thresholds in pixels and pixels per second, as GestureDetector reports them.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    /**
     * Maps horizontal flings on the chart to the next or previous entry; every path returns false.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is not treated as a horizontal
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                    
                if (m_screen_info == null || m_index == -1) {
                	return false;
                }
                
                int next_index = -1;
                
                String tmp_str = getResources().getString(R.string.general_str_beginning_reached);
                String end_str = getResources().getString(R.string.general_str_end_reached);
                
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    next_index = m_index+1;
                }  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	next_index = m_index-1;
                } 
                else {
                	// too short or too slow to be a swipe
                	return false;
                }
                
                // At either end a toast is shown and the current chart stays.
                if (next_index < 0) {
            		Toast.makeText(ScreenerChartActivity.this, tmp_str, Toast.LENGTH_SHORT).show();
            		return false;
            	}
            	
            	if (next_index >= m_screen_info.m_content.size()) {
            		Toast.makeText(ScreenerChartActivity.this, end_str, Toast.LENGTH_SHORT).show();
            		return false;
            	}
            	
            	// The symbol is the text before the first "||" in the list entry, so "ABC||..."
            	// gives "ABC".
            	String symbol_str = m_screen_info.m_content.get(next_index).split("\\|\\|")[0];
				
				Singleton singleton_instance = Singleton.getInstance();
				// Chart file names have the form date_id_symbol.png, matching what onResume looks
				// for on disk.
				String chart_name = singleton_instance.m_current_screen_date+"_"+m_screen_info.m_id+"_"+symbol_str+".png";
				
				Intent intent = new Intent(ScreenerChartActivity.this, ScreenerChartActivity.class);
				intent.putExtra("chart", chart_name);
				intent.putExtra("index", next_index);
				intent.putExtra("symbol", symbol_str);
				intent.putExtra("detection_date", singleton_instance.m_current_screen_date);
				intent.putExtra("screener_name", m_screen_info.m_name);
				startActivity(intent);
			
				// Finishing the current instance keeps the back stack from growing with each
				// swipe.
				finish();
            } 
            catch(Exception e) {
                // nothing
            }
            return false;
        }
    }
    
}
