/*
 * Runs on a worker thread to download game content described by a remote manifest, then reports to
 * the UI through Handler messages. run reads its settings from the Intent, then loads or fetches
 * the manifest and checks its version, downloads every part, and finally commits the manifest.
 * Direct file entries are written to the install directory. Archives go to the cache directory and
 * are decompressed into the install path. Downloads resume from the length of files already on
 * disk, and fall back to the alternate URLs when the primary source is too slow. Progress state
 * such as totalSize, bytesDownloaded and lastProgress is shared across all parts of one run.
 */
package com.ixbevex.tech.installer;

import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;

import com.ixbevex.mxoffroad.R;
import com.ixbevex.tech.AndroidUtils;
import com.ixbevex.tech.SevenZip;
import com.ixbevex.tech.opengl.ManifestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

import unnamed.MessageException;
import unnamed.InstallerNotification;
import unnamed.FileSet;
import unnamed.LocatedFileEntry;
import unnamed.FileEntry;
import unnamed.FilePart;

class Downloader implements Runnable {
	
	Downloader(Intent intent, Handler handler) {
		this.intent = intent;
		this.handler = handler;
	}
	
	/**
	 * Any exception ends the run with the default error message. The HTTP client is closed in
	 * every case.
	 */
	@Override
	public void run() {
		// Load all parameters
		manifestUrl = intent.getStringExtra("InstallerActivity_manifest_url");
		manifestVersion = intent.getStringExtra("InstallerActivity_manifest_version");
		installPath = ((InstallerNotification)intent.getSerializableExtra("InstallerActivity_params")).installPath;
		cachePath = intent.getStringExtra("InstallerActivity_cache_path");
		userAgent = intent.getStringExtra("InstallerActivity_user_agent");
		installDir = new File(installPath);
		cacheDir = new File(cachePath);
		
		try {
			// The helper returns the AndroidHttpClient it was given after adjusting its https
			// scheme, so the cast holds.
			httpClient = (AndroidHttpClient)AndroidUtils.GetSSLCompatibleHttpClient(AndroidHttpClient.newInstance(userAgent));
			
			FileSet fileSet = loadManifest();
			ManifestUtils.ensureDirectory(cachePath);
			
			downloadAll(fileSet);
			// The manifest is committed only after every part has been downloaded and extracted
			// without an exception.
			commitManifest(fileSet);
			
			handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_DownloadFinished));
			
		} catch (Exception e) {
			sendErrorMessage(R.string.installer_activity_error_default);
			return;
		} finally {
			if (httpClient != null)
				httpClient.close();
			httpClient = null;
		}
	}
	
	/**
	 * Deletes each cached archive once extraction is done, then renames .manifest_temp to
	 * .manifest. A failed delete throws before the rename.
	 */
	private void commitManifest(FileSet fileSet) throws IOException {
		for (LocatedFileEntry e : fileSet.archives) {
			File f = childFile(cacheDir, e.label);
			if (f.exists()) {
				if (!f.delete()) {
					throw new IOException("Could not delete " + f);
				}
			}
		}
		File f = new File(installDir, ".manifest_temp");
		f.renameTo(new File(installDir, ".manifest"));
	}

	private void sendErrorMessage(int resId) {
		handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_DownloadFailed, resId, 0));
	}
	
	/**
	 * A .manifest_temp left by an earlier run is reused only if its version equals the requested
	 * one. Otherwise the manifest is downloaded again, overwriting that file, and must match the
	 * requested version or a MessageException is thrown.
	 */
	private FileSet loadManifest() throws IOException, JSONException, MessageException {
		FileSet res;
		
		if (installDir.exists()) {
			
			res = ManifestUtils.loadManifest(installDir, ".manifest_temp");
			
			if (res == null || !manifestVersion.equals(res.version)) {
				res = null;
			}
			
		} else {
			res = null;
			ManifestUtils.ensureDirectory(installPath);
		}
		
		if (res == null) {
			File manifestFile = downloadFile(manifestUrl, ".manifest_temp");
			InputStream in = new FileInputStream(manifestFile);
			try {
				res = ManifestUtils.parseManifest(in);
			} finally {
				ManifestUtils.closeInput(in);
			}
			
			if (!res.version.equals(manifestVersion)) {
				throw new MessageException("Manifest version mismatch. Expected " + manifestVersion + " received " + res.version);
			}
		}
		
		return res;
	}

	/**
	 * Socket errors and timeouts restart the whole pass. Parts are skipped by length as files on
	 * disk have grown, so earlier work is resumed. Retries happen while repeat is 0 through 30, so
	 * there are at most 32 attempts, one second apart, and an interrupted worker stops retrying at
	 * once.
	 */
	private void downloadAll(FileSet fileSet) throws FileNotFoundException, IOException,
			InterruptedException, SocketException, SocketTimeoutException,
			MessageException {
		for(int repeat = 0; ; ) {
			try {
				for (FileEntry e : fileSet.entries) {
					for (FilePart p : e.parts) {
						if (p.length < 0) {							
							p.length = fetchContentLength(InstallerActivity.useAlternateUrls ? p.altUrl : p.url);
						}
					}
				}
				for (LocatedFileEntry e : fileSet.archives) {
					for (FilePart p : e.parts) {
						if (p.length < 0) {
							p.length = fetchContentLength(InstallerActivity.useAlternateUrls ? p.altUrl : p.url);
						}
					}
				}
				
				long totalSize = 0;
				for (FileEntry e : fileSet.entries) {
					totalSize += e.getTotalSize();
				}
				for (LocatedFileEntry e : fileSet.archives) {
					totalSize += e.getTotalSize();
				}
				this.totalSize = totalSize;
				bytesDownloaded = 0;
				
				long extractedSize = 0;
				for (LocatedFileEntry e : fileSet.archives) {
					extractedSize += e.uncompressedSize;
				}
				
				this.extractedSize = extractedSize;
				
				long cacheSpace = getFreeSpace(cachePath);
				long installSpace = getFreeSpace(installPath);
				
				// Checks that the uncompressed archive size plus 4096 bytes fits in the cache
				// directory, and that the download size plus 4096 bytes fits in the install
				// directory. On failure the storage error is posted, and run then also posts the
				// default error when it catches the exception.
				if (extractedSize + 4096 > cacheSpace || totalSize + 4096 > installSpace) {
					sendErrorMessage(R.string.installer_activity_error_storage);
					throw new MessageException("Not enough space for saving to cache directory " + cachePath);
				}
				
				extractAll(fileSet);
				break;
				
			} catch (SocketException e) {
				if (InstallerActivity.workerInterrupted || repeat > 30) throw e;
				Thread.sleep(1000);
				repeat++;
			} catch (SocketTimeoutException e) {
				if (InstallerActivity.workerInterrupted || repeat > 30) throw e;
				Thread.sleep(1000);
				repeat++;
			}
		}
	}
	
	/**
	 * Sends a HEAD request and returns the first Content-Length. It returns -1 when the header is
	 * absent, and any status other than 200 throws.
	 */
	private long fetchContentLength(String url) throws IOException {
		url = resolveUrl(url);
		HttpHead r = new HttpHead(url);
		r.setHeader("User-Agent", userAgent);
		HttpResponse response = httpClient.execute(r);
		int code = response.getStatusLine().getStatusCode();
		if (code != 200) {
			throw new IOException("Unexpected HTTP status code " + code);
		}
		
		Header[] headers = response.getHeaders("Content-Length");						
		if (headers.length > 0) {
			return Long.parseLong(headers[0].getValue());
		}
		
		return -1;
	}
	
	@SuppressWarnings("deprecation")
	private static long getFreeSpace(String path) {
		StatFs stats = new StatFs(path);
		// Both factors are widened to long before multiplying, so large volumes do not overflow
		// int.
		return (long)stats.getBlockSize() * (long)stats.getAvailableBlocks();
	}
	
	/**
	 * Each archive is fully downloaded into the cache before it is decompressed into the install
	 * path.
	 */
	private void extractAll(FileSet fileSet) throws FileNotFoundException, IOException, MessageException {
		for (FileEntry entry : fileSet.entries) {
			downloadArchive(entry, installDir);
		}
		for (LocatedFileEntry entry : fileSet.archives) {
			File archive = childFile(cacheDir, entry.label);
			downloadArchive(entry, cacheDir);
			SevenZip.Decompress(archive.getAbsolutePath(), installPath, this);
		}
	}
	
	/**
	 * Always starts from an empty file with no length check, so the whole manifest is fetched
	 * again each time.
	 */
	private File downloadFile(String url, String fileName) throws IOException, MessageException {
		File res = new File(installDir, fileName);
		
		FileOutputStream file = openOutputStream(res, false);
		try {
			fetchRange(url, fileName, file, 0, -1, false);
		} finally {
			file.close();
		}
		
		return res;
	}
	
	/**
	 * If the target file exists, its length is taken as the resume point and counted toward
	 * progress. offset then means how many bytes of the current part are already on disk.
	 */
	private void downloadArchive(FileEntry entry, File dir) throws FileNotFoundException, IOException,
			MessageException {
		File file = childFile(dir, entry.label);
		
		boolean append = false;
		long startOffset = 0;
		if (file.exists() && file.isFile()) {
			append = true;
			startOffset = file.length();
			bytesDownloaded += startOffset;
		}
		
		FileOutputStream fp = null;
		try {
			long offset = startOffset;
			long partStart = 0;
			for (FilePart p : entry.parts) {
				// A part is fetched when more of it is needed than is already present. For
				// example, with parts of 100 and 100 bytes and 150 on disk, the first is skipped
				// (offset becomes 50) and the second is requested from byte 50.
				if (p.length > offset || p.length == 0) {
					if (fp == null)
						fp = openOutputStream(file, append);
					boolean useAlt = InstallerActivity.useAlternateUrls;
					String url = useAlt ? p.altUrl : p.url;
					// Speed checks apply only to the primary URLs. A false result means the
					// transfer was abandoned as too slow.
					if (!fetchRange(url, entry.label, fp, offset, p.length, !useAlt)) {
						// Slow primary source: switch to the alternate URLs and resume
						InstallerActivity.useAlternateUrls = true;
						// The stream writes straight to the file, so its length minus the bytes of
						// earlier parts is exactly how much of this part has arrived. The
						// alternate request resumes there, and the useAlternateUrls flag stays set
						// for later parts.
						offset = file.length() - partStart;
						
						url = p.altUrl;
						fetchRange(url, entry.label, fp, offset, p.length, false);
					}
				}
				// offset is reduced by at most this part's length, so it reaches 0 once the
				// existing data has been passed.
				offset -= Math.min(offset, p.length);
				partStart += p.length;
			}
		} finally {
			ManifestUtils.closeOutput(fp);
		}	
	}
	
	/**
	 * Returns true when the body was fully written and its size matched, and false when copyStream
	 * gave up for low speed. Status or size mismatches throw.
	 */
	private boolean fetchRange(String sourceUrl, final String label, FileOutputStream fp, long startOffset, long expectedLength, boolean validate) throws IOException, MessageException {
		
		boolean haveLength = expectedLength >= 0;
		if (startOffset < 0) {
			throw new IllegalArgumentException("Negative startOffset: " + startOffset);
		}
		if (haveLength && startOffset > expectedLength) {
			throw new IllegalArgumentException("startOffset " + startOffset + " > expectedLength " + expectedLength);
		}
		
		sourceUrl = resolveUrl(sourceUrl);
		
		currentRequest = new HttpGet(sourceUrl);
		currentRequest.setHeader("User-Agent", userAgent);
		
		int expectedStatus = HttpStatus.SC_OK;
		
		if (startOffset > 0) {
			expectedStatus = HttpStatus.SC_PARTIAL_CONTENT;
			// The range end is inclusive, so a start of 50 with an expected length of 100 gives
			// "bytes=50-99". An unknown length leaves the end open.
			String rangeHeader = "bytes=" + startOffset + "-";
			if (haveLength) {
				rangeHeader += expectedLength - 1;							
			}
			currentRequest.addHeader("Range", rangeHeader);
		}
		
		BasicHttpParams params = new BasicHttpParams();
		// Sets a 15 s connect timeout and a 10 s read timeout. Hitting either throws a timeout or
		// socket exception, which makes downloadAll retry.
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		
		currentRequest.setParams(params);
		HttpResponse response = httpClient.execute(currentRequest);
		int code = response.getStatusLine().getStatusCode();
		
		long skip = 0;
		
		// A 200 reply to a range request means the server sent the whole body. The first
		// startOffset bytes are then discarded so the file is not duplicated.
		if (code != expectedStatus) {
			if (code != HttpStatus.SC_OK || expectedStatus != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new IOException("Unexpected HTTP status code " + code + " - expected " + expectedStatus);
			}
			// Server ignored the range request, so skip the part we already have
			skip = startOffset;
		}
		
		boolean success = false;
		
		InputStream in = response.getEntity().getContent();
		while (skip > 0) {
			long skipped = in.skip(skip);
			if (skipped <= 0) break;
			skip -= skipped;
		}
		try {
			long totalReceived = copyStream(label, in, fp, validate);
			// In the skipped-body case totalReceived counts only bytes after the skip, so
			// comparing it with expectedLength minus startOffset still holds.
			if (totalReceived >= 0) {
				if (haveLength) {
					long expectedBytesReceived = expectedLength - startOffset;
					if (expectedBytesReceived != totalReceived) {
						throw new MessageException("Incorrect number of bytes received from server");
					}
				}
				success = true;
			} else {
				try {
					currentRequest.abort();
				} catch (Exception e) {}
			}
		} finally {
			try {
				in.close();
			} catch (Exception e) {}
			currentRequest = null;
		}
		return success;
	}

	/**
	 * Copies until end of stream and returns the byte count. It posts a progress message only when
	 * the integer progress value changes. With validate set, it returns -1 to signal a slow
	 * source.
	 */
	private long copyStream(final String label, InputStream in, FileOutputStream fp, boolean validate) throws IOException, MessageException {
		long totalReceived = 0;
		long startTime = 0;
		long progressTime = 0;
		long progressSpeed = 0;
		int speedLowCount = 0;
		
		while (!Thread.interrupted()) {
			long timeStart = SystemClock.elapsedRealtime();
			if (startTime == 0) startTime = timeStart;
			if (progressTime == 0) progressTime = timeStart;
			final int receivedNow = in.read(buffer);
			
			if (receivedNow < 0) {
				return totalReceived;
			}
			
			totalReceived += receivedNow;
			progressSpeed += receivedNow;
			fp.write(buffer, 0, receivedNow);
			
			bytesDownloaded += receivedNow;
			int progress = (int)Math.min(totalSize, InstallerActivity.kProgressBarMax * bytesDownloaded / Math.max(1, totalSize));
			
			if (progress != lastProgress) {
				lastProgress = progress;
				handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_DownloadUpdateProgress, progress, 0, label));
			}
			
			if (validate) {
				
				// Speed is measured over windows of at least 5 s. Six windows below 100000 bytes
				// per second, which need not be consecutive, give up on the source.
				long timeElapsedMilli = timeStart - progressTime;
				if (timeElapsedMilli >= 5000) {
					double speed = (double)progressSpeed / (timeElapsedMilli / 1000.0);
					progressTime = timeStart;
					progressSpeed = 0;
					
					if (speed < 100000) {
						speedLowCount++;
						if (speedLowCount >= 6) 
							return -1;
					}
					
					// The second give-up rule applies once 120 s have passed since the copy
					// started and progress is still under 7500.
					if (timeStart - startTime >= 120000 && progress < 7500) {
						return -1;
					}
				}
			}
		}
		
		// Reached only when the thread is interrupted. Thread.interrupted clears the flag, the
		// request is aborted so the connection is released, and the run fails.
		currentRequest.abort();
		throw new MessageException("Thread interrupted");
	}
	
	/**
	 * Relative part names resolve against the manifest's URL, so a name such as "parts/a.bin" is
	 * looked up beside the manifest. Absolute URLs pass through unchanged.
	 */
	private String resolveUrl(String sourceUrl) throws MalformedURLException {
		return new URL(new URL(manifestUrl), sourceUrl).toString();
	}
	
	/**
	 * Compares canonical paths so a label containing ".." or a symbolic link cannot place the file
	 * outside dir. The trailing separator stops a sibling such as "cache2" from matching the
	 * prefix "cache".
	 */
	private static File childFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name " + name);
		}
		return file;
	}
	/**
	 * Creates missing parent directories. If they still do not exist afterwards, it raises a
	 * MessageException instead of letting the stream constructor fail.
	 */
	private static FileOutputStream openOutputStream(File file, boolean append) throws FileNotFoundException, MessageException {
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		if (!parent.exists()) {
			throw new MessageException("Could not create the directory " + parent.toString());
		}
		return new FileOutputStream(file, append);
	}

	/**
	 * Posts the extracted byte count and entry name to the handler, then sleeps 1 ms, which also
	 * throws if the thread was interrupted.
	 */
	private void onExtract(final String name, final int bytesExtracted) 
			throws InterruptedException {
		handler.sendMessage(Message.obtain(handler, InstallerActivity.Msg_DownloadWorkerThreadEvent, bytesExtracted, 0, name));
		Thread.sleep(1);
	}
	
	private Intent intent;
	private Handler handler;

	private File cacheDir;
	private File installDir;
	
	private String manifestUrl;
	private String manifestVersion;
	private String installPath;
	private String cachePath;
	private String userAgent;
	
	private AndroidHttpClient httpClient;
	private HttpGet currentRequest;
	
	/**
	 * totalSize and bytesDownloaded cover every part of both entries and archives. lastProgress
	 * holds the last value posted, so unchanged values are not resent.
	 */
	private long totalSize;
	private long bytesDownloaded;
	private long extractedSize;
	private int lastProgress;
	
	private byte[] buffer = new byte[32768];

}
