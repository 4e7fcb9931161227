/*
 * Runs the app's network work on a background queue: each incoming Intent names one job in its
 * extras, and onHandleIntent picks the first matching key and runs only that branch. The jobs
 * cover license lookup, license validation and payment, screener data, chart images and stock
 * quotes. Results go into the shared Singleton (license flags, prices, the stock list, chart
 * paths) and are reported as broadcasts carrying "status" and "message" extras on one of the
 * action strings below. Server replies are plain strings split on "||" or "|", and downloads count
 * as failed when the first "|" field of the result is FAIL. For batch quotes, separate_list must
 * fill the symbol-list fields first; the realtime JSON pass then runs before the CSV pass so that
 * the realtime price can take priority.
 */
package pelralia.com.trendline.charts;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an IntentService, intents are handled one after another on a single worker thread, so the
 * blocking HTTP calls below never run at the same time as each other.
 */
public class calculateService extends IntentService {
	/**
	 * Broadcast action strings: screens register for these to receive the "status" and "message"
	 * extras that each job sends. Each job always uses the same action for all of its messages,
	 * except that the Chinese-symbol path of quote_and_chart ends on LOOKUP_MESSAGE.
	 */
	public static final String LOOKUP_MESSAGE = "Take_Message";
	public static final String CHART_VIEW_MESSAGE = "Take_Message2";
	public static final String SCREENER_MENU_MESSAGE = "Take_Message3";
	public static final String SCREENER_CHART_MESSAGE = "Take_Message4";
	public static final String ACTIVATE_LICENSE_MESSAGE = "Take_Message5";
	public static final String PAYMENT_MESSAGE = "Take_Message6";
	/**
	 * Comma-joined lower-case symbol lists, rebuilt by separate_list on every call: the plain
	 * symbols, the Chinese symbols, and those same Chinese symbols in to_sina_symbol form. All
	 * three lists keep the same order, which the batch quote code depends on.
	 */
	public String m_symbol_list;
	public String m_zh_symbol_list;
	public String m_zh_sina_symbol_list;

	public calculateService() {
		// The string passed to super names the worker thread that IntentService creates.
		super("getting quote");
	}
	
	/**
	 * Returns true only if base_dir + separator + file_name resolves, after canonicalisation (".."
	 * and links resolved), to a path strictly below base_dir. It walks the target's parents upward
	 * looking for the canonical base. For example, with base /sd, "a/b.png" has parents /sd/a and
	 * then /sd, so the result is true. "../x" resolves to /x, whose parents never include /sd, so
	 * the result is false.
	 */
	private static boolean is_within_dir(String base_dir, String file_name)
	{
		try
		{
			// Both paths are canonicalised the same way so that equals() compares resolved
			// locations rather than the raw text.
			File base = new File(base_dir + File.separator).getCanonicalFile();
			File target = new File(base_dir + File.separator + file_name).getCanonicalFile();
			// The loop starts at the parent, not at the target itself. An empty or "." file_name
			// therefore resolves to the base itself and is rejected, because no parent of the base
			// equals the base.
			for ( File f = target.getParentFile(); f != null; f = f.getParentFile() )
			{
				if ( f.equals(base) )
					return true;
			}
		}
		catch(IOException e) {}
		// This is also reached when canonicalisation throws IOException, so an unresolvable path
		// counts as outside the directory.
		return false;
	}
	
	/**
	 * Formats a millisecond epoch timestamp as month-day-year in the device's default time zone.
	 * The show_license branch passes seconds × 1000.
	 */
	private String getDate(long timeStamp){
        SimpleDateFormat objFormatter = new SimpleDateFormat("MM-dd-yyyy");
        // The formatter and the calendar use the same default zone, so the printed day is the
        // local day of the instant.
        objFormatter.setTimeZone(TimeZone.getDefault());
        Calendar objCalendar = Calendar.getInstance(TimeZone.getDefault());
        objCalendar.setTimeInMillis(timeStamp);
        String result = objFormatter.format(objCalendar.getTime());
        objCalendar.clear();
        return result;
	}
	
