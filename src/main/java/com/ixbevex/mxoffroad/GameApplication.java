/*
 * Holds process-wide game state in static fields. On creation it reads the locale, device id,
 * stored hardware speed and storage paths, runs one-time service and billing setup, checks the
 * license and hands paths, id and language to native init. Activities then call checkRequirements,
 * which finishes them and opens AbortDialog when the ABI, storage, paths or license fail. Music
 * requests go through MusicOperation, which posts them to the current mxoffroad activity's
 * handler, and the shared MediaPlayer reports completion and preparation back through this class's
 * listener methods.
 */
package com.ixbevex.mxoffroad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;

import com.ixbevex.tech.AndroidUtils;

import java.io.File;
import java.util.Locale;

import unnamed.AppContextHolder;
import unnamed.DeviceId;
import unnamed.SdkLauncher;

/*
 * This class is instantiated at game start
 */
public class GameApplication extends Application implements MediaPlayer.OnCompletionListener,
                                                            MediaPlayer.OnPreparedListener{
	
	/**
	 * Set by setCurrentActivity. MusicOperation drops requests while this is null or not an
	 * mxoffroad.
	 */
	private static Activity currentActivity = null;

	private static String deviceId = null;
	private static String resourcePath = null;
	private static String filesPath = null;
	private static String cachePath = null;
	private static String externalFilesPath = null;
	
	/**
	 * Set in the constructor so that static methods such as checkRequirements can reach string
	 * resources.
	 */
	private static Application instance = null;
	private static boolean initialized = false;
	private static boolean storageReadable = false;
	private static boolean storageWritable = false;
	private static boolean licenseValid = false;
	private static String language = "en";
	
	private static int hardwareSpeed = 0;
	/**
	 * Tells whether a saved preference existed. SetHardwareSpeed uses it to force the first write
	 * even when the value does not change.
	 */
	private static boolean hardwareSpeedSet = false;
	public static int billingState = 1;
	
	private static MediaPlayer mediaPlayer = new MediaPlayer();
	
	/**
	 * True from onPrepared until the next completion. Action 1 restarts playback only while it is
	 * true.
	 */
	private static boolean musicPrepared = false;
	private static AudioManager audioManager = null;
	/**
	 * Whether other audio was playing at the last check. While it is true, action 4 loads no
	 * track. updateMusicActive refreshes it.
	 */
	private static boolean musicActive = false;
	
	public GameApplication() {
		instance = this;
	}
	
	@Override
    public void onCreate()
    {
		super.onCreate();
    	
		language = Locale.getDefault().getLanguage();
		
    	AndroidUtils.initialize(this);

    	audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		musicActive = audioManager.isMusicActive();
		
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		try
		{
			// reset puts the player in its idle state, so a later setDataSource call is legal.
			// Exceptions are ignored.
			mediaPlayer.reset();
		}
		catch(Exception e)
		{
		}

		//get device id
		new DeviceId(this);
		deviceId = DeviceId.getUuid().toString();
		
		//get hardware speed setting
		hardwareSpeed = AndroidUtils.getPreferences().getInt("game_hw_speed", -1);
		// -1 means no value was saved. The speed falls back to 0 and hardwareSpeedSet stays false,
		// so the next SetHardwareSpeed call writes the preference even when it passes 0.
		if(hardwareSpeed == -1)
		{
			hardwareSpeedSet = false;
			hardwareSpeed = 0;
		}
		else
		{
			hardwareSpeedSet = true;
		}
		
		//get files/cache paths and generate path names
		resourcePath = getPackageResourcePath();
		File baseDir = getFilesDir();
		if(baseDir != null)
		{
			filesPath = baseDir.getAbsolutePath();
		}
		baseDir = getExternalFilesDir(null);
		File cacheDir = getExternalCacheDir();
		// Both external paths are set together, and only when both directories are available.
		// Otherwise they stay null and checkRequirements aborts.
		if(baseDir != null && cacheDir != null)
		{
			cachePath = cacheDir.getAbsolutePath();
			externalFilesPath = baseDir.getAbsolutePath();
		}
		
		//initialize third-party services and in-app billing once
		if(!initialized)
		{				
			OpenFeintWrapper.initialize(instance);
			SdkLauncher.launch(instance, deviceId);
			AppContextHolder.context = instance;		
			InAppBillingWrapper.init(instance);
			initialized = true;
		}
		
		//check license
		licenseValid = AndroidUtils.loadKeyStore("M4BjzSzls6PGZ7oCrmKc");
		
		//start native part
		NDKwrapper.NativeAPPinit(resourcePath, filesPath, cachePath, externalFilesPath, deviceId, language);
    }
	
    /**
     * Returns true only when every check passes. The checks run in this order: ABI, storage,
     * paths, license. Each failure finishes the activity and starts AbortDialog before returning
     * false. For example, storage mounted read-only makes storageReadable true and storageWritable
     * false, which triggers the storage abort dialog.
     */
    public static boolean checkRequirements(Activity activity)
    {
    	//first, check for unsupported ABIs
    	String localABI = Build.CPU_ABI;
    	// The resource is a comma-separated list compared exactly with Build.CPU_ABI. For example,
    	// "x86,mips" with CPU_ABI "x86" aborts.
    	String[] unsupportedABIs = instance.getString(R.string.unsupported_abis).split(",");
    	for(String checkedABI : unsupportedABIs)
    	{
    		if(checkedABI.equals(localABI))
    		{
    			abortWithDialog(activity, R.string.abort_platform_title, R.string.abort_platform_message);
    			return false;
    		}
    	}
    	
    	//next, query for external storage
    	String state = Environment.getExternalStorageState();  
    	
    	if(Environment.MEDIA_MOUNTED.equals(state))
    	{  
    		storageReadable = storageWritable = true;  
    	}
    	else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    	{    
    		storageReadable = true;   
    		storageWritable = false;  
    	}
    	else
    	{    
    		storageReadable = storageWritable = false;
    	}    
    	if(!storageReadable || !storageWritable)
    	{		
    		abortWithDialog(activity, R.string.abort_storage_title, R.string.abort_storage_message);
    		return false;
    	}
    	
    	// Paths and license failures use AbortDialog's default texts.
    	if(filesPath == null || cachePath == null || externalFilesPath == null)
    	{
    		abortWithoutDialog(activity);
    		return false;
    	}
    	
    	if(!licenseValid)
    	{
    		abortWithoutDialog(activity);
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Finishes the activity first, then passes the resource ids as int extras, which AbortDialog
     * reads with getIntExtra.
     */
    private static void abortWithDialog(Activity activity, int title, int message)
    {
    	activity.finish();
    	
    	final Intent intent = new Intent(activity, AbortDialog.class);
    	intent.putExtra(AbortDialog.titleExtraKey, title);
    	intent.putExtra(AbortDialog.messageExtraKey, message);
		activity.startActivity(intent);
    }
    
    //finishes the game and shows the abort dialog with its default texts
    private static void abortWithoutDialog(Activity activity)
    {
    	activity.finish();
    	
    	final Intent intent = new Intent(activity, AbortDialog.class);
 		activity.startActivity(intent);
    }
    
    /**
     * Also routes the hardware volume keys of that activity to the music stream. Passing null
     * clears the current activity.
     */
    public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		if(currentActivity != null)
		{
			currentActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}
	
    public static Activity getCurrentActivity() {
		return currentActivity;
	}

    public static int GetHardwareSpeed()
    {
    	return hardwareSpeed;
    }
    
    /**
     * Negative speeds clamp to 0. The preference is written only when the value changes or none
     * was stored yet. For example, stored 2 and a call with 2 writes nothing, while a call with -5
     * stores 0.
     */
    public static void SetHardwareSpeed(int speed)
    {
    	if(speed < 0)
    	{
    		speed = 0;
    	}
    	
    	int oldHardwareSpeed = hardwareSpeed;
    	hardwareSpeed = speed;
    	if(oldHardwareSpeed != hardwareSpeed || !hardwareSpeedSet)
    	{
    		AndroidUtils.applyEditor(
    				AndroidUtils.getPreferences().edit().putInt("game_hw_speed", hardwareSpeed));
			hardwareSpeedSet = true;
    	}
    }
    
    public static String getDeviceUuid(){
    	return deviceId;
    }
    
    public static String getCachePath()
    {
    	return cachePath;
    }
    
    public static String getExternalFilesPath()
    {
    	return externalFilesPath;
    }
	
	/**
	 * Resets the player, tells the native side, and clears musicPrepared so action 1 cannot
	 * restart until a new track is prepared.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		player.reset();
		NDKwrapper.NativeAPPmusicfinished();
		musicPrepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		mediaPlayer.start();
		musicPrepared = true;
		
	}
    
	/**
	 * Action codes are 0 stop, 1 resume, 2 pause, 3 set the same volume on both channels, and 4
	 * load name and prepare it asynchronously. Other codes do nothing, and exceptions are
	 * swallowed. volume is used only by 3 and name only by 4.
	 */
	static void runMusicOperation( final int action, final float volume, final String name)
	{
		try
		{
		if(action == 0)
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
		}
		else if(action == 1)
		{
			if(!mediaPlayer.isPlaying() && musicPrepared)
			{
				mediaPlayer.start();
			}
		}
		else if(action == 2)
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
			}
		}
		else if(action == 3)
		{
			mediaPlayer.setVolume(volume, volume);
		}
		else if(action == 4)
		{
			if(!musicActive)
			{
				mediaPlayer.reset();
				mediaPlayer.setDataSource(name);
				mediaPlayer.prepareAsync();
			}
		}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Runs the operation on the current activity's handler instead of the caller's thread.
	 */
	public static void MusicOperation(final int action, final float volume, final String name)
	{
		if(currentActivity != null && currentActivity instanceof mxoffroad)
		{
			((mxoffroad)currentActivity).postToHandler(new Runnable()
			{
				public void run()
				{
					runMusicOperation(action, volume, name);
				}
			});
		}
	}
	
	/**
	 * Calls audioManager, which onCreate sets.
	 */
	public static void updateMusicActive()
	{
		musicActive = audioManager.isMusicActive();
	}
}
