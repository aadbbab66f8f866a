package com.ixbevex.tech.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevex.mxoffroad.R;
import com.ixbevex.tech.opengl.ManifestUtils;

import java.io.File;

import unnamed.FileSet;
import unnamed.InstallerNotification;

/**
 * Shows progress for a download or install worker thread. The worker reports back only through
 * handler messages, and once installation finishes the wrapped intent is started.
 */
public class InstallerActivity extends Activity 
{
	/**
	 * Set before the worker is interrupted and cleared before each new worker starts. Shutdown is
	 * cooperative, so the worker has to poll this flag.
	 */
	static boolean workerInterrupted;

	static boolean useAlternateUrls = false;
	
	TextView statusView;
	
	ProgressBar progressBar;
	
	Intent intent;
		
	AlertDialog dialog = null;
	
	/**
	 * 0 shows the startup prompt, 1 installs, 2 downloads. It stays -1 until onCreate runs, and
	 * dispatchMode finishes the activity for any other value.
	 */
	int mode = -1;
	
	/**
	 * Cleared only by the Quit buttons. onDestroy then ends the whole process.
	 */
	boolean keepAlive = true;
	
	// Worker thread
	Thread worker;
		
	/** Handles events from worker threads
	 */
	private final Handler handler = new Handler() 
	{
		// The handler is created with the activity on the main thread, so these cases run on the
		// UI thread and may touch views directly.
		@Override public final void handleMessage (Message msg) 
        {
			switch (msg.what) 
			{			
        	// The installer has sent an error message
        	case Msg_InstallerFailed: 
        	{
        		// Get the error message
        		final int stringId = msg.arg1;
        		// The storage error string takes one format argument, filled here with the size
        		// text. Other string ids are shown unformatted.
        		final String errorText = 
        			stringId == R.string.installer_activity_error_storage ?
            			String.format(getString(stringId), "370 MB") : 
            				getString(stringId);
        		
        		// Stop the worker thread
        		stopWorker();
        		
        		// Only one dialog is kept. A failure that arrives while one is pending keeps the
        		// first message.
        		if(dialog == null)
        		{
	        		dialog = new AlertDialog.Builder(InstallerActivity.this).create();
	        		dialog.setCancelable(false);
	        		dialog.setTitle(R.string.installer_activity_install_failed);
	        		dialog.setMessage(errorText);
	        		dialog.setButton(getString(R.string.download_activity_retry), new DialogInterface.OnClickListener() 
	        		{
	        			public final void onClick (DialogInterface d, int w) 
	        			{
	        				// The field is cleared before restarting, so a later failure can build
	        				// a new dialog and onResume dispatches the mode instead of re-showing
	        				// this one.
	        				dialog = null;
	        				startInstall();
	        			}
	        		});
	        		dialog.setButton2(getString(R.string.download_activity_quit), new DialogInterface.OnClickListener() 
	        		{
	        			public final void onClick (DialogInterface d, int w) 
	        			{
	            			dialog = null;
	            			// With keepAlive false, onDestroy calls System.exit.
	            			keepAlive = false;
	            			finish();
	            		}
	            	});
	        		// show throws BadTokenException when the window is gone. The dialog stays in
	        		// the field, so onResume shows it again.
	        		try 
            		{
	        			dialog.show();
            		}
            		catch(WindowManager.BadTokenException e)
            		{
            			// The activity has become invisible (minimized)
            			//
            			// Ignore
            		}
        		}
        		
				break;
			}

			// We have moved to the installation phase
			case Msg_InstallerPhase2: 
			{
				// Set the new phase information
				String status = (String) msg.obj;
				// arg1 is the new maximum when status is null, and the current progress otherwise.
				// Only the null check on status matters; its text is never shown.
				int maxLevel = msg.arg1;
				
				// Reset the progress bar and status text
				if (status == null) 
				{
					statusView.setText("");
	                progressBar.setIndeterminate(false);
	                progressBar.setMax(maxLevel);
	                progressBar.setProgress(0);
				}
				// Indicate the phase and the new status
				else 
				{
					// The localized title replaces the worker's text, marking the second of the
					// two phases.
					status = getString(R.string.installer_activity_title) + " (2 of 2)";
					statusView.setText(status);

					// Set the current progress level
					progressBar.setProgress(maxLevel);
				}

				break;
			}

			// The installation ran successfully
			case Msg_InstallerFinished: 
			{
				// Stop the worker thread
				worker = null;

				// Start the next activity specified in the passed-in intent
				Intent next = (Intent) getIntent().getParcelableExtra("PreconditionActivityHelper_wrappedIntent");
				// This is the caller's own intent, stored by ensureInstalled.
				startActivity(next);

				// Shut this activity down
				finish();

				break;
			}

			// We have new progress information
			case Msg_DownloadUpdateProgress: 
			{
				statusView.setText(R.string.download_activity_title);

				if(progressBar.isIndeterminate())
				{
					progressBar.setIndeterminate(false);
				}
				
				// arg1 is absolute progress against the maximum of 10000 set in startDownload.
				progressBar.setProgress(msg.arg1);

				break;
			}

			// The download worker thread has started a new phase
			case Msg_DownloadWorkerThreadEvent: 
			{
				// Set the new phase information
				String status = (String) msg.obj;
				int maxLevel = msg.arg1;

				// Reset the progress bar
				if (status == null) 
				{
					statusView.setText("");
					// The total is kept in the tag so later events can be scaled. An event with a
					// status must come after one of these, because the tag is unboxed below.
					progressBar.setTag(Integer.valueOf(maxLevel));
					progressBar.setIndeterminate(true);
					progressBar.setProgress(0);
				}
				// Set new status text
				else 
				{
					if(progressBar.isIndeterminate())
					{
						progressBar.setIndeterminate(false);
					}

					// NOTE:
					//
					// ProgressBar works in ranges from 0 to 10,000
					//

					// Compute the new level and set it on the progress bar
					int newLevel = (maxLevel*kProgressBarMax)/Math.max(1, (Integer) progressBar.getTag());
					// Scales progress to 0..10000, e.g. 250 of 1000 gives 250*10000/1000 = 2500.
					// Math.max avoids dividing by a zero total. The int product overflows once
					// arg1 exceeds 214748.
					progressBar.setProgress(newLevel);
					status = getString(R.string.installer_activity_title) + " (1 of 2)";
					statusView.setText(status);
				}

				break;
			}

			// Installer failed to download the required files
			case Msg_DownloadFailed: 
			{
				// Grab the status text
				final String statusText = getString(msg.arg1, "370 MB");
				
        		// Stop the worker thread
        		stopWorker();
        		
        		if(dialog == null)
        		{
	        		// Present the user with a dialog explaining the problem
	        		dialog = new AlertDialog.Builder(InstallerActivity.this).create();
	        		dialog.setCancelable(false);
	        		dialog.setTitle(R.string.download_activity_download_stopped);
	        		dialog.setMessage(statusText);
	        		dialog.setButton(getString(R.string.download_activity_retry), new DialogInterface.OnClickListener() 
	        		{
	        			public final void onClick (DialogInterface d, int w) 
	        			{
	        				dialog = null;
	        				startDownload();
	        			}
	        		});
	        		dialog.setButton2(getString(R.string.download_activity_quit), new DialogInterface.OnClickListener() 
	        		{
	        			public final void onClick (DialogInterface d, int w) 
	        			{
	            			dialog = null;
	            			keepAlive = false;
	            			finish();
	            		}
	            	});
	        		try 
            		{
	        			dialog.show();
            		}
            		catch(WindowManager.BadTokenException e)
            		{
            			// The activity has become invisible (minimized)
            			//
            			// Ignore
            		}
        		}
				
				break;
			}

			// The download has finished, move on to the installation
			case Msg_DownloadFinished: 
			{
				// Set the mode to indicate that the installation should happen
				mode = The_Installer_Mode;
				
				// Invalidate the worker thread
				worker = null;
				
				// Dispatch to the current mode (install)
				dispatchMode();

				break;
			}

			// Unknown message type
			default: 
			{
				// This throws on the UI thread, so an unknown code ends the app.
				throw new IllegalArgumentException("Unknown message code "+msg.what);
			}
			}
        }
    };
    
