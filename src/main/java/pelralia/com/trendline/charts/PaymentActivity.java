/*
 * Runs a purchase or licence-renewal screen that sends the user to an external checkout activity
 * and passes its results, and any licence key typed by hand, to calculateService. onCreate reads
 * the payment type from the launching intent and the prices from Singleton, wires the buttons, and
 * for a purchase (type 0) opens checkout at once. start_checkout_activity hides the choices behind
 * a wait cursor, and onActivityResult brings them back through update_payment_layout(false).
 * Replies for calculateService.PAYMENT_MESSAGE are caught by MessageReceiver only between onResume
 * and onPause, and update_progress turns each status string into a spinner or a result dialog.
 * m_price is shared state: the renew buttons set it just before checkout, and both the checkout
 * amount and the amount reported to the service read it.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zooz.android.lib.CheckoutActivity;

public class PaymentActivity extends Activity{

	/**
	 * Built with this activity and registered only while it is resumed, so broadcasts sent while
	 * it is paused never reach it.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver(this);
	/**
	 * Set only by update_progress for in-progress statuses, so it stays null until then; that is
	 * why every dismiss checks for null first.
	 */
	private ProgressDialog progress_dialog = null;
	
	/**
	 * Comes from the intent extra "type", which defaults to 0, so a launch without the extra is
	 * treated as a purchase and opens checkout straight away; the same value is also sent to
	 * checkout as the token id.
	 */
	int m_payment_type = 0; // purchase =0, renewal = 1
	/**
	 * Amount charged and later reported. Example: after a tap on the second renew button it holds
	 * m_price2, and the zooz button does not reset it.
	 */
	double m_price = 0;
	
	LinearLayout renew_layout = null;
	TextView zooz_button = null;
	TextView google_play_button = null;
	ProgressBar wait_cursor = null;
	TextView renew_button1 = null;
	TextView renew_button2 = null;
	
	EditText licence_field = null;
	TextView submit_button = null;
	TextView forgot_button = null;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_payment);
        Singleton s = Singleton.getInstance();
        m_payment_type = getIntent().getIntExtra("type",0);
        
        m_price = s.m_price;
        
        forgot_button = (TextView)findViewById(R.id.retrieve_key);
        renew_button1 = (TextView)findViewById(R.id.renew_button_1);
        renew_button2 = (TextView)findViewById(R.id.renew_button_2);
        zooz_button = (TextView)findViewById(R.id.zooz_button);
        google_play_button = (TextView)findViewById(R.id.google_play_button);
        // Hidden at first; update_payment_layout(false) later in onCreate shows it again for
        // purchases.
        google_play_button.setVisibility(View.GONE);
        
    	renew_button1.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v0) {
    			// The reset is needed because an earlier tap on the second button may have left
    			// m_price2 in m_price.
    			m_price = s.m_price;
    			start_checkout_activity();
			}
        });
    	renew_button2.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v0) {
    			m_price = s.m_price2;
    			start_checkout_activity();
    		}
    	});
    	zooz_button.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v0) {
    			// Charges whatever m_price holds now: the initial s.m_price unless a renew button
    			// has changed it.
    			start_checkout_activity();
    		}
    	});
        
        google_play_button.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v0) {
    			// The package name comes from a string resource, and the market: scheme hands the
    			// request to the store app.
    			Uri marketUri = Uri.parse("market://details?id=" + getResources().getText(R.string.package_name_pro));
     		    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
     		    startActivity(marketIntent);
    		}
    	});
        
    	forgot_button.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v0) {
    			// The value 1 is the flag that tells the service to show the stored licence.
    			Intent intent = new Intent(PaymentActivity.this,calculateService.class);
    			intent.putExtra("show_license",1);
        		startService(intent);
    		}
    	});
    	licence_field = (EditText)findViewById(R.id.licence_key_field);
    	submit_button = (TextView)findViewById(R.id.validate_key);
    	
    	submit_button.setOnClickListener(new View.OnClickListener() {
    		@Override
    	    public void onClick(View v) {
                String license_key_str = licence_field.getText().toString();
                // Only an empty field is rejected; any other text, whitespace included, goes to
                // the service as typed.
                if(license_key_str.length() == 0){ // error message
	               	   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentActivity.this);
	        		   alertDialogBuilder.setTitle("Licence not entered!");
	        		   alertDialogBuilder.setMessage("Licence key field is empty! Please enter licence key")
	        		   .setPositiveButton("OK",new DialogInterface.OnClickListener() {
	        			// The dialog cannot be cancelled, so OK is the only way out, and it puts
	        			// focus back on the key field.
	        			public void onClick(DialogInterface dialog,int id) { licence_field.requestFocusFromTouch(); }
	        		   }).setCancelable(false);
    		       
	        		   AlertDialog alertDialog = alertDialogBuilder.create(); alertDialog.show();
    		   }
                else{
	        		Intent intent = new Intent(PaymentActivity.this,calculateService.class);
	        		// No result comes back here; the outcome arrives later as a status passed to
	        		// update_progress.
	        		intent.putExtra("validate_license",license_key_str);
	        		startService(intent);
                }

	        }
		});
        
        // Shows the choices that fit the payment type before any checkout starts.
        update_payment_layout(false);
          
        // A purchase goes straight to checkout, while a renewal waits for the user to pick a
        // period.
        if(m_payment_type == 0){
        	start_checkout_activity();
        }
    }  

    /**
     * With start true, only the wait cursor is shown; with false, the choices for m_payment_type
     * are shown. The views are looked up again on each call, so the method does not depend on the
     * lookups in onCreate.
     */
    void update_payment_layout(boolean start){
        Singleton s = Singleton.getInstance();
    	
    	renew_layout = (LinearLayout)findViewById(R.id.renew_layout);
        zooz_button = (TextView)findViewById(R.id.zooz_button);
        google_play_button = (TextView)findViewById(R.id.google_play_button);
        
    	wait_cursor = (ProgressBar)findViewById(R.id.wait_cursor);
          
        renew_button1 = (TextView)findViewById(R.id.renew_button_1);
        renew_button2 = (TextView)findViewById(R.id.renew_button_2);
        
        if(start){
        	wait_cursor.setVisibility(View.VISIBLE);
        	renew_layout.setVisibility(View.GONE);
    		zooz_button.setVisibility(View.GONE);
    		google_play_button.setVisibility(View.GONE);
        }
        else{
        	wait_cursor.setVisibility(View.GONE);
            
            // Type 1 shows the two renew buttons and the expiry label; any other value shows the
            // purchase buttons instead.
            if(m_payment_type == 1){ //renewl - no purchase through google play
            	TextView label =(TextView)findViewById(R.id.info_label); 
            	String tmp_str = getResources().getString(R.string.general_str_license_key_exp_label2);
            	label.setText(tmp_str);
            	renew_layout.setVisibility(View.VISIBLE);
            	zooz_button.setVisibility(View.GONE);
            	google_play_button.setVisibility(View.GONE);
            	
            	// The price is a double joined to a string, so 9.99 shows as "$9.99 for 6 months"
            	// and 10 shows as "$10.0 for 6 months".
            	renew_button1.setText("$" + s.m_price + " for 6 months");
            	renew_button2.setText("$" + s.m_price2 + " for 12 months");
            }
            else{
            	renew_layout.setVisibility(View.GONE);
            	zooz_button.setVisibility(View.VISIBLE);
            	google_play_button.setVisibility(View.VISIBLE);
            }
        }
    }
    
    void start_checkout_activity(){
    	// Hides every choice so a second checkout cannot be started while one is open;
    	// onActivityResult restores them.
    	update_payment_layout(true);
    	Singleton s = Singleton.getInstance();
    	
    	Intent intent = new Intent(this, CheckoutActivity.class);
    	
        // The app key depends on is_pro_version, so the pro and free builds are charged under
        // different keys.
        if(s.is_pro_version()){
        	intent.putExtra("com.zooz.android.lib.ZOOZ_APP_KEY", "YOUR_ZOOZ_APP_KEY_PRO"); //your app key
        }
        else{
        	intent.putExtra("com.zooz.android.lib.ZOOZ_APP_KEY", "YOUR_ZOOZ_APP_KEY_FREE");
        }
        
        intent.putExtra("com.zooz.android.lib.ZOOZ_AMOUNT", m_price);
        intent.putExtra("com.zooz.android.lib.ZOOZ_CURRENCY_CODE", "USD");
        // Sandbox is false, so checkout runs in live mode.
        intent.putExtra("com.zooz.android.lib.ZOOZ_IS_SANDBOX", false);
        intent.putExtra("com.zooz.android.lib.ZOOZ_TOKEN_ID", m_payment_type);
        // Request code 1 is the only code that onActivityResult handles.
        startActivityForResult(intent, 1);          
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The layout is restored first, for every request and result code, so the wait cursor is
        // never left showing.
        update_payment_layout(false);
        
    	switch(requestCode){
            case(1):{ //request code
                  switch(resultCode){ //result code
                        case(Activity.RESULT_OK):{
                              String result = data.getStringExtra("com.zooz.android.lib.ZOOZ_FUND_SOURCE_TYPE")+", "+
                              data.getStringExtra("com.zooz.android.lib.ZOOZ_LAST_FOUR_DIGITS")+", "+
                              data.getStringExtra("com.zooz.android.lib.ZOOZ_TRANSACTION_ID");
                              
                              Intent intent = new Intent(PaymentActivity.this,calculateService.class);
                 		      // The transaction id, the last four digits, the fund source and the
                 		      // amount are handed to the service, which processes the payment.
                 		      intent.putExtra("process_payment",data.getStringExtra("com.zooz.android.lib.ZOOZ_TRANSACTION_ID"));
                 		      // Joining to "" turns a missing extra into the text "null" rather
                 		      // than a null value.
                 		      intent.putExtra("last_digits","" + data.getStringExtra("com.zooz.android.lib.ZOOZ_LAST_FOUR_DIGITS"));
                 		      intent.putExtra("fund_source",data.getStringExtra("com.zooz.android.lib.ZOOZ_FUND_SOURCE_TYPE"));
                 		      // The amount is sent as text, for example "9.99", taken from m_price
                 		      // at the moment the result arrives.
                 		      intent.putExtra("amount", "" + m_price);
                              
                 		      startService(intent);
                              
                              break;
                              
                        }
                        case(Activity.RESULT_CANCELED):{
                        	  // data can be null on a cancel, so the error code (default 0) and
                        	  // the message are logged only when it is present.
                        	  if(data != null){
                        		  Log.e("ZOOZ payment result", "Error, cannot complete payment with ZooZ. "+
                                          "Error code: "+data.getIntExtra("com.zooz.android.lib.ZOOZ_ERROR_CODE", 0)+"; "+
                                          "Error Message: "+data.getStringExtra("com.zooz.android.lib.ZOOZ_ERROR_MSG"));
                        	  }
                        	  
                        	  Singleton s = Singleton.getInstance();
                        	  // A cancelled or failed payment clears m_activated whatever its
                        	  // earlier value; onPause then saves it through saveCache.
                        	  s.m_activated = false;
                              
                              String tmp_str = getResources().getString(R.string.general_str_payment_cancelled);
                              String ok_str = getResources().getString(R.string.button_str_ok);
                              
                              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                			  // set title
		        			  alertDialogBuilder.setTitle(tmp_str);
		        			  // set dialog message
		        			  alertDialogBuilder
		        			    .setMessage(tmp_str)
		        			    .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
                			    public void onClick(DialogInterface dialog,int id) {
		        			    }})
		        			  .setCancelable(true);
                
	        			  // create alert dialog
	        			  AlertDialog alertDialog = alertDialogBuilder.create();
	        			  // show it
	        			  alertDialog.show();
                              
                              break;
                        }
                        default:
                              break;
                  }
                  break;                               
            }
    	}

    }
    
    /**
     * Tells the user the program is now active; its one button asks calculateService to show the
     * licence key.
     */
    public void showActivatedMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    	String tmp_str = getResources().getString(R.string.general_str_program_activated);
    	String tmp_str2 = getResources().getString(R.string.general_str_activation_msg);
    	String tmp_str3 = getResources().getString(R.string.general_str_show_license_key);
    	
        // set title
        alertDialogBuilder.setTitle(tmp_str);
        // set dialog message
        alertDialogBuilder
            .setMessage(tmp_str2)
            .setPositiveButton(tmp_str3,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
    			Intent intent = new Intent(PaymentActivity.this,calculateService.class);
    			intent.putExtra("show_license",1);
        		startService(intent);
            }})
          .setCancelable(true);
 
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
    }
    
    /**
     * A no-argument overload that stops calculateService; update_progress calls it on the failure
     * statuses.
     */
    protected void stopService() {
		Intent intent = new Intent(this,calculateService.class);
		stopService(intent);
   }
    
 	@Override
 	protected void onPause() {
 		// Pairs with the registration in onResume, and saves the Singleton cache every time the
 		// screen leaves the foreground.
 		unregisterReceiver(messageReceiver);
 		Singleton s = Singleton.getInstance();
 		s.saveCache();
 		super.onPause();
 	}
 	
 	/**
 	 * FAIL, EXCEED and EXPIRED close the spinner, stop the service and show the message in a
 	 * dialog that cannot be cancelled. DONE records activation and offers to close the screen.
 	 * RETRIEVING_KEY, VERIFYING_KEY and PROCESS_PAYMENT open a spinner. Any other status does
 	 * nothing.
 	 */
 	public void update_progress(String status, String message){
 	   String tmp_str;
 	   if(status.equals("FAIL")){ 
 	   		if(progress_dialog != null)
	            progress_dialog.dismiss();
		    stopService();

		    tmp_str = getResources().getString(R.string.general_str_not_activated);
		    String ok_str = getResources().getString(R.string.button_str_ok);
		    
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set title
			alertDialogBuilder.setTitle(tmp_str);
			// set dialog message
			alertDialogBuilder
			    .setMessage(message)
			    .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    }})
			  .setCancelable(false);
	
			  // create alert dialog
			  AlertDialog alertDialog = alertDialogBuilder.create();
			  // show it
			  alertDialog.show();
	    }
	    else if(status.equals("EXCEED") || status.equals("EXPIRED")){	    	
	    	if(progress_dialog != null)
		            progress_dialog.dismiss();		    
		    stopService();

		    tmp_str = getResources().getString(R.string.general_str_license_exceed2);
		    String ok_str = getResources().getString(R.string.button_str_ok);
		    
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				// set title
				alertDialogBuilder.setTitle(tmp_str);
				// set dialog message
				alertDialogBuilder
				    .setMessage(message)
				    .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
				    }})
				  .setCancelable(false);
		
				  // create alert dialog
				  AlertDialog alertDialog = alertDialogBuilder.create();
				  // show it
				  alertDialog.show();
	    	
	    }
	    else if(status.equals("DONE")){ 
	        if(progress_dialog != null)
	       		    progress_dialog.dismiss();
	        Singleton s = Singleton.getInstance();
	        // The flags are set and saved before the dialog appears, so activation is kept even if
	        // the dialog is dismissed.
	        s.m_activated = true;
	        s.m_disabled = false;
  	        s.m_expired = false;
	        
	        s.saveCache();
	        
			tmp_str = getResources().getString(R.string.general_str_license_key);
		    String ok_str = getResources().getString(R.string.button_str_ok);
	
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set title
			alertDialogBuilder.setTitle(tmp_str);
			// set dialog message
			alertDialogBuilder
			    .setMessage(message)
			    .setPositiveButton(ok_str,new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	// Only OK closes the screen; the dialog can be cancelled, and Back dismisses
			    	// it without finishing the activity.
			    	finish();
			    }})
			  .setCancelable(true);
	
			  // create alert dialog
			  AlertDialog alertDialog = alertDialogBuilder.create();
			  // show it
			  alertDialog.show();
    	} 		    
	    else if(status.equals("RETRIEVING_KEY") || status.equals("VERIFYING_KEY") || status.equals("PROCESS_PAYMENT")){
    		// All three in-progress statuses share one title; the service's message carries the
    		// detail.
    		tmp_str = getResources().getString(R.string.general_str_retrieving_license_key);
    
        	progress_dialog = new ProgressDialog(PaymentActivity.this);
        	progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progress_dialog.setTitle(tmp_str);
        	progress_dialog.setMessage(message);
        	// Taps outside the spinner do not close it; only a later result status or Back does.
        	progress_dialog.setCanceledOnTouchOutside(false);
        	progress_dialog.show();	        		
    	}

 	}
 	
	@Override
	protected void onResume() {
		super.onResume();
        Singleton s = Singleton.getInstance();
        // The cache is reloaded before the receiver is registered, so any status handled after
        // that starts from saved state.
        s.loadCache(this);
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(calculateService.PAYMENT_MESSAGE);
        
        // From Android 13 a flag can be passed at registration; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, ifilter);
        }
	}
    
}
