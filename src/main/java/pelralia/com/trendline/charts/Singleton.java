/*
 * Keeps the app-wide state of a stock tool in one shared instance: the watched stock list, the
 * loaded screener results, the bundled symbol table, and the user's settings and license flags.
 * Startup goes through loadCache(Context), which first resolves the storage directories and a
 * device id in load_system_info, then restores settings from cache.txt and merges the portfolio
 * from tc_portfolio.dat. saveCache() writes both files back to the same internal directory. Those
 * files, the screen files and the symbol resource are all line based, with "||" between fields.
 * Helpers convert symbols between the dot form, the "--" form and several prefixed forms, download
 * files over HTTP and unzip them.
 */
package pelralia.com.trendline.charts;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All state lives in instance fields reached through getInstance(). The inner classes are
 * non-static, so StockInfo, ScreenInfo and the comparator are created with this.new and tied to
 * this instance.
 */
public class Singleton {
	
	/**
	 * These shared formatters are used by format_number. The "#" patterns drop trailing zeros, so
	 * DF2 turns 1.50 into "1.5", and rounding follows DecimalFormat's default half-even mode.
	 */
	public final DecimalFormat DF0 = new DecimalFormat("#");
	public final DecimalFormat DF1 = new DecimalFormat("#.#");
	public final DecimalFormat DF2 = new DecimalFormat("#.##");
	public final DecimalFormat DF3 = new DecimalFormat("#.###");
	public final int m_max_quote_count = 30;
	public final double m_min_brightness = 0.1;
	public ArrayList<StockSymbol> stock_symbols = new ArrayList<StockSymbol>();
	public ArrayList<StockInfo> stock_info_list = new ArrayList<StockInfo>();
	public ArrayList<ScreenInfo> screen_list = new ArrayList<ScreenInfo>();
	public ArrayList<String> allowed_symbols = new ArrayList<String>();
	public long m_quote_timestamp = 0;
	public long m_screener_timestamp = 0;
	public boolean m_need_to_invalidate = false;
	public String m_android_id = "";
	public String m_external_storage_dir = "";
	public String m_internal_storage_dir = "";
	public String m_public_storage_dir = "pelralia";
	public String m_curr_portfolio = "my_portfolio1";
	public String m_current_debug_screen_path = "";
	/**
	 * This is saved and restored under the "duration" key of cache.txt, like the other m_ fields
	 * that saveCache(File, Context) writes.
	 */
	public int m_duration_index = 2;
	public boolean m_show_trendlines = true;
	public final String[] duration_value_strs = {"1m", "3m", "6m", "1y", "2y", "3y", "5y", "max"};
	public int m_frame_size = 0;
	public String m_last_generated_chart_image_path = "";
	public String m_current_screen_data_path = "";
	public String m_current_screen_date = "";
	/**
	 * The license string matters only through the substring "FULL" in is_pro_version and
	 * is_full_version. The default holds no such substring, so a full version then depends on
	 * m_activated.
	 */
	public String m_license_type = "trendline_charts,TRIAL,2.37";
	public boolean m_reduced_functions = false;
	public boolean m_show_full_screen_ad = false;
	public boolean m_amazon_app = false;
	public boolean m_debug_mode = false;
	public boolean m_activated = false;
	public boolean m_disabled = false;
	public boolean m_batch_mode = false;
	public int m_days_offset = 0;
	public int m_usage_count = 0;
	public int m_chart_view_count = 0;
	public boolean m_expired = false;
	public int m_activity_count = 0;
	public int m_view_mode = 1;
	/**
	 * This selects the StockInfoComparator case: 0 time added, 1 alphabetical, 2 daily change
	 * percent, 3 daily change amount. That is the same order as m_sortby_str_array.
	 */
	public int m_sortby_index = 0;
	public double m_max_thresh = 0.1;
	public double m_min_thresh = -0.1;
	public double m_price = 25.75;
	public double m_price2 = 47.73;
	String[] m_sortby_str_array = {"Time added", "Alphabetical", "Daily change %", "Daily change $"};
	/**
	 * A value of 0 turns off the market filter in load_screen_file. Values 1 to 16 each select one
	 * suffix, in the same order as m_market_str_array, and 16 takes any unlisted suffix.
	 */
	public int m_market_index = 0;
	String[] m_market_str_array = {"All", "United States", "Canada", "Hong Kong", "Australia",
			"New Zealand", "London", "Paris", "Amsterdam", "India (NSE)", "Jakarta (IDX)", 
			"Shenzen (SZSE)", "Shanghai (SSE)", "Singapore (SGX)", "Brazil", "Athens", "Other"};
	