	/**
	 * Dispatch happens by the first key found in this fixed order: show_license, validate_license,
	 * process_payment, update_screener, chart, get_chart, symbol, quote_and_chart, symbol_list. An
	 * intent carrying several keys runs only the earliest one. Every branch first broadcasts a
	 * progress status, then blocks on network calls, and then broadcasts a final status. Some
	 * malformed replies end a branch with no final broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Retrieves the license already tied to this device id. The reply is
		// "TOKEN||key[||field||expiry-seconds]".
		if ( extras.containsKey("show_license") ) 
		{
			Intent tmp_msg = new Intent(PAYMENT_MESSAGE);	
			tmp_msg.putExtra("status", "RETRIEVING_KEY");
			String tmp_str = getResources().getString(R.string.general_str_connecting_to_server);
			tmp_msg.putExtra("message", tmp_str);
			sendBroadcast(tmp_msg);
			
			Singleton s =  Singleton.getInstance();
			String url_str = "http://www.chartservice.example/retrieve_mobile_license_key.php?did="+s.m_android_id;
			String response_str = s.get_http_response(getApplicationContext(), url_str);
			// Drops the reply's final character before splitting. A one-character reply is left as
			// it is and then fails the length check below.
			if ( response_str.length() > 1 ) 
				response_str = response_str.substring(0, response_str.length()-1);
			// "||" must be escaped because split takes a regex and "|" alone means alternation.
			// With fewer than two fields, or an unknown token, nothing is broadcast after
			// RETRIEVING_KEY.
			String [] str_array = response_str.split("\\|\\|");
			if ( str_array.length >= 2 )
			{
				if ( str_array[0].equals("SUCCESS") ) 
				{
					String license_key = str_array[1];
					String pu_date = "N/A";
					String r_date = "N/A";
					// The optional fourth field is read as expiry seconds. It is multiplied by
					// 1000 because getDate takes milliseconds, and a non-numeric value leaves the
					// displayed date as N/A.
					if ( str_array.length >= 3 )
						r_date = str_array[2];
					if ( str_array.length >= 4 )
					{
						try
						{
							long exp_date = Long.parseLong(str_array[3]);
							pu_date = getDate(exp_date*1000L);
						}
						catch(Exception e) {}
					}
					
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "DONE");
					String tmp_str1 = getResources().getString(R.string.general_str_license_is);
					String tmp_str2 = getResources().getString(R.string.general_str_valid_until);
					String tmp_str3 = getResources().getString(R.string.general_str_keep_it_safe);
					tmp_msg.putExtra("message", tmp_str1+" "+license_key+" "+tmp_str2+" "+pu_date+" \n"+tmp_str3);
					// SUCCESS marks the shared license state as active and not expired or
					// disabled. Screens read these flags through the Singleton, and later chart
					// and screener requests report them as the premium flag a=1.
					s.m_expired = false;
					s.m_disabled = false;
					s.m_activated = true;
					sendBroadcast(tmp_msg);
				}
				else if ( str_array[0].equals("EXCEED") ) 
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "EXCEED");
					tmp_str = getResources().getString(R.string.general_str_license_exceed);
					tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
				else if ( str_array[0].equals("EXPIRED") ) 
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);
					tmp_msg.putExtra("status", "EXPIRED");
					String license_key = str_array[1];
					tmp_str = getResources().getString(R.string.general_str_license_is);
					String tmp_str2 = getResources().getString(R.string.general_str_license_expire);
					tmp_msg.putExtra("message", tmp_str+" "+license_key+tmp_str2);
					
					sendBroadcast(tmp_msg);
				}
				else if ( str_array[0].equals("FAIL") ) 
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "FAIL");
					tmp_str = getResources().getString(R.string.general_str_license_expire_msg2);
					tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
			}
		}
		
		else if ( extras.containsKey("validate_license") ) 
		{
			// Validates a user-entered key against the server, sending the license type and device
			// id along with it.
			String license_key = extras.getString("validate_license");
			Intent tmp_msg = new Intent(PAYMENT_MESSAGE);	
			tmp_msg.putExtra("status", "VERIFYING_KEY");
			String tmp_str = getResources().getString(R.string.general_str_verifying_license_key);
			tmp_msg.putExtra("message", tmp_str);
			sendBroadcast(tmp_msg);
			
			Singleton s =  Singleton.getInstance();
			String url_str = "http://www.chartservice.example/check_mobile_license.php?key="+license_key+"&ver="+s.m_license_type+"&did="+s.m_android_id;
			String response_str = s.get_http_response(getApplicationContext(),url_str);
			// Unlike show_license, no trailing character is removed here, and exactly two "||"
			// fields are required. Any other count, for example "SUCCESS||3||x", ends the branch
			// after VERIFYING_KEY with no final broadcast.
			String [] str_array = response_str.split("\\|\\|");
			if ( str_array.length == 2 )
			{
				if ( str_array[0].equals("SUCCESS") ) 
				{
					// On SUCCESS the second field is shown directly in the message, next to the
					// devices-left text.
					String num_left = str_array[1];
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "DONE");
					tmp_str = getResources().getString(R.string.general_str_license_key_is_valid);
					String tmp_str2 = getResources().getString(R.string.general_str_num_devices_left);
					tmp_msg.putExtra("message", tmp_str+" "+num_left+" "+tmp_str2);
					s.m_expired = false;
					s.m_disabled = false;
					s.m_activated = true;
					sendBroadcast(tmp_msg);
				}
				else if ( str_array[0].equals("INVALID") ) 
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "FAIL");
					tmp_str = getResources().getString(R.string.general_str_invalid_license_key);
					tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
				else if ( str_array[0].equals("EXCEED") ) 
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "EXCEED");
					tmp_str = getResources().getString(R.string.general_str_license_exceed);
					tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
				else if ( str_array[0].equals("EXPIRED") ) 
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "EXPIRED");
					// For EXPIRED the server's own second field becomes the message text instead
					// of a localized resource.
					tmp_msg.putExtra("message", str_array[1]);
					sendBroadcast(tmp_msg);
				}
				else
				{
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "INVALID");
					tmp_str = getResources().getString(R.string.general_str_invalid_license_key);
					tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
			}
		}
		else if ( extras.containsKey("process_payment") ) 
		{
			String purchase_str = extras.getString("process_payment");
			String fund_source = extras.getString("fund_source");
			// The "card" parameter falls back to "0000" when no last_digits extra is supplied. The
			// other extras are placed into the query as given.
			String zip_code = "0000";
			if ( extras.getString("last_digits") != null )
				zip_code = extras.getString("last_digits");
	
			String amount_str = extras.getString("amount");
			
			Intent tmp_msg = new Intent(PAYMENT_MESSAGE);	
			tmp_msg.putExtra("status", "PROCESS_PAYMENT");
			tmp_msg.putExtra("message", "Processing payment...");
			sendBroadcast(tmp_msg);
			
		
			Singleton s =  Singleton.getInstance();
			String url_str = "http://www.chartservice.example/process_zooz_payment.php?id="
			+purchase_str+"&src="+fund_source+"&card="+zip_code+"&m="+amount_str+"&ver="+s.m_license_type+"&did="+s.m_android_id;
			String response_str = s.get_http_response(getApplicationContext(),url_str);
			// Only "SUCCESS||key..." counts as paid. Every other outcome, including a short or
			// empty reply, falls through to the single FAIL broadcast because success stays false.
			String [] str_array = response_str.split("\\|\\|");
			
			boolean success = false;
			if ( str_array.length >= 2 )
			{
				if ( str_array[0].equals("SUCCESS") ) 
				{
					String licence_key = str_array[1];
					tmp_msg = new Intent(PAYMENT_MESSAGE);	
					tmp_msg.putExtra("status", "DONE");
					String tmp_str = getResources().getString(R.string.general_str_license_key_congrat);
					String tmp_str2 = getResources().getString(R.string.general_str_keep_it_safe);
					tmp_msg.putExtra("message",tmp_str+" "+licence_key+tmp_str2);
					s.m_expired = false;
					s.m_disabled = false;
					s.m_activated = true;
					success = true;
					sendBroadcast(tmp_msg);
				}
			}
			// Guarantees exactly one final broadcast for the payment branch, either DONE or FAIL.
			if ( !success )
			{
				tmp_msg = new Intent(PAYMENT_MESSAGE);	
				tmp_msg.putExtra("status", "FAIL");
				String tmp_str = getResources().getString(R.string.general_str_payment_failed);
				tmp_msg.putExtra("message",tmp_str);
				sendBroadcast(tmp_msg);
			}
		}
		else if ( extras.containsKey("update_screener") ) 
		{
			int day_int = extras.getInt("update_screener");
			Intent tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
			tmp_msg.putExtra("status", "CONNECTING");
			String tmp_str = getResources().getString(R.string.general_str_connecting_pelralia_server);
			tmp_msg.putExtra("message", tmp_str);
			sendBroadcast(tmp_msg);
			
			Singleton s =  Singleton.getInstance();
			
			// Debug mode skips the server query and always downloads the fixed debug file, whether
			// or not a copy already exists.
			if ( s.m_debug_mode )
			{
				String screen_path;
				String file_name = "debug.scr";

				screen_path = s.m_external_storage_dir + File.separator + file_name;
		        File screen_file = new File (screen_path);
		        
		        boolean file_downloaded = false;
	        	String file_url = "http://www.chartservice.example/data/mobile913/"+file_name;
	    		String response_str = s.download_file(file_url,screen_path);
	    		String [] str_array = response_str.split("\\|");
	    		
				if ( str_array[0].equals("FAIL") ) 
				{
		    		tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
		    		tmp_msg.putExtra("status", "FAIL");
		    		tmp_msg.putExtra("message", "Failed to download data from the server!\nPlease make sure you have internet connection.");
		    		sendBroadcast(tmp_msg);
				}
				else
					file_downloaded = true;
		        if ( file_downloaded )
		        {
		        	// The screen date is the file name before its first dot, so "debug.scr" gives
		        	// "debug". load_screen_file then reads the stored file.
		        	String [] tmp_str_array = file_name.split("\\.");
		        	s.m_current_screen_date = tmp_str_array[ 0 ];
					s.load_screen_file(screen_path, getApplicationContext() );
					tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
					tmp_msg.putExtra("status", "DONE");
					tmp_msg.putExtra("message", "Screen data downloaded!");
					sendBroadcast(tmp_msg);
		        }
				
			}
			else
			{
				// The premium flag sent to the server is 1 only when the shared license state is
				// activated. Language and device id are sent too, so the server can choose the
				// reply token.
				String premium_str = "0";
				if ( s.m_activated )
					premium_str =  "1";
				
				String lang_str = Locale.getDefault().getLanguage();
				String url_str = "http://www.chartservice.example/get_screen.php?day="+day_int+"&ver="+s.m_license_type+"&a="+premium_str+"&did=android|"+s.m_android_id+"&lang="+lang_str;
				String response_str = s.get_http_response(getApplicationContext(),url_str);
				String [] str_array = response_str.split("\\|\\|");
				// The reply is "TOKEN||file[||price||price2]". Fewer than two fields gives a FAIL
				// broadcast.
				if ( str_array.length >= 2 )
				{
					// These four tokens all carry a screen file and lead to the same
					// download-and-load path. ASK_PAY, UPDATE and ASK_REVIEW broadcast their own
					// prompt before the final DONE.
					if ( str_array[0].equals("SUCCESS") || str_array[0].equals("ASK_PAY") || str_array[0].equals("UPDATE") || str_array[0].equals("ASK_REVIEW")) 
					{
						String response_token = str_array[0];
						String file_name = str_array[1];
						// The second field loses its last character, in the same way as the other
						// single-field replies.
						file_name = file_name.substring(0, file_name.length()-1);
						String screen_path = s.m_external_storage_dir + File.separator + file_name;
				        File screen_file = new File (screen_path);
				        boolean file_downloaded = false;
				        // The containment check runs before any file access. A name that escapes
				        // the storage directory is treated as a failed download without any
				        // network call.
				        boolean in_dir = is_within_dir(s.m_external_storage_dir, file_name);
				        // A file that is already stored is reused without downloading, so each
				        // screen file name is fetched at most once unless it is deleted.
				        if ( !in_dir || screen_file.exists() == false ) 
				        {
				        	String file_url = "http://www.chartservice.example/data/mobile913/"+file_name;
				    		response_str = in_dir ? s.download_file(file_url,screen_path) : "FAIL";
				    		String [] download_array = response_str.split("\\|");
							if ( download_array[0].equals("FAIL") ) 
							{
								tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
								tmp_msg.putExtra("status", "FAIL");
								tmp_str = getResources().getString(R.string.general_str_failed_to_download_chart);
								String tmp_str2 = getResources().getString(R.string.general_str_check_internet);
								tmp_msg.putExtra("message", tmp_str+"\n"+tmp_str2);
								sendBroadcast(tmp_msg);
							}
							else
								file_downloaded = true;
				        }
				        else
				        	file_downloaded = true;
				        if ( file_downloaded )
				        {
				        	// ASK_PAY stores the optional prices, then marks the license expired
				        	// and not activated. saveCache is called so these flags persist, and
				        	// the screen data is still loaded afterwards.
				        	if ( response_token.equals("ASK_PAY") )
				        	{
				        		// Each price is parsed on its own, so a bad third field does not
				        		// block the fourth. A failed parse keeps the previous m_price or
				        		// m_price2.
				        		if ( str_array.length > 2 )
				        		{
				        			try
				        			{
				        				s.m_price = Double.parseDouble(str_array[2]);
				        			}
				        			catch(Exception e) {}
				        		}
				        		if ( str_array.length > 3 )
				        		{
				        			try
				        			{
				        				s.m_price2 = Double.parseDouble(str_array[3]);
				        			}
				        			catch(Exception e) {}
				        		}
				        		
				        		s.m_expired = true;
				        		s.m_activated = false;
				        		s.saveCache();
								tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
								tmp_msg.putExtra("status", "ASK_PAY");
								tmp_str = getResources().getString(R.string.general_str_ask_pay_msg);
				        		tmp_msg.putExtra("message", tmp_str);
				        		sendBroadcast(tmp_msg);
				        	}
				        	else if ( response_token.equals("UPDATE") )
				        	{
				        		tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
				        		tmp_msg.putExtra("status", "UPDATE");
				        		tmp_str = getResources().getString(R.string.general_str_ask_update_msg);
				        		tmp_msg.putExtra("message", tmp_str);
				        		sendBroadcast(tmp_msg);
				        	}
				        	else if ( response_token.equals("ASK_REVIEW") )
				        	{
				        		tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
				        		tmp_msg.putExtra("status", "ASK_REVIEW");
				        		tmp_str = getResources().getString(R.string.general_str_ask_pay_msg);
				        		tmp_msg.putExtra("message", tmp_str);
				        		sendBroadcast(tmp_msg);
				        	}
				        	
				        	
				        	// This runs for all four accepted tokens once the file is available,
				        	// so a prompt broadcast is always followed by DONE.
				        	String [] tmp_str_array = file_name.split("\\.");
				        	s.m_current_screen_date = tmp_str_array[ 0 ];
							s.load_screen_file(screen_path, this);
							tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
							tmp_msg.putExtra("status", "DONE");
							tmp_msg.putExtra("message", "Screen data downloaded!");
							sendBroadcast(tmp_msg);
				        }
					}
					else if ( str_array[0].equals("FORCE_UPDATE") ) 
					{
		        		tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
		        		tmp_msg.putExtra("status", "FORCE_UPDATE");
		        		tmp_str = getResources().getString(R.string.general_str_ask_update_msg);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("FORCE_PAY") ) 
					{
		        		// FORCE_PAY and RENEW_LICENCE update prices and license flags the same way
		        		// ASK_PAY does, but they do not download or load any screen data.
		        		if ( str_array.length > 2 )
		        		{
		        			try
		        			{
		        				s.m_price = Double.parseDouble(str_array[2]);
		        			}
		        			catch(Exception e){}
		        		}
		        		if ( str_array.length > 3 )
		        		{
		        			try
		        			{
		        				s.m_price2 = Double.parseDouble(str_array[3]);
		        			}
		        			catch(Exception e){}
		        		}
		        		s.m_expired = true;
		        		s.m_activated = false;
		        		s.saveCache();
						tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
		        		tmp_msg.putExtra("status", "FORCE_PAY");
		        		tmp_str = getResources().getString(R.string.general_str_screen_menu_msg2);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("RENEW_LICENCE") ) 
					{
		        		if ( str_array.length > 2 )
		        		{
		        			try
		        			{
		        				s.m_price = Double.parseDouble(str_array[2]);
		        			}
		        			catch(Exception e){}
		        		}
		        		if ( str_array.length > 3 )
		        		{
		        			try
		        			{
		        				s.m_price2 = Double.parseDouble(str_array[3]);
		        			}
		        			catch(Exception e){}
		        		}
						s.m_expired = true;
						s.m_activated = false;
						s.saveCache();
						tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
		        		tmp_msg.putExtra("status", "RENEW");
		        		tmp_str = getResources().getString(R.string.general_str_renew_msg);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("DISABLE") ) 
					{
						// DISABLE is the only reply that sets m_disabled. The flags are saved
						// before the broadcast so receivers read the updated state.
						s.m_expired = true;
						s.m_disabled = true;
						s.m_activated = false;
						s.saveCache();
						tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
		        		tmp_msg.putExtra("status", "DISABLE");
		        		tmp_msg.putExtra("message", "Your account is disabled. Please contact support@chartservice.example for assistance");
		        		sendBroadcast(tmp_msg);
					}
					else
					{
						tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
						tmp_msg.putExtra("status", "FAIL");
						tmp_str = getResources().getString(R.string.general_str_check_internet);
			    		tmp_msg.putExtra("message", tmp_str);
						sendBroadcast(tmp_msg);
					}
				}
				else
				{
					tmp_msg = new Intent(SCREENER_MENU_MESSAGE);	
					tmp_msg.putExtra("status", "FAIL");
					tmp_str = getResources().getString(R.string.general_str_check_internet);
		    		tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
			}
		}
		else if ( extras.containsKey("chart") ) 
		{
			String input_symbol = extras.getString("chart");
			
			Intent tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
			tmp_msg.putExtra("status", "UPDATING_CHART");
			String tmp_str = getResources().getString(R.string.general_str_downloading_chart);
			tmp_msg.putExtra("message", tmp_str+input_symbol+"...");
			sendBroadcast(tmp_msg);
			
			
			Singleton s =  Singleton.getInstance();
			// Usage gate. m_usage_count is post-incremented on every chart request, including
			// refused ones. Starting from 0, the first 301 requests pass and the 302nd is refused
			// unless is_full_version(). Reduced-function mode also refuses symbols that are not in
			// allowed_symbols, compared in lower case.
			if ( (s.m_usage_count++ > 300 && !s.is_full_version()) || (s.m_reduced_functions && !s.is_full_version() && !s.allowed_symbols.contains(input_symbol.toLowerCase() ) ))
			{
				tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
				tmp_msg.putExtra("status", "ASK_PAY");
				tmp_str = getResources().getString(R.string.general_str_reduced_feature_msg1);
				tmp_msg.putExtra("message", tmp_str);
				sendBroadcast(tmp_msg);
			}
			else
			{
				// The overlay parameter is "trendlines" only when the trendline setting is on.
				// Otherwise it is sent empty.
				String overlays_str = "";
				if ( s.m_show_trendlines == true )
					overlays_str = "trendlines";
	
				Locale cur_locale = Locale.getDefault();
				String lang_str = cur_locale.getLanguage();
				
				String premium_str = "0";
				if ( s.m_activated )
					premium_str =  "1";
			
				String response_str = "";
				
				// Batch mode calls the multi-chart endpoint without a language parameter, and its
				// download is later unzipped. Both modes send the frame size, license state,
				// device id and the start duration chosen by m_duration_index.
				if ( s.m_batch_mode )
				{
					String url_str = "http://www.chartservice.example/gen_qchart_multi.php?s="+input_symbol+"&f="+s.m_frame_size+
									"&o="+overlays_str+"&ver="+s.m_license_type+"&a="+premium_str+"&did=android|"+s.m_android_id+"&sd="+s.duration_value_strs[s.m_duration_index]+"&ed=now";
					response_str = s.get_http_response(getApplicationContext(),url_str);
				}
				else
				{
					String url_str = "http://www.chartservice.example/gen_qchart.php?s="+input_symbol+"&f="+s.m_frame_size+
									"&o="+overlays_str+"&ver="+s.m_license_type+"&a="+premium_str+"&did=android|"+s.m_android_id+"&sd="+s.duration_value_strs[s.m_duration_index]+"&ed=now&lang="+lang_str;
					
					response_str = s.get_http_response(getApplicationContext(),url_str);
				}
				
				// Chart replies are split on a single "|", unlike the license replies, so the
				// layout is "TOKEN|file[|price|price2]".
				String [] str_array = response_str.split("\\|");
				if ( str_array.length >= 2 )
				{
					String response_token = str_array[0];
					if ( str_array[0].equals("SUCCESS") || str_array[0].equals("ASK_PAY") || str_array[0].equals("UPDATE") || str_array[0].equals("ASK_REVIEW")) 
					{
						String img_name = str_array[1];
						// The image name is forced to "<part before first dot>.png". This also
						// discards any trailing character after the extension. For example,
						// "abc.gif" followed by one trailing character becomes "abc.png".
						String [] tmp_str_array = img_name.split("\\.");
						if ( tmp_str_array.length > 0 )
							img_name = tmp_str_array[0]+".png";
						String download_link = "http://www.chartservice.example/realtime_charts/"+img_name;
						// Only a name that resolves inside the storage directory is downloaded.
						// Any other name becomes the FAIL path without a network request.
						if ( is_within_dir(s.m_external_storage_dir, img_name) )
							response_str = s.download_file(download_link, s.m_external_storage_dir+File.separator+img_name);
						else
							response_str = "FAIL";
					
						String [] download_array = response_str.split("\\|");
						if ( download_array[0].equals("FAIL") ) 
						{
				    		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
				    		tmp_msg.putExtra("status", "FAIL");
				    		tmp_str = getResources().getString(R.string.general_str_check_internet);
				    		String tmp_str2 = getResources().getString(R.string.general_str_failed_to_download_chart);
				    		tmp_msg.putExtra("message", tmp_str2+"\n"+tmp_str);
				    		sendBroadcast(tmp_msg);
						}
						else
						{
							if ( response_token.equals("ASK_PAY") )
				        	{
				        		if ( str_array.length > 2 )
				        		{
				        			try
				        			{
				        				s.m_price = Double.parseDouble(str_array[2]);
				        			}
				        			catch(Exception e) {}
				        		}
				        		if ( str_array.length > 3 )
				        		{
				        			try
				        			{
				        				s.m_price2 = Double.parseDouble(str_array[3]);
				        			}
				        			catch(Exception e) {}
				        		}
				        		
				        		s.m_expired = true;
				        		s.m_activated = false;
				        		s.saveCache();
								tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
								tmp_msg.putExtra("status", "ASK_PAY");
								tmp_str = getResources().getString(R.string.general_str_ask_pay_msg);
				        		tmp_msg.putExtra("message", tmp_str);
				        		sendBroadcast(tmp_msg);
				        	}
				        	else if ( response_token.equals("UPDATE") )
				        	{
				        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
				        		tmp_msg.putExtra("status", "UPDATE");
				        		tmp_str = getResources().getString(R.string.general_str_ask_update_msg);
				        		tmp_msg.putExtra("message", tmp_str);
				        		sendBroadcast(tmp_msg);
				        	}
				        	else if ( response_token.equals("ASK_REVIEW") )
				        	{
				        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
				        		tmp_msg.putExtra("status", "ASK_REVIEW");
				        		tmp_str = getResources().getString(R.string.general_str_ask_pay_msg);
				        		tmp_msg.putExtra("message", tmp_str);
				        		sendBroadcast(tmp_msg);
				        	}
							// In batch mode the downloaded file is passed to s.unzip and the
							// last-chart path is left unchanged. In single mode that path is
							// pointed at the new image for the chart screen to display.
							if ( s.m_batch_mode )
							{
								s.unzip(s.m_external_storage_dir+File.separator+img_name);
							}
							else
							{
								s.m_last_generated_chart_image_path = s.m_external_storage_dir+File.separator+img_name;
							}
							
				    		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
				    		tmp_msg.putExtra("status", "DONE");
				    		tmp_msg.putExtra("message", "Chart downloaded!");
				    		sendBroadcast(tmp_msg);
						}
					}
					else if ( str_array[0].equals("FORCE_UPDATE") ) 
					{
		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "FORCE_UPDATE");
		        		tmp_str = getResources().getString(R.string.general_str_ask_update_msg);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("FORCE_PAY") ) 
					{
		        		if ( str_array.length > 2 )
		        		{
		        			try
		        			{
		        				s.m_price = Double.parseDouble(str_array[2]);
		        			}
		        			catch(Exception e ) {}
		        		}
		        		if ( str_array.length > 3 )
		        		{
		        			try
		        			{
		        				s.m_price2 = Double.parseDouble(str_array[3]);
		        			}
		        			catch(Exception e){}
		        		}
		        		
		        		s.m_expired = true;
		        		s.m_activated = false;
		        		s.saveCache();
		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);
		        		tmp_msg.putExtra("status", "FORCE_PAY");
		        		tmp_str = getResources().getString(R.string.general_str_force_pay_msg);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("RENEW_LICENCE") ) 
					{
		        		if ( str_array.length > 2 )
		        		{
		        			try
		        			{
		        				s.m_price = Double.parseDouble(str_array[2]);
		        			}
		        			catch(Exception e ) {}
		        		}
		        		if ( str_array.length > 3 )
		        		{
		        			try
		        			{
		        				s.m_price2 = Double.parseDouble(str_array[3]);
		        			}
		        			catch(Exception e){}
		        		}

		        		s.m_expired = true;
		        		s.m_activated = false;
		        		s.saveCache();
		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "RENEW");
		        		tmp_str = getResources().getString(R.string.general_str_renew_msg);

		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("DISABLE") ) 
					{
						s.m_expired = true;
						s.m_disabled = true;
						s.m_activated = false;
						s.saveCache();
						tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "DISABLE");
		        		tmp_msg.putExtra("message", "Your account is disabled. Please contact support@chartservice.example for assistance");
		        		sendBroadcast(tmp_msg);
					}
					else
					{
						tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
						tmp_msg.putExtra("status", "FAIL");
						tmp_str = getResources().getString(R.string.general_str_check_internet);
						tmp_msg.putExtra("message", tmp_str);
						sendBroadcast(tmp_msg);
					}
				}
				else
				{
					tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
					tmp_msg.putExtra("status", "FAIL");
					tmp_str = getResources().getString(R.string.general_str_check_internet);
		    		tmp_msg.putExtra("message", tmp_str);
					sendBroadcast(tmp_msg);
				}
			}
		}
		else if ( extras.containsKey("get_chart") ) 
		{
			String chart_name = extras.getString("get_chart");
			
			Intent tmp_msg = new Intent(SCREENER_CHART_MESSAGE);	
			tmp_msg.putExtra("status", "GET_CHART");
			String tmp_str = getResources().getString(R.string.general_str_downloading_chart);
			tmp_msg.putExtra("message", tmp_str+chart_name+"...");
			sendBroadcast(tmp_msg);
		
			Singleton s =  Singleton.getInstance();
			String download_link = "http://www.chartservice.example/images/"+chart_name;
			String response_str = "FAIL";
			if ( is_within_dir(s.m_external_storage_dir, chart_name) )
				response_str = s.download_file(download_link, s.m_external_storage_dir+File.separator+chart_name);
			String [] str_array = response_str.split("\\|");
			if ( str_array[0].equals("FAIL") ) 
			{
	    		tmp_msg = new Intent(SCREENER_CHART_MESSAGE);	
	    		tmp_msg.putExtra("status", "FAIL");
	    		tmp_str = getResources().getString(R.string.general_str_check_internet);
	    		String tmp_str2 = getResources().getString(R.string.general_str_failed_to_download_chart);
	    		tmp_msg.putExtra("message", tmp_str2+"\n"+tmp_str);
	    		sendBroadcast(tmp_msg);
			}
			else
			{
	    		tmp_msg = new Intent(SCREENER_CHART_MESSAGE);	
	    		tmp_msg.putExtra("status", "DONE");
	    		tmp_msg.putExtra("message", "Chart downloaded!");
	    		sendBroadcast(tmp_msg);
			}
		}
		else if ( extras.containsKey("symbol") ) 
		{
			String input_symbol = extras.getString("symbol");

			Intent tmp_msg = new Intent(LOOKUP_MESSAGE);	
			tmp_msg.putExtra("status", "GETTING_QUOTE");
			String tmp_str = getResources().getString(R.string.chart_view_str_retrieving_charts);
			tmp_msg.putExtra("message", tmp_str);
    		sendBroadcast(tmp_msg);
			
			Singleton s =  Singleton.getInstance();
			// Quote lookup for one symbol. An existing entry is moved to the front of
			// stock_info_list, and a new entry is created through add_new_info. Either way, info
			// is the entry to fill.
			int index = s.findInList(input_symbol);
			
			Singleton.StockInfo info;
			if ( index == -1 )
				info = s.add_new_info(input_symbol, "");
			else
			{
				// remove(index) followed by add(0, …) keeps the list free of duplicates while
				// putting the most recently requested symbol first.
				info = s.stock_info_list.remove(index);
				s.stock_info_list.add(0, info );
			}
		
		
			// Symbols that is_chinese_symbol accepts get a single hq list request parsed by
			// update_sina_quote, followed by DONE. They skip both the JSON and the CSV quote
			// requests.
			if ( s.is_chinese_symbol(input_symbol) )
			{
				String sina_symbol = s.to_sina_symbol(input_symbol);
				
				String response_str = s.get_http_response(getApplicationContext(),"http://hq.sinajs.cn/list="+sina_symbol);
				update_sina_quote(response_str, input_symbol);
				
				tmp_msg = new Intent(LOOKUP_MESSAGE);	
				tmp_msg.putExtra("status", "DONE");
	    		sendBroadcast(tmp_msg);
			}
			else
			{
				Locale cur_locale = Locale.getDefault();
				String lang_str = cur_locale.getLanguage();
				// The language must be Chinese and the symbol must contain .sz, .hk or .ss. In
				// that case the company name is taken from the local symbol data or the CSV name
				// field, never from the googlofied symbol.
				boolean is_chinese = lang_str.contains("zh") && (input_symbol.toLowerCase().contains(".sz") || input_symbol.toLowerCase().contains(".hk") || input_symbol.toLowerCase().contains(".ss"));
				
				// The realtime flag is cleared first, so a failed or empty JSON reply lets the CSV
				// price below fill m_last_trade_price.
				info.m_google_realtime_set = false;
				String googlofied_symbol = s.googlofy(input_symbol, getApplicationContext());
				String url_str = "http://finance.google.com/finance/info?client=ig&q="+googlofied_symbol;
				
				String response_str = s.get_http_response(getApplicationContext(),url_str);
				// The realtime pass runs only when googlofy produced a symbol and the server
				// returned text. DONE_REALTIME is broadcast only on this path.
				if ( googlofied_symbol.length() > 0 && response_str.length() > 0 )
				{
					try
					{
						// All JSON access sits in one try block. A missing key stops the remaining
						// updates but keeps any fields that were already set.
						Singleton.StockSymbol s_info = s.get_symbol_info(getApplicationContext(), input_symbol);
						if ( s_info != null )
							info.m_company_name = s_info.m_company_name;
						else if ( !is_chinese )
							info.m_company_name = googlofied_symbol; 
						JSONObject jsonObject = new JSONObject(response_str);
						info.m_trade_time = jsonObject.getString("lt");
						// Thousands separators are removed before parsing, so "1,234.50" becomes
						// 1234.50. A price of zero or less leaves the realtime flag false.
						String tmp = jsonObject.getString("l").replaceAll(",", "");
						try
						{
							info.m_last_trade_price = Double.parseDouble(tmp);
							if ( info.m_last_trade_price > 0 )
								info.m_google_realtime_set = true;
						}
						catch(Exception e) {}
						
						tmp = jsonObject.getString("c").replaceAll(",", "");
						try
						{
							info.m_change = Double.parseDouble(tmp);
						}
						catch(Exception e) {}
						// Percent change uses the last price as its base. A change of 0.5 on a
						// last price of 10 gives 5 before DF2 formatting.
						tmp = s.DF2.format(info.m_change / info.m_last_trade_price*100.0);
						info.m_perc_change = tmp + "%";
					}
					catch(Exception e) {}
				
				long curr_time = System.currentTimeMillis();
				s.m_quote_timestamp = curr_time;
				info.m_time_added = curr_time;
				
				tmp_msg = new Intent(LOOKUP_MESSAGE);	
				tmp_msg.putExtra("status", "DONE_REALTIME");
	    		sendBroadcast(tmp_msg);
				}

				// This CSV request runs whether or not the realtime pass succeeded, because it
				// supplies the range, volume, name and trade time.
				url_str = "http://download.finance.yahoo.com/d/quotes.csv?s="+input_symbol+"&f=l1m0p2v0d1t1np";
				response_str = s.get_http_response(getApplicationContext(),url_str);
				
				// split the CSV line on commas that are outside quoted fields
				String [] str_array = response_str.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
				// Exactly eight fields are required. Any other count broadcasts FAIL with the
				// symbol quoted and returns early.
				if ( str_array.length == 8 )
				{
					// The CSV price is used only when the realtime pass did not set a positive
					// price.
					if ( !info.m_google_realtime_set )
					{
						try
						{
							info.m_last_trade_price = Double.parseDouble(str_array[0]);
						}
						catch(Exception e) {}
						info.m_trade_time = str_array[4].replaceAll("^\"|\"$", "")+", "+str_array[5].replaceAll("^\"|\"$", "");
					}
					
					info.m_days_range = str_array[1].replaceAll("^\"|\"$", "");
					info.m_perc_change = str_array[2].replaceAll("^\"|\"$", "");
					info.m_volume = str_array[3];
					info.m_trade_time = str_array[4].replaceAll("^\"|\"$", "")+", "+str_array[5].replaceAll("^\"|\"$", "");
					if ( is_chinese )
					{
						Singleton.StockSymbol s_info = s.get_symbol_info(getApplicationContext(), input_symbol);
						if ( s_info != null )
							info.m_company_name = s_info.m_company_name;
						else 
							info.m_company_name = str_array[6].replaceAll("^\"|\"$", "");
					}
					
					// If no company name was found from the local symbol data or the realtime
					// pass, the CSV name field is used with its surrounding quotes stripped.
					if ( info.m_company_name.length() == 0 )
						info.m_company_name = str_array[6].replaceAll("^\"|\"$", "");
				}
				else
				{
					tmp_msg = new Intent(LOOKUP_MESSAGE);	
					tmp_msg.putExtra("status", "FAIL");
					tmp_str = getResources().getString(R.string.general_str_check_internet);
					String tmp_str2 = getResources().getString(R.string.general_str_could_not_get_quotes);
					tmp_msg.putExtra("message", tmp_str2+"\""+input_symbol+"\"."+tmp_str);
					sendBroadcast(tmp_msg);
	
					return;
				}
	
			}
		}
		
		else if ( extras.containsKey("quote_and_chart") ) 
		{
			String input_symbol = extras.getString("quote_and_chart");
			
			Intent tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
			tmp_msg.putExtra("status", "GETTING_QUOTE");
			String tmp_str = getResources().getString(R.string.chart_view_str_retrieving_charts);
			tmp_msg.putExtra("message", tmp_str);
    		sendBroadcast(tmp_msg);
	
			
			Locale cur_locale = Locale.getDefault();
			String lang_str = cur_locale.getLanguage();
			
			Singleton s =  Singleton.getInstance();
			// Quote then chart for the chart screen. The Chinese path here ends with DONE on
			// LOOKUP_MESSAGE rather than on CHART_VIEW_MESSAGE.
			if ( s.is_chinese_symbol(input_symbol) )
			{
				String sina_symbol = s.to_sina_symbol(input_symbol);
				
				String response_str = s.get_http_response(getApplicationContext(),"http://hq.sinajs.cn/list="+sina_symbol);
			
				update_sina_quote(response_str, input_symbol);
				
				tmp_msg = new Intent(LOOKUP_MESSAGE);	
				tmp_msg.putExtra("status", "DONE");
	    		sendBroadcast(tmp_msg);
			}
			else
			{
				// Unlike the symbol branch, an existing entry is read in place and not moved to
				// the front of the list.
				Singleton.StockInfo info;
				int index = s.findInList(input_symbol);
				if ( index == -1 )
					info = s.add_new_info(input_symbol, "");
				else
					info = s.stock_info_list.get(index);
			
				// The company name is set before the quote request. It falls back to the raw input
				// symbol when there is no local symbol data.
				Singleton.StockSymbol s_info = s.get_symbol_info(getApplicationContext(), input_symbol);
				if ( s_info != null )
					info.m_company_name = s_info.m_company_name;
				else
					info.m_company_name = input_symbol;
			
				String googlofied_symbol = s.googlofy(input_symbol, getApplicationContext());
				String url_str = "http://finance.google.com/finance/info?client=ig&q="+googlofied_symbol;
				
				String response_str = s.get_http_response(getApplicationContext(),url_str);
				if ( googlofied_symbol.length() > 0 && response_str.length() > 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject(response_str);
						info.m_trade_time = jsonObject.getString("lt");
						String tmp = jsonObject.getString("l").replaceAll(",", "");
						try
						{
							info.m_last_trade_price = Double.parseDouble(tmp);
						}
						catch(Exception e) {}
						
						tmp = jsonObject.getString("c").replaceAll(",", "");
						try
						{
							info.m_change = Double.parseDouble(tmp);
						}
						catch(Exception e) {}
						tmp = s.DF2.format(info.m_change / info.m_last_trade_price*100.0);
						info.m_perc_change = tmp + "%";
					}
					catch(Exception e) {}
				}
			}
			
			// This is the same usage gate as in the chart branch. Here it runs after the quote has
			// been fetched, so a refused request still refreshes the quote and still counts toward
			// m_usage_count.
			if ( (s.m_usage_count++ > 300 && !s.is_full_version() ) || ( s.m_reduced_functions && !s.is_full_version() && !s.allowed_symbols.contains(input_symbol.toLowerCase() ) ))
			{
				tmp_str = getResources().getString(R.string.general_str_reduced_feature_msg1);
			
				tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
	    		tmp_msg.putExtra("status", "ASK_PAY");
	    		tmp_msg.putExtra("message", tmp_str);
	    		sendBroadcast(tmp_msg);
			}
			else
			{

				String overlays_str;
				
				overlays_str = "";
				if ( s.m_show_trendlines == true )
					overlays_str = "trendlines";
					
				String premium_str = "0";
				if ( s.m_activated )
					premium_str =  "1";
					
				String url_str = "http://www.chartservice.example/gen_qchart.php?s="+input_symbol+"&f="+s.m_frame_size+
								"&o="+overlays_str+"&ver="+s.m_license_type+"&a="+premium_str+"&did=android|"+s.m_android_id+"&sd="+s.duration_value_strs[s.m_duration_index]+"&ed=now&lang="+lang_str;
				
				String response_str = s.get_http_response(getApplicationContext(),url_str);
				
				String [] str_array = response_str.split("\\|");
				if ( str_array.length >= 2 )
				{
					String response_token = str_array[0];
					
					
					if ( str_array[0].equals("SUCCESS") || str_array[0].equals("ASK_PAY") || str_array[0].equals("UPDATE") || str_array[0].equals("ASK_REVIEW")) 
					{
						String chart_name = str_array[1];
						// The second "|" field loses its last character before it is used both as
						// the download name and as the stored file name.
						chart_name = chart_name.substring(0, chart_name.length()-1);
						String download_link = "http://www.chartservice.example/realtime_charts/"+chart_name;
						// An unsafe name becomes "FAIL", so the code below reports a download
						// failure.
						if ( is_within_dir(s.m_external_storage_dir, chart_name) )
							response_str = s.download_file(download_link, s.m_external_storage_dir+File.separator+chart_name);
						else
							response_str = "FAIL";
						String [] str_array2 = response_str.split("\\|");
						if ( str_array2[0].equals("FAIL") ) 
						{
							tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
							tmp_msg.putExtra("status", "FAIL");
							tmp_str = getResources().getString(R.string.general_str_check_internet);
							String tmp_str2 = getResources().getString(R.string.general_str_failed_to_download_chart);
							tmp_msg.putExtra("message", tmp_str2+"\n"+tmp_str);
							sendBroadcast(tmp_msg);
						}
						
						if ( str_array2[0].equals("FAIL") ) 
						{
							tmp_str = getResources().getString(R.string.general_str_check_internet);
							String tmp_str2 = getResources().getString(R.string.general_str_failed_to_download_chart);
    		        		
	    		        	tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
	    		        	tmp_msg.putExtra("status", "FAIL");
	    		        	String tmp_str3 = tmp_str2+"\n"+tmp_str;
	    		        	tmp_msg.putExtra("message", tmp_str3);
	    		        	sendBroadcast(tmp_msg);
	    		        }
	    		        else
	    		        {
	    		        	if ( response_token.equals("ASK_PAY") )
	    		        	{
	    		        		if ( str_array.length > 2 )
	    		        		{
	    		        			try
	    		        			{
	    		        				s.m_price = Double.parseDouble(str_array[2]);
	    		        			}
	    		        			catch(Exception e ) {}
	    		        		}
	    		        		if ( str_array.length > 3 )
	    		        		{
	    		        			try
	    		        			{
	    		        				s.m_price2 = Double.parseDouble(str_array[3]);
	    		        			}
	    		        			catch(Exception e) {}
	    		        		}
	    		                
	    		        		s.m_expired = true;
	    		        		s.m_activated = false;
	    		        		s.saveCache();
	    		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
			    		    	tmp_str = getResources().getString(R.string.general_str_ask_pay_msg);
			    		    	tmp_msg.putExtra("status", "ASK_PAY");
			    		    	tmp_msg.putExtra("message", tmp_str);
			    		    	sendBroadcast(tmp_msg);
	    		        	}
	    		        	else if ( response_token.equals("UPDATE") )
	    		        	{
	    		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
			    		        tmp_msg.putExtra("status", "UPDATE");
			    		        tmp_str = getResources().getString(R.string.general_str_ask_update_msg);
			    		        tmp_msg.putExtra("message", tmp_str);
			    		        sendBroadcast(tmp_msg);
	    		        	}
	    		        	else if ( response_token.equals("ASK_REVIEW") )
	    		        	{
			    		    	tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
			    		        tmp_msg.putExtra("status", "ASK_REVIEW");
			    		        tmp_str = getResources().getString(R.string.general_str_ask_pay_msg);
			    		        tmp_msg.putExtra("message", tmp_str);
			    		        sendBroadcast(tmp_msg);
	    		        	}
	    		        	
	    		        	// The chart screen reads this shared path to display the newly
	    		        	// downloaded image.
	    		        	s.m_last_generated_chart_image_path = s.m_external_storage_dir+File.separator+chart_name;
	       		        	
	    		        	tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
			    		    tmp_msg.putExtra("status", "DONE");
			    		    tmp_msg.putExtra("message", "Chart downloaded!");
			    		    sendBroadcast(tmp_msg);
	    		        }
					}
					
					else if ( str_array[0].equals("FORCE_UPDATE") ) 
					{
		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "FORCE_UPDATE");
		        		tmp_str = getResources().getString(R.string.general_str_ask_update_msg);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("FORCE_PAY") ) 
					{
		        		if ( str_array.length > 2 )
		        		{
		        			try
		        			{
		        				s.m_price = Double.parseDouble(str_array[2]);
		        			}
		        			catch(Exception e){}
		        		}
		        		if ( str_array.length > 3 )
		        		{
		        			try
		        			{
		        				s.m_price2 = Double.parseDouble(str_array[3]);
		        			}
		        			catch(Exception e){}
		        		}
		        		
		        		s.m_expired = true;
		        		s.m_activated = false;
		        		s.saveCache();
						tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "FORCE_PAY");
		        		tmp_str = getResources().getString(R.string.general_str_force_pay_msg);
		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("RENEW_LICENCE") ) 
					{
		        		if ( str_array.length > 2 )
		        		{
		        			try
		        			{
		        				s.m_price = Double.parseDouble(str_array[2]);
		        			}
		        			catch(Exception e){}
		        		}
		        		if ( str_array.length > 3 )
		        		{
		        			try
		        			{
		        				s.m_price2 = Double.parseDouble(str_array[3]);
		        			}
		        			catch(Exception e){}
		        		}
		        		s.m_expired = true;
		        		s.m_activated = false;
		        		s.saveCache();
		        		tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "RENEW");
		        		tmp_str = getResources().getString(R.string.general_str_renew_msg);

		        		tmp_msg.putExtra("message", tmp_str);
		        		sendBroadcast(tmp_msg);
					}
					else if ( str_array[0].equals("DISABLE") ) 
					{	
						s.m_expired = true;
						s.m_disabled = true;
						s.m_activated = false;
						s.saveCache();
						tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
		        		tmp_msg.putExtra("status", "DISABLE");
		        		tmp_msg.putExtra("message", "Your account is disabled. Please contact support@chartservice.example for assistance");
		        		sendBroadcast(tmp_msg);
					}
					else
					{
						tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
						tmp_msg.putExtra("status", "FAIL");
						tmp_str = getResources().getString(R.string.general_str_check_internet);
		    		    String tmp_str2 = getResources().getString(R.string.general_str_failed_to_download_chart);
		        		tmp_msg.putExtra("message", tmp_str2+" \""+input_symbol+"\". "+tmp_str);
		        		sendBroadcast(tmp_msg);
					}
				}
				else
				{
					tmp_msg = new Intent(CHART_VIEW_MESSAGE);	
					tmp_msg.putExtra("status", "FAIL");
					tmp_str = getResources().getString(R.string.general_str_check_internet);
		    		String tmp_str2 = getResources().getString(R.string.general_str_failed_to_download_chart);
		    		tmp_msg.putExtra("message", tmp_str2+" \""+input_symbol+"\". "+tmp_str);
		    		sendBroadcast(tmp_msg);
				}
			}
		}
		else if ( extras.containsKey("symbol_list") ) 
		{
			String input_symbol_list_str = extras.getString("symbol_list");
			
			// Fills m_symbol_list, m_zh_symbol_list and m_zh_sina_symbol_list from the input.
			// Everything below reads those fields, so this call must come first.
			separate_list(input_symbol_list_str);
			
			Intent tmp_msg2 = new Intent(LOOKUP_MESSAGE);	
			String tmp_str = "Updating quote data ...";
			tmp_msg2.putExtra("status", "GETTING_QUOTE");
			tmp_msg2.putExtra("message", tmp_str);
    		sendBroadcast(tmp_msg2);

    		Singleton s =  Singleton.getInstance();
			String url_str;
			String response_str;
			// An empty m_symbol_list splits into one empty string. That produces empty request
			// parts, which the length checks below skip.
			String [] symbol_array = m_symbol_list.split(",");
			// m_max_quote_count must be positive, or these divisions throw ArithmeticException.
			// There are num_parts full parts plus one part holding the remainder.
			int num_parts = symbol_array.length / s.m_max_quote_count;
			int remainder = symbol_array.length % s.m_max_quote_count;
			
			// maximum number of symbols per realtime quote request
			final int MAX_GOOGLE_QUOTE = 120;
			// Same partitioning for the realtime requests. For 250 symbols this gives parts of
			// 120, 120 and 10. For 240 symbols it gives 120, 120 and an empty last part.
			int num_parts_google = symbol_array.length / MAX_GOOGLE_QUOTE;
			int remainder_google = symbol_array.length % MAX_GOOGLE_QUOTE;
			
			// Both arrays have one slot more than the number of full parts so that the remainder
			// part fits. A zero remainder leaves that last slot as "".
			String [] symbol_list_list = new String[num_parts+1];
			String [] symbol_list_list_google = new String[num_parts_google+1];
			//break the symbols into request parts of at most m_max_quote_count symbols each
			for ( int k = 0; k < num_parts+1; k++ )
			{
				String tmp_list_str = "";
				int begin_index = k * s.m_max_quote_count;
				int end_index = begin_index + s.m_max_quote_count;
				// The last part ends at begin_index + remainder, so the symbol_array index never
				// passes its length. For example, with 250 symbols and a maximum of 100, part 2
				// covers indexes 200 to 249.
				if ( k == num_parts )
					end_index = begin_index + remainder;
				for ( int i = begin_index; i < end_index; i++ )
				{
					// The comma is omitted after the part's last symbol, so each request list has
					// no trailing separator.
					if ( i == end_index-1 )
						tmp_list_str += symbol_array[i];
					else
						tmp_list_str += symbol_array[i]+",";
				}
				symbol_list_list[ k ] = tmp_list_str;
			}
			
			for ( int k = 0; k < num_parts_google+1; k++ )
			{
				String tmp_list_str = "";
				int begin_index = k * MAX_GOOGLE_QUOTE;
				int end_index = begin_index + MAX_GOOGLE_QUOTE;
				if ( k == num_parts_google )
					end_index = begin_index + remainder_google;
				for ( int i = begin_index; i < end_index; i++ )
				{
					// Each symbol goes through googlofy so that these realtime lists use the JSON
					// service's notation. The CSV lists above keep the original symbols.
					if ( i == end_index-1 )
						tmp_list_str += s.googlofy(symbol_array[i], getApplicationContext());
					else
						tmp_list_str += s.googlofy(symbol_array[i], getApplicationContext())+",";
				}
				symbol_list_list_google[ k ] = tmp_list_str;
			}

			
			// valid_response works as a running AND: once false, it stays false for the rest of
			// the pass.
			boolean valid_response = true;
				
			for ( int k = 0; k < num_parts_google+1; k++ )
			{
				String tmp_list_str = symbol_list_list_google[k];
				if ( tmp_list_str.length() > 0 )
				{
    		        url_str = "http://finance.google.com/finance/info?client=ig&q="+tmp_list_str;
    		        response_str = s.get_http_response(getApplicationContext(),url_str);
    		        // Every "//" is removed from the reply before parsing it as a JSON array. Any
    		        // parse or access exception marks the whole realtime pass invalid.
    		        response_str = response_str.replaceAll("//", "");
					try 
    		        {
						JSONArray outerArray = new JSONArray(response_str);
						for ( int j = 0; j < outerArray.length(); j++ )
						{
							JSONObject jsonObject = outerArray.getJSONObject(j);
							// Each element is matched back to a stock entry through its ticker and
							// exchange inside update_quote_google.
							if ( valid_response == true && update_quote_google(jsonObject) )
								valid_response = true;
							else
								valid_response = false;
						}
    		        } catch (Exception e)  { valid_response = false; }
				}
    		}
				
			// DONE_REALTIME lets the list screen show realtime prices before the slower CSV pass
			// finishes.
			if ( valid_response && symbol_list_list_google.length > 0 )
			{
				tmp_msg2 = new Intent(LOOKUP_MESSAGE);	
				tmp_msg2.putExtra("status", "DONE_REALTIME");
    			sendBroadcast(tmp_msg2);
			}
			
			// The flag is reset, so the WARNING1 decision below depends only on the CSV and hq
			// passes.
			valid_response = true;
			for ( int k = 0; k < num_parts+1; k++ )
			{
				String tmp_list_str = symbol_list_list[k];
				if ( tmp_list_str.length() > 0 )
				{
					url_str = "http://download.finance.yahoo.com/d/quotes.csv?s="+tmp_list_str+"&f=l1m0p2v0d1t1np";
					response_str = s.get_http_response(getApplicationContext(),url_str);
						
					// One CSV line is expected per requested symbol, in request order.
					String [] lines = response_str.split("\\n");
						
					// Even an empty string splits into one element, so this check is true in
					// practice while valid_response is still true.
					if ( valid_response == true && lines.length > 0 )
						valid_response = true;
					else
						valid_response = false;
					
					for ( int j = 0; j < lines.length && valid_response; j++ )
					{
						String line_str = lines[ j ];
    		        	if ( valid_response == true && update_quote(line_str, symbol_array[j+k*s.m_max_quote_count]) )
    		        		valid_response = true;
    		        	else
    		        		valid_response = false;
					}
				}
			}
    		        
			// The Chinese symbols are fetched in one hq request. Line j of the reply is paired
			// with element j of m_zh_symbol_list, whose order matches the sina list sent.
			if ( m_zh_symbol_list.length() > 0 )
			{
				String [] zh_symbol_array = m_zh_symbol_list.split(",");
				response_str = s.get_http_response(getApplicationContext(),"http://hq.sinajs.cn/list="+m_zh_sina_symbol_list);
			    if ( response_str.length() > 0 )
			    {
			    	String [] lines = response_str.split("\\n");
			    	if ( valid_response == true && lines.length > 0 )
						valid_response = true;
					else
						valid_response = false;
				
					for ( int j = 0; j < lines.length && valid_response; j++ )
					{
						String line_str = lines[ j ];
						// update_sina_quote ignores lines it cannot parse and always returns true,
						// so this pass cannot clear valid_response.
						update_sina_quote( line_str, zh_symbol_array[ j ] );
					}
				}
			}
			// WARNING1 is sent when a CSV line or request failed. Otherwise the list is sorted and
			// DONE is sent, so the sort happens only after every pass has written its fields.
			if ( valid_response == false  )
			{
				tmp_msg2 = new Intent(LOOKUP_MESSAGE);	
				tmp_msg2.putExtra("status", "WARNING1");
				tmp_str = getResources().getString(R.string.general_str_could_not_get_quotes_msg2);
		        tmp_msg2.putExtra("message", tmp_str);
    			sendBroadcast(tmp_msg2);
			}
			else
			{
				// Sorting comes after all updates because entries are found by findInList index
				// during the updates.
				s.sort_stock_list();
				
				tmp_msg2 = new Intent(LOOKUP_MESSAGE);	
				tmp_msg2.putExtra("status", "DONE");
    			sendBroadcast(tmp_msg2);
			}
		}
	}

	/**
	 * Applies one realtime JSON element to the matching stock entry. It clears and then sets
	 * m_google_realtime_set, which update_quote checks in the later CSV pass.
	 */
	protected boolean update_quote_google(JSONObject jsonObject)
	{
		Singleton s = Singleton.getInstance();
		String input_symbol = "";
		try 
		{
			String ticker = jsonObject.getString("t");
			String exchange = jsonObject.getString("e");
			
			// degooglofy turns the ticker and exchange back into the app's own symbol form so that
			// findInList can match the entry. If either key is missing, the symbol stays empty.
			input_symbol = s.degooglofy(ticker, exchange);
		}
		catch(Exception e) { }
		
		boolean success = true;
		// An element with no matching entry is skipped, and the entry list is not extended.
		int index = s.findInList(input_symbol);
		if ( index != -1 )
		{
			Singleton.StockInfo info = s.stock_info_list.get(index);
			// The flag is set again only after a positive last price parses, so a failed element
			// lets the CSV pass supply the price.
			info.m_google_realtime_set = false;
			try
			{
				
				Singleton.StockSymbol s_info = s.get_symbol_info(getApplicationContext(), input_symbol);
				if ( s_info != null )
					info.m_company_name = s_info.m_company_name;
				else
					info.m_company_name = input_symbol;
				
				info.m_trade_time = jsonObject.getString("lt");
				// Commas are removed from the price text before parsing, so "1,234.50" becomes
				// 1234.50.
				String tmp = jsonObject.getString("l").replaceAll(",", ""); 
				String ch = jsonObject.getString("c");
				try
				{
					info.m_last_trade_price = Double.parseDouble(tmp);
						info.m_change = Double.parseDouble(ch);
					
						double open_price = info.m_last_trade_price - info.m_change;
						
						double perc_change = 0.0;
						if ( open_price > 0 )
							perc_change = info.m_change / open_price * 100.0;
						else if ( info.m_last_trade_price > 0 )
							perc_change = info.m_change / info.m_last_trade_price * 100.0;
						info.m_perc_change = s.DF2.format(perc_change)+"%";
					if ( info.m_last_trade_price > 0 )
						info.m_google_realtime_set = true;
				}
				catch(Exception e) {}
				
				tmp = s.DF2.format(info.m_change / info.m_last_trade_price*100.0);
				info.m_perc_change = tmp + "%";
			}
			catch(Exception e) {}
		}
		// success is never changed in this method, so the result is true. The batch pass becomes
		// invalid only through an exception in its own parsing loop.
		return success;
	}
	