	@Override 
	public void onCreate (Bundle state) 
	{
		super.onCreate(state);
		
		{
			// Set up full screen mode
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window w = getWindow();
			w.setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Set the screen to stay on
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Grab the intent
		intent = getIntent();
		
		// Grab the Installer parameters from the intent
		final InstallerNotification params = (InstallerNotification) intent.getSerializableExtra("InstallerActivity_params");

		// The layout and view ids come from the caller's InstallerNotification, so any layout with
		// a progress bar and a text view can be used.
		setContentView(params.layoutId);

		// Grab views out of the content view
		progressBar = (ProgressBar) findViewById(params.progressBarId);
		statusView = (TextView) findViewById(params.statusId);
		
		// Initial "mode" is the startup mode
		mode = The_Startup_Mode;
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
	}
	
	@Override 
	protected void onSaveInstanceState (Bundle state) 
	{
		super.onSaveInstanceState(state);
	}
	
	/** Stops the worker thread - if there is one
	 */
	final void stopWorker()
	{
		// If we have a worker thread
		if (worker != null) 
		{
			// Stop the worker thread
			// 
			// Note: This is cooperative, the worker thread needs to periodically check the interrupted flag
			//
			workerInterrupted = true;
			// interrupt wakes a worker blocked in a wait, and join then blocks the UI thread until
			// it exits. An InterruptedException during join is ignored and the reference is
			// dropped anyway.
			worker.interrupt();
			try 
			{
				// Wait for it to pick up the kill signal and die
				worker.join();
			}
			catch (InterruptedException e) 
			{
			}
			worker = null;
		}		
	}
	
	/**
	 * Called from onResume whenever no dialog is pending. Because onPause stops the worker, each
	 * resume starts a new worker for the current mode.
	 */
	final void dispatchMode ()
	{
		// Depending on the mode
		switch (mode) 
		{
		// Starting-up mode, present a modal with information on the magnitude of the install
		case The_Startup_Mode: 
		{
			dialog = new AlertDialog.Builder(InstallerActivity.this).create();
			dialog.setCancelable(false);
			
			// Set the dialog title
			dialog.setTitle(intent.getStringExtra("2XL MX Offroad"));

			// Stringify the explanation text
			String initialPrompt = String.format(getString(R.string.installer_activity_initial_prompt), kGameSizeMB);
			dialog.setMessage(initialPrompt);
			
			// Present 'OK' button
			dialog.setButton(getString(R.string.installer_ok), new DialogInterface.OnClickListener() 
    		{
    			public final void onClick (DialogInterface d, int w) 
    			{
    				// The real mode comes from the intent. A missing extra gives -1, which falls
    				// to the default branch and finishes.
    				dialog = null;
    				
    				// Switch to the user-specified startup mode
    				mode = intent.getIntExtra("InstallerActivity_mode", -1);
    				
    				// And dispatch from this recently set mode
    				dispatchMode();
    			}
    		});
			try 
    		{
    			dialog.show();
    		}
    		catch(WindowManager.BadTokenException e)
    		{
    			// Ignore
    		}
			
			break;
		}
		case The_Installer_Mode:
		{
			// Start the installation
			startInstall();
			
			break;
		}
		case The_Downloader_Mode:
		{
			// Start the download
			startDownload();

			break;
		}
		// Any mode other than 0, 1 or 2 ends the activity without starting a worker.
		default: 
		{
			// Should never get here...
			//
			// Quit immediately
			finish();
			break;
		}
		} // switch (mode)
	}
	
	@Override 
	protected void onPause () 
	{
		// A running worker is stopped on every pause and restarted from the beginning on resume.
		super.onPause();

		// Stop the Worker thread whenever we are paused
		stopWorker();
	}
	
	@Override 
	protected void onResume () 
	{
		super.onResume();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// While a dialog is pending, it is shown again instead of dispatching, so no worker runs
		// until the user answers.
		if(dialog == null)
		{
			// Dispatch to the initial mode
			dispatchMode();
		}
		else
		{
			// Re-show the dialog
			dialog.dismiss();
			dialog.show();
		}
	}
	
	@Override 
	protected void onStop () 
	{
		super.onStop();
	}
	
	@Override 
	protected void onDestroy () 
	{
		super.onDestroy();

		// The worker is stopped before a Quit choice exits the process.
		stopWorker();
		
		if(!keepAlive)
		{
			System.exit(0);
		}
	}
	
	/**
	 * Back is ignored, so the user can leave only through a Quit button.
	 */
	@Override
	public void onBackPressed ()
	{
		// NO ACTION ON BACK BUTTON
	}
	
	final void startInstall ()
	{
		// Only one worker runs at a time, and calls while one is alive are ignored. The
		// DownloadFinished handler clears worker without a join, so this call can then start the
		// installer.
		if(worker == null)
		{
			statusView.setText("");
			progressBar.setIndeterminate(true);
			workerInterrupted = false;

			// Create and start the installer worker thread
			worker = new Thread(new Installer(getIntent(), handler, getPackageResourcePath()), "Installer");
			// Runs below normal priority, beneath the UI thread.
			worker.setPriority(Thread.NORM_PRIORITY - 1);
			worker.start();
		}		
	}

	final void startDownload ()
	{
		if(worker == null)
		{
			statusView.setText("");
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
			progressBar.setIndeterminate(true);
			// This maximum matches the 0..10000 scaling in the worker-event handler.
			progressBar.setMax(kProgressBarMax);		
			workerInterrupted = false;

			// Create and start the downloader worker thread
			worker = new Thread(new Downloader(getIntent(), handler), "Downloader");
			worker.setPriority(Thread.NORM_PRIORITY - 1);
			worker.start();
		}		
	}
		
	/** Performs the checks necessary to ensure that the installation data is ready
     * <p>
     * If the manifest is missing or has another version then this method starts
     * the InstallerActivity in download mode
     * <p>
     * If the sentinel file is missing then this method starts the InstallerActivity
     * in install mode
     * <p>
     * If the data is installed and up to date then this method keeps our current
     * activity running
     *
     * @param activity the activity whose intent is started once everything is ready
     * @param params the installer parameters
     * @param gameCacheUrl the URL to download the manifest from
     * @param gameVersion the expected manifest version
     * @param gameCacheRoot the cache path passed to the installer activity
     * @param userAgent the user-agent passed to the installer activity
     * @param apkPath the asset path passed to the installer activity
     * 
     * @return true if everything is installed, false otherwise
     */
    public static boolean ensureInstalled (
    		Activity activity, 
    		InstallerNotification params,
    		String gameCacheUrl, 
    		String gameVersion, 
    		String gameCacheRoot,
    		String userAgent,
    		String apkPath)
    {
    	boolean ok = true;

    	// See if the manifest has arrived
    	File manifestCacheDir = new File(params.installPath);
    	// Both checks look in the directory named by params.installPath.
    	boolean manifestVersionMatches = false;
    	if(manifestCacheDir.exists())
    	{
    		// Verify the manifest
    		FileSet m = ManifestUtils.loadManifest(manifestCacheDir, ".manifest");
    		// loadManifest returns null for a missing, empty or unparseable file, which counts as
    		// a version mismatch.
    		if(m != null && m.version.equals(gameVersion))
    		{
    			manifestVersionMatches = true;
    		}
    	}

    	// Check for the existence of the sentinel file
    	File sentinels = new File(params.installPath, ".sentinel");
    	final String kPathSentinel = sentinels.getAbsolutePath();
    	boolean foundSentinels = sentinels.exists();

    	// If things are not ready then start the installer activity
        if(!manifestVersionMatches || !foundSentinels)
        {
            Intent i = new Intent();

    		i.setClass(activity, InstallerActivity.class);

            // Store the wrapped intent
            i.putExtra("PreconditionActivityHelper_wrappedIntent", activity.getIntent());
            
            // Store the default parameters
            i.putExtra("InstallerActivity_params", params);

            // Now add manifest download params
            i.putExtra("InstallerActivity_manifest_url", gameCacheUrl);
            i.putExtra("InstallerActivity_manifest_version", gameVersion);
            i.putExtra("InstallerActivity_cache_path", gameCacheRoot);
            i.putExtra("InstallerActivity_user_agent", userAgent);

            i.putExtra("InstallerActivity_sentinel_path", kPathSentinel);
            i.putExtra("InstallerActivity_asset_path", apkPath);

            // Download takes precedence over install. Msg_DownloadFinished later switches to
            // install mode in the same activity.
            if(!manifestVersionMatches)
            {
                i.putExtra("InstallerActivity_mode", The_Downloader_Mode);
            }
            else
            {
                i.putExtra("InstallerActivity_mode", The_Installer_Mode);
            }
            activity.startActivity(i);
            // The caller is finished here and is started again from the wrapped intent after
            // installation.
            activity.finish();

            ok = false;
        }
        return ok;
    }

	// C O N S T A N T S ///////////////////////////////////////////////////////

	private static final int The_Startup_Mode 	= 0;
	/**
	 * These values are also passed through the InstallerActivity_mode extra.
	 */
	private static final int The_Installer_Mode = 1;
	private static final int The_Downloader_Mode = 2;

	// Worker thread message codes
	static final int Msg_InstallerFinished			= 0;
	/**
	 * Installer codes 0 to 2 and downloader codes 300 to 303 share one handler, so every value
	 * must be distinct.
	 */
	static final int Msg_InstallerFailed			= 1;
	static final int Msg_InstallerPhase2			= 2;
	static final int Msg_DownloadFinished			= 300;
	static final int Msg_DownloadFailed				= 301;
	static final int Msg_DownloadUpdateProgress		= 302;
	static final int Msg_DownloadWorkerThreadEvent	= 303;

	static final int kProgressBarMax	= 10000;

	private static final int kGameSizeMB 		= 370;
}