	/**
	 * Fits num into about char_limit characters, switching to a "k" form when the integer part is
	 * too long, and to an "m" form when that is too long as well. A limit below 3 returns "#".
	 * Examples with limit 4: 1234 gives "1234", 12345 gives "12k", 123456 gives "123k", 1234567
	 * gives "1.2m" and 12.345 gives "12.3".
	 */
	public String format_number(double num, int char_limit) {
		String ret_val = "#";
		// Limits below 3 skip all formatting and return the "#" placeholder.
		if (char_limit >= 3) {
			// The rounded integer part, sign included, decides which branch runs. DF0 rounds
			// half-even, so 2.5 becomes "2" and 3.5 becomes "4".
			String int_str = DF0.format(num);
			if (int_str.length() == char_limit) {
				ret_val = int_str;
			} else 
			if (int_str.length() > char_limit) {
				// When the number is too wide, it is retried in thousands, keeping one character
				// for the "k" suffix, so the integer part must fit in char_limit - 1.
				double num_k = num/1000;
				String int_str2 = DF0.format(num_k);
				if (int_str2.length() == char_limit - 1) {
					ret_val = int_str2 + "k";
				} else
				if (int_str2.length() > char_limit - 1) {
					// When it is still too wide in thousands, it is retried the same way in
					// millions; beyond that, the fixed text ">1m" is returned whatever the limit.
					double num_m = num_k/1000;
					String int_str3 = DF0.format(num_m);
					if (int_str3.length() == char_limit - 1) {
						ret_val = int_str3 + "m";
					} else 
					if (int_str3.length() > char_limit - 1) {
						ret_val = ">1m";
					} else
					if (int_str3.length() < char_limit - 1) {
						// Spare width goes to decimals of the millions value. For example, with
						// limit 5 and 12345678, "12346" is too wide in thousands, and the millions
						// part "12" leaves diff 2, so DF1 gives "12.3m".
						int diff = char_limit -1 - int_str3.length();
						if (diff == 1) {
							ret_val = int_str3 + "m";
						} else
						if (diff == 2) {
							ret_val = DF1.format(num_m) + "m";
						} else
						if (diff == 3) {
							ret_val = DF2.format(num_m) + "m";
						} else {
							ret_val = DF3.format(num_m) + "m";
						}
					}
				} else
				if (int_str2.length() < char_limit - 1) {
					// The thousands value is padded the same way, and diff 1 adds no decimals. For
					// example, limit 6 and 1234567 give "1235" with diff 1, so the result is
					// "1235k".
					int diff = char_limit -1 - int_str2.length();
					if (diff == 1) {
						ret_val = int_str2 + "k";
					} else
					if (diff == 2) {
						ret_val = DF1.format(num_k) + "k";
					} else
					if (diff == 3) {
						ret_val = DF2.format(num_k) + "k";
					} else {
						ret_val = DF3.format(num_k) + "k";
					}
				}
			} else 
			if (int_str.length() < char_limit) {
				// When the number is narrower than the limit, diff is the spare width and picks
				// the decimal count. For example, limit 4 and 1.2345 give "1" with diff 3, so DF2
				// yields "1.23".
				int diff = char_limit - int_str.length();
				if (diff == 2) {
					ret_val = DF1.format(num);
				} else
				if (diff == 3) {
					ret_val = DF2.format(num);
				} else {
					ret_val = DF3.format(num);
				}
			}
		}
		return ret_val;
	}
	
	/**
	 * This resets only the license flags and the day offset; the portfolio, screens and other
	 * settings keep their values.
	 */
	public void init_vars() {
		m_activated = false;
		m_expired = false;
		m_days_offset = 0;
	}
	
	/**
	 * This is the startup restore. load_system_info must run first because both file paths are
	 * built from m_internal_storage_dir, which stays empty until then.
	 */
	void loadCache(Context context) {
		// This is always true here, so the portfolio is read on every call.
		boolean load_portfolio = true;
		load_system_info(context);
		//use internal directory to save cache!
		File cache_file = new File(m_internal_storage_dir, "cache.txt");
		if (cache_file.isFile()) {
			// Settings are restored before the portfolio. loadCache(File, Context) ignores the
			// "symbols" line, so the stock list comes only from the portfolio file.
			loadCache(cache_file, context);
		}
		if (load_portfolio) {
	        File portfolio_file = new File(m_internal_storage_dir, "tc_portfolio.dat");
	        if (portfolio_file.isFile()) {
	    		// With merge set to true, stocks already in stock_info_list stay, and file entries
	    		// with the same symbol are skipped.
	    		loadPortfolio(portfolio_file, null, true);
	        }
		}
	}
	
	/**
	 * The sign comes from the market suffix after the first dot, compared in lower case: "vod.l"
	 * gives "£", "mc.pa" gives "€" and "000001.sz" gives "¥". A bare "aapl" or an unlisted suffix
	 * such as "ry.to" keeps "$". Symbols in the "--" form contain no dot, so they always get "$".
	 */
	public String get_currency_symbol(String symbol_str) {
		String currency_sign = "$";
		String[] str_array3 = symbol_str.split("\\.");
		if (str_array3.length == 1) {
			//no need to check further, dollar sign was correct
		} else
		if (str_array3.length >= 2) {
			String market_str = str_array3[1].toLowerCase();
			if (market_str.equals("l")) {
				currency_sign = "£"; 
			} else
			if (market_str.equals("pa") || market_str.equals("as") 
					|| market_str.equals("br") || market_str.equals("mi")) {
				currency_sign = "€"; 
			} else
			if (market_str.equals("sz") || market_str.equals("ss")) {
				currency_sign = "¥"; 
			}
		}
		return currency_sign;
	}
	