	/**
	 * Parses one CSV quote line into the existing entry for input_symbol. It returns false only
	 * when the line does not have exactly eight fields, and that stops the batch loop.
	 */
	protected boolean update_quote(String response_str, String input_symbol)
	{
		Singleton s = Singleton.getInstance();
		boolean ret_val = false;
					
		// A comma splits the line only when an even number of quote characters follows it, which
		// means the comma lies outside any quoted field. For example, 12.5,"A, Inc",3 splits into
		// 12.5, "A, Inc" and 3.
		String [] str_array = response_str.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		if ( str_array.length == 8 )
		{
			ret_val = true;
				
			Locale cur_locale = Locale.getDefault();
			String lang_str = cur_locale.getLanguage();
			// Same Chinese-name rule as the single-symbol branch: the language must be Chinese and
			// the symbol must contain .sz, .hk or .ss.
			boolean is_chinese = lang_str.contains("zh") && (input_symbol.toLowerCase().contains(".sz") || input_symbol.toLowerCase().contains(".hk") || input_symbol.toLowerCase().contains(".ss"));
	
			int index = s.findInList(input_symbol);
			if ( index == -1 )
				Toast.makeText(this,"Impossible position in service: "+input_symbol+" not found in the list!",Toast.LENGTH_LONG).show();
			else
			{
				Singleton.StockInfo info = s.stock_info_list.get(index);
				// A realtime price from the earlier JSON pass takes priority over the CSV price.
				if ( !info.m_google_realtime_set )
				{
					try
					{
						info.m_last_trade_price = Double.parseDouble(str_array[0]);
					}
					catch(Exception e) {}
				}
				
				// The flag is cleared once it has been used, so the next refresh starts without a
				// realtime price unless the JSON pass sets one again.
				info.m_google_realtime_set = false;
				info.m_days_range = str_array[1].replaceAll("^\"|\"$", "");
				info.m_perc_change = str_array[2].replaceAll("^\"|\"$", "");
				info.m_volume = str_array[3];
				info.m_trade_time = str_array[4].replaceAll("^\"|\"$", "")+", "+str_array[5].replaceAll("^\"|\"$", "");
				if ( is_chinese )
				{
					Singleton.StockSymbol s_info = s.get_symbol_info(getApplicationContext(), input_symbol);
					if ( s_info != null )
						info.m_company_name = s_info.m_company_name;
					else 
						info.m_company_name = str_array[6].replaceAll("^\"|\"$", "");
				}
				
				// The quoted CSV name is used only when no name has been stored so far.
				if ( info.m_company_name.length() == 0 )
					info.m_company_name = str_array[6].replaceAll("^\"|\"$", "");
	
				try
				{
					// Change is measured from field 7. For example, a last price of 12.0 with
					// field 7 at 11.5 gives 0.5. If field 7 is not numeric, the change is set to
					// 0.0.
					double prev_close_price = Double.parseDouble(str_array[7]);
					info.m_change = info.m_last_trade_price - prev_close_price;
				}
				catch(Exception e) { info.m_change = 0.0; }
			}
		}
		return ret_val;
	}
	
