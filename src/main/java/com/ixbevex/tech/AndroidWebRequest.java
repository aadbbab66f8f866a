package com.ixbevex.tech;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

// Our wrapper class used to perform HTTP requests
public class AndroidWebRequest {
    /**
     * Status values passed to ReadFromServer.
     */
    public static int STATUS_FAILED   = 0;
    public static int STATUS_ONGOING  = 1;
    public static int STATUS_FINISHED = 2;

    /**
     * Values returned by Execute. SUCCESS means the transfer ran, whatever the HTTP status, so
     * check GetResponseCode.
     */
    public static int RETCODE_SUCCESS          = 0;
    public static int RETCODE_FAILED_SETUP     = 1;
    public static int RETCODE_FAILED_NETWORK   = 2;
    public static int RETCODE_FAILED_CANCELLED = 3;

    /**
     * Size of both the direct buffer shared with native code and the read buffer. The native
     * writer must return at most this many bytes.
     */
    private static int chunkSize = 32768;
    private static String LOG_TAG = "WebRequest";

    // Natively implemented method to receive data from the service
    // Response: 1 to keep reading, any other value cancels the read
    private static native int ReadFromServer(AndroidWebRequest webRequest, long requestId, int status, int amount, ByteBuffer data, int totalAmount);

    // Natively implemented method to write data to the service
    // Response: number of bytes placed in the buffer, 0 when there is nothing more to write, -1 for cancel
    private static native int WriteToServer(AndroidWebRequest webRequest, long requestId, ByteBuffer data);

    private String mMethod;
    private String mURL;
    private LinkedList<BasicNameValuePair> mRequestHeaders;
    private LinkedList<BasicNameValuePair> mResponseHeaders;
    private int mConnectTimeoutMilliseconds;
    private int mReadTimeoutMilliseconds;
    private boolean mSendChunkedData;
    private int mResponseCode;
    private int mResponseSize;

    public AndroidWebRequest(String URL, String method, LinkedList<BasicNameValuePair> headers) {
        mURL = URL;
        mMethod = method;
        mRequestHeaders = headers;
        mConnectTimeoutMilliseconds = 5000;
        mReadTimeoutMilliseconds = 5000;
        mSendChunkedData = false;
        mResponseHeaders = new LinkedList<BasicNameValuePair>();
        mResponseCode = 0;
        // Stays -1 until a response arrives. getContentLength also gives -1 when the length is
        // unknown.
        mResponseSize = -1;
    }

    public String GetMethod() {
        return mMethod;
    }

    public String GetURL() {
        return mURL;
    }

    public int GetResponseCode() {
        return mResponseCode;
    }

    public int GetResponseSize() {
        return mResponseSize;
    }

    public LinkedList<BasicNameValuePair> GetResponseHeaders() {
        return mResponseHeaders;
    }

    public void SetConnectTimeout(int timeout) {
        mConnectTimeoutMilliseconds = timeout;
    }

    public void SetReadTimeout(int timeout) {
        mReadTimeoutMilliseconds = timeout;
    }

    public void SetSendChunkedData(boolean sendChunked) {
        mSendChunkedData = sendChunked;
    }