	/**
	 * Writes one line per stock as
	 * symbol||position_size||purchase_price||alert_low||alert_high||time_added, with the symbol in
	 * lower case. loadPortfolio reads the fields back by these positions, so the field order must
	 * stay the same in both methods.
	 */
	public boolean savePortfolio(File file, Context context) {
		boolean success = false;
		try
		{
		    String output_str = "";
			for (int i=0; i<stock_info_list.size(); ++i) {
				StockInfo info = stock_info_list.get(i);
				output_str += info.m_symbol.toLowerCase() +
		    	        "||" + info.m_position_size +
		    	        "||" + info.m_purchase_price +
		    	        "||" + info.m_alert_low_price +
		    	        "||" + info.m_alert_high_price +
		    	        "||" + info.m_time_added +
		    	        "\n";
			}
		    // FileWriter replaces the existing file rather than appending to it, so the file
		    // always holds exactly the current list.
		    BufferedWriter buffered_output = new BufferedWriter(new FileWriter(file));
		    buffered_output.write(output_str);
		    buffered_output.close();
			success = true;
		}
		catch (Exception ex)
		{
			// saveCache() passes no context, so no message can be shown then.
			if (context != null)
	    	Toast.makeText(context, "File save error: " + ex, Toast.LENGTH_LONG).show();
		}
		return success;
	}

    /**
     * Reads the format that savePortfolio writes. With merge false, the current list is cleared
     * first; otherwise entries are appended after it. Any exception, including a missing file,
     * ends reading and returns false, and the stocks added so far stay in the list.
     */
    public boolean loadPortfolio(File file, Context context, boolean merge) {
    	boolean ret_val = false;
    	try {
    		BufferedReader input = new BufferedReader(new FileReader(file));
    		String line = "";
    		if (!merge) {
    			stock_info_list.clear();
    		}
    		while ((line = input.readLine()) != null) {
    			String[] str_array = line.split("\\|\\|"); 

    			String symbol = str_array[0].toLowerCase();
    			// A symbol already present, by case-insensitive match, is skipped, so the first
    			// occurrence wins, including a repeat inside the same file.
    			int index = findInList(symbol);
    			if (index == -1) {
    				// StockInfo upper-cases the symbol again, so a stored "aapl" becomes "AAPL" in
    				// memory.
    				StockInfo info = new StockInfo(symbol, "");
    				// Purchase price and position size are read only when at least three fields
    				// exist. A field that fails to parse keeps the StockInfo default of 0.
    				if (str_array.length > 2) {
    					try {
    						info.m_purchase_price = Double.parseDouble(str_array[2]);
    					} catch (Exception e0) {
    					}
    					try {
    						info.m_position_size = Double.parseDouble(str_array[1]);
    					} catch (Exception e1) {
    					}
    				}
    				if (str_array.length >= 4) {
    					try {
    						info.m_alert_low_price = Double.parseDouble(str_array[3]);
    					} catch (Exception e0) {
    					}
    				}
    				if (str_array.length >= 5) {
    					try {
    						info.m_alert_high_price = Double.parseDouble(str_array[4]);
    					} catch (Exception e0) {
    						info.m_alert_high_price = 0;
    					}
    				}
    				if (str_array.length >= 6) {
    					try {
    						info.m_time_added = Long.parseLong(str_array[5]);
    					} catch (Exception e) {
    						info.m_time_added = 0;
    					}
    				}
    				stock_info_list.add(info);
    				
    			}
    		}
    		input.close();
    		ret_val = true;
    	} catch (Exception ex) {
    	}
    	return ret_val;
    }

	/**
	 * Both files go to the internal directory with no Context passed, so failures show no message,
	 * and the results are not returned.
	 */
	protected void saveCache() {
		boolean save_portfolio = true;
		File cache_file = new File(m_internal_storage_dir, "cache.txt");
		saveCache(cache_file, null);
		if (save_portfolio) {
			File portfolio_file = new File(m_internal_storage_dir, "tc_portfolio.dat");
			savePortfolio(portfolio_file, null);
		}
	}

	/**
	 * Scans the list in order and returns the index of the first symbol equal to the given one
	 * ignoring case, or -1 when none matches.
	 */
	public int findInList(String symbol) {
		int ret_val = -1;
		for (int i=0; i<stock_info_list.size(); ++i) {
			StockInfo info = stock_info_list.get(i);
			if (info.m_symbol.equalsIgnoreCase(symbol)) {
				ret_val = i;
				break;
			}
		}
		return ret_val;
	}	
	
	/**
	 * Unlike findInList, this compares screen names case-sensitively.
	 */
	public int findScreen(String screen_name) {
		int ret_val = -1;
		for (int i=0; i<screen_list.size(); ++i) {
			ScreenInfo info = screen_list.get(i);
			if (info.m_name.equals(screen_name)) {
				ret_val = i;
				break;
			}
		}
		return ret_val;
	}	
	
