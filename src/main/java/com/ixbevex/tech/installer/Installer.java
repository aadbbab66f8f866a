/*
 * Unpacks bundled content on a worker thread: it extracts an asset from the given archive into the
 * install path, then creates an empty sentinel file to mark success. The result goes back to the
 * UI as a finished or failed Handler message, and every exception is logged and reported as a
 * storage error.
 */
package com.ixbevex.tech.installer;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbevex.mxoffroad.R;
import com.ixbevex.tech.SevenZip;
import com.ixbevex.tech.opengl.ManifestUtils;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.InstallerNotification;

class Installer implements Runnable {
	
	Installer(Intent intent, Handler handler, String archivePath) {
		this.intent = intent;
		this.handler = handler;
		this.archivePath = archivePath;
	}
	
	/**
	 * Settings come from the Intent, so it must carry the sentinel path, the asset path and the
	 * install parameters.
	 */
	@Override
	public void run() {
		// Load all parameters
		sentinelPath = intent.getStringExtra("InstallerActivity_sentinel_path");
		assetPath = intent.getStringExtra("InstallerActivity_asset_path");
		extractPath = ((InstallerNotification)intent.getSerializableExtra("InstallerActivity_params")).installPath;
		
		try {
			ManifestUtils.ensureDirectory(extractPath);
			
			SevenZip.DecompressFromZip(archivePath, assetPath, extractPath, this);
			
			// The sentinel is written only after extraction returns without an exception, so its
			// presence shows a complete install.
			File sentinelFile = new File(sentinelPath);			
			ManifestUtils.closeOutput(new FileOutputStream(sentinelFile));
			
			handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_InstallerFinished));
		} catch (Exception e) {
			Log.e("Installer", Log.getStackTraceString(e));
			handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_InstallerFailed, R.string.installer_activity_error_storage, 0));
		} 
	}

	/**
	 * Reports each extracted entry's name and byte count as a phase-two message. The 1 ms sleep
	 * lets interruption stop the work.
	 */
	private void onExtract(final String name, final int bytesExtracted) 
			throws InterruptedException {
		handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_InstallerPhase2, bytesExtracted, 0, name));
		Thread.sleep(1);
	}
	
	private Intent intent;
	private Handler handler;
	
	private String archivePath;
	private String sentinelPath;
	private String assetPath;
	private String extractPath;
}
