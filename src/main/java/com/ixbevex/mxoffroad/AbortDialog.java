/*
 * Shows a non-cancelable alert and ends the whole process when it closes. The title and message
 * come from int extras holding string resource ids, and fall back to the default abort texts when
 * those extras are missing.
 */
package com.ixbevex.mxoffroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class AbortDialog extends Activity
{
	public static String titleExtraKey = "AbortDialog_title";
	public static String messageExtraKey = "AbortDialog_message";
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // The back key and taps outside cannot close the dialog, so the OK button, which calls
        // finish, is the only way out.
        builder.setCancelable(false);
        builder.setTitle(getString(intent.getIntExtra(titleExtraKey, R.string.abort_default_title)));
        builder.setMessage(getString(intent.getIntExtra(messageExtraKey, R.string.abort_default_message)));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				finish();
            }
        });
        
        builder.show();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// System.exit(0) ends the whole process, and with it every static field, once this dialog
    	// activity is destroyed.
    	System.exit(0);
    }  
}