	/**
	 * Parses a screen file of header lines and data rows into screen_list. Each valid header
	 * starts a new ScreenInfo, which collects the rows that follow it. A header carries
	 * "<field||category||id||name>" followed by the header text.
	 */
	public boolean load_screen_file(String scr_path, Context context) {
		boolean ret_val = false;
		// The path is recorded before reading, so it changes even when the file cannot be opened.
		if (m_debug_mode) {
			//for debug mode
			m_current_debug_screen_path = scr_path;
		} else {
			m_current_screen_data_path = scr_path;
		}
    	try {
    		File file = new File(scr_path);
    		BufferedReader input = new BufferedReader(new FileReader(file));
    		String line = "";
    		// The list is cleared only after the file opens, so a missing file leaves the previous
    		// screens in place. A failure later in reading keeps the screens read so far.
    		screen_list.clear();
    		ScreenInfo scr_info = null;
    		while ((line = input.readLine()) != null) {
    			int opening_bracket_index = line.indexOf("<");
    			int closing_bracket_index = line.indexOf(">");
    			// A line counts as a header when it contains both "<" and ">". A header without
    			// exactly four fields is ignored, and the rows after it join the previous screen.
    			if ((opening_bracket_index != -1) && (closing_bracket_index != -1)) {
    				//found line that contains stock html screen names
    				String info_str = line.substring(opening_bracket_index+1, closing_bracket_index);
    				String header_str = line.substring(closing_bracket_index+1, line.length());
    				String[] str_array = info_str.split("\\|\\|"); 
    				if (str_array.length == 4) {
    					String filter_name = str_array[3];
    					String zh_name = "";
    					scr_info = this.new ScreenInfo(filter_name, str_array[1], header_str);
    					// The first matching phrase picks the localized name from resources.
    					// Context is used only in these branches, and a name matching none of them
    					// keeps an empty m_zh_name.
    					if (filter_name.contains("Wedge")) {
    						zh_name = context.getResources().getString(R.string.filter_str_wedge);
    					} else
    					if (filter_name.contains("Channels")) {
    						zh_name = context.getResources().getString(R.string.filter_str_channel);
    					} else
    						if (filter_name.contains("Near resistance")) {
    							zh_name = context.getResources().getString(R.string.filter_str_near_resistance);
    						} else
    							if (filter_name.contains("Near support")) {
    								zh_name = context.getResources().getString(R.string.filter_str_near_support);
    							} else
    								if (filter_name.contains("Top line breakout")) {
    									zh_name = context.getResources().getString(R.string.filter_str_resistance_breakout);
    								} else
    									if (filter_name.contains("Bottom line breakdown")) {
    										zh_name = context.getResources().getString(R.string.filter_str_support_breakout);
    									}
    					scr_info.m_zh_name = zh_name;
    					scr_info.m_id = str_array[2];
    					screen_list.add(scr_info);
    				}
    			} else {
    				boolean add_line = true;
    				// With a market selected, the row's symbol field (field 0, or field 1 in debug
    				// mode) is split on "--", and its suffix is compared with the index. For
    				// example, "bhp--ax" is kept only when m_market_index is 4, and a bare "aapl"
    				// only when it is 1.
    				if (m_market_index != 0) {
    					//only add line if it matches the selected market
        				String[] str_array2 = line.split("\\|\\|"); 
        				String symbol_str = str_array2[0];
        				if (m_debug_mode) {
        					symbol_str = str_array2[1];
        				}
        				String[] str_array3 = symbol_str.split("--"); 
        				// With no suffix the row counts as United States. split drops trailing
        				// empty strings, so "abc--" also counts as having no suffix.
        				if (str_array3.length == 1) {
        					if (m_market_index == 1) {
        						add_line = true;
        					} else {
        						add_line = false;
        					}
        				} else
        				if (str_array3.length == 2) {
        					String market_str = str_array3[1].toLowerCase();
        					if (market_str.equals("to")) {
        						//canada
            					if (m_market_index == 2) {
            						add_line = true;
            					} else {
            						add_line = false;
            					}
        					} else
        					if (market_str.equals("hk")) {
        						//hong kong
            					if (m_market_index == 3) {
            						add_line = true;
            					} else {
            						add_line = false;
            					}
        					} else
        					if (market_str.equals("ax")) {
        						//australia
            					if (m_market_index == 4) {
            						add_line = true;
            					} else {
            						add_line = false;
            					}
        					} else
        					if (market_str.equals("nz")) {
        						//new zealand
        	    				if (m_market_index == 5) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("l")) {
        						//London
        	    				if (m_market_index == 6) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("pa")) {
        						//Paris
        	    				if (m_market_index == 7) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("as")) {
        						//Amsterdam
        	    				if (m_market_index == 8) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("ns")) {
        						//India NSE
        	    				if (m_market_index == 9) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("jk")) {
        						//Jakarta IDX
        	    				if (m_market_index == 10) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("sz")) {
        						//Shenzen SZSE
        	    				if (m_market_index == 11) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("ss")) {
        						//Shanghai SSE
        	    				if (m_market_index == 12) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("si")) {
        						//Singapore
        	    				if (m_market_index == 13) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("sa")) {
        						//Brazil
        	    				if (m_market_index == 14) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.equals("at")) {
        						//Athens
        	    				if (m_market_index == 15) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					} else
        					if (market_str.length() > 0) {
        						//other
        	    				if (m_market_index == 16) {
        						   add_line = true;
        	    				} else {
        						   add_line = false;
        	    				}
        					}
        				}
    				}
    				
    				// Rows that come before the first valid header have no screen to join, so they
    				// are dropped.
    				if (add_line && (scr_info != null)) {
        				scr_info.m_content.add(line);
    				}
    			}
    		}
    		input.close();
    		ret_val = true;
    	} catch (Exception ex) {
    	}
		return ret_val;
	}	
	
