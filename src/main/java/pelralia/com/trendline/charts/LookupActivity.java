/*
 * Shows a watch list of stock quotes from the Singleton's stock_info_list, either as a list of
 * text rows or as a grid of colored blocks. The user can add symbols through an autocomplete field
 * that searches stock_symbols. Adding a symbol, refreshing, or resuming after ten minutes sends an
 * Intent to calculateService with a "symbol" or "symbol_list" extra. While the activity is
 * resumed, messageReceiver is registered for calculateService.LOOKUP_MESSAGE, and
 * update_report_progress turns status strings into changes to the progress controls and the views.
 * View mode, sort index and color thresholds live in the Singleton, so onResume rebuilds every
 * adapter and listener from that state, and each path that opens another screen stops the service
 * first.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import pelralia.com.trendline.charts.Singleton.StockInfo;
import pelralia.com.trendline.charts.Singleton.StockSymbol;

/**
 * Both views and both context menus read rows by position from the one shared s.stock_info_list,
 * so a position from either view indexes that list directly.
 */
public class LookupActivity extends Activity {
	
	// receiver for messages from the quote service, and the progress dialog
	private MessageReceiver messageReceiver = new MessageReceiver(this);
	/**
	 * Dismissed when a run finishes or fails and again in onDestroy; each use checks for null
	 * first.
	 */
	private ProgressDialog progress_dialog;
    
    /**
     * Backing list of StockSymbolAdapter: publishResults in nameFilter clears and refills it, and
     * getView reads it by position.
     */
    ArrayList<StockSymbol> suggested_symbols = new ArrayList<StockSymbol>();
    int prev_num_rows = 0;
    /**
     * Formats at most two decimals without trailing zeros, e.g. 3.14159 becomes "3.14" and 12.50
     * becomes "12.5"; used for the list row's last price.
     */
    public final DecimalFormat DF2= new DecimalFormat("#.##");      
    /**
     * Raised by loadFieldValues while it sets the spinner from saved state;
     * CustomOnItemSelectedListener and nameFilter do nothing while it is true.
     */
    boolean m_loading = false;
    // the grid's click sound, made on resume and released on pause
    MediaPlayer m_click_player = null;
    
    // store the combo
    Spinner sortby_combo = null;
	
