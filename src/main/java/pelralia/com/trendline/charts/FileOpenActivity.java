/*
 * Lists the portfolio files (names ending in .ptf, any case) in the Singleton's public storage
 * folder and lets the user load one, either replacing or merging with the current portfolio. Names
 * on disk may be URL-encoded, so the list shows a decoded name without its extension while a
 * parallel array keeps the real name for opening. A tap asks whether to overwrite, merge or
 * cancel, and openPortfolio hands the chosen file to Singleton.loadPortfolio; on success it sets
 * m_need_to_invalidate and closes. The cache is loaded on resume and saved on pause to keep
 * Singleton state in step with other screens.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLDecoder;

public class FileOpenActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_open);
		
		Singleton s = Singleton.getInstance();
		
		File dir  = new File(s.m_public_storage_dir);                         
		                 
	    // Matching is done on the lowercased name, so "Growth.PTF" is listed as well as
	    // "growth.ptf".
	    FilenameFilter portfolio_filter = new FilenameFilter() 
	    {
	         public boolean accept(File dir, String name) 
	         {
	             String lowercaseName = name.toLowerCase();
	             if (lowercaseName.endsWith(".ptf")) 
	             {
	                 return true;
	             } 
	             else 
	             {
	                 return false;
	             }
	         }
	    };
	    
	    // dir.list gives null when the folder is missing or can't be read; no file is listed then.
	    String[] listed_names = dir.list(portfolio_filter);
	    // Falling back to an empty array lets the loop and the adapter below work with zero
	    // entries instead of null.
	    final String[] raw_file_names = (listed_names != null) ? listed_names : new String[0];

	    //display directory where files are stored
		String tmp_str = getResources().getString(R.string.fileopen_str_msg1);
		
		TextView dir_label = (TextView) findViewById(R.id.directory_location_label);
		// Shows the absolute folder path in quotes after the localized label, so the user can see
		// where the files are read from.
		dir_label.setText("("+ tmp_str + " \n\"" + dir.getAbsolutePath() + "\")");
	     
	     //remove the postfix (.xxxxxxx)
	     final String[] file_names = raw_file_names.clone();
	     for (int j = 0; j < raw_file_names.length; j ++)
	     {
	    	 	// A name with a '%' that starts no escape is shown as it is.
	    	 	String display_name = raw_file_names[j];
	    	 	try {
	    	 		// The one-argument decode turns %XX escapes and '+' into characters, so
	    	 		// "my%20funds.ptf" becomes "my funds.ptf"; a bad escape throws
	    	 		// IllegalArgumentException and the raw name is kept.
	    	 		display_name = URLDecoder.decode(raw_file_names[j]);
	    	 	} catch (IllegalArgumentException e) {
	    	 	}
	    	 	// Every name ends in a literal ".ptf" suffix that decoding cannot change, so
	    	 	// lastIndexOf('.') always finds a dot; "my funds.ptf" displays as "my funds".
	    	 	file_names[j] = display_name.substring(0, display_name.lastIndexOf('.'));
	     }
	     
	     ListView file_list_view = (ListView) findViewById(R.id.fileListView);     
	     ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_list_item_1, file_names);
	     file_list_view.setAdapter(adapter);	        
	     
	     file_list_view.setOnItemClickListener(new OnItemClickListener() 
	     {
	    	 public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) 
	        {
	         //read file portfolio
	    	 final String file_name = raw_file_names[position];
	    	 
	    	 String overwrite_msg1   = getResources().getString(R.string.fileopen_str_overwrite_msg1);
	    	 String overwrite_msg2   = getResources().getString(R.string.fileopen_str_overwrite_msg2);
	    	 String overwrite_button = getResources().getString(R.string.button_str_overwrite);
	    	 String merge_button     = getResources().getString(R.string.button_str_merge);
	    	 String cancel_button    = getResources().getString(R.string.button_str_cancel);
	    	 
	    	 // The dialog can't be dismissed by back or an outside touch, so the user must pick
	    	 // one of three buttons: overwrite loads with merge false, merge loads with merge
	    	 // true, and cancel does nothing.
	    	 AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(FileOpenActivity.this);
			 // set title
			 alertDialogBuilder.setTitle(overwrite_msg1);
			 // set dialog message
			 alertDialogBuilder
				.setMessage(overwrite_msg2)
				.setPositiveButton(overwrite_button,new DialogInterface.OnClickListener() 
				{						
					public void onClick(DialogInterface dialog,int id) 
					{
						 openPortfolio(file_name, false);
					}
				  })
				.setNeutralButton(merge_button,new DialogInterface.OnClickListener() 
				{						
					public void onClick(DialogInterface dialog,int id) 
					{
						 openPortfolio(file_name, true);
					}
				  })
			    .setNegativeButton(cancel_button, new DialogInterface.OnClickListener() 
				{						
				  public void onClick(DialogInterface dialog,int id) 
				  {
				  }
				})
				.setCancelable(false);
			
			 AlertDialog alertDialog = alertDialogBuilder.create();
		     alertDialog.show();	 		 
				
         } 
	    });
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
		            // This ID represents the Home or Up button. In the case of this
		            // activity, the Up button is shown. Use NavUtils to allow users
		            // to navigate up one level in the application structure.
		            NavUtils.navigateUpFromSameTask(this);
		            return true;
		       }
		       return super.onOptionsItemSelected(item);
		}
	
	//Load portfolio from file
	protected void openPortfolio(final String file_name, boolean merge)
	{
		Singleton s = Singleton.getInstance();
    	// The path is rebuilt from the storage folder and the raw name; if the file has gone since
    	// the list was built, isFile fails and the else branch reports it by name.
    	File file  = new File(s.m_public_storage_dir +"/" +file_name);
    	if (file.isFile())
    	{
    			String success_str = getResources().getString(R.string.fileopen_str_success);
    		    String return_str  = getResources().getString(R.string.fileopen_str_return);
    		    String ok_str      = getResources().getString(R.string.button_str_ok);
    	    	    	        	
    	    	// loadPortfolio reads the file into the Singleton, combining it with the current
    	    	// data when merge is true; a false return shows the could-not-open dialog with the
    	    	// storage-check message instead.
    	    	if (s.loadPortfolio(file, this.getApplicationContext(), merge))
    	    	{
    	    		new AlertDialog.Builder(this).
     	    		setIcon(android.R.drawable.ic_dialog_alert).
     	    		setTitle(success_str).
     	    		setMessage(return_str).
     	    		setPositiveButton(ok_str, new DialogInterface.OnClickListener(){
     					public void onClick(DialogInterface dialog, int id) {
     						// The flag is set only when the user dismisses the success dialog,
     						// just before this screen finishes, so other code reading
     						// m_need_to_invalidate sees that the portfolio changed.
     						s.m_need_to_invalidate = true;
     						FileOpenActivity.this.finish();
     					}
     				}).
     	    		show();
    	    	}
    	    	else
    	    	{
    	    		String tmp_str       = getResources().getString(R.string.fileopen_str_could_not_open);
    	    		String sd_str        = getResources().getString(R.string.fileopen_str_check_sd);
    	    		
    	    		AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(FileOpenActivity.this);
    				 
    				 // set title
    				 alertDialogBuilder.setTitle(tmp_str);
    				 
    				 // set dialog message
    				 alertDialogBuilder
    					.setMessage(sd_str)
    					.setPositiveButton(ok_str,new DialogInterface.OnClickListener() {						
    						public void onClick(DialogInterface dialog,int id) {
    						}
    					  })
    					.setCancelable(true);
    				
    				 AlertDialog alertDialog = alertDialogBuilder.create();
    			     alertDialog.show();	    	    		
    	    	}
    	}
    	else
    	{
    		String error_str   = getResources().getString(R.string.fileopen_str_error);
    		String tmp_str     = getResources().getString(R.string.fileopen_str_could_not_open);
    		String ok_str      = getResources().getString(R.string.button_str_ok);
    		
    		AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(FileOpenActivity.this);
    		
    		// set title
    		alertDialogBuilder.setTitle(error_str);
    		
    		// set dialog message
    		alertDialogBuilder
    			.setMessage(tmp_str + " \"" + file_name + "\"")
    			.setPositiveButton(ok_str,new DialogInterface.OnClickListener() {						
    				public void onClick(DialogInterface dialog,int id) {
    				}
    			  })
    			.setCancelable(true);
    		
    		AlertDialog alertDialog = alertDialogBuilder.create();
    	    alertDialog.show();     	
    	}            		
	}
	
	@Override
    protected void onResume() 
    { 
		super.onResume();
		
		//load cache
		Singleton s = Singleton.getInstance();
		// loadCache runs on every resume, so changes that another screen saved to the cache are in
		// the Singleton before any file is opened.
		s.loadCache(this);
	}
    
	@Override
    protected void onPause() 
    { 
		//save cache
		Singleton s = Singleton.getInstance();
		// Saving before super.onPause keeps the Singleton cache on disk whenever this screen
		// leaves the foreground.
		s.saveCache();
		super.onPause();
	}  
}