	/**
	 * Reads a whole text file in the platform charset in chunks of 1024 characters, and passes any
	 * IOException to the caller.
	 */
	public static String loadFileAsString(String filePath) throws java.io.IOException{
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(
	            new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    while((numRead=reader.read(buf)) != -1){
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	    }
	    reader.close();
	    return fileData.toString();
	}
	
	/**
	 * Returns the first 17 characters, upper-cased, of the eth0 address file under sysfs, or ""
	 * when the file cannot be read.
	 */
	public String getMacAddress() {
	    String ret_val = "";
	    try {
	        ret_val = loadFileAsString("/sys/class/net/eth0/address")
	                .toUpperCase().substring(0, 17);
	    } catch (IOException e) {
	    }
	    return ret_val;
	}	
	
	/**
	 * Fills the three storage paths and m_android_id from the Context; loadCache(Context) calls it
	 * before touching any file.
	 */
	public void load_system_info(Context context) {
		//save all app files to internal (with security, read: /data/data/com.app.test/files)
		m_internal_storage_dir = context.getFilesDir().getAbsolutePath();
		
		//save some files that the user need to access to public location (files can be deleted thru ES file explorer)
		m_public_storage_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pelralia";

		//make sure directory exist
		File check_file = new File(m_public_storage_dir);
		// If the public folder is missing, any plain file of that name is deleted and the folder
		// is created. If mkdirs fails, the external storage root itself is used.
		if (!check_file.isDirectory()) {
			if (check_file.isFile()) {
				check_file.delete();
			}
			boolean mkdir_success = check_file.mkdirs();
			if (!mkdir_success) {
				//save to root public directory
				m_public_storage_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}

		//external file means 'sdcard/android/data/com.app.test/files/' (may not be seen thru ES file explorer, but can be deleted thru ES file explorer)
		//save largest files here if possible
		File ext_dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, and in that case
		// the public path is used instead.
		if (ext_dir != null) {
			m_external_storage_dir = ext_dir.getAbsolutePath();
		} else {
			//as backup, save external file to public location (files can be deleted thru ES file explorer)
			m_external_storage_dir = m_public_storage_dir;
		}
		m_android_id = Settings.Secure.getString(context.getContentResolver(), 
			Settings.Secure.ANDROID_ID);
		// The id falls back in two steps, first to getMacAddress and then to the Wi-Fi connection
		// info. Each step runs only when the current value counts as special.
		if (is_special_android_id(m_android_id)) {
			m_android_id = this.getMacAddress();
		}
		if (is_special_android_id(m_android_id)) {
	        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (wifiMgr != null) {
	        	if (wifiMgr.getConnectionInfo() != null) {
	        		m_android_id = wifiMgr.getConnectionInfo().getMacAddress();
	        	}
	        }
		}
	}
	
	/**
	 * Returns true for an empty id, for an id containing any of the listed fixed values, or for
	 * "DEFACE" ignoring case. load_system_info replaces every such id.
	 */
	public boolean is_special_android_id(String id) {
		return ((id.length() == 0) || (id.contains("9774d56d682e549c")) || (id.contains("dbe1bb86f87e6ea")) ||
				(id.contains("24c7b02c49370c13")) || (id.contains("507bafa0ac6363ed")) || (id.contains("32a985a67d976876")) || 
				(id.contains("6663c248e96c278b")) || (id.compareToIgnoreCase("DEFACE") == 0));	
	}

	public boolean expired() {
		return m_expired;
	}
	
    /**
     * Applies each known "key||value" line to its field, and ignores unknown keys and the
     * "symbols" line. A value that fails to parse throws, which stops the loop and returns false,
     * so later keys keep their current values.
     */
    public boolean loadCache(File file, Context context) {
    	boolean ret_val = false;
    	try {
    		BufferedReader input = new BufferedReader(new FileReader(file));
    		String line = "";
    		while ((line = input.readLine()) != null) {
    			String[] str_array = line.split("\\|\\|"); 
    			// A line with an empty value, such as "current_screen_date||", splits into one
    			// field and is skipped, so the field keeps its value.
    			if (str_array.length > 1) {
    				if (!str_array[0].equals("symbols")) {
    					if (str_array[0].equals("duration")) {
    						m_duration_index = Integer.parseInt(str_array[1]);
    					} else
    					if (str_array[0].equals("days_offset")) {
    						m_days_offset = Integer.parseInt(str_array[1]);
    					} else
    					if (str_array[0].equals("usage_count")) {
    						m_usage_count = Integer.parseInt(str_array[1]);
        				} else
        				if (str_array[0].equals("view_mode")) {
        					m_view_mode = Integer.parseInt(str_array[1]);
        				} else
        				if (str_array[0].equals("market_index")) {
        					m_market_index = Integer.parseInt(str_array[1]);
        				} else
        				if (str_array[0].equals("sortby_index")) {
        					m_sortby_index = Integer.parseInt(str_array[1]);
        				} else
        				if (str_array[0].equals("current_screen_date")) {
        					m_current_screen_date = str_array[1];
        				} else
        				if (str_array[0].equals("curr_portfolio")) {
        					m_curr_portfolio = str_array[1];
        				} else
        				if (str_array[0].equals("show_tl")) {
        					m_show_trendlines = Boolean.parseBoolean(str_array[1]);
        				} else
        				if (str_array[0].equals("activated")) {
        					m_activated = Boolean.parseBoolean(str_array[1]);
        				} else
        				if (str_array[0].equals("disabled")) {
        					m_disabled = Boolean.parseBoolean(str_array[1]);
        				} else
        				if (str_array[0].equals("screener_timestamp")) {
        					m_screener_timestamp = Long.parseLong(str_array[1]);
        				} else
        				if (str_array[0].equals("current_data_path")) {
        					m_current_screen_data_path = str_array[1];
        				}
        				
    				}
    			}
    		}
    		input.close();
    		ret_val = true;
    	} catch (Exception ex) {
    	}
    	return ret_val;
    }
	
	/**
	 * Only the license text counts here, while is_full_version also accepts m_activated.
	 */
	public boolean is_pro_version() {
		return (m_license_type.indexOf("FULL") != -1);
	}
	
	public boolean is_full_version() {
		boolean ret_val = false;
		if ((m_license_type.indexOf("FULL") != -1) ||
				(m_activated)) {
			ret_val = true;
		}
		return ret_val;
	}
	
	/**
	 * Returns 0 for a full version and 3 otherwise, or 5 when the version is not full and has also
	 * expired.
	 */
	public int get_newest_offset() {
		int newest_day = 0;
		if (!is_full_version()) {
			newest_day = 3;
			if (expired()) {
				newest_day = 5;
			}
		}
		return newest_day;
	}
	
    /**
     * Writes the stock symbols as one comma-joined upper-case line, then one "key||value" line per
     * setting. loadCache(File, Context) reads back every setting key written here. For example,
     * two stocks give "symbols||AAPL,MSFT", and an empty list gives "symbols||".
     */
    public boolean saveCache(File file, Context context) {
		boolean success = false;
    	try {
		    String output_str = "symbols||";
			for (int i=0; i<stock_info_list.size(); ++i) {
				StockInfo info = stock_info_list.get(i);
				// The last symbol gets no trailing comma.
				if (i == stock_info_list.size()-1) {
					output_str += info.m_symbol.toUpperCase();
				} else {
					output_str += info.m_symbol.toUpperCase() + ",";
				}
			}
		    BufferedWriter buffered_output = new BufferedWriter(new FileWriter(file));
			output_str += "\n";
			output_str += "disabled||" + m_disabled + "\n";
			output_str += "activated||" + m_activated + "\n";
			output_str += "show_tl||" + m_show_trendlines + "\n";
			output_str += "duration||" + m_duration_index + "\n";
			output_str += "usage_count||" + m_usage_count + "\n";
			output_str += "screener_timestamp||" + m_screener_timestamp + "\n";
			output_str += "current_screen_date||" + m_current_screen_date + "\n";
			output_str += "days_offset||" + m_days_offset + "\n";
			output_str += "sortby_index||" + m_sortby_index + "\n";
			output_str += "view_mode||" + m_view_mode + "\n";
			output_str += "market_index||" + m_market_index + "\n";
			output_str += "curr_portfolio||" + m_curr_portfolio + "\n";
			output_str += "current_data_path||" + m_current_screen_data_path + "\n";
		    buffered_output.write(output_str);
		    buffered_output.close();
			success = true;
		}
		catch (Exception ex)
		{
			// saveCache() passes no context, so no message can be shown then.
			if (context != null)
	    	Toast.makeText(context, "File save error: " + ex, Toast.LENGTH_LONG).show();
		}
		return success;
    }
	
    /**
     * Looks up a symbol in the bundled table, ignoring case, after turning "--" into "."; for
     * example, "bhp--ax" is searched as "bhp.ax". Returns null when the symbol is absent.
     */
    public StockSymbol get_symbol_info(Context context, String symbol_name) {
    	StockSymbol found_symbol_info = null;
		String s = symbol_name.replaceAll("--", "\\.");
		// The table is read on first use. If the resource yields no lines, it is read again on
		// every call.
		if (stock_symbols.size() == 0) {
			read_symbol_info(context);
		}
		for (int i=0; i<stock_symbols.size() && (found_symbol_info == null); ++i) {
			StockSymbol symbol_info = stock_symbols.get(i);
			if (symbol_info.m_symbol.equalsIgnoreCase(s)) {
				found_symbol_info = symbol_info;
			}
		}
    	return found_symbol_info;
    }
    
    /**
     * Rebuilds stock_symbols from the raw symbols_info resource, one "symbol||company" line per
     * entry, with the company set to "" when missing. A read error stops reading without any
     * message.
     */
    public void read_symbol_info(Context context) {
		stock_symbols.clear();
		try {
			//read symbol data from a file from raw folder
	        InputStream raw_input_stream = context.getResources().openRawResource(R.raw.symbols_info);
			DataInputStream in = new DataInputStream(raw_input_stream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				String[] str_array = strLine.split("\\|\\|");
				if (str_array.length > 0) {
					String symbol_str = str_array[0];
					String company_name = "";
					if (str_array.length > 1) {
						company_name = str_array[1];
					}
					StockSymbol ss = this.new StockSymbol(symbol_str, company_name);
					stock_symbols.add(ss);
				}
			}
			in.close();
		} catch (Exception ex) {
		}
		
		//create list of allowed symbols for reduced function version of this app
		allowed_symbols.clear();
		if (m_reduced_functions) {
			if (!is_full_version()) {
				try {
					//read symbol data from a file from raw folder
			        InputStream raw_input_stream = context.getResources().openRawResource(R.raw.allowed_symbols);
					DataInputStream in = new DataInputStream(raw_input_stream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String strLine;
					while ((strLine = br.readLine()) != null) {
						allowed_symbols.add(strLine);
					}
					in.close();
				} catch (Exception ex) {
				}
			}
		}
    }
    
    /**
     * Returns the response body with "\n" after each line. On any failure it returns the text read
     * so far, which is "" if nothing arrived, so callers cannot tell an empty body from an error.
     */
    public String get_http_response(Context context, String url_str) {
		String ret_val = "";
		String error_str = "";
		URL url = null;
		HttpURLConnection url_conn;
		try {
			url = new URL(url_str);
			try {
				url_conn = (HttpURLConnection)url.openConnection();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(url_conn.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						ret_val += inputLine + "\n";
					}
					in.close();
				} catch (Exception ex1) {
					error_str = "error1: " + ex1;
				}
			} catch (Exception ex2) {
				error_str = "error2: " + ex2;
			}
		} catch (Exception ex0) {
			error_str = "Invalid URL!\nPlease make sure URL entered is correct.\n\n" + ex0.getMessage();
		}
		if (error_str.length() > 0) {
		}
		return ret_val;
	}
    	
	
	/**
	 * The instance is created eagerly when the class loads, and getInstance returns this same
	 * object every time.
	 */
	private static final Singleton instance = new Singleton();

	public static Singleton getInstance() {
		return instance;
	}
	
	/**
	 * Inserts the new stock at index 0, so it comes first until the next sort. No duplicate check
	 * is made here.
	 */
	public StockInfo add_new_info(String input_symbol, String company_name) {
		StockInfo ret_val = this.new StockInfo(input_symbol, company_name);
		stock_info_list.add(0, ret_val);
		return ret_val;
	}
	
    /**
     * Streams the response body to local_file_path in 1024-byte chunks and returns "OK|", or
     * "FAIL|" plus the exception text. HttpURLConnection throws IOException from getInputStream
     * for error status codes, so those also return "FAIL|".
     */
    public String download_file(String download_link, String local_file_path) {
	    String ret_val = "";
		try {
			URL url = new URL(download_link);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.setDoOutput(false);
			c.setUseCaches(false);
			c.connect();
			InputStream is = c.getInputStream();
			OutputStream os = new FileOutputStream(local_file_path);
			byte[] buffer = new byte[1024];
			int byteReaded = is.read(buffer);
			while (byteReaded != -1){
			    os.write(buffer, 0, byteReaded);
			    byteReaded = is.read(buffer);
			}
			os.close();
			ret_val = "OK|";
		} catch (IOException e) {
			ret_val = "FAIL|" + e;
		}
	    
	    return ret_val; 
    }	

	/**
	 * Extracts the archive's entries, by entry name, directly into m_external_storage_dir, and
	 * returns false on the first IOException.
	 */
	public boolean unzip(String zip_path) {
		boolean ret_val = false;
		try {
		    InputStream is = new FileInputStream(zip_path);
		    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		    ZipEntry ze;
		    byte[] buffer = new byte[1024];
		    int count;
		    // An entry is skipped when its canonical path does not start with the canonical target
		    // folder plus a separator. For example, "../x.txt" resolves outside that folder and is
		    // not written.
		    String base_path = new File(this.m_external_storage_dir).getCanonicalPath() + File.separator;
		    while ((ze = zis.getNextEntry()) != null) {
		        String filename = ze.getName();
		        //skip entries that would be written outside the target directory
		        if (!new File(this.m_external_storage_dir, filename).getCanonicalPath().startsWith(base_path)) {
		            zis.closeEntry();
		            continue;
		        }
		        FileOutputStream fout = new FileOutputStream(this.m_external_storage_dir + File.separator + filename);
		        while ((count = zis.read(buffer)) != -1) {
		            fout.write(buffer, 0, count);
		        }
		        fout.close();
		        zis.closeEntry();
		    }
		    zis.close();
		    ret_val = true;
		} catch(IOException e) {
		    e.printStackTrace();
		}
		return ret_val;
	}

	/**
	 * Sorts the list in place with a comparator built from the current m_sortby_index.
	 * Collections.sort is stable, so stocks that compare equal keep their relative order.
	 */
	public void sort_stock_list() {
		Collections.sort(stock_info_list, this.new StockInfoComparator(m_sortby_index));
	}

	/**
	 * After "--" becomes ".", the symbol counts when ".sz" or ".ss" appears anywhere in its
	 * lower-cased text; for example, "000001--sz" returns true.
	 */
	public boolean is_chinese_symbol(String input_symbol) {
		String s = input_symbol.toLowerCase().replaceAll("--", "\\.");
		return (s.contains(".sz") || s.contains(".ss"));
	}
	
	//converts symbol to sina format
	public String to_sina_symbol(String input_symbol) {
		String sina_symbol = "";
		String[] str_array = input_symbol.toLowerCase().replaceAll("--", "\\.").split("\\.");
        String symbol_str = str_array[0];
        String market_str = str_array[1];
        if (market_str.contains("sz")) {
        	//ShenZhen market
        	sina_symbol = "sz" + symbol_str;
        } else if (market_str.contains("ss")) { 
        	//ShangHai market
        	sina_symbol = "sh" + symbol_str;
        }
        return sina_symbol;
	}
	
	//converts symbol to google format
	public String googlofy(String symbol_str, Context context) {
		String ret_val = symbol_str;
		String[] str_array = symbol_str.split("\\.");
		if (ret_val.contains("^")) {  //index symbol
			ret_val = ret_val.replace("^", ".");
		} else
		if (str_array.length == 1) {
			//US symbol
			ret_val = "US:" + ret_val;
		} else
		if (str_array.length == 2) {
			String symbol_name = str_array[0];
			String market_str = str_array[1].toLowerCase();
			if (market_str.equals("to")) {
				ret_val = "TSE:" + symbol_name;
			} else
			if (market_str.equals("hk")) {
				ret_val = "";
			} else
			if (market_str.equals("sz")) {
				ret_val = "";
			} else
			if (market_str.equals("ax")) {
				ret_val = "ASX:" + symbol_name;
			} else
			if (market_str.equals("nz")) {
				ret_val = "";
			} else
			if (market_str.equals("l")) {
				ret_val = "LON:" + symbol_name;
			} else
			if (market_str.equals("pa")) {
				ret_val = "";
			} else
			if (market_str.equals("as")) {
				ret_val = "";
			} else
			if (market_str.equals("ns")) {
				ret_val = "NSE:" + symbol_name;
			} else
			if (market_str.equals("si")) {
				ret_val = "SGX:" + symbol_name;
			} else
			if (market_str.length() > 0) {
				//other exchange
				ret_val = "";
			}
		}
		return ret_val;
	}
	
	//converts symbol from google format to normal
	public String degooglofy(String symbol_str, String market_str) {
		//converts index from google format to normal
		//ex. .DJI->^DJI
		String ret_val = symbol_str;
		if (symbol_str.substring(0,1).equals(".")) {
			ret_val = symbol_str.replace(".", "^");
		} else
		//Convert other google symbol exchange to standard symbol exchange
		if (market_str.contains("TSE") || market_str.contains("CVE")){
			ret_val += ".TO";
		} else
		if (market_str.contains("LON")){
			ret_val += ".L";
		} else
		if (market_str.contains("ASX")){
			ret_val += ".AX";
		} else
		if (market_str.contains("NSE")) {
			ret_val += ".NS";
		}
		return ret_val;
	}
	
	
	/**
	 * Holds one row of the bundled symbol table, as read by read_symbol_info.
	 */
	public class StockSymbol {
		public String m_symbol;
		public String m_company_name;
		
		StockSymbol(String symbol, String name) {
			m_symbol = symbol;
			m_company_name = name;
		}
	}

	/**
	 * Represents a watched stock. Quote fields start as 0 or "N/A" until set, and the position,
	 * purchase and alert fields are the ones savePortfolio persists.
	 */
	public class StockInfo {
		public String m_symbol = "";
		public String m_company_name = "N/A";
		public double m_last_trade_price = 0;
		public double m_change = 0;
		public String m_perc_change = "N/A";
		public String m_trade_time = "N/A";
		public String m_days_range = "N/A";
		public String m_volume = "N/A";
		public long m_time_added = 0;
		public boolean m_google_realtime_set = false;
		public double m_position_size = 0;
		public double m_purchase_price = 0;
		public double m_alert_high_price = 0;
		public double m_alert_low_price = 0;
		public double m_days_low = 0;
		public double m_days_high = 0;
		
		/**
		 * The symbol is stored in upper case, which is why findInList and get_symbol_info compare
		 * ignoring case.
		 */
		StockInfo(String symbol, String name) {
			m_symbol = symbol.toUpperCase();
			m_company_name = name;
		}
	}

	/**
	 * Orders stocks for sort_stock_list by the sort index given at construction. Cases 0, 2 and 3
	 * put larger values first.
	 */
	public class StockInfoComparator implements Comparator<StockInfo> {
		int m_sort_type = 0;
		
		public StockInfoComparator(int sort_type) {
			m_sort_type = sort_type;
		}
			
		@Override
		public int compare(StockInfo arg0, StockInfo arg1) {
			int ret_val = 0;
	        switch (m_sort_type) {
		        // A larger m_time_added sorts first.
		        case 0: {
		        	//time added
		        	if (arg0.m_time_added == arg1.m_time_added) {
		        		ret_val = 0;
		        	} else if (arg0.m_time_added > arg1.m_time_added) {
			            ret_val = -1;
		        	} else {
			            ret_val = 1;
		        	}
		        } break;
		        // This uses plain String order; since symbols are upper-cased by the StockInfo
		        // constructor, letters sort from A to Z.
		        case 1: {
		        	//alphabetical
	        		ret_val = arg0.m_symbol.compareTo(arg1.m_symbol);
		        } break;
		        case 2: {
		        	//daily change %
		        	double perc_change0 = 0;
		        	// A price at or below 0.0001 counts as a 0% change, which avoids dividing by
		        	// zero. For example, a change of 2 on a price of 50 is 0.04, which sorts
		        	// before a change of 3 on a price of 150, which is 0.02.
		        	if (arg0.m_last_trade_price > 0.0001) {
		        		perc_change0 = arg0.m_change / arg0.m_last_trade_price;
		    		}
		        	double perc_change1 = 0;
		        	if (arg1.m_last_trade_price > 0.0001) {
		        		perc_change1 = arg1.m_change / arg1.m_last_trade_price;
		    		}
		        	if (perc_change0 == perc_change1) {
		        		ret_val = 0;
		        	} else if (perc_change0 > perc_change1) {
			            ret_val = -1;
		        	} else {
			            ret_val = 1;
		        	} 
		        	
	    		} break;
		        case 3: {
		        	//daily change $
		        	if (arg0.m_change == arg1.m_change) {
		        		ret_val = 0;
		        	} else if (arg0.m_change > arg1.m_change) {
			            ret_val = -1;
		        	} else {
			            ret_val = 1;
		        	} 
	    		} break;
	            // An unknown sort index makes all stocks compare equal, so the list order is left
	            // unchanged.
	            default: {
	            } break;
	        }
			return ret_val;
		}		
	}
	
	/**
	 * Holds one screen parsed by load_screen_file: its header fields, plus in m_content the raw
	 * data rows kept for the selected market.
	 */
	public class ScreenInfo {
		public String m_name = "";
		public String m_zh_name = "";
		public String m_category = "";
		public String m_header = "";
		public String m_id = "";
		public ArrayList<String> m_content = new ArrayList<String>();
		
		ScreenInfo(String name, String category, String header_str) {
			m_name = name;
			m_category = category;
			m_header = header_str;
		}
	}	
	
}