    /**
     * Only wires controls that never change. Adapters, the autocomplete and the receiver are set
     * up in onResume, because they depend on Singleton state that can change while the activity is
     * away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        progress_dialog = null;
        
        setContentView(R.layout.activity_lookup);
        
        final Singleton s    = Singleton.getInstance();
        
        final ImageButton changeviewButton = (ImageButton) findViewById(R.id.change_view_button);
        // Flips s.m_view_mode between 0 (list) and 1 (grid) and swaps which view is shown. The
        // icon chosen for each mode must match the one loadFieldValues picks: icon_170 in list
        // mode, list2_icon in grid mode.
        changeviewButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	
        	   ListView listview = (ListView) findViewById(R.id.listView1);
        	   GridView gridview = (GridView) findViewById(R.id.gridView1);
        	   
        	   if (s.m_view_mode == 0) {
        		   // Switch to block view
        		   s.m_view_mode = 1;
        		   listview.setVisibility(View.GONE);
        		   gridview.setVisibility(View.VISIBLE);
        		   changeviewButton.setImageResource(R.drawable.list2_icon);
        	   } else {
        		   // switch to list view
        		   s.m_view_mode = 0;
        		   listview.setVisibility(View.VISIBLE);
        		   gridview.setVisibility(View.GONE); 
        		   changeviewButton.setImageResource(R.drawable.icon_170);
        	   }
           }
        });      
        
        ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	
            	// Start the thread to gather quote on all symbols in the list
            	refresh_quotes();                

            }
        });        

 
        final Button go_button = (Button)findViewById(R.id.go_button);
        // An empty field shows a modal dialog and returns focus to the field. Otherwise one symbol
        // goes to calculateService and Go is disabled. Go is enabled again by
        // update_quote_progress(false), the stop button, or OK on the failure dialog.
        go_button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {           
            
           final TextView symbol_field = (TextView) findViewById(R.id.stock_symbol);
           // Guards against the layout having no stock_symbol view; an empty string is the only
           // input that gets rejected here.
           if (symbol_field != null) {
            String input_symbol = symbol_field.getText().toString(); 
            if (input_symbol.length() == 0) {
            	
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LookupActivity.this);
      		    alertDialogBuilder.setTitle("Invalid input");
      		    alertDialogBuilder
      				.setMessage("You must select a stok symbol!")
      				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
      					public void onClick(DialogInterface dialog,int id) {
      						symbol_field.requestFocus();
      					}
      				  })
      				.setCancelable(false);  
      		
      		     AlertDialog alertDialog = alertDialogBuilder.create();
		         alertDialog.show();            	
            } else {
            
	           final Intent intent = new Intent(LookupActivity.this, calculateService.class);
	           intent.putExtra("symbol",symbol_field.getText().toString());
	           startService(intent);	            
	                		            	
	           // Keeps a second request from being sent while this one is still running.
	           go_button.setEnabled(false);
            }
           }
           
          }
        });
        
        final ImageButton stop_button = (ImageButton) findViewById(R.id.stopButton);  
        // Stops the service, then applies the same four control changes as
        // update_quote_progress(false) and shows a toast.
        stop_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	   
            	
            	stopService();
 	            
                ProgressBar quote_progress_bar = (ProgressBar) findViewById(R.id.quote_progress_bar);
                quote_progress_bar.setVisibility(View.GONE);
            	
                ImageButton refresh_button = (ImageButton) findViewById(R.id.refreshButton);
                refresh_button.setVisibility(View.VISIBLE);

                Button go_button = (Button) findViewById(R.id.go_button);
                go_button.setEnabled(true);
                
                stop_button.setVisibility(View.GONE);
                
                Toast toast = Toast.makeText(getApplicationContext(),
        				"Quote Stopped!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

                           
            }
        });         

        
        // Initialize the combo box
        sortby_combo = (Spinner) this.findViewById(R.id.sortby_combo);	
		
		// Under a Chinese locale, the first four sort labels are replaced with localized
		// resources. The index order is what matters, because the chosen position becomes
		// s.m_sortby_index for sort_stock_list, so the array must hold at least four entries.
		String curr_lang = Locale.getDefault().getLanguage(); 
		if (curr_lang.contains("zh")) {
			s.m_sortby_str_array[0] = getResources().getString(R.string.lookup_str_time_added);
			s.m_sortby_str_array[1] = getResources().getString(R.string.lookup_str_code);
			s.m_sortby_str_array[2] = getResources().getString(R.string.lookup_str_perc_change);
			s.m_sortby_str_array[3] = getResources().getString(R.string.lookup_str_dollar_change);
		}
		
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, s.m_sortby_str_array);
        sortby_combo.setAdapter(adapter1);
        // The listener is attached in a posted Runnable, so it is not yet in place while the
        // adapter is being set during onCreate.
        sortby_combo.post(new Runnable() {			
			public void run() {
				sortby_combo.setOnItemSelectedListener(new CustomOnItemSelectedListener());
			}
		});        
        
        
    }
    
    /**
     * Menu ids 0, 1 and 2 are the values onContextItemSelected branches on; the same menu serves
     * both the list and the grid.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listView1 || v.getId() == R.id.gridView1) {			
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle("Action");
			menu.add(0, 0, 0, "Open Chart View");
			menu.add(0, 1, 1, "Remove");
			
			String set_alert_str = getResources().getString(R.string.lookup_str_set_alert);
			menu.add(0, 2, 2, set_alert_str);
		}
	}
    
    /**
     * info.position indexes s.stock_info_list directly, which is valid because both adapters wrap
     * that same list. Id 0 opens the chart, 1 asks before removing, and 2 opens the alert screen.
     * The method returns true for every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    	int menuItemIndex = item.getItemId();
    	final Singleton s = Singleton.getInstance();
    	// The service is stopped before leaving, and ChartViewActivity receives both the symbol
    	// and its position in the list.
    	if (menuItemIndex == 0) {
    		stopService();
    		Intent intent = new Intent(this, ChartViewActivity.class);
	        intent.putExtra("symbol",s.stock_info_list.get(info.position).m_symbol);	    
	        intent.putExtra("position",info.position);
	        startActivity(intent);	    		
    	} else if (menuItemIndex == 1) {
    		   		

    		// Removal waits for the "Yes" callback and uses the position captured when the menu
    		// opened; invalidate_collection then refreshes both views.
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

   		    // set title
   		    alertDialogBuilder.setTitle("Remove \"" + s.stock_info_list.get(info.position).m_symbol + "\"");

   		    // set dialog message
   		    alertDialogBuilder
   				.setMessage("Are you sure you want to remove \"" + s.stock_info_list.get(info.position).m_symbol + "\" from the list?")
   				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog,int id) {
   			    		s.stock_info_list.remove(info.position);
   			    		invalidate_collection();
   					}
   				  })
   				.setNegativeButton("No",new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog,int id) {
   					}
   				})
   				.setCancelable(false);
   		     
   		    // create alert dialog
   		    AlertDialog alertDialog = alertDialogBuilder.create();
   		 
   		    // show it
   		    alertDialog.show();    		       	   		
   		   		
    	} else if (menuItemIndex == 2) {
    		// stop the quote service
            stopService();
    		
	        // Same extras as the chart view, so SetAlertActivity can find the entry by its
	        // position.
	        final Intent intent = new Intent(this, SetAlertActivity.class);
	        intent.putExtra("symbol",s.stock_info_list.get(info.position).m_symbol);
	        intent.putExtra("position",info.position);
	        startActivity(intent);	    
    	}    	
    	    	
        return true;
    }

	/**
	 * Maps a status string to UI changes. "FAIL" stops everything and shows a modal message.
	 * "DONE", "DONE_REALTIME" and "WARNING1" all finish through handle_done, and "WARNING1" also
	 * toasts the message. "GETTING_QUOTE" switches the controls to in-progress. Any other status
	 * is ignored, and status must not be null because equals is called on it.
	 */
	public void update_report_progress(String status, String message) {

		// Order: close any dialog, stop the service, reset the controls, then show a
		// non-cancelable dialog whose OK re-enables Go.
		if (status.equals("FAIL")) {

			if (progress_dialog != null) {
				progress_dialog.dismiss();
			}

			// Stop the service as well
			stopService();
	        
	        update_quote_progress(false);

			// setup a dialog window
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					LookupActivity.this);
			alertDialogBuilder.setTitle("Stopped!");
			alertDialogBuilder
					.setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Button go_button = (Button) findViewById(R.id.go_button);
			                        go_button.setEnabled(true);									
								}
							}).setCancelable(false);

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		} else if (status.equals("DONE")) {			
			handle_done(false);
		} else if (status.equals("DONE_REALTIME")) {			
			handle_done(true);
		} else if (status.equals("WARNING1")) {
			handle_done(false);
			Toast toast2 = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        	toast2.setGravity(Gravity.CENTER, 0, 0);
        	toast2.show();			
		} else if (status.equals("GETTING_QUOTE")) {			
			// Shows the spinner and stop button, hides refresh, and disables Go while quotes are
			// being fetched.
			update_quote_progress(true);	        
		}
	}
	
	/**
	 * Closes the dialog, resets the controls and notifies both adapters, then fades the first
	 * visible child of the current view from alpha 0 to 1 over 1000 ms. getChildAt(0) is the first
	 * child on screen, not necessarily item 0, and it is null when the view is empty. setFillAfter
	 * keeps the final alpha once the animation ends.
	 */
	protected void handle_done(boolean realtime) {
		if (progress_dialog != null) {
			progress_dialog.dismiss();
		}
        
        update_quote_progress(false);


        final Singleton s = Singleton.getInstance();
        
        invalidate_collection();
        
		// do a fade in animation on the list view
		// Just fade in the first row for now
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1000);
		fadeIn.setFillAfter(true);

		ListView listview = (ListView) findViewById(R.id.listView1);
		GridView gridview = (GridView) findViewById(R.id.gridView1);
		
		if (s.m_view_mode == 0) {

			View first_row = listview.getChildAt(0);
			if (first_row != null) {
				// Then animate the layout
				first_row.setAnimation(fadeIn);
			}
		} else {
			View first_block = gridview.getChildAt(0);
			if (first_block != null) {
				// Then animate the layout
				first_block.setAnimation(fadeIn);
			}
		}    	
	}	    
	
	/**
	 * Overloads Activity.stopService(Intent) to target calculateService; Context.stopService
	 * simply returns false when the service is not running.
	 */
	protected void stopService() {
		final Intent intent = new Intent(LookupActivity.this,calculateService.class);
		stopService(intent);
	}

	/**
	 * The unregister call pairs with registerReceiver in onResume; without that pairing,
	 * unregistering throws IllegalArgumentException. The click player is released here, and
	 * onResume makes a new one.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(messageReceiver);
		
		if (m_click_player != null) {
			m_click_player.release();
		}
		
		final Singleton s    = Singleton.getInstance();
		
	    // Save cache information
	    s.saveCache();		
		
		super.onPause();
	}
	
	/**
	 * Pushes saved Singleton state into the spinner and the view-mode icon, with m_loading raised
	 * around the change.
	 */
	protected void loadFieldValues() {
		
        final Singleton s    = Singleton.getInstance();
        
		m_loading = true;
		
		// load combo value
        sortby_combo = (Spinner) this.findViewById(R.id.sortby_combo); 
        sortby_combo.setSelection(s.m_sortby_index);  
        
        final ImageButton changeviewButton = (ImageButton) findViewById(R.id.change_view_button);
        if (s.m_view_mode == 0) {
        	changeviewButton.setImageResource(R.drawable.icon_170);
        } else {
        	changeviewButton.setImageResource(R.drawable.list2_icon);
        } 
        
        
		m_loading = false;
	}	
	
	/**
	 * Order matters: restore the cache, load the symbol table if needed, set the fields, register
	 * the receiver, possibly request quotes, then build adapters over the restored list.
	 */
	@Override
	protected void onResume() {

        final Singleton s    = Singleton.getInstance();
        
        // The non-cancelable dialog's OK stops the service and opens PaymentActivity with "type" 1
        // for the full version and 0 otherwise.
        if (s.m_disabled) {
		    // set dialog message
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LookupActivity.this);
	
	   		// set title
	   		alertDialogBuilder.setTitle("Disabled!");
	
	   		// set dialog message
	   		alertDialogBuilder
	   			.setMessage("Your account is disabled. Please buy the pro version to continue usage.")
	   			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog,int id) {
		                final Intent intent = new Intent(LookupActivity.this, PaymentActivity.class);
		                if (s.is_full_version()) {
		                    intent.putExtra("type", 1);
		                } else {
		                	intent.putExtra("type", 0);
		                }
		                
		            	// Turn off service
		            	stopService();
		            	
		                startActivity(intent);       				
	   				}
   				})   			
	   			.setCancelable(false);  
	   		
	   		    AlertDialog alertDialog = alertDialogBuilder.create();
	          	      		
	   		    // show the alert dialog
	   		    alertDialog.show();        	
        }
        
		super.onResume();
		
	    // In the full version the ad view is hidden.
	    if (s.is_full_version()) {
	        AdView adView = (AdView)this.findViewById(R.id.adView);
	        adView.setVisibility(View.GONE);     	
	    }
		
        // Runs before any size check below, so those checks see the restored lists.
        s.loadCache(this);
        
        // The symbol table is read only when empty, so later resumes reuse the copy already in
        // memory.
        if (s.stock_symbols.size() == 0) {
    	    // Read in the symbol information
    		s.read_symbol_info(getApplicationContext());
        }    
        
        loadFieldValues();
		
		// register for message from server thread
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(calculateService.LOOKUP_MESSAGE);
		registerReceiver(messageReceiver, ifilter);	
		
        
		// Check if there are quotes before refreshing ...
		
		long curr_time = System.currentTimeMillis();
		long time_diff = curr_time - s.m_quote_timestamp;
			   
		// Requests quotes when an invalidation is pending, or when more than 600000 ms (10
		// minutes) have passed and the list is not empty. For example, a resume 11 minutes after
		// the last request gives 660000 > 600000. A pending invalidation sends a request even for
		// an empty list, with "" as the list.
		if (
	      (s.m_need_to_invalidate) ||
	      ((time_diff > 10*60*1000) && (s.stock_info_list.size() > 0))	
	    ) {
			
			// Joins the symbols in upper case with commas, e.g. "aapl" and "msft" become
			// "AAPL,MSFT"; the last entry gets no trailing comma.
			String stock_symbols_str = "";
			for (int i = 0; i < s.stock_info_list.size(); i++) {
				StockInfo info = s.stock_info_list.get(i);
				if (i == s.stock_info_list.size()-1) {
					stock_symbols_str = stock_symbols_str + info.m_symbol.toUpperCase();
				} else {
					stock_symbols_str = stock_symbols_str + info.m_symbol.toUpperCase() + ",";
				}		        
			}		        		
			
	        final Intent intent = new Intent(LookupActivity.this, calculateService.class);
	        intent.putExtra("symbol_list",stock_symbols_str);
	        startService(intent);	   
	        
	        // The timestamp records when the request was sent, not when quotes arrived, so the
	        // next ten-minute window starts now.
	        s.m_quote_timestamp = curr_time;
			   	
			s.m_need_to_invalidate = false;
		}		

        
        // The adapter is attached only when symbols loaded; a threshold of 1 starts filtering
        // after the first typed character.
        AutoCompleteTextView stock_symbol = (AutoCompleteTextView) findViewById(R.id.stock_symbol);
        if (s.stock_symbols.size() != 0) {		
            StockSymbolAdapter symbol_adapter = new StockSymbolAdapter(this, R.layout.my_autocomplete_item, suggested_symbols);
            stock_symbol.setAdapter(symbol_adapter);        
            stock_symbol.setThreshold(1);
        }
        
        ListView listview = (ListView) findViewById(R.id.listView1);
        // List and grid wrap the same stock_info_list. invalidate_collection notifies both
        // adapters.
        StockInfoAdaptor custom_adapter = new StockInfoAdaptor(this, R.layout.my_listview_row, s.stock_info_list);
        listview.setAdapter(custom_adapter);
        listview.setTextFilterEnabled(true);
        
        registerForContextMenu(listview);
        
        // Tapping a row stops the service and opens the chart with that symbol and position.
        listview.setOnItemClickListener(new OnItemClickListener() {
        	
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        		stopService();
        		
  	            Intent intent = new Intent(LookupActivity.this, ChartViewActivity.class);
	            intent.putExtra("symbol",s.stock_info_list.get(position).m_symbol);	    
	            intent.putExtra("position",position);
	            startActivity(intent);             	
            	
            }    
        });
               
        
        // Setup the block view
        GridView gridView = (GridView) findViewById(R.id.gridView1);
        // Passing my_grid_layout is what makes StockInfoAdaptor.getView take its block-drawing
        // branch.
        gridView.setAdapter(new StockInfoAdaptor(this, R.layout.my_grid_layout, s.stock_info_list));
        gridView.setTextFilterEnabled(true); 
        
        registerForContextMenu(gridView);
        
        // MediaPlayer.create returns null when it fails, so the click handler checks mp before
        // playing. A new player is made on each resume and released in onPause.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.button_click_026);
        m_click_player = mp;
        
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
        	   if (mp != null)
               { 
                  mp.start();            	   
               } 
            	
        	   stopService();
        	   
  	           Intent intent = new Intent(LookupActivity.this, ChartViewActivity.class);
	           intent.putExtra("symbol",s.stock_info_list.get(position).m_symbol);	    
	           intent.putExtra("position",position);
	           startActivity(intent);             	
            	
            }
        });
               
        // invalidate_collection only ever makes a view visible, so the view for the other mode is
        // hidden here and by the toggle button.
        if (s.m_view_mode == 0) {
        	gridView.setVisibility(View.GONE);
        }
        
        if (s.m_view_mode == 1) {
        	listview.setVisibility(View.GONE);
        }               
        
        
	}
	
	
    /**
     * Puts the four controls into one of two consistent states: running (spinner and stop shown,
     * refresh hidden, Go disabled) or idle (the reverse).
     */
    public void update_quote_progress(boolean in_progress) {

        if (in_progress) {
        	
            ProgressBar quote_progress_bar = (ProgressBar) findViewById(R.id.quote_progress_bar);
            quote_progress_bar.setVisibility(View.VISIBLE);
        	
            ImageButton refresh_button = (ImageButton) findViewById(R.id.refreshButton);
            refresh_button.setVisibility(View.GONE);
            
            Button go_button = (Button) findViewById(R.id.go_button);
            go_button.setEnabled(false);
            
            final ImageButton stop_button = (ImageButton) findViewById(R.id.stopButton);
            stop_button.setVisibility(View.VISIBLE);
        	
        } else {
        	
            ProgressBar quote_progress_bar = (ProgressBar) findViewById(R.id.quote_progress_bar);
            quote_progress_bar.setVisibility(View.GONE);
        	
            ImageButton refresh_button = (ImageButton) findViewById(R.id.refreshButton);
            refresh_button.setVisibility(View.VISIBLE);
            
            Button go_button = (Button) findViewById(R.id.go_button);
            go_button.setEnabled(true);
            
            ImageButton stop_button = (ImageButton) findViewById(R.id.stopButton);
            stop_button.setVisibility(View.GONE);        	
        	
        }
	}	  

	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

	}
	
	/**
	 * A dialog still showing when the window goes away leaks it, so it is dismissed first.
	 */
	@Override
	protected void onDestroy() {
		// need to dismiss the progress dialog
		// in order to prevent window leak
		
		if (progress_dialog != null && progress_dialog.isShowing()) {			
			progress_dialog.dismiss();
			progress_dialog = null;
		}
		
		super.onDestroy();
	}	
	
	/**
	 * Stores the chosen position as the sort index, re-sorts the shared list in place, and
	 * refreshes both views. Selections made while loadFieldValues runs are skipped.
	 */
	class CustomOnItemSelectedListener implements OnItemSelectedListener {

		  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		    if (!m_loading) {
		  
               final Singleton s    = Singleton.getInstance();
               s.m_sortby_index = pos;
               s.sort_stock_list();
               
               invalidate_collection();
           }
		  }

		  public void onNothingSelected(AdapterView<?> parent) {
		  }
	
	}	  	
    	
    
	/**
	 * One adapter class serves both views, choosing its drawing by viewResourceId: my_grid_layout
	 * draws colored blocks, and anything else draws text rows. Rows are read from
	 * s.stock_info_list by position, which is the same list passed to the constructor in onResume.
	 */
	public class StockInfoAdaptor extends ArrayAdapter<StockInfo> {

	    private int viewResourceId;

	    public StockInfoAdaptor(Context context, int viewResourceId,
	        ArrayList<StockInfo> history_items) {
	        super(context, viewResourceId, history_items);

	        this.viewResourceId = viewResourceId;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	        final Singleton s = Singleton.getInstance();	        
	        
	        // Under a Chinese locale the color meaning is swapped: rises are red and falls are
	        // green, both for block colors and for the list's change label.
	        String curr_lang = Locale.getDefault().getLanguage();
	        
	        boolean is_chinese = false;
	        if (curr_lang.contains("zh")) {
	        	is_chinese = true;
	        }
	        
	        if (viewResourceId == R.layout.my_grid_layout) {
	        	
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
	                    (Context.LAYOUT_INFLATER_SERVICE);	            

				// A recycled block is reused as is; only a missing one is inflated.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.my_grid_layout, null);
				}	            
	    		
		        StockInfo symbol_info = s.stock_info_list.get(position); 
		        if (symbol_info != null) {
		        	
		        	
		        	// Splits on '.' so a symbol such as "ABC.HK" gives the market suffix "hk". For
		        	// ss, sz or hk, a company name shorter than 5 characters is shown in place of
		        	// the code.
		        	String[] symbol_parts = symbol_info.m_symbol.split("\\.");
		        	
		        	String display_symbol = symbol_parts[0];
	        		if (symbol_parts.length > 1) {
	        			String market_str = symbol_parts[1].toLowerCase();	        		
	        			//Check if this is a Greater China stock ...
	        		    if (
		                		(market_str.equalsIgnoreCase("ss")) ||
		                		(market_str.equalsIgnoreCase("sz")) ||
		                		(market_str.equalsIgnoreCase("hk"))	  
	        		       ) {  
	                        // Show the company name instead
	        		    	if (symbol_info.m_company_name.length() < 5) {
	        		    	    display_symbol = symbol_info.m_company_name;
	        		    	}
	        		    }  
	        		}	        		
		        	
		        	// The change is a fraction of the last price, e.g. a change of 1.5 on 100
		        	// gives 0.015. It stays 0 when the price is 0.001 or less.
		        	double perc_change = 0f;
		        	if (symbol_info.m_last_trade_price > 0.001) {
		        	  perc_change = symbol_info.m_change/symbol_info.m_last_trade_price;
		        	}
		        	
                    int base_color = Color.BLACK;    	
		        	
                    // At or beyond a threshold the color is fully saturated; the thresholds are
                    // compared as fractions, like perc_change.
                    if (perc_change >= s.m_max_thresh) {
                    	// Set the color to maximum
                    	if (is_chinese) {
                    	   base_color = Color.RED;
                    	} else {
                       	   base_color = Color.GREEN;
                    	}
                    } else if (perc_change <= s.m_min_thresh) {
                    	// Set the color to minimum
                    	if (is_chinese) {
                    	   base_color = Color.GREEN;
                    	} else {
                    	   base_color = Color.RED;                    		
                    	}
                    } else {
                    	// Figure out color from min and max
                    	double thresh_range = s.m_max_thresh - s.m_min_thresh;
                    	float[] hsv_red = new float[3];
                    	Color.colorToHSV(Color.RED, hsv_red);
                    	float[] hsv_green = new float[3];
                    	Color.colorToHSV(Color.GREEN, hsv_green);
                    	float hue_range = hsv_green[0] - hsv_red[0];

                    	double min_v = s.m_min_brightness;
                    	
                    	// Near-zero moves (under 0.3% and under 0.3 in price) get a dark neutral
                    	// color. Red has hue 0 and green has hue 120, so the mid hue is 60 with
                    	// value 0.15, keeping red's full saturation.
                    	if ((Math.abs(perc_change) < 0.003) && (Math.abs(symbol_info.m_change) < 0.3)) {
                    		// Use a dark neutral color
                    		hsv_red[0] = (hsv_green[0] + hsv_red[0])/2;
                    		hsv_red[2] = 0.15f;
                    		base_color = Color.HSVToColor(hsv_red);                		
                    	} else {
                    	
                        	// Brightness V = min(1, (1 - min_v) * perc / max_thresh + min_v). For
                        	// example, min_v 0.3, max 0.05 and perc 0.02 give 0.7 * 0.4 + 0.3 =
                        	// 0.58. A near-zero threshold is replaced with 0.0001 in the Singleton
                        	// to avoid dividing by zero.
                        	if (perc_change >= 0) {
                        		// Scale brightness by the rise
                        		if (Math.abs(s.m_max_thresh) < 0.0001) {
                        			s.m_max_thresh = 0.0001;
                        		}                   		

                        		if (is_chinese) {
                        		   double target_v = Math.min(1.0f, (1.0 - min_v)*(perc_change/(s.m_max_thresh)) + min_v);
                        		   hsv_red[2] = (float) target_v;                		
                        		   base_color = Color.HSVToColor(hsv_red);
                        		} else {
                        		   double target_v = Math.min(1.0f, (1.0 - min_v)*(perc_change/(s.m_max_thresh)) + min_v);
                        		   hsv_green[2] = (float) target_v;                		
                        		   base_color = Color.HSVToColor(hsv_green);
                        		}
                        	} else {                
                        		// Scale brightness by the drop
                        		if (Math.abs(s.m_min_thresh) < 0.0001) {
                        			s.m_min_thresh = -0.0001;
                        		}

                        		if (is_chinese) {
                        		   double target_v = Math.min(1.0f, (1.0 - min_v)*(perc_change/(s.m_min_thresh)) + min_v);
                        		   hsv_green[2] = (float) target_v;                		
                        		   base_color = Color.HSVToColor(hsv_green);
                        		} else {
                        		   double target_v = Math.min(1.0f, (1.0 - min_v)*(perc_change/(s.m_min_thresh)) + min_v);
                        		   hsv_red[2] = (float) target_v;                		
                        		   base_color = Color.HSVToColor(hsv_red);
                        		}
                        	}
                    	}
                    } 
                    
                    // A lighter version of the base color (saturation divided by 3) is used for
                    // the gradient: TR_BL places colors[0], the lighter color, at the top right
                    // and base_color at the bottom left.
                    float[] hsv = new float[3];
                    Color.colorToHSV(base_color, hsv);
                    hsv[1] = hsv[1]/3; // lower saturation
                    int bright_color = Color.HSVToColor(hsv); 
                     
                    int[] colors = new int[] { bright_color, base_color };
                    GradientDrawable background_rect = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
                    
                    background_rect.setShape(GradientDrawable.RECTANGLE); 
                    background_rect.setCornerRadius(5.0f);   
                    background_rect.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    background_rect.setGradientCenter(1.0f, 0.0f);
                    background_rect.setGradientRadius(100);

                    // Get the imageView and set its image to our GradientDrawable
                    ImageView iv = (ImageView) convertView.findViewById(R.id.background_rect);
                    iv.setImageDrawable(background_rect);
                    
                    ImageView baseliner_image = (ImageView) convertView.findViewById(R.id.base_liner);
                    baseliner_image.setVisibility(View.GONE);
	            	
		        	// Splits the day's range on runs of '-' or spaces, e.g. "10.5 - 12.3" gives
		        	// 10.5 and 12.3. A part that fails to parse, or is missing, leaves the stored
		        	// low or high unchanged. These values are stored on the StockInfo and feed the
		        	// alert checks below.
		        	String[] days_range_parts = symbol_info.m_days_range.split("[- ]+");
		        	
		        	try {
		        		symbol_info.m_days_low = Double.parseDouble(days_range_parts[0]);
		        	} catch (Exception ex) {
		        		// Do Nothing
		        	}
		        	
		        	try {
		        		symbol_info.m_days_high = Double.parseDouble(days_range_parts[1]);
		        	} catch (Exception ex) {
		        		// Do Nothing
		        	}		        	
		        	
                    // Find out if there are any alerts set
                    ImageView alertball_image = (ImageView) convertView.findViewById(R.id.alert_ball);
                    if ((symbol_info.m_alert_high_price < symbol_info.m_last_trade_price) && 
                    	(symbol_info.m_alert_high_price >= 0.001) && (symbol_info.m_last_trade_price >= 0.001)) {            	    
                    	// A high price alert is triggered
                    	// Change the color of the alert ball to green
                    	alertball_image.setImageResource(R.drawable.alert_ball_green);
                    	alertball_image.setVisibility(View.VISIBLE);
                    } else if ( (symbol_info.m_alert_low_price >= 0.001) && (symbol_info.m_alert_low_price > symbol_info.m_last_trade_price) && (symbol_info.m_last_trade_price >= 0.001) ) {
                	    // A low price alert is triggered
                    	// Change the color of the alert ball to red
                    	alertball_image.setImageResource(R.drawable.alert_ball_red);
                    	alertball_image.setVisibility(View.VISIBLE);            		
                    } else if ( (symbol_info.m_alert_low_price >= 0.001) && (symbol_info.m_alert_low_price > symbol_info.m_days_low) && (symbol_info.m_days_low >= 0.001) ) {
                	    // The day's low went below the low price alert
                    	// Change the color of the alert ball to yellow
                    	alertball_image.setImageResource(R.drawable.alert_ball_yellow);
                    	alertball_image.setVisibility(View.VISIBLE);            		
                    } else if ( (symbol_info.m_alert_high_price >= 0.001) && (symbol_info.m_alert_high_price < symbol_info.m_days_high) && (symbol_info.m_days_high >= 0.001) ) {
                    	// The day's high went above the high price alert
                    	// Change the color of the alert ball to yellow
                    	alertball_image.setImageResource(R.drawable.alert_ball_yellow);
                    	alertball_image.setVisibility(View.VISIBLE);            		
                    } else {
                    	alertball_image.setVisibility(View.GONE);
                    }            	
		        	
		        	
		            // Text size shrinks with label length: over 10 characters uses 10dip, 9–10
		            // uses 12, 7–8 uses 14, and anything shorter uses 16.
		            TextView symbol_label = (TextView) convertView.findViewById(R.id.symbol);
		            if (symbol_label != null) {
		            	symbol_label.setText(display_symbol.toUpperCase());    

						// use a smaller text size for longer symbols
		            	
		            	if (display_symbol.length() > 10) {
		            		symbol_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		            	} else if (display_symbol.length() > 8) {
		            		symbol_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		            	} else if (display_symbol.length() > 6) {
		            		symbol_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		            	} else {
		            		symbol_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		            	}		            	
		            	
		            }
		            
		            TextView price_label = (TextView) convertView.findViewById(R.id.price_info);	
		            if (price_label != null) {
		            	
		            	String price_change_str = "";
		            	
		            	if (symbol_info.m_change >= 0) {
		                	price_change_str = price_change_str + String.valueOf('\u25B2');
		                	price_change_str = price_change_str + s.format_number(symbol_info.m_change, 4);
		            	}	
		            	else {
		                	price_change_str = price_change_str + String.valueOf('\u2193') + s.format_number(Math.abs(symbol_info.m_change), 4);	            		
		            	}
		            	
		            	String price_str = "N/A";
		            	if (symbol_info.m_last_trade_price > 0.001) {
		            		price_str = s.format_number(symbol_info.m_last_trade_price, 5);
		            	}
		            	price_label.setText(price_str + price_change_str);
		            }
		            
		            TextView extra_label = (TextView) convertView.findViewById(R.id.extra_info);
		            if (extra_label != null) {
		                String extra_str = symbol_info.m_days_range;
		                extra_label.setText(extra_str);
		            }
		            
	        	}
	            
	        } else { 
	    	   // List row: any recycled view is reused, and each label is filled only if this
	    	   // layout contains it.
	    	   View v = convertView;

		        if (v == null) {
		            LayoutInflater vi = (LayoutInflater) getContext().getSystemService
		                    (Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(viewResourceId, null);
		        }

		        StockInfo symbol_info = s.stock_info_list.get(position);

		        if (symbol_info != null) {	    	   
	        
			        TextView symbol_label = (TextView) v.findViewById(R.id.stock_symbol);		
			        if (symbol_label != null) {
			            symbol_label.setText(symbol_info.m_symbol.toUpperCase());
			        }
	
			        ImageView tick_image = (ImageView) v.findViewById(R.id.imgIcon);
			        if (tick_image != null) {
			        	// An uptick icon is shown for any change of 0 or more, and a downtick icon
			        	// otherwise.
			        	if (symbol_info.m_change >= 0) {
			                tick_image.setImageResource(R.drawable.stock_uptick);
			        	} else {
			                tick_image.setImageResource(R.drawable.stock_downtick);	            		
			        	}
			        }
	        		
			        TextView name_label = (TextView) v.findViewById(R.id.company_name_str);
			        if (name_label != null) {            
			    	   name_label.setText(symbol_info.m_company_name);
			        } 
			        
			        TextView time_label = (TextView) v.findViewById(R.id.trade_time_str);
			        if (time_label != null) {            
			    	   time_label.setText(symbol_info.m_trade_time);
			        }
			        
			        TextView price_label = (TextView) v.findViewById(R.id.last_price);
			        if (price_label != null) {            
			    	   price_label.setText(DF2.format(symbol_info.m_last_trade_price));
			        }
			        
			        TextView range_label = (TextView) v.findViewById(R.id.days_range_str);
			        if (range_label != null) {            
			    	   range_label.setText(symbol_info.m_days_range);
			        }	
			        
			        // When m_change is exactly 0 no color is set, so the label keeps whatever
			        // color it already had.
			        TextView price_change_label = (TextView) v.findViewById(R.id.price_change);
			        if (price_change_label != null) {            		        	
			        	if (is_chinese) {
							if (symbol_info.m_change > 0) {
								price_change_label.setTextColor(Color.RED);	
							}	else if (symbol_info.m_change < 0) {
								price_change_label.setTextColor(Color.GREEN);
							}
			        	} else {
							if (symbol_info.m_change > 0) {
								price_change_label.setTextColor(Color.GREEN);	
							}	else if (symbol_info.m_change < 0) {
								price_change_label.setTextColor(Color.RED);
							}
			        	}
			        	price_change_label.setText("(" + s.DF2.format(symbol_info.m_change) + "/" + symbol_info.m_perc_change + ")");
			        }		

			        TextView volume_label = (TextView) v.findViewById(R.id.volume_str);
			        if (volume_label != null) {            
			    	   volume_label.setText("vol:" + symbol_info.m_volume);
			        }					        				        	
		        
		        }

		        convertView = v;
	        }

	        return convertView;
	    } 
	}
	
    /**
     * Empties the shared list in place so both adapters, which wrap it, show no rows.
     */
    public void clear_history() {
    	final Singleton    s = Singleton.getInstance();
    	s.stock_info_list.clear();
    	invalidate_collection();    	
    }    
    
    /**
     * Builds the same comma-joined upper-case list as onResume. The service is stopped before
     * starting it again, so any run in progress ends before the new request.
     */
    private void refresh_quotes() {
    	
    	final Singleton s    = Singleton.getInstance();	    	
    	
		String stock_symbols_str = "";
		for (int i = 0; i < s.stock_info_list.size(); i++) {
			StockInfo info = s.stock_info_list.get(i);
			if (i == s.stock_info_list.size()-1) {
				stock_symbols_str = stock_symbols_str + info.m_symbol.toUpperCase();
			} else {
				stock_symbols_str = stock_symbols_str + info.m_symbol.toUpperCase() + ",";
			}		        
		}		        		

		// stop the quote service
		stopService();
		
        final Intent intent = new Intent(LookupActivity.this, calculateService.class);
        intent.putExtra("symbol_list",stock_symbols_str);
        startService(intent);			         	
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_lookup, menu);
        
        final Singleton s = Singleton.getInstance();
        
        // Index 4 must be the buy-license item in R.menu.activity_lookup; it is hidden in the full
        // version or when m_amazon_app is set.
        if (s.is_full_version() || s.m_amazon_app) {
        	// Remove buy license menu item
        	menu.getItem(4).setEnabled(false);
        	menu.getItem(4).setVisible(false);        	
        }        
        
        return true;
    }

    /**
     * Every screen change stops the service first, while clear and language only show dialogs. The
     * method returns true for every item, including ones it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        final Singleton s    = Singleton.getInstance();
    	
        switch (item.getItemId()) {
        case R.id.activate_license_menuitem:
        	// When m_amazon_app is set this item does nothing.
        	if (!s.m_amazon_app) {
	        	// Stop first
	            stopService();	        	
	        	
	            final Intent intent = new Intent(this, PaymentActivity.class);
	            if (s.is_full_version()) {
	                intent.putExtra("type", 1);
	            } else {
	                intent.putExtra("type", 0);
	            }
	            startActivity(intent);
        	}
            break;
        case R.id.about_trendline_menuitem:
            
        	// Stop service before switching away
        	stopService();
            
	        startActivity(new Intent(this, AboutTrendlinesActivity.class));
        	
            break;
		case R.id.pelralia_menuitem:
            // Stop service before switching away
        	stopService(); 
            
			startActivity(new Intent(this, AboutActivity.class));
            break;
        case R.id.clear_menuitem: 
            
                // History is cleared only after "Yes"; "No" just closes the dialog.
                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Clear quote history")
                    .setMessage("Are you sure you want to clear quote history?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        	clear_history();
                        }

                    })
                    .setNegativeButton("No", null)
                    .show();

            break;
         case R.id.export_menuitem:
        	 
            // Stop service before switching away
        	stopService(); 
        	
        	Intent intent = new Intent(this, FileSaveActivity.class);
	        startActivity(intent);        	 
        	
        	break;
         case R.id.import_menuitem:
        	
            // Stop service before switching away
        	stopService();         	 
        	
             // Reuses the intent variable declared in the export case, because all cases of a
             // switch share one scope.
             intent = new Intent(this, FileOpenActivity.class);
	         startActivity(intent);
	         
	         break;         
             
         case R.id.refresh_menuitem:
        	 
 			refresh_quotes();         	 
        	 
        	break;
         case R.id.language_menuitem:
         
             new AlertDialog.Builder(this)
             .setIcon(android.R.drawable.ic_dialog_info)
             .setTitle("Language settings")
             .setMessage("Trendline Charts has two language settings: English and Simplfied Chinese. It follows the main language setting on your device.")
             .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                 public void onClick(DialogInterface dialog, int id) {

                 }
             })
             .show();
         
        	break;
         
         default:
            break;
        }

        return true;
    }
    
    /**
     * Both adapters are notified, so the hidden view is current when the mode changes, and the
     * view of the current mode is made visible. The cast works because both adapters extend
     * ArrayAdapter.
     */
    public void invalidate_collection() {
    	// Needs onResume to have set both adapters first, since getAdapter returns null before any
    	// adapter is set.
    	Singleton s = Singleton.getInstance();
    	
        ListView listview = (ListView) findViewById(R.id.listView1);
        GridView gridview = (GridView) findViewById(R.id.gridView1);
        
        if (s.m_view_mode == 0) {
            listview.setVisibility(View.VISIBLE);
        } else {
        	
            gridview.setVisibility(View.VISIBLE);
        } 	
        ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) gridview.getAdapter()).notifyDataSetChanged();
    }        
  
	/**
	 * Feeds the autocomplete. getView reads suggested_symbols directly, which is the same list
	 * passed to the constructor, and nameFilter rebuilds that list on every query.
	 */
	public class StockSymbolAdapter extends ArrayAdapter<StockSymbol> {

	    private int viewResourceId;
	    /**
	     * Holds one query's matches, ordered by key, meaning by match position first and table
	     * index second.
	     */
	    private TreeMap suggestions_map = new TreeMap();	    

	    public StockSymbolAdapter(Context context, int viewResourceId, ArrayList<StockSymbol> suggested_items){
	        super(context, viewResourceId, suggested_items);

	        this.viewResourceId = viewResourceId;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;

	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater) getContext().getSystemService
	                    (Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(viewResourceId, null);
	        }

	        StockSymbol symbol_info = suggested_symbols.get(position);

	        if (symbol_info != null) {

	            TextView symbol_label = (TextView) v.findViewById(R.id.my_autocomplete_text);	
	            if (symbol_label != null) {
            	   // Each suggestion reads "SYMBOL: company name".
            	   symbol_label.setText(symbol_info.m_symbol.toUpperCase() + ": " + symbol_info.m_company_name);	            	
	            } 
	        }
	        return v;
	    }

	    @Override
	    public Filter getFilter() {
	        return nameFilter;
	    }

	    /**
	     * convertResultToString puts the upper-case symbol, not the whole row text, into the field
	     * when a suggestion is picked.
	     */
	    Filter nameFilter = new Filter() {
	        @Override
	        public String convertResultToString(Object resultValue) {
	        	
	            return ((StockSymbol) resultValue).m_symbol.toUpperCase();
	        }
	        // A null constraint, or a call while m_loading is set, returns zero results with null
	        // values. The Filter runs this off the UI thread, and the map is cleared at the start
	        // of each query.
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	        	
	            FilterResults filter_results = new FilterResults();
	            
	            filter_results.values = null;
	            filter_results.count = 0;
	        	
	            if(constraint != null && !m_loading) {
	            	
	                String search_str = constraint.toString();
	            	
	                search_str = search_str.toLowerCase(); // Case insensitive
	            	
	                //Retrieve the autocomplete results.
	                suggestions_map.clear();

	                final Singleton s    = Singleton.getInstance();

	        		for(int i=0; i < s.stock_symbols.size(); i++) {
	        			StockSymbol symbol_info = s.stock_symbols.get(i);	
	        		
	        			boolean allow = false;
	        			
	        			// In reduced mode without the full version, only symbols in
	        			// allowed_symbols can be suggested.
	        			if (s.m_reduced_functions && !s.is_full_version()) {
	        			    if (s.allowed_symbols.contains(symbol_info.m_symbol)) {
	        				    allow = true;
	        			    } 
	        			} else {
	        				allow = true;
	        			}
	        			
	        			if (allow) {        			
		        			// Matches the lower-case query against "symbol|name", so it can hit
		        			// either part. For example, "co" in "abc|alpha corp" is found at
		        			// position 10.
		        			String info_str = symbol_info.m_symbol.toLowerCase() + "|" + symbol_info.m_company_name.toLowerCase();
		        			
		        			int pos = info_str.indexOf(search_str);
		        			if (pos != -1) {
		        				// For example, a match at position 10 for entry 7 gives key
		        				// 100007, which sorts after every match at position 0. Keys stay
		        				// unique and in this order while the table has fewer than 10000
		        				// entries.
		        				int map_key = pos*10000+i; // need to scale up pos, else it will be overridden by i
		        				suggestions_map.put(map_key, symbol_info);
		        			}
	        			}
	        		}

	        		// A copy is published because suggestions_map is cleared and refilled by the
	        		// next query.
	        		filter_results.values = suggestions_map.clone();
	        		filter_results.count = suggestions_map.size();

	                return filter_results;
	            } else {
	                return filter_results;
	            }
	        }
	        // Runs on the UI thread. It replaces the suggestions with the map's values in key
	        // order, so earlier matches come first. With no results the view is invalidated and
	        // suggested_symbols is left as it was.
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	
	        	if (!m_loading) {
	        	
		            if (results.count > 0) {
		            	
		            	// First clear the list
		            	suggested_symbols.clear();
		            	
		            	TreeMap result_map = (TreeMap) results.values;
		            	
		            	
		            	suggested_symbols.addAll(result_map.values()); // has the filtered values
		            	notifyDataSetChanged();
		            } else {
		                notifyDataSetInvalidated();
		            }
	        	}
	        }};

	}    
    
}