    // NOTE: This is a blocking method, so the caller should execute it from another thread
    public int Execute(long requestId) {
        // Values needed to setup connection
        HttpURLConnection urlConnection = null;
        boolean isCancelled = false;

        try {
            Iterator<Map.Entry<String, List<String>>> iterator;
            URL requestURL = new URL(mURL);
            // Open connection
            urlConnection = (HttpURLConnection)requestURL.openConnection();
            urlConnection.setConnectTimeout(mConnectTimeoutMilliseconds);
            urlConnection.setReadTimeout(mReadTimeoutMilliseconds);
            urlConnection.setUseCaches(false);
            // Add in the headers
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(mMethod);
            // Null headers are allowed. setRequestProperty replaces an earlier value, so for
            // duplicate names only the last one is sent.
            if(mRequestHeaders != null) {
                for(int i = 0; i < mRequestHeaders.size(); i++) {
                    BasicNameValuePair header = mRequestHeaders.get(i);
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            
            // Determine if we write data
            ByteBuffer currentBuffer = ByteBuffer.allocateDirect(chunkSize);
            if(mMethod.equals("GET")) {
                urlConnection.setDoOutput(false);
            }
            else {
                // We will be writing data
                urlConnection.setDoOutput(true);
                if(mSendChunkedData) {
                    // Must be set before getOutputStream. 0 selects the default chunk length.
                    urlConnection.setChunkedStreamingMode(0);
                }

                // Write data to server
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                WritableByteChannel writeChannel = Channels.newChannel(bufferedOutputStream);
                int result = 0;
                int totalBytesWritten = 0;
                do {
                    // Call into the native function to retrieve the next chunk of data and write it
                    result = WriteToServer(this, requestId, currentBuffer);
                    // Only write data if we received a positive length
                    if(result > 0) {
                        // WriteToServer fills from position 0, so the limit marks the bytes to
                        // send. A result above chunkSize makes limit throw, which ends in the
                        // network failure path.
                        currentBuffer.limit(result);
                        writeChannel.write(currentBuffer);
                        currentBuffer.clear();
                        totalBytesWritten += result;
                    }
                    // Check to see if we were cancelled
                    isCancelled = (result == -1);
                }
                // Loop while the native side keeps supplying data
                while(result > 0);

                // If it was cancelled, that will be detected below
                bufferedOutputStream.close();
                if(isCancelled) {
                    Log.d(LOG_TAG, "Cancelled after writing " + totalBytesWritten + " bytes to output stream");
                }
                else {
                    Log.d(LOG_TAG, "Wrote " + totalBytesWritten + " bytes to output stream");
                }
            }

            if(!isCancelled) {
                // Get the input stream from the connection
                InputStream inputStream;
                // getInputStream throws for HTTP error statuses. The error stream then carries the
                // body, so the native side still receives it.
                try {
                    // Success
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                }
                catch(Exception e) {
                    // Failure
                    inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                }
                mResponseCode = urlConnection.getResponseCode();

                // Grab the headers from the stream
                iterator = urlConnection.getHeaderFields().entrySet().iterator();
                while (iterator.hasNext()) {
                    // Add each field to our headers
                    Map.Entry<String, List<String>> e = iterator.next();
                    List<String> curValue = e.getValue();
                    String name = e.getKey();
                    // HttpURLConnection stores the status line under a null key, so it is skipped.
                    // Each value of a repeated header becomes its own pair.
                    if (name != null && curValue != null) {
                        for (String value : curValue) {
                            mResponseHeaders.add(new BasicNameValuePair(name, value));
                        }
                    }
                }

                mResponseSize = urlConnection.getContentLength();

                byte[] readBuffer = new byte[chunkSize];
                int result = 0;
                int totalBytesRead = 0;
                do {
                    // Read bytes from the buffered input stream
                    result = inputStream.read(readBuffer);

                    // Handle the case where we got some data from the server
                    if(result > 0) {
                        // Call into the native function to send the data we read
                        currentBuffer.put(readBuffer, 0, result);
                        // totalAmount is the content length, or -1 when it is unknown.
                        int returnValue = ReadFromServer(this, requestId, STATUS_ONGOING, result, currentBuffer, mResponseSize);
                        // A value of 1 means that it was processed successfully
                        if(returnValue == 1) {
                            // Increment the total bytes read
                            totalBytesRead += result;
                        }
                        else {
                            // Any other value tells us to cancel the read operation
                            isCancelled = true;
                        }
                        // Clear the buffer
                        currentBuffer.clear();
                    }
                }
                // Read while we have data to read and we haven't been cancelled
                while((result != -1) && !isCancelled);

                // Close everything up
                if(isCancelled) {
                    Log.d(LOG_TAG, "Cancelled after reading " + totalBytesRead + " bytes from input stream");
                }
                inputStream.close();
            }
            urlConnection.disconnect();
        }
        catch(SocketTimeoutException e) {
            Log.w(LOG_TAG, "DoRequest caught exception: " + e);
            return RETCODE_FAILED_NETWORK;
        }
        catch (Exception e) {
            // Grab and store the response code
            if (urlConnection != null) {
                // Best effort: no code may be available if the connection never got a response.
                try {
                    mResponseCode = urlConnection.getResponseCode();
                }
                catch (Exception eInner) {
                    // do nothing if this fails
                }
            }

            Log.w(LOG_TAG, "DoRequest caught exception: " + e);
            // Passes a null buffer with zero amount, so the native reader must accept null data on
            // failure.
            ReadFromServer(this, requestId, STATUS_FAILED, 0, null, mResponseSize);
            // A cancel seen before the exception still reports cancelled.
            return isCancelled ? RETCODE_FAILED_CANCELLED : RETCODE_FAILED_NETWORK;
        }

        return isCancelled ? RETCODE_FAILED_CANCELLED : RETCODE_SUCCESS;
    }
}
