/*
 * Lets the user set high and low price alerts for one symbol in Singleton's stock_info_list.
 * onResume loads the cache and fills the labels and fields from the matching entry, Done parses
 * the fields and writes the prices back into that entry, and onPause saves the cache. The entry is
 * found by the "position" extra or, when that is -1, by searching for the symbol.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.AdView;

/////////////////////////////////////////////////////////
//
// Set Alert Screen
//
/////////////////////////////////////////////////////////
public class SetAlertActivity extends Activity {

	
	/**
	 * m_index comes from the "position" extra; -1 means it is looked up by symbol on first use.
	 */
	String m_symbol = "";
	int m_index = -1;
	
	Singleton.StockInfo m_stock_info = null;

	/**
	 * Last parsed alert prices; a field that fails to parse keeps the earlier value, which starts
	 * at 0.
	 */
	double m_high_price = 0;
	double m_low_price = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alert);
		
		Singleton s = Singleton.getInstance();
	    if (s.is_full_version()) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	    
	    
	    
	    Intent intent = getIntent();
		m_symbol = intent.getStringExtra("symbol");
		m_index = intent.getIntExtra("position", -1);
		
		
		Button cancel_button = (Button) findViewById(R.id.cancel_button);
	    Button done_button = (Button) findViewById(R.id.done_button);
	    done_button.setOnClickListener( new View.OnClickListener() {

    		@Override
			public void onClick( final View arg0 ) {
    			
    			// Becomes true if either field parses, so high "12.5" with an empty low field
    			// still saves, with low keeping its previous value.
    			boolean passed = false;
    			
    			EditText high_price_field = (EditText) findViewById(R.id.high_price_field);
    			if (high_price_field != null) {
    				try{
    					m_high_price = Double.parseDouble(high_price_field.getText().toString());
    					passed = true;
		    		}
		    		catch (Exception e) {
		    			
		    		}
    			}
    			
    			EditText low_price_field = (EditText) findViewById(R.id.low_price_field);
    			if (low_price_field != null) {
    				try{
    					m_low_price = Double.parseDouble(low_price_field.getText().toString());
    					passed = true;
		    		}
		    		catch (Exception e) {
		    			
		    		}
    			}
    			
    			if (passed) {
    				
    				String title_str = getResources().getString(R.string.trade_str_alert_set_title);
    				String alert_str = getResources().getString(R.string.trade_str_alert_set_for);
    				String ok_str = getResources().getString(R.string.button_str_ok);
    				
    				// The values are written to the stock entry before the confirmation dialog, so
    				// they persist even if the dialog is dismissed another way.
    				saveFieldValues();
    				
    				new AlertDialog.Builder(SetAlertActivity.this)
    			       .setIcon(android.R.drawable.ic_dialog_alert)
    			       .setTitle(title_str)
    			       .setMessage(alert_str+" "+m_symbol+"!")
    			       .setPositiveButton(ok_str, new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			        	   // The screen closes only after OK is pressed.
    			        	   finish();
    			           }
    			       })
    			       .show();
    			}
    			else {
    				
    				String ok_str = getResources().getString(R.string.button_str_ok);
    				String invalid_str = getResources().getString(R.string.trade_str_invalid_input);
    				String msg_str = getResources().getString(R.string.trade_str_invalid_input_msg);
    				
    				new AlertDialog.Builder(SetAlertActivity.this)
    			       .setIcon(android.R.drawable.ic_dialog_alert)
    			       .setTitle(invalid_str)
    			       .setMessage(msg_str)
    			       .setPositiveButton(ok_str, null)
    			       .show();
    			}
    				
    		}
    	});
	    
	    cancel_button.setOnClickListener( new View.OnClickListener() {

    		@Override
			public void onClick( final View arg0 ) {
    			finish();
    		}
    	});

	}
	
	/**
	 * Resolves the entry through the index or a symbol search and copies both parsed prices into
	 * it; if no entry is found, nothing is stored.
	 */
	protected void saveFieldValues() {
		
		Singleton s = Singleton.getInstance();
		
		if (m_index == -1) {
    		m_index = s.findInList(m_symbol);
    	}
		if (m_index != -1) {
			m_stock_info = s.stock_info_list.get(m_index);
    	}
		
		if (m_stock_info != null) {
			m_stock_info.m_alert_high_price = m_high_price;
			m_stock_info.m_alert_low_price = m_low_price;
		}
	}
	
	/**
	 * Uses the same lookup as saveFieldValues and fills the labels and fields only when an entry
	 * is found; each view is skipped if the layout lacks it.
	 */
	protected void loadFieldValues() {
		
		Singleton s = Singleton.getInstance();
		
		if (m_index == -1) {
    		m_index = s.findInList(m_symbol);
    	}
		if (m_index != -1) {
			m_stock_info = s.stock_info_list.get(m_index);
    	}
		
		if (m_stock_info != null) {
			
			TextView symbol_label = (TextView) findViewById(R.id.symbol_label);
	    	if (symbol_label != null) { 
	    		symbol_label.setText(m_symbol);
	    	}
			
			TextView company_name_label = (TextView) findViewById(R.id.company_name_label);
		    if (company_name_label != null) {
	    		company_name_label.setText(m_stock_info.m_company_name);
		    } 
		    
		    TextView last_trade_label = (TextView) findViewById(R.id.last_trade_label);
		    if (last_trade_label != null) {
	    		last_trade_label.setText("$"+s.format_number(m_stock_info.m_last_trade_price, 5));
		    } 
		    
		    EditText high_price_field = (EditText) findViewById(R.id.high_price_field);
    		if (high_price_field != null) {
    			high_price_field.setText( s.DF3.format(m_stock_info.m_alert_high_price) );
    		}
    		
    		EditText low_price_field = (EditText) findViewById(R.id.low_price_field);
    		if (low_price_field != null) {
    			low_price_field.setText( s.DF3.format(m_stock_info.m_alert_low_price) );
    		}
		}
		
	}
	
	
	@Override
	protected void onPause() {
		Singleton s = Singleton.getInstance();
		// Saving here persists alert prices written by saveFieldValues.
		s.saveCache();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		Singleton s = Singleton.getInstance();
	 	// The cache must be loaded before loadFieldValues reads stock_info_list.
	 	s.loadCache(this);
		loadFieldValues();
		
	}

}