	/**
	 * Parses one hq quote line for input_symbol and writes the price, range, change, volume and
	 * trade time into its entry. It creates the entry if the symbol is not in the list, and it
	 * always returns true.
	 */
	protected boolean update_sina_quote(String response_str, String input_symbol)
	{
		Singleton s = Singleton.getInstance();
		Singleton.StockInfo info;
		int index = s.findInList(input_symbol);
		if ( index == -1 )
		{
			Log.i("widget_provider","calculateService: update_quote:impossible position: "+input_symbol);
			info = s.add_new_info(input_symbol, "");
		}
		else
			info = s.stock_info_list.get(index);
		
		// The local symbol name is applied before parsing, so it is kept even when the line is
		// empty or too short.
		Singleton.StockSymbol s_info = s.get_symbol_info(getApplicationContext(), input_symbol);
		if ( s_info != null )
			info.m_company_name = s_info.m_company_name;

		if ( response_str.length() > 0 )
		{
			// The final character of the line is dropped before the quotes are searched for.
			response_str = response_str.substring(0, response_str.length()-1);
			// keep only the quoted payload of the response line; a line without one gives ""
			int begin_index = response_str.indexOf('\"')+1;
			int end_index = response_str.lastIndexOf('\"');
            
            response_str = (end_index >= begin_index) ? response_str.substring(begin_index, end_index) : ""; 

			// A line without a quoted payload becomes "", which splits into one field and fails
			// the length check below, so nothing is updated.
			String [] str_array = response_str.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			// More than ten fields are required before fields 2 to 5 are read. Fields 12 and 13
			// are read later in the same block. None of these parses are caught, so a non-numeric
			// field throws out of this method.
			if ( str_array.length > 10 )
			{
				info.m_last_trade_price = Double.parseDouble(str_array[3]);
				// Fields 30 and 31 are joined with a space to form the trade time. The guard
				// checks only that field 30 exists.
				if ( str_array.length > 30 )
					info.m_trade_time = str_array[30]+" "+str_array[31];
					
				double open_price = Double.parseDouble(str_array[2]);
				double high_price = Double.parseDouble(str_array[4]);
				double low_price = Double.parseDouble(str_array[5]);
				
				// The day's range is stored as "low - high" using Java's default double text, for
				// example "9.8 - 10.6".
				info.m_days_range = low_price+" - "+high_price;
				
				// Change and percent use field 2 as the base. For example, a base of 10.0 and a
				// last price of 10.5 give a change of 0.5 and a percent of 5 before DF2
				// formatting. A base of 0 gives N/A instead of a division by zero.
				info.m_change = info.m_last_trade_price - open_price;
                
				if ( open_price == 0 )
					info.m_perc_change = "N/A";
				else
					info.m_perc_change = s.DF2.format(100 * info.m_change / open_price)+"%";
					
				// Field 12 is divided by 100 and formatted with DF0, then stored after field 13
				// and "@". For example, a field 12 value of 250000 becomes 2500 before formatting.
				String vol_str = s.DF0.format(Double.parseDouble(str_array[12])/100.0);
				info.m_volume = str_array[13]+"@"+vol_str;
				// The shared quote timestamp and the entry's added time are refreshed only when
				// the line actually parsed.
				long curr_time = System.currentTimeMillis();
				s.m_quote_timestamp = curr_time;
				info.m_time_added = curr_time;
			}
		}
		return true;
	}
	
