/*
 * Shows the latest quote and a chart image for one stock symbol. It reads quote data and display
 * settings from the shared Singleton and starts calculateService whenever fresh data or a fresh
 * chart is needed. onResume registers messageReceiver, loads the cache, fills the controls through
 * loadFieldValues and then calls update_chart, which either shows a cached PNG that is under 30
 * minutes old or starts the service. Status strings passed to update_report_progress drive the
 * progress and alert dialogs, and a "DONE" status displays the new image. The duration spinner,
 * trendline checkbox and swipes on the chart all change Singleton state, and a swipe restarts this
 * activity on a neighbouring symbol.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class ChartViewActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to true while loadFieldValues writes the spinner and checkbox, so their listeners
	 * neither overwrite Singleton settings nor call update_chart during that time.
	 */
	boolean m_loading = false;
	/**
	 * Formats with at most two decimals and no trailing zeros, e.g. 12.5 prints as "12.5" and
	 * 3.14159 as "3.14".
	 */
	public final DecimalFormat DF2 = new DecimalFormat("#.##");
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
	 * activity is in the foreground.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver(this);
	
	/**
	 * A new dialog is created only when none exists or the current one is not showing, so repeated
	 * progress statuses never stack dialogs.
	 */
	private ProgressDialog progress_dialog = null;

	/**
	 * Entry taken from Singleton.stock_info_list for m_symbol. It stays null until findInList
	 * finds the symbol, and the labels show "N/A" while it is null.
	 */
	Singleton.StockInfo m_stock_info = null;
	String m_symbol = "";
	/**
	 * Index of this symbol in Singleton.stock_info_list, as passed by the caller, or -1 when the
	 * extra is missing. Left and right swipes move it by one.
	 */
	int m_position = -1;

	/**
	 * The selected position becomes Singleton.m_duration_index, which also indexes
	 * duration_value_strs when chart file names are built, so the order here must match that
	 * array. Swipes are bounded by this array's length.
	 */
	String[] duration_combo_str_array = {"1 month", "3 months", "6 months", "1 year", "2 years", "3 years", "5 years", "Maximum"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chart_view);

		Intent intent = getIntent();
		// A swipe supplies both the symbol and position extras when it restarts this activity.
		m_symbol = intent.getStringExtra("symbol");
		m_position = intent.getIntExtra("position", -1);

		//-- Refresh Button --------------------------------------------
		ImageButton refreshButton = (ImageButton)findViewById(R.id.refreshButton2);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//-- Update chart on pressing of this button -----------------
				Intent intent1 = new Intent(ChartViewActivity.this, calculateService.class);
				// Refresh always starts the service and skips the 30-minute freshness check in
				// update_chart.
				intent1.putExtra("quote_and_chart", m_symbol);
				startService(intent1);
			}
		});

		ImageButton shareButton = (ImageButton)findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				do_share();
			}
		});

		String lang = java.util.Locale.getDefault().getLanguage();
		
		// Only Chinese locales get these string resources; every other language keeps the English
		// literals. The index order must stay the same in both sets.
		if(lang.contains("zh")) {
			duration_combo_str_array[0] = this.getResources().getString(R.string.chart_view_str_1_month);
			duration_combo_str_array[1] = this.getResources().getString(R.string.chart_view_str_3_month);
			duration_combo_str_array[2] = this.getResources().getString(R.string.chart_view_str_6_month);
			duration_combo_str_array[3] = this.getResources().getString(R.string.chart_view_str_1_year);
			duration_combo_str_array[4] = this.getResources().getString(R.string.chart_view_str_2_year);
			duration_combo_str_array[5] = this.getResources().getString(R.string.chart_view_str_3_year);
			duration_combo_str_array[6] = this.getResources().getString(R.string.chart_view_str_5_year);
			duration_combo_str_array[7] = this.getResources().getString(R.string.chart_view_str_maximum);
		}

		final Spinner duration_combo = (Spinner)findViewById(R.id.duration_combo);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, duration_combo_str_array);
		adapter1.setDropDownViewResource(R.layout.my_spinner_item);
		duration_combo.setAdapter(adapter1);

		// Listeners are attached after layout so the initial selection does not trigger an update
		duration_combo.post(new Runnable() {
			public void run() {
				duration_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Ignores selections made by loadFieldValues, so restoring the saved index
						// does not trigger a second chart update.
						if(!m_loading) {
							Singleton s = Singleton.getInstance();
	
							// The index lives in the Singleton, so swipes, do_share and later
							// instances of this screen all see the same duration.
							s.m_duration_index = pos;
	
							update_chart();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		});

		final CheckBox show_tl_checkbox = (CheckBox) findViewById(R.id.show_tl_checkbox);
		// Same delayed attachment as the spinner, so the checkbox only reacts after layout and
		// outside loadFieldValues.
		show_tl_checkbox.post(new Runnable() {
			public void run() {
				show_tl_checkbox.setOnClickListener(new View.OnClickListener()  {
					@Override
					public void onClick(View v) {
						if(!m_loading) {
							Singleton s = Singleton.getInstance();
							s.m_show_trendlines = show_tl_checkbox.isChecked();
	
							update_chart();
						}
					}
				});
			}
		});

		// Touches on the chart image go through this detector. Only onFling is overridden, so
		// swipes are the only gesture the chart handles.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    return gestureDetector.onTouchEvent(event);
			}
		};
		
		final ImageView chart_img = (ImageView) findViewById(R.id.chart_img);
		chart_img.setOnClickListener(this);
		chart_img.setOnTouchListener(gestureListener);
	}

	public void update_chart_progress(boolean in_progress) {
	}
	
	/**
	 * Copies the Singleton's duration index and trendline flag into the controls, then fills the
	 * text labels. m_loading brackets the whole sequence so the control listeners stay idle.
	 */
	protected void loadFieldValues() {
		Singleton s = Singleton.getInstance();

		m_loading = true;

		Spinner duration_combo = (Spinner)findViewById(R.id.duration_combo);
		duration_combo.setSelection(s.m_duration_index);

		CheckBox show_tl_checkbox = (CheckBox) findViewById(R.id.show_tl_checkbox);
		show_tl_checkbox.setChecked(s.m_show_trendlines);

		TextView symbol_label = (TextView)findViewById(R.id.stock_symbol_cv);
		if(symbol_label != null)
			symbol_label.setText(m_symbol.toUpperCase());

		load_price_values();

		m_loading = false;
	}

	/**
	 * Looks the symbol up in the Singleton list. When it is missing, a quote-and-chart request is
	 * started, and m_stock_info keeps whatever value it already had, so earlier data stays
	 * displayed or the labels show "N/A" if there was none.
	 */
	public void load_price_values() {
		Singleton s = Singleton.getInstance();
		
		String lang = java.util.Locale.getDefault().getLanguage();

		int info_index = s.findInList(m_symbol);

		if(info_index != -1)
			m_stock_info = s.stock_info_list.get(info_index);
		else {
			Intent intent1 = new Intent(this, calculateService.class);
			intent1.putExtra("quote_and_chart", m_symbol);
			startService(intent1);
		}

		// Update Most recent price and time labels --------------------------------------------------------
		TextView price_label = (TextView)findViewById(R.id.last_price_cv);
		if(price_label != null) {
			if(m_stock_info != null)
				price_label.setText(s.get_currency_symbol(m_stock_info.m_symbol) + DF2.format(m_stock_info.m_last_trade_price));
			else
				price_label.setText("N/A");
		}

		TextView company_name_label = (TextView)findViewById(R.id.company_name_label);
		if(company_name_label != null) {
			if(m_stock_info != null)
				company_name_label.setText(m_stock_info.m_company_name);
			else
				company_name_label.setText("N/A");
		}

		TextView change_label = (TextView)findViewById(R.id.price_change_cv);
		if(change_label != null) {
			// Builds text such as "(-1.23/-0.5%)" from a change of -1.234 and a percent-change
			// field of "-0.5%". The percent-change field is appended as is, without DF2
			// formatting.
			String change_str = "(";
			if(m_stock_info != null)
				change_str += DF2.format(m_stock_info.m_change) + "/" + m_stock_info.m_perc_change + ")";
			else
				change_str += "N/A)";

			change_label.setText(change_str);

			// The colour rule flips for Chinese locales. Elsewhere a fall is red and a rise is
			// green; for "zh" a fall is green and a rise is red. A change of exactly zero counts
			// as a rise.
			if(m_stock_info != null) {
				if(m_stock_info.m_change < 0) {
					if(lang.contains("zh")) {
						price_label.setTextColor(Color.GREEN);
						change_label.setTextColor(Color.GREEN);
					} 
					else {
						price_label.setTextColor(Color.RED);
						change_label.setTextColor(Color.RED);
					}
				}
				else {
					if(lang.contains("zh")) {
						price_label.setTextColor(Color.RED);
						change_label.setTextColor(Color.RED);
					} 
					else {
						price_label.setTextColor(Color.GREEN);
						change_label.setTextColor(Color.GREEN);
					}
				}
			}
		}

		TextView time_label = (TextView)findViewById(R.id.trade_time_str_cv);
		if(time_label != null) {
			if(m_stock_info != null)
				time_label.setText(m_stock_info.m_trade_time);
			else
				time_label.setText("N/A");
		}
	}

	/**
	 * Works out the file name of the cached chart for the current settings. If that file is
	 * missing or older than 30 minutes, it starts the service; otherwise it shows the file right
	 * away and refreshes the labels.
	 */
	protected void update_chart() {
		Singleton s = Singleton.getInstance();

		int info_index = s.findInList(m_symbol);

		// When the symbol is not in the list yet, no path is computed, and the service is asked
		// for both the quote and the chart.
		if(info_index == -1) { //get quote and chart!
			Intent intent1 = new Intent(this, calculateService.class);
			intent1.putExtra("quote_and_chart", m_symbol);
			startService(intent1);
		}
		else {
			m_stock_info = s.stock_info_list.get(info_index);

			if(m_stock_info != null) {
				//-- Try to update chart only if more than 30 minutes elapsed since the last time -----------------
				boolean do_update = false;

				String overlay_arg = "";
				if(s.m_show_trendlines)
					overlay_arg = "trendlines";

				// Dots become "--" and the symbol is lowercased, e.g. "BRK.B" becomes "brk--b".
				// With trendlines off the overlay part is empty, which gives names like
				// "RT_aapl_<frame>__<duration>_now.png" with a double underscore.
				String internal_symbol = m_stock_info.m_symbol.replaceAll("\\.", "--").toLowerCase();
				String chart_name = "RT_" + internal_symbol + "_" + s.m_frame_size + "_" + overlay_arg + "_" + s.duration_value_strs[s.m_duration_index] + "_now.png";
				// Stored in the Singleton so the "DONE" branch of update_report_progress and
				// do_share read this same path.
				s.m_last_generated_chart_image_path = s.m_external_storage_dir + File.separator + chart_name;

				File file = new File(s.m_last_generated_chart_image_path);
				if(file.exists()) {
					long file_timestamp = file.lastModified();
					long curr_time = System.currentTimeMillis();

					// For example, a file last modified 31 minutes ago gives 1860000, which
					// exceeds 1800000, so the chart is regenerated.
					if(curr_time - file_timestamp > 1800000L) //-- 1000L = seconds. 60000L = 1 minute (30min=1800000L)
						do_update = true;
				}
				else
					do_update = true;

				if(do_update) {
					// This branch draws nothing. The image is only loaded by the "DONE" branch of
					// update_report_progress.
					Intent intent1 = new Intent(this, calculateService.class);
					intent1.putExtra("quote_and_chart", m_stock_info.m_symbol);
					startService(intent1);
				}
				else {
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );//takes start value and end value of alpha.
					fadeIn.setDuration(1000);//set duration  for the fadeIn animation
					fadeIn.setFillAfter(true);

					ImageView chart_img = (ImageView)findViewById(R.id.chart_img);

					File imgFile = new File(s.m_last_generated_chart_image_path);
					// If the file has vanished since the freshness check, the old image stays in
					// place and only the fade runs.
					if(imgFile.exists()){
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						chart_img.setImageBitmap(myBitmap);
					}

					chart_img.setAnimation(fadeIn); //start
					
					// The swipe hint appears only while m_usage_count is at most 5, and at most
					// twice, because m_chart_view_count goes up each time it is shown.
					if(s.m_usage_count <= 5 && s.m_chart_view_count < 2) {//only show 2 times
						String tmp_str = this.getResources().getString(R.string.general_str_swipe_msg2);
						Toast.makeText(ChartViewActivity.this, tmp_str, Toast.LENGTH_LONG).show();
						
						s.m_chart_view_count++;
					}

					load_price_values();
				}
			}
		}
	}

	/**
	 * Dispatches on exact status strings. An unknown status does nothing, and progress statuses do
	 * nothing while the progress dialog is already showing. Most branches dismiss the progress
	 * dialog before showing a non-cancelable alert.
	 */
	public void update_report_progress(String status, String message) {
		//-- Failure -------------------------------
		if(status.equals("FAIL")) {
			if(progress_dialog != null)
				progress_dialog.dismiss();

			update_chart_progress(false);
			
			// A failure stops the service before the alert is shown, so no further statuses follow
			// it.
			stopService();
			
			String ok_str = this.getResources().getString(R.string.button_str_ok);
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle("Stopped!");
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	  update_chart_progress(false);
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		//-- Please Pay -------------------------------
		else if(status.equals("ASK_PAY")) {
			// Unlike FAIL, the progress dialog stays up unless "not now" is chosen. Buy opens
			// PaymentActivity with type 1 for the full version and 0 for the lite version.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			String buy_str = this.getResources().getString(R.string.button_str_buy);
			String support_str = this.getResources().getString(R.string.button_str_please_support);
			String not_now_str = this.getResources().getString(R.string.button_str_not_now);

			alertDialogBuilder.setTitle(support_str);
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton(buy_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	  Singleton s = Singleton.getInstance();
			    	  Intent intent = new Intent(ChartViewActivity.this, PaymentActivity.class);
			    	  if(s.is_full_version())
			    		  intent.putExtra("type", 1);//full version
			    	  else
			    		  intent.putExtra("type", 0);//lite version

			    	  startActivity(intent);
			      }
			})
			      .setNegativeButton(not_now_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	if(progress_dialog != null)
					progress_dialog.dismiss();
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		//-- Please Review -------------------------------
		else if(status.equals("ASK_REVIEW")) {
			// Same choices as ASK_PAY, plus a Rate button that opens the store page through a
			// market URI built from the package_name resource.
			String buy_str = this.getResources().getString(R.string.button_str_buy);
			String support_str = this.getResources().getString(R.string.button_str_please_support);
			String not_now_str = this.getResources().getString(R.string.button_str_not_now);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(support_str);
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton(buy_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	  Singleton s = Singleton.getInstance();
			    	  Intent intent = new Intent(ChartViewActivity.this, PaymentActivity.class);
			    	  if(s.is_full_version())
			    		  intent.putExtra("type", 1);//full version
			    	  else
			    		  intent.putExtra("type", 0);//lite version

			    	  startActivity(intent);
			      }
			})
			      .setNeutralButton("Rate",new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
					   Uri marketUri = Uri.parse("market://details?id=" + getResources().getText(R.string.package_name));
	
					   Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					   startActivity(marketIntent);
			      }
			})
			      .setNegativeButton(not_now_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	if(progress_dialog != null)
					progress_dialog.dismiss();
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		//-- Please Update ---------------------------------
		else if(status.equals("UPDATE")) {
			// An optional update: OK opens the store page, and "not now" only closes the progress
			// dialog.
			String ok_str = this.getResources().getString(R.string.button_str_ok);
			String update_str = this.getResources().getString(R.string.button_str_please_update);
			String not_now_str = this.getResources().getString(R.string.button_str_not_now);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(update_str);
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
					   Uri marketUri = Uri.parse("market://details?id=" + getResources().getText(R.string.package_name));

					   Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					   startActivity(marketIntent);
			      }
			})
			      .setNegativeButton(not_now_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	if(progress_dialog != null)
					progress_dialog.dismiss();
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		//-- Force to Update ---------------------------------------------
		else if(status.equals("FORCE_UPDATE")) {
			// A mandatory update: the dialog has only the store button and cannot be cancelled.
			String ok_str = this.getResources().getString(R.string.button_str_ok);
			String update_str = this.getResources().getString(R.string.button_str_please_update);

			if(progress_dialog != null)
				progress_dialog.dismiss();

			update_chart_progress(false);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(update_str);
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
					   Uri marketUri = Uri.parse("market://details?id=" + getResources().getText(R.string.package_name));
	
					   Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					   startActivity(marketIntent);
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		else if(status.equals("FORCE_PAY") || status.equals("RENEW")) {
			// Here the payment type comes from the status itself, 1 for RENEW and 0 for FORCE_PAY,
			// not from is_full_version as in the other branches.
			if(progress_dialog != null)
				progress_dialog.dismiss();

			update_chart_progress(false);

			String ok_str = this.getResources().getString(R.string.button_str_ok);
			String please_pay_str = this.getResources().getString(R.string.button_str_please_pay);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(please_pay_str);
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	  Intent intent = new Intent(ChartViewActivity.this, PaymentActivity.class);
			    	  if(status.contains("RENEW"))
			    		  intent.putExtra("type", 1);
			    	  else
			    		  intent.putExtra("type", 0);

			    	  startActivity(intent);
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		//-- Disabled -------------------------------------------
		else if(status.equals("DISABLE")) {
			// OK opens a mailto URI whose subject holds the app name and the device's m_android_id
			// in parentheses.
			if(progress_dialog != null)
				progress_dialog.dismiss();

			update_chart_progress(false);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle("Disabled!");
			alertDialogBuilder.setMessage(message)
			      .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
	
						Singleton s = Singleton.getInstance();
		
						Uri data = Uri.parse("mailto:contact@mail.example?subject=" + ChartViewActivity.this.getResources().getText(R.string.app_name) + " (" + s.m_android_id +")");

						Intent email_intent = new Intent(Intent.ACTION_VIEW);
						email_intent.setData(data);
						startActivity(email_intent);
			      }
			})
			      .setCancelable(false);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		}
		//-- Done with chart generation --------------------------------
		else if(status.equals("DONE")) {
			// Loads the image from m_last_generated_chart_image_path, which was set by the latest
			// update_chart or do_share call, then fades it in and refreshes the labels.
			if(progress_dialog != null)
				progress_dialog.dismiss();

			update_chart_progress(false);

			Singleton s = Singleton.getInstance();

			AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );//takes start value and end value of alpha.
			fadeIn.setDuration(1000);//set duration  for the fadeIn animation
			fadeIn.setFillAfter(true);

			ImageView chart_img = (ImageView)findViewById(R.id.chart_img);

			File imgFile = new File(s.m_last_generated_chart_image_path);
			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				chart_img.setImageBitmap(myBitmap);
			}

			chart_img.setAnimation(fadeIn); //start

			if(s.m_usage_count <= 5 && s.m_chart_view_count < 2) {//only show 2 times
				String tmp_str = this.getResources().getString(R.string.general_str_swipe_msg2);
				Toast.makeText(ChartViewActivity.this, tmp_str, Toast.LENGTH_LONG).show();
				
				s.m_chart_view_count++;
			}

			load_price_values();
		}
		//-- UPDATING_CHART or GETTING_QUOTE fall into this category since we want to show the same dialog -------------
		else if((status.equals("UPDATING_CHART") || status.equals("GETTING_QUOTE"))
				&& ((progress_dialog == null) || ((progress_dialog != null) && (progress_dialog.isShowing() == false)))) {

			// Reached only when no progress dialog exists or the existing one is hidden. A status
			// that arrives while the dialog is showing does not update its message.
			String retry_str = this.getResources().getString(R.string.button_str_cancel);
			String update_str = this.getResources().getString(R.string.chart_view_str_updating_chart);

			progress_dialog = new ProgressDialog(this);
			progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress_dialog.setTitle(update_str);
			progress_dialog.setMessage(message);
		    progress_dialog.setCanceledOnTouchOutside(false);
		    // The neutral button carries the cancel label: it stops the service and closes the
		    // dialog.
		    progress_dialog.setButton(ProgressDialog.BUTTON_NEUTRAL, retry_str, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
                stopService();
                progress_dialog.dismiss();
	        }
	    });
			progress_dialog.show();
			update_chart_progress(true);
		}
	}

	/**
	 * Overloads Context.stopService(Intent); this version with no arguments stops
	 * calculateService.
	 */
	protected void stopService() {
		Intent intent = new Intent(this, calculateService.class);
		stopService(intent);
	}
	
	@Override
	protected void onPause() {
		  // Pairs with the registration in onResume. Unregistering a receiver that was never
		  // registered throws, so the two calls must stay balanced.
		  unregisterReceiver(messageReceiver);

		  Singleton s = Singleton.getInstance();
		  // Saves the Singleton state whenever the screen leaves the foreground, including the
		  // duration index and trendline flag chosen here.
		  s.saveCache();

		  super.onPause();
	}

	@Override
	protected void onResume() {
		Singleton s = Singleton.getInstance();
		
		// The disabled prompt is shown without returning early, so the rest of onResume still runs
		// behind it.
		if(s.m_disabled) {
			String tmp_str = this.getResources().getString(R.string.general_str_disabled_please_buy);
			String ok_str = this.getResources().getString(R.string.button_str_ok);
			String disabled_str = this.getResources().getString(R.string.general_str_disabled);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(disabled_str);
			alertDialogBuilder.setMessage(tmp_str)
			      .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog,int id) {
			    	  Intent intent = new Intent(ChartViewActivity.this, PaymentActivity.class);
			    	  if(s.is_full_version())
			    		  intent.putExtra("type", 1);//full version
			    	  else
			    		  intent.putExtra("type", 0);//lite version

			    	  startActivity(intent);
			      }
			})
			.setCancelable(false);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		
		super.onResume();

		boolean hide_ad = false;
		// Converts to Unix seconds and compares against a fixed cutoff. Ads are hidden for the
		// full version or while the clock is before that cutoff.
		long curr_time = System.currentTimeMillis()/1000;                     // millisecond to second
		if(curr_time < 1387843200L)
			hide_ad = true;
		
		if(s.is_full_version() || hide_ad) {
			AdView ad_view = (AdView)findViewById(R.id.adView);
			ad_view.setVisibility(View.GONE);
		}
		
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(calculateService.CHART_VIEW_MESSAGE);
		registerReceiver(messageReceiver, ifilter);

			// Must run before loadFieldValues and update_chart, because both read the duration
			// index, trendline flag and stock list from the Singleton.
			s.loadCache(this);
  
		loadFieldValues();

		update_chart();
	}
	
	@Override
	protected void onDestroy() {
	      // Dismissed here so the dialog window is not left attached to a destroyed activity.
	      if(progress_dialog != null && progress_dialog.isShowing())
	    	  progress_dialog.dismiss();

	      super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Rebuilds the chart path with the same naming as update_chart, then offers the file to any
	 * app that handles ACTION_SEND. It returns quietly when the symbol is not listed, the file is
	 * missing, or no app can take the intent.
	 */
	protected void do_share() {
		Singleton s = Singleton.getInstance();

		int info_index = s.findInList(m_symbol);
		if(info_index == -1)
			return;
		m_stock_info = s.stock_info_list.get(info_index);

		if(m_stock_info != null) {
			String overlay_arg = "";
			if(s.m_show_trendlines)
				overlay_arg = "trendlines";

			String chart_name = "RT_" + m_stock_info.m_symbol.replaceAll("\\.", "--").toLowerCase() + "_" + s.m_frame_size + "_" + overlay_arg + "_" + s.duration_value_strs[s.m_duration_index] +"_now.png";
			s.m_last_generated_chart_image_path = s.m_external_storage_dir + File.separator + chart_name;
		}

		// If m_stock_info is null, the path left by the last update_chart or do_share call is used
		// instead.
		File file = new File(s.m_last_generated_chart_image_path);
		if(file.exists()) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + s.m_last_generated_chart_image_path));

			// m_amazon_app chooses which store link is appended to the shared text.
			if(s.m_amazon_app)
				emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\nThis is a screenshot from Trendline Charts App. " + "http://www.amazon.com/gp/mas/dl/android?p=" + this.getResources().getText(R.string.package_name));
			else
				emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\nThis is a screenshot from Trendline Charts App. " + "https://play.google.com/store/apps/details?id=" + this.getResources().getText(R.string.package_name));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Trendline Chart of \"" + m_symbol + "\"");

			// Checking for a handler first avoids the ActivityNotFoundException that startActivity
			// would throw when no app can take the intent.
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(emailIntent, 0);
			if (activities.size() > 0) {
				startActivity(emailIntent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_chart_view, menu);
		
		Singleton s = Singleton.getInstance();
		if(s.is_full_version() || s.m_amazon_app){
			// Hides whatever item comes first in the menu resource, so this depends on the order
			// of items in that file.
			menu.getItem(0).setEnabled(false);   // This is zero indexed.
			menu.getItem(0).setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Singleton s = Singleton.getInstance();
			
		switch (item.getItemId()) {
			case R.id.activate_license_menuitem:
				// With m_amazon_app set, the license item does nothing.
				if(!s.m_amazon_app){
					Intent intent = new Intent(this, PaymentActivity.class);
					
					if(s.is_full_version())
				    	intent.putExtra("type", 1);//full version					
					else
						intent.putExtra("type", 0);//lite version						
					startActivity(intent);
				}
				break;
				
			case R.id.about_trendline_menuitem:
				startActivity(new Intent(this, AboutTrendlinesActivity.class));
				break;
				
			case R.id.pelralia_menuitem:
				startActivity(new Intent(this, AboutActivity.class));
				break;
				
	
			default:
				break;
		}
		
		return true;
	}
	
	
	
	
	
	
	
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Distances are in pixels and velocities in pixels per second, as MotionEvent and onFling
	 * report them. SWIPE_MAX_OFF_PATH is not read by onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				Singleton s = Singleton.getInstance();

				int next_position = m_position;
				int next_duration = s.m_duration_index;

				boolean up_swipe = false;
				boolean down_swipe = false;
				boolean left_swipe = false;
				boolean right_swipe = false;

				if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
					up_swipe = true;

				if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
					down_swipe = true;

				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					left_swipe = true;

				if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					right_swipe = true;

				if (up_swipe && (left_swipe == false && right_swipe == false)) {//Up
					next_duration++;
				}
				else if (down_swipe && (left_swipe == false && right_swipe == false)){ //Down
					next_duration--;
				}					
				else if (left_swipe && (up_swipe == false && down_swipe == false)) {//Left
					next_position = m_position + 1;
				}
				else if(right_swipe && (up_swipe == false && down_swipe == false)) {//Right
					next_position = m_position - 1;
				}
				
				String tmp_str = ChartViewActivity.this.getResources().getString(R.string.general_str_first_symbol_reached);
				String tmp_str2 = ChartViewActivity.this.getResources().getString(R.string.general_str_last_symbol_reached);
				// The position check comes first. For example, a vertical swipe while m_position
				// is -1 shows the first-symbol toast, and a left swipe on the last entry shows the
				// last-symbol toast.
				if(next_position < 0) {
					Toast.makeText(ChartViewActivity.this, tmp_str, Toast.LENGTH_SHORT).show();
				}
				else if(next_position >= s.stock_info_list.size()) {
					Toast.makeText(ChartViewActivity.this, tmp_str2, Toast.LENGTH_SHORT).show();
				}
				else if(next_duration >= 0 && next_duration < duration_combo_str_array.length
						&& (next_position != m_position || next_duration != s.m_duration_index)) {
					s.m_duration_index = next_duration;

					// Saved before the restart because the new instance calls loadCache in
					// onResume.
					s.saveCache();//save the state

					Intent intent = new Intent(ChartViewActivity.this, ChartViewActivity.class);
					intent.putExtra("symbol", s.stock_info_list.get(next_position).m_symbol);
					intent.putExtra("position", next_position);
					startActivity(intent);
					
					// Finishing replaces this screen instead of stacking a new chart activity on
					// every swipe.
					finish();					
				}				
			} 
			catch (Exception e) {
				// nothing
			}

			return false;
		}
	}
}
