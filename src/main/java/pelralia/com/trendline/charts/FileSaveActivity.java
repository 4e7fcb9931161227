/*
 * Lets the user type a portfolio name and writes the Singleton's current portfolio to that name
 * plus ".ptf" in the public storage folder. The save button checks the name, asks before replacing
 * an existing file, and calls savePortfolio, which delegates to Singleton.savePortfolio and closes
 * the screen once the success dialog is acknowledged. The typed name lives in
 * Singleton.m_curr_portfolio. onPause copies it there before the cache is saved, and onResume
 * restores it after the cache is loaded, so the field survives leaving the screen.
 */
package pelralia.com.trendline.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class FileSaveActivity extends Activity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_save);
		
		Singleton s = Singleton.getInstance();
		String tmp_str = getResources().getString(R.string.fileopen_str_msg1);
		
		//display directory where files are stored
		TextView dir_label = (TextView) findViewById(R.id.directory_location_label);
		// The label shows the stored folder string as it is, without resolving it to an absolute
		// path.
		dir_label.setText("(" + tmp_str + " \n\"" + s.m_public_storage_dir + "\")");
		
		//handle the save button
		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new OnClickListener() 
		{
				public void onClick(View view) 
				{
					
				  EditText editBox = (EditText) findViewById(R.id.portfolio_name_field);
				  // Only an empty name is rejected below; whitespace is not trimmed, so a name of
				  // one space saves as " .ptf".
				  String portfolio_name = editBox.getText().toString();
					
				//validate
				if (portfolio_name.length() > 0 )
				{
					//write file
				     s.m_curr_portfolio = portfolio_name;
				     // The typed name becomes the current portfolio before any confirmation, so it
				     // is kept even if the user then cancels the overwrite; it goes into the path
				     // without any encoding.
				     File file  = new File(s.m_public_storage_dir +"/" +portfolio_name + ".ptf");
				     // An existing file brings up a non-cancelable overwrite prompt; only its
				     // overwrite button calls savePortfolio, and cancel leaves the file untouched.
				     if (file.isFile())
				     {
				    	 	 String tmp_str    = getResources().getString(R.string.filesave_str_duplicate_error);
				    	 	 String tmp_str2   = getResources().getString(R.string.filesave_str_duplicate_error_msg);
				    	 	 String overwrite_button   = getResources().getString(R.string.button_str_overwrite);
				    	 	 String cancel_button = getResources().getString(R.string.button_str_cancel);
				    	 	 
				    	 	 AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(FileSaveActivity.this);
				    	 	 // set title
				    	 	 alertDialogBuilder.setTitle(tmp_str);
				    	 	 // set dialog message
				    	 	 alertDialogBuilder
				    	 		.setMessage(tmp_str2)
				    	 		.setPositiveButton(overwrite_button,new DialogInterface.OnClickListener() 
				    	 		{						
				    	 		  public void onClick(DialogInterface dialog,int id) 
				    	 		  {
				    	 			 savePortfolio(file);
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
				     else
				     {
				    	 // A new name is written at once, without a prompt.
				    	 savePortfolio(file);
				     }
					
				}
				else
				{
					//show message box
					String error_str   = getResources().getString(R.string.fileopen_str_error);
					String tmp_str     = getResources().getString(R.string.filesave_str_invalid_name);
					String ok_str      = getResources().getString(R.string.button_str_ok);
					
					AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(FileSaveActivity.this);
					// set title
					alertDialogBuilder.setTitle(error_str);

					// set dialog message
					alertDialogBuilder
						.setMessage(tmp_str)
						.setPositiveButton(ok_str,new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog,int id) {
							}
						  })
						.setCancelable(true);
					
					AlertDialog alertDialog = alertDialogBuilder.create();
				    alertDialog.show(); 
					
				}
					
			}
		});
		
		//handle the cancel button
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			 public void onClick(View view) {
				FileSaveActivity.this.finish();
			 }
		});
	}
	
	//Do the real save
	protected void savePortfolio(File file)
	{
	   Singleton s = Singleton.getInstance();
	   
	   String ok_str   = getResources().getString(R.string.button_str_ok);
	   
	   // Singleton.savePortfolio writes the data and reports success as a boolean; only success
	   // closes the activity, from the OK button of the dialog that shows the full path.
	   if ( s.savePortfolio(file, this.getApplicationContext()) )
	   {
		   	 	String tmp_str     = getResources().getString(R.string.filesave_str_save_file);
	    		String success_str = getResources().getString(R.string.fileopen_str_success);
	    		
	    		new AlertDialog.Builder(FileSaveActivity.this).
			    		setIcon(android.R.drawable.ic_dialog_alert).
			    		setTitle(success_str).
			    		setMessage(tmp_str + " \"" + file.getAbsolutePath() + "\"").
			    		setPositiveButton(ok_str, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								FileSaveActivity.this.finish();
							}
				    		
			    		}).
			    		show();	   
	   }
	   else 
	   {
		   String tmp_str     = getResources().getString(R.string.filesave_str_could_not_save);
		   String stopped_str = getResources().getString(R.string.general_str_stopped);
		   // On failure the OK button has no listener, so it just closes the dialog and the user
		   // stays on this screen to try another name.
		   new AlertDialog.Builder(this).
			    setIcon(android.R.drawable.ic_dialog_alert).
			    setTitle(stopped_str).
			    setMessage(tmp_str).
			    setPositiveButton(ok_str, null).
			     show();		    
	   }
	}
	
	protected void saveFieldValues()
	{
		Singleton s = Singleton.getInstance();
		//save portfolio name
		EditText editBox = (EditText) findViewById(R.id.portfolio_name_field);
		// The null check lets this run even when the field isn't in the current layout; the raw
		// text, empty or not, becomes m_curr_portfolio.
		if (editBox != null) s.m_curr_portfolio = editBox.getText().toString();
	}
	
	protected void loadFieldValues()
	{
		Singleton s = Singleton.getInstance();
		EditText editBox = (EditText) findViewById(R.id.portfolio_name_field);
		// Shows whatever name the cache held, so a name typed before leaving the screen reappears.
		editBox.setText(s.m_curr_portfolio);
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
	
	@Override
    protected void onResume() 
    {
		super.onResume();
		
		// Order matters: the cache is loaded first, so loadFieldValues reads the restored
		// m_curr_portfolio.
		Singleton s = Singleton.getInstance();
		//load cache
		s.loadCache(this);
		
		//load field value
		loadFieldValues();
	}

	@Override
    protected void onPause() 
    {
		// The field is copied into the Singleton before saveCache, so the typed name is part of
		// what gets written.
		saveFieldValues();
		
		//save cache
		Singleton s = Singleton.getInstance();
		s.saveCache();
		
		super.onPause();
	}
}