	/**
	 * Splits a comma-separated symbol list into plain and Chinese groups. Each Chinese symbol is
	 * also converted with to_sina_symbol so the three lists stay index-aligned.
	 */
	protected void separate_list(String input_list_str)
	{
		Singleton s = Singleton.getInstance();
		// All three lists are reset first, so nothing from an earlier intent is carried over.
		m_symbol_list = "";
    	m_zh_symbol_list = "";
    	m_zh_sina_symbol_list = "";
        String [] input_symbol_array = input_list_str.split(",");
		for ( int i = 0; i < input_symbol_array.length; i++ )
		{
			// Symbols are lower-cased before classification, so every stored list is in lower
			// case.
			String symbol = input_symbol_array[ i ].toLowerCase();
			if ( s.is_chinese_symbol(symbol))
            {
            	m_zh_symbol_list += symbol+",";
            	m_zh_sina_symbol_list += s.to_sina_symbol(symbol)+",";
            }
            else
            	m_symbol_list += symbol+",";
		}
		
		// Each list was built with a comma after every symbol, so one trailing comma is removed.
		// For example, "aapl,msft," becomes "aapl,msft", and an empty list stays "".
		if ( m_symbol_list.length() > 0 && m_symbol_list.charAt(m_symbol_list.length()-1) == ',' )
			m_symbol_list = m_symbol_list.substring(0, m_symbol_list.length()-1); 
		if ( m_zh_symbol_list.length() > 0 && m_zh_symbol_list.charAt(m_zh_symbol_list.length()-1) == ',' )
			m_zh_symbol_list = m_zh_symbol_list.substring(0, m_zh_symbol_list.length()-1); 
		if ( m_zh_sina_symbol_list.length() > 0 && m_zh_sina_symbol_list.charAt(m_zh_sina_symbol_list.length()-1) == ',' )
			m_zh_sina_symbol_list = m_zh_sina_symbol_list.substring(0, m_zh_sina_symbol_list.length()-1); 
	}

    /**
     * IntentService destroys the service once its queue is empty, so this fires after each run of
     * work, not once per intent.
     */
    @Override
	public void onDestroy() 
	{
		// The lookup screen receives a final DONE with "Stopped" even when the last job broadcast
		// on a different action.
		Intent tmp_msg = new Intent(LOOKUP_MESSAGE);	
		tmp_msg.putExtra("status", "DONE");
		tmp_msg.putExtra("message", "Stopped");
		sendBroadcast(tmp_msg);
		
        super.onDestroy();   
        this.stopSelf();
    }
}
