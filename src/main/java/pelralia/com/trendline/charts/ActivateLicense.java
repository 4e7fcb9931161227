/*
 * Hosts license activation. It shows an info text taken from its launching intent, then listens
 * for progress broadcasts from calculateService while in the foreground and turns each status into
 * a spinner or a dialog. The MessageReceiver built with this activity calls update_progress for
 * every broadcast. Registering it in onResume and unregistering it in onPause keeps the two calls
 * paired, so no broadcast reaches a paused screen. The Singleton cache is loaded on resume and
 * saved on pause, so state changed on other screens is seen here.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class ActivateLicense extends Activity 
{
	/**
	 * Created once per activity instance and reused for every register and unregister cycle.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver(this);
	private ProgressDialog progress_dialog = null;
 			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_license);
         
        Intent launchingIntent = getIntent();
		// Whatever the caller put under "info_text" replaces the layout's text; with no such extra
		// the field is set to null and shows empty.
		String info_text = launchingIntent.getStringExtra("info_text");
	
		//overwrite info text
		TextView info_field = (TextView) findViewById(R.id.info_text);
		info_field.setText(info_text);
	
		TextView emailButton = (TextView) findViewById(R.id.email_link_al);
		emailButton.setOnClickListener(new OnClickListener() 
		{
			@Override
		  	public void onClick(View v) 
		  	{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse("mailto: support@mail.example?subject=Trendline Chart Activation Help"); 
				intent.setData(data);
				startActivity(intent);
		   	}       			
		});
	}
	
	protected void stopService()
	{
		// Stops calculateService by class, ending the work that sends the activation broadcasts.
		Intent intent = new Intent(this, calculateService.class);
         stopService(intent);
	}
	
	
	@Override
	protected void onPause() 
	{
		unregisterReceiver(messageReceiver);
		
		//save
		Singleton s = Singleton.getInstance();
	    s.saveCache();
	    
	    super.onPause();
	}

	@SuppressWarnings("deprecation")
	public void update_progress(String status, String message)
	{
		// Statuses come from the service. EXCEED and INVALID end the run, DONE reports the key,
		// and VERIFYING_KEY starts the spinner; any other status is ignored.
		if (status.equals("EXCEED") || status.equals("INVALID"))
		{
			// The spinner exists only if a VERIFYING_KEY message came first, hence the null check.
			if (progress_dialog != null) progress_dialog.dismiss();
			
			stopService();
			 
			// 1. Instantiate an AlertDialog.Builder with its constructor
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivateLicense.this);
		  		    
		    // Set title
		    alertDialogBuilder.setTitle("Stopped!");
		  		    
		    // Not cancelable, so the user must press OK, which only closes the dialog and leaves
		    // this screen open.
		    alertDialogBuilder
		 		.setMessage(message)
		 		.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		 		{
		 			public void onClick(DialogInterface dialog,int id) 
		 			{
		 				
		 			}
		 		})
		 		.setCancelable(false);
		  
		  AlertDialog alertDialog = alertDialogBuilder.create();
		  alertDialog.show();
		}
		else if (status.equals("DONE"))
		{
			if (progress_dialog != null) progress_dialog.dismiss();
			
			// 1. Instantiate an AlertDialog.Builder with its constructor
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivateLicense.this);
		  		    
		    // Set title
		    alertDialogBuilder.setTitle("License key");
		  		    
		    alertDialogBuilder
		 		.setMessage(message)
		 		.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		 		{
		 			public void onClick(DialogInterface dialog,int id) 
		 			{
		 				// This is the only place where the activity closes itself, after the user
		 				// acknowledges the key.
		 				ActivateLicense.this.finish();
		 			}
		 		})
		 		.setCancelable(true);
		  
		  AlertDialog alertDialog = alertDialogBuilder.create();
		  alertDialog.show();
		}
		else if (status.equals("VERIFYING_KEY"))
		{
			// A new dialog is made for each VERIFYING_KEY message and kept in the field, so a
			// later DONE, EXCEED or INVALID can dismiss it; touches outside it don't close it.
			progress_dialog = new ProgressDialog(ActivateLicense.this);
            progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress_dialog.setTitle("Verifying license key...");
            progress_dialog.setMessage(message);
            progress_dialog.setCanceledOnTouchOutside(false);
			progress_dialog.show();
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		//load cache
		Singleton s = Singleton.getInstance();
		// The cache is loaded before the receiver is registered, so it is current when the first
		// broadcast arrives.
		s.loadCache(this);
				
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(calculateService.ACTIVATE_LICENSE_MESSAGE);
		this.registerReceiver(messageReceiver, ifilter);
	}

}
