/*
 * Shows a list of stock screens held in the shared Singleton and lets the user step between days,
 * pick a market and open one screen in ScreenViewActivity. Fresh data is never fetched here:
 * update_screeners starts calculateService with a day offset and records when it asked. Status
 * strings passed to update_report_progress drive the UI: CONNECTING opens a spinner, DONE redraws
 * the list and date, and the other statuses show payment, update, rating or disabled dialogs.
 * onResume registers a receiver for the service's screener-menu action, loads the cache, sets up
 * the market spinner, then either requests data or reloads the saved file. onPause unregisters the
 * receiver and saves the cache, so the receiver is only registered between those two calls.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The day offset, market index, screen list and timestamps all live in the Singleton, so they
 * survive leaving and re-entering this screen; the activity itself keeps only the receiver, the
 * progress spinner and a loading flag.
 */
public class ScreenerMenuActivity extends Activity {

	/**
	 * Built with a reference to this activity; onResume registers it and onPause unregisters it,
	 * so every resume must be matched by a pause to keep registration balanced.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver(this);
	/**
	 * Created only when a CONNECTING status arrives and stays null until then, which is why DONE
	 * and onDestroy check for null before dismissing it.
	 */
	private ProgressDialog progress_dialog = null;    
	/**
	 * True only while onResume fills the market spinner and applies the saved selection, so the
	 * selection listener skips that programmatic change instead of reloading a file.
	 */
	boolean m_loading = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screener_menu);
		final Singleton s = Singleton.getInstance();
		TextView LinkButton = (TextView) findViewById(R.id.url_link3);
		LinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.chart-tools.example"); 
				Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(openBrowser);
			}
		});   
		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_screen_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Requests the day already shown again without changing the offset.
				update_screeners(s.m_days_offset);
			}
		});
		ImageButton newerButton = (ImageButton) findViewById(R.id.newer_button);
		newerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The older button increments the offset, so decrementing moves towards the newest
				// day; at or below get_newest_offset the step is refused with a dialog. Example:
				// newest 0 and current 1 decrements to 0 and refreshes, while current 0 shows the
				// dialog and requests nothing.
				if(s.m_days_offset <= s.get_newest_offset())
				{
					// Full-version users only get an end-reached notice; other users get an offer
					// that can open PaymentActivity.
					if(s.is_full_version())
					{
						String msg_str = getResources().getString(R.string.general_str_most_recent_date);
						String tmp_str = getResources().getString(R.string.general_str_end_reached);
						String ok_str = getResources().getString(R.string.button_str_ok);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
						alertDialogBuilder.setTitle(tmp_str);
						alertDialogBuilder.setMessage(msg_str).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int id) 
							{
							}
						}).setCancelable(false);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();				    	
					}
					else
					{
						String msg_str = getResources().getString(R.string.general_str_screen_menu_msg1);
						String tmp_str = getResources().getString(R.string.general_str_end_reached);
						String continue_str = getResources().getString(R.string.general_str_continue);
						String not_now_str = getResources().getString(R.string.button_str_not_now);	                	
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
						alertDialogBuilder.setTitle(tmp_str);
						alertDialogBuilder.setMessage(msg_str).setPositiveButton(continue_str,new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int id) 
							{
								Singleton s = Singleton.getInstance();
								Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
								// is_full_version was false when this dialog was built, but it is
								// read again at click time, so type 1 is sent if the state changed
								// while the dialog was open.
								if(s.is_full_version())
									intent.putExtra("type", 1);
								else
									intent.putExtra("type", 0);
								startActivity(intent);
							}
						})
						.setNegativeButton(not_now_str,new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int id) 
							{
							}
						}).setCancelable(false);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();				    	
					}
				}
				else
				{
					// The offset is changed before the refresh so the service is asked for the new
					// day, not the old one.
					s.m_days_offset--;
					update_screeners(s.m_days_offset);
				}		
			}
		});
		ImageButton olderButton = (ImageButton) findViewById(R.id.older_button);
		olderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap moves one day older and immediately asks the service for that day.
				s.m_days_offset++;
				update_screeners(s.m_days_offset);					
			}
		});   
		Button purchaseButton = (Button) findViewById(R.id.purchase_button);
		// The purchase button and caption show only for a non-full version that has expired; in
		// every other case they are hidden with no click handler, and update_report_progress may
		// reveal them later.
		if(s.is_full_version() || !s.expired())
		{
			purchaseButton.setVisibility(View.GONE);
			TextView purchase_text = (TextView) findViewById(R.id.purchase_text);
			purchase_text.setVisibility(View.GONE);
		}
		else
		{
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Singleton s = Singleton.getInstance();
					Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
					// Type 1 is sent for full-version users and 0 otherwise; most routes into
					// PaymentActivity use this same rule, while the reduced-functions dialogs and
					// ASK_PAY always send 0 and FORCE_PAY/RENEW choose by status.
					if(s.is_full_version())
						intent.putExtra("type", 1);
					else
						intent.putExtra("type", 0);
					startActivity(intent);
				}
			});   
		}
		ListView listview = (ListView) findViewById(R.id.screener_listView);
		// The adapter wraps s.screen_list itself, so later changes to that list appear after
		// notifyDataSetChanged without building a new adapter.
		ScreenInfoAdaptor custom_adapter = new ScreenInfoAdaptor(this, R.layout.screen_menu_listview_row, s.screen_list);
		listview.setAdapter(custom_adapter);
		listview.setTextFilterEnabled(true);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            	// Users on the non-full version with reduced functions cannot open a screen; the
            	// dialog either opens PaymentActivity or, on cancel, closes this activity.
            	if(!s.is_full_version() && s.m_reduced_functions)
            	{
            		String tmp_str = getResources().getString(R.string.general_str_screen_menu_msg2);
            		String ok_str = getResources().getString(R.string.button_str_ok);
            		String stopped_str = getResources().getString(R.string.general_str_stopped);
            		String cancel_str = getResources().getString(R.string.button_str_cancel);
            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
            		alertDialogBuilder.setTitle(stopped_str);
            		alertDialogBuilder.setMessage(tmp_str).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog,int id) 
            			{
            				Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
            				intent.putExtra("type", 0);
            				startActivity(intent);				    			
            			}
            		})
            		.setNegativeButton(cancel_str,new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog,int id) 
            			{
            				// Cancel here finishes the menu entirely, unlike the matching dialog
            				// in onResume, whose cancel only closes the dialog.
            				finish();
            			}
            		}).setCancelable(false);
            		AlertDialog alertDialog = alertDialogBuilder.create();
            		alertDialog.show();				    			
            	}                            
            	else
            	{
            		// The Singleton cache is saved before the detail screen starts; the screen is
            		// passed by m_name, not by the localized m_zh_name shown in the row.
            		s.saveCache();
            		Intent intent = new Intent(ScreenerMenuActivity.this, ScreenViewActivity.class);
            		intent.putExtra("screen", s.screen_list.get(position).m_name);
            		ScreenerMenuActivity.this.startActivity(intent);
            	}
			}   
	    }); 
	}

	/**
	 * Compares status against fixed strings; a status matching none of them does nothing. status
	 * is final because the FORCE_PAY and RENEW click handlers read it later to pick the payment
	 * type, and message becomes the dialog or spinner text for every status except DONE.
	 */
	public void update_report_progress(final String status, String message) 
	{
		if (status.equals("FAIL")) 
		{
			// FAIL closes the spinner and stops calculateService before showing the message with a
			// single OK button.
			progress_dialog.dismiss();
			stopService();
			String ok_str = getResources().getString(R.string.button_str_ok);
			String stopped_str = getResources().getString(R.string.general_str_stopped);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle(stopped_str);
			alertDialogBuilder.setMessage(message).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
				}
			}).setCancelable(false);
			alertDialogBuilder.create().show();	
		}
		else if (status.equals("ASK_PAY"))
		{
			// ASK_PAY leaves any spinner as it is; choosing buy always opens PaymentActivity with
			// type 0.
			String support_str = getResources().getString(R.string.button_str_please_support);
			String buy_str = getResources().getString(R.string.button_str_buy);
			String not_now_str = getResources().getString(R.string.button_str_not_now);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle(support_str);
			alertDialogBuilder.setMessage(message).setPositiveButton(buy_str, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
		        	Singleton s = Singleton.getInstance();
		        	Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class); 
		        	intent.putExtra("type", 0);
		        	startActivity(intent); 
				}
			})
			.setNegativeButton(not_now_str, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// Not now reveals the purchase button and caption and attaches a handler,
					// because onCreate may have hidden the button without setting one.
					Button purchaseButton = (Button) findViewById(R.id.purchase_button);
					purchaseButton.setVisibility(View.VISIBLE);
					TextView purchase_text = (TextView) findViewById(R.id.purchase_text);
					purchase_text.setVisibility(View.VISIBLE);
					purchaseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				        	Singleton s = Singleton.getInstance();
				        	Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
				        	if(s.is_full_version())
				        		intent.putExtra("type", 1);
				        	else
				        		intent.putExtra("type", 0);
				        	startActivity(intent);				        						        	
						}
					});   					
				}
			}).setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();				    					
		}
		else if (status.equals("ASK_REVIEW"))
		{
			String ok_str = getResources().getString(R.string.button_str_ok);
			String support_str = getResources().getString(R.string.button_str_please_support);
			String buy_str = getResources().getString(R.string.button_str_buy);
			String not_now_str = getResources().getString(R.string.button_str_not_now);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle(support_str);
			alertDialogBuilder.setMessage(message).setPositiveButton(buy_str, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
		        	Singleton s = Singleton.getInstance();
		        	Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
		        	if(s.is_full_version())
		        		intent.putExtra("type", 1);
		        	else
		        		intent.putExtra("type", 0);
		        	startActivity(intent);				        						        	
				}
			})
			.setNeutralButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Uri marketUri = Uri.parse("market://details?id=" +  getResources().getText(R.string.package_name));
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
					startActivity(marketIntent);
				}
			})
			.setNegativeButton(not_now_str, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					Button purchaseButton = (Button) findViewById(R.id.purchase_button);
					purchaseButton.setVisibility(View.VISIBLE);
					TextView purchase_text = (TextView) findViewById(R.id.purchase_text);
					purchase_text.setVisibility(View.VISIBLE);
					purchaseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				        	Singleton s = Singleton.getInstance();
				        	Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
				        	if(s.is_full_version())
				        		intent.putExtra("type", 1);
				        	else
				        		intent.putExtra("type", 0);
				        	startActivity(intent);				        						        	
						}
					});   					
				}
			}).setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();				    					
		}
		else if (status.equals("UPDATE"))
		{
			// An optional update: the spinner stays up, OK opens the store listing and Not now
			// only closes the dialog.
			String ok_str = getResources().getString(R.string.button_str_ok);
			String update_str = getResources().getString(R.string.button_str_please_update);
			String not_now_str = getResources().getString(R.string.button_str_not_now);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle(update_str);
			alertDialogBuilder.setMessage(message).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					Uri marketUri = Uri.parse("market://details?id=" +  getResources().getText(R.string.package_name));
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
					startActivity(marketIntent);
				}
			})
			.setNegativeButton(not_now_str, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
				}
			}).setCancelable(false);
			alertDialogBuilder.create().show();				    			
		} 
		else if (status.equals("FORCE_UPDATE"))
		{
			// The dialog has no negative button and cannot be cancelled, so OK, which opens the
			// store listing, is the only way to dismiss it.
			progress_dialog.dismiss();
			String ok_str = getResources().getString(R.string.button_str_ok);
			String update_str = getResources().getString(R.string.button_str_please_update);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle(update_str);
			alertDialogBuilder.setMessage(message).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					Uri marketUri = Uri.parse("market://details?id=" +  getResources().getText(R.string.package_name));
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
					startActivity(marketIntent);
				}
			}).setCancelable(false);
			alertDialogBuilder.create().show();				    			
		}  
		else if (status.equals("FORCE_PAY") || status.equals("RENEW"))
		{
			// The purchase button is revealed and wired as well as the dialog, so payment stays
			// reachable after the dialog closes; RENEW maps to type 1 and FORCE_PAY to 0 in both
			// handlers.
			progress_dialog.dismiss();
			Button purchaseButton = (Button) findViewById(R.id.purchase_button);
			purchaseButton.setVisibility(View.VISIBLE);
			TextView purchase_text = (TextView) findViewById(R.id.purchase_text);
			purchase_text.setVisibility(View.VISIBLE);
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
					if(status.equals("RENEW"))
						intent.putExtra("type", 1);
					else
						intent.putExtra("type", 0);
					startActivity(intent);
				}
			});   

			String ok_str = getResources().getString(R.string.button_str_ok);
			String pay_str = getResources().getString(R.string.button_str_please_pay);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle(pay_str);
			alertDialogBuilder.setMessage(message).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
					if(status.equals("RENEW"))
						intent.putExtra("type", 1);
					else
						intent.putExtra("type", 0);
					startActivity(intent);
				}
			}).setCancelable(false);
			alertDialogBuilder.create().show();				    			
		}  
		else if (status.equals("DISABLE"))
		{
			// Ok opens an email intent whose subject carries the app name and the Singleton's
			// m_android_id, so the message identifies the device.
			progress_dialog.dismiss();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
			alertDialogBuilder.setTitle("Disabled!");
			alertDialogBuilder.setMessage(message).setPositiveButton("Ok",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
		    		Singleton s = Singleton.getInstance();
		    		Uri data = Uri.parse("mailto:support@app-contact.example?subject=" + getResources().getText(R.string.app_name) + " ("+s.m_android_id+")");
		    		Intent email_intent = new Intent(android.content.Intent.ACTION_VIEW);
		    		email_intent.setData(data);
		            startActivity(email_intent);
				}
			}).setCancelable(false);
			alertDialogBuilder.create().show();				    			
		}  
		else if (status.equals("DONE"))
	    {
			// DONE can arrive without a prior CONNECTING, hence the null check before dismissing.
			if(progress_dialog != null)
				progress_dialog.dismiss();  
	    	Singleton s = Singleton.getInstance();       
	        // The adapter already holds s.screen_list, so notifying it redraws the rows from
	        // whatever the Singleton now holds before the date field is updated.
	        ListView listview = (ListView) findViewById(R.id.screener_listView);
	        ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();

	        TextView date_field = (TextView) findViewById(R.id.screen_date_field);
        	date_field.setText(s.m_current_screen_date);
	        
        	// Fades the list from fully transparent to opaque over 1000 ms and keeps the final
        	// state.
        	AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        	fadeIn.setDuration(1000);
        	fadeIn.setFillAfter(true);
        	listview.setAnimation(fadeIn);
        }
		else if (status.equals("CONNECTING"))
		{
			// A fresh spinner is made for each CONNECTING; touching outside does not cancel it, so
			// it stays until FAIL, FORCE_UPDATE, FORCE_PAY, RENEW, DISABLE or DONE dismisses it.
			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			String tmp_str = getResources().getString(R.string.general_str_retrieving_screen_data);
			progress_dialog.setTitle(tmp_str);
			progress_dialog.setMessage(message);
			progress_dialog.setCanceledOnTouchOutside(false);
			progress_dialog.show();    
		}
	}
	

    /**
     * A no-argument overload of Context.stopService(Intent) that always targets calculateService.
     */
    protected void stopService()
    {
    	Intent intent = new Intent(ScreenerMenuActivity.this, calculateService.class);
    	stopService(intent);
    }
    
	@Override
	protected void onPause() 
	{
		// Balances the registration done in onResume; the cache is saved so the next onResume and
		// the detail screen can load the same state.
		unregisterReceiver(messageReceiver);
        Singleton s = Singleton.getInstance();
        s.saveCache();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
        // Order matters: warning dialogs are shown first, then the receiver is registered, the
        // cache loaded and the spinner set up, and finally either a refresh or a file load is
        // chosen.
        final Singleton s = Singleton.getInstance();
        // m_disabled takes precedence over the reduced-functions warning; neither dialog stops the
        // rest of onResume from running.
        if(s.m_disabled)
        {
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    		alertDialogBuilder.setTitle("Disabled!");
    		alertDialogBuilder.setMessage("Your account is disabled. Please buy the pro version to continue usage.").setPositiveButton("Ok",new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog,int id) 
    			{
    				Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
    				if(s.is_full_version())
    					intent.putExtra("type", 1);
    				else
    					intent.putExtra("type", 0);
    				startActivity(intent);
    			}
    		}).setCancelable(false);
    		AlertDialog alertDialog = alertDialogBuilder.create();
    		alertDialog.show();				    
        }                            
    	else if(!s.is_full_version() && s.m_reduced_functions)
    	{
    		String tmp_str = getResources().getString(R.string.general_str_screen_menu_msg2);
    		String ok_str = getResources().getString(R.string.button_str_ok);
    		String stopped_str = getResources().getString(R.string.general_str_stopped);
    		String cancel_str = getResources().getString(R.string.button_str_cancel);
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenerMenuActivity.this);
    		alertDialogBuilder.setTitle(stopped_str);
    		alertDialogBuilder.setMessage(tmp_str).setPositiveButton(ok_str,new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog,int id) 
    			{
    				Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
    				intent.putExtra("type", 0);
    				startActivity(intent);				    			
    			}
    		})
    		.setNegativeButton(cancel_str,new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog,int id) 
    			{
    			}
    		}).setCancelable(false);
    		AlertDialog alertDialog = alertDialogBuilder.create();
    		alertDialog.show();				    						    		
    	}                            
		super.onResume();
		IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(calculateService.SCREENER_MENU_MESSAGE);
        registerReceiver(messageReceiver,ifilter);	
        // loadCache runs before the market spinner and the timestamp check read Singleton fields.
        s.loadCache(this);
        
        String lang = Locale.getDefault().getLanguage();
        // For Chinese locales the 16 market labels are replaced from string resources; other
        // locales keep the array as it is. Indexes 0 to 15 must stay in the order m_market_index
        // refers to.
        if(lang.contains("zh"))
        {
        	s.m_market_str_array[0] = getResources().getString(R.string.market_str_all);
        	s.m_market_str_array[1] = getResources().getString(R.string.market_str_america);
        	s.m_market_str_array[2] = getResources().getString(R.string.market_str_canada);
        	s.m_market_str_array[3] = getResources().getString(R.string.market_str_hk);
        	s.m_market_str_array[4] = getResources().getString(R.string.market_str_australia);
        	s.m_market_str_array[5] = getResources().getString(R.string.market_str_nz);
        	s.m_market_str_array[6] = getResources().getString(R.string.market_str_london);
        	s.m_market_str_array[7] = getResources().getString(R.string.market_str_paris);
        	s.m_market_str_array[8] = getResources().getString(R.string.market_str_amsterdam);
        	s.m_market_str_array[9] = getResources().getString(R.string.market_str_nse);
        	s.m_market_str_array[10] = getResources().getString(R.string.market_str_jkse);
        	s.m_market_str_array[11] = getResources().getString(R.string.market_str_szse);
        	s.m_market_str_array[12] = getResources().getString(R.string.market_str_sse);
        	s.m_market_str_array[13] = getResources().getString(R.string.market_str_sgx);
        	s.m_market_str_array[14] = getResources().getString(R.string.market_str_brazil);
        	s.m_market_str_array[15] = getResources().getString(R.string.market_str_other);
        }

        
        // The flag brackets adapter creation and setSelection so no reload is triggered by
        // restoring the saved market.
        m_loading = true;
		final Spinner market_combo = (Spinner) findViewById(R.id.market_combo);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,s.m_market_str_array);
        adapter.setDropDownViewResource(R.layout.my_spinner_item);
        market_combo.setAdapter(adapter);
        market_combo.setSelection(s.m_market_index);
        m_loading = false;
        // attach the listener after the initial selection has been applied
        market_combo.post(new Runnable() {
		      @Override
		      public void run() {
		        market_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		        	
		            @Override
		            public void onItemSelected(AdapterView<?> parent, View view,int pos, long id)
		            {
		            	// Guards against reloads during setup even after the listener is attached.
		            	if(!m_loading)
		            	{
		                	Singleton s = Singleton.getInstance();                	
		                	// Changing the market stores its index and reloads the current screen
		                	// file locally, from the debug or normal path; unlike the arrow
		                	// buttons it makes no service request.
		                	s.m_market_index = pos;
		                	if(s.m_debug_mode)
		                		s.load_screen_file(s.m_current_debug_screen_path, ScreenerMenuActivity.this);	
		                	else
		                		s.load_screen_file(s.m_current_screen_data_path, ScreenerMenuActivity.this);	
		                	ListView listview = (ListView) findViewById(R.id.screener_listView);
		                	((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();

		        	        TextView date_field = (TextView) findViewById(R.id.screen_date_field);
		                	date_field.setText(s.m_current_screen_date);
		        	        
		                	AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
		                	fadeIn.setDuration(1000);
		                	fadeIn.setFillAfter(true);
		                	listview.setAnimation(fadeIn);
		            	}
		            }
		            @Override
		            public void onNothingSelected(AdapterView<?> parent) {
		            }
		       });
		      }
		    });
        
		long curr_time = System.currentTimeMillis();
		// 3600000 ms is one hour since the last request. Example: a request two hours ago gives
		// 7200000, which is more than 3600000, so the offset jumps to the newest day and data is
		// requested; thirty minutes ago gives 1800000, so the saved file is reused.
		if((curr_time-s.m_screener_timestamp)>3600000)//for 1 hour
		{
			s.m_days_offset = s.get_newest_offset();
			update_screeners(s.m_days_offset);	
		}
		else
		{
			// Within the hour the saved file is reused if it exists, from the debug or normal path
			// depending on m_debug_mode; a missing file falls back to a fresh request at the
			// newest offset.
			if(s.m_debug_mode)
			{
				File file = new File(s.m_current_debug_screen_path);
				if(file.exists())
				{
					s.load_screen_file(s.m_current_debug_screen_path, getApplicationContext());		
			        TextView date_field = (TextView) findViewById(R.id.screen_date_field);
			        date_field.setText(s.m_current_screen_date);
		        }
				else
				{
					s.m_days_offset = s.get_newest_offset();
					update_screeners(s.m_days_offset);	
				}
			}
			else
			{
				File file = new File(s.m_current_screen_data_path);
				if(file.exists())
				{
					s.load_screen_file(s.m_current_screen_data_path, ScreenerMenuActivity.this);					
					TextView date_field = (TextView) findViewById(R.id.screen_date_field);
					date_field.setText(s.m_current_screen_date);
				}
				else
				{
					s.m_days_offset = s.get_newest_offset();
					update_screeners(s.m_days_offset);	
				}
			}
		}
	}
	
	/**
	 * The service receives the offset in the update_screener extra; the timestamp is taken when
	 * the request is sent, which is what onResume measures the one-hour window from, and the
	 * result comes back later rather than as a return value.
	 */
	protected void update_screeners(int day_offset) {
    	Singleton s = Singleton.getInstance();
    	Intent intent = new Intent(ScreenerMenuActivity.this, calculateService.class);
    	intent.putExtra("update_screener", day_offset);
    	startService(intent);
		s.m_screener_timestamp = System.currentTimeMillis();    	
	}
		
	@Override
    protected void onDestroy() {
        // A spinner still showing is dismissed and cleared so it does not outlive this activity's
        // window.
        if (progress_dialog!=null && progress_dialog.isShowing()){
        progress_dialog.dismiss();
        progress_dialog = null;
      }
      super.onDestroy();
    }
	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_screener_menu, menu);
        Singleton s = Singleton.getInstance();
        // Hides and disables the first menu item for full-version or m_amazon_app builds, so the
        // item's position in the menu resource matters.
        if(s.is_full_version() || s.m_amazon_app)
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
        // Every item, including unmatched ids, reports the event as handled by returning true.
        switch (item.getItemId()) {
	        case R.id.activate_license_menuitem:
		    	// The license item is checked against m_amazon_app again even though
		    	// onCreateOptionsMenu may already hide it.
		    	if(!s.m_amazon_app)
		    	{
		    		Intent intent = new Intent(ScreenerMenuActivity.this, PaymentActivity.class);
		    		if(s.is_full_version())
		    			intent.putExtra("type", 1);
		    		else
		    			intent.putExtra("type", 0);
		    		startActivity(intent);
		    	}
		    	break;	     
	        case R.id.about_trendline_menuitem:
		    	Intent intent2 = new Intent(ScreenerMenuActivity.this, AboutTrendlinesActivity.class);
		    	startActivity(intent2);
	        	break;
	        case R.id.pelralia_menuitem:
	        	Intent intent3 = new Intent(ScreenerMenuActivity.this, AboutActivity.class);
	        	startActivity(intent3);
	        	break;
	        case R.id.refresh_menuitem:
	        	update_screeners(s.m_days_offset);
	        	break;
        }

        return true;
    }
    
	/**
	 * Rows are read from s.screen_list by position rather than through getItem, so the list given
	 * to the constructor must be that same list for the row count and contents to agree.
	 */
	public class ScreenInfoAdaptor extends ArrayAdapter<Singleton.ScreenInfo> {
		private int viewResourceId = 0;
		
	    public ScreenInfoAdaptor(Context context, int viewResourceId, ArrayList<Singleton.ScreenInfo> screen_items) {
	        super(context, viewResourceId,screen_items);
	        this.viewResourceId = viewResourceId;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses the recycled row view when one is given and inflates the row layout only when
	        // none is available.
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi;
	            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(viewResourceId, null);
	        }
	        Singleton s = Singleton.getInstance();
	        Singleton.ScreenInfo screen_info = s.screen_list.get(position);	           
	        // A null entry leaves a recycled row showing its previous text.
	        if (screen_info != null) {	        	
	            TextView name_label = (TextView) v.findViewById(R.id.filter_name); 
	            if (name_label != null)
	            {
	            	String lang = Locale.getDefault().getLanguage();
	            	// Chinese locales show m_zh_name and all others m_name, matching the market
	            	// labels set in onResume.
	            	if(lang.contains("zh"))
	            		name_label.setText(screen_info.m_zh_name);
	            	else
	            		name_label.setText(screen_info.m_name);
	            }
	            
	            TextView count_label = (TextView) v.findViewById(R.id.filter_count); 
	            if (count_label != null)
	            {
	            	// Shows how many entries the screen's m_content holds.
	            	count_label.setText("" + screen_info.m_content.size());
	            }	                   
	        }
	        return v;
	    }
	}        


}
