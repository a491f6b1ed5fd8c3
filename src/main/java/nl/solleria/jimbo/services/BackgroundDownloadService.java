package nl.solleria.jimbo.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide background download functionality, with progress reporting via a broadcast and providing
 * files to be downloaded via the Intent data.
 *
 * Downloads are uniquely identified by the URI string and used as the Intent data URI.
 * Progress reports are also identified with the download ID so that multiple listeners are able to
 * determine whether they should display progress.
 */
public abstract class BackgroundDownloadService extends IntentService {

    /**
     * Each handleDownload call allocates one buffer of this size (1,048,576 bytes).
     */
    public static final int BUFFER_SIZE = 1024 * 1024; // arbitrary buffer size of 1MiB

    protected static final String TAG = "background_download";

    /** User agent to set for all downloads. */
    public static final String USER_AGENT = "jimbo_android_app";

    /** Intervals to report progress on. */
    public static final int PROGRESS_REPORT_UPDATE_GRANULARITY = 100;

    /**
     * Map of ongoing downloads.
     *
     * The key is the ID of the download and the boolean value indicates whether the download should
     * continue. If the value is set to false it will stop. The cancel receiver writes it on the
     * main thread while the worker thread reads it, so access is synchronized.
     */
    protected Map<String, Boolean> downloads = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /** Listen to cancellation broadcasts. */
    protected BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ID extra must equal the Intent data string used by onHandleIntent, or the cancel
            // matches no download.
            String downloadID = intent.getStringExtra("nl.solleria.jimbo.download.EXTRA_ID");
            Log.d(TAG, "Received cancel broadcast for id: " + downloadID);
            downloads.put(downloadID, false);
        }
    };

    public BackgroundDownloadService() {
        // The name passed to IntentService names its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // listen for any download cancellation; the base context is attached only from here on
        IntentFilter intentFilter = new IntentFilter("nl.solleria.jimbo.download.CANCEL");
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    /**
     * An ID missing from the map counts as cancelled. That is the case before onHandleIntent marks
     * it active and after it removes it.
     */
    protected boolean isCancelled(String downloadID) {
        return downloads.get(downloadID) == null || !downloads.get(downloadID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The download ID is the Intent's data URI string. All progress and cancel broadcasts
        // carry this same value.
        String downloadID = intent.getDataString();

        // preDownload runs before the ID is marked active, so isCancelled returns true while it
        // runs.
        preDownload(downloadID);

        Log.d(TAG, "Starting download: " + downloadID);

        // This overwrites any earlier false entry, so a cancel broadcast received before this
        // point has no effect on this download.
        downloads.put(downloadID, true);

        download(intent, downloadID);

        // Failed or skipped URLs are passed to handleError and do not stop this call. Only
        // cancellation suppresses postDownload.
        if (!isCancelled(downloadID)) {
            postDownload(downloadID);
        }

        downloads.remove(downloadID);
    }

    /**
     * Called before the download starts.
     *
     * @param downloadID ID of the download
     */
    protected void preDownload(String downloadID) {
    }

    /**
     * Download the data from each URL given by the intent.
     *
     * @param intent download intent, includes the list of URLs
     * @param downloadID ID of the download
     */
    protected void download(Intent intent, String downloadID) {
        int initialProgress;
        // The total is computed with a separate connection per URL before any data is read.
        // getContentLength gives -1 when the length is unknown. Example: 500 bytes plus one
        // unknown length gives a total of 499.
        int totalDownloadSize = getTotalDownloadSize(intent);

        initialProgress = 0;
        for (URL url : getURLs(intent)) {
            if (isCancelled(downloadID)) {
                break;
            }

            Log.d(TAG, "Downloading " + url);

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", USER_AGENT);

                try {
                    // getResponseCode sends the request. A non-200 status skips only this URL, and
                    // the loop continues with the next one.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, connection.getResponseCode() +
                                " while retrieving data. Skipping.");
                    } else {
                        InputStream inStream =
                                new BufferedInputStream(connection.getInputStream());

                        try {
                            initialProgress = handleDownload(downloadID,
                                    inStream, initialProgress, totalDownloadSize);
                        } catch (Exception e) {
                            // A failure while streaming goes to handleError, and the remaining
                            // URLs are still tried.
                            handleError(downloadID, e);
                        } finally {
                            try {
                                inStream.close();
                            } catch (Exception e) {
                                // silently fail
                            }
                        }
                    }
                } finally {
                    // Disconnect runs whether the status was 200, not 200, or an exception was
                    // thrown.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Catches failures to open or query the connection. Like the other failures, it
                // affects only this URL.
                handleError(downloadID, e);
            }
        }
    }

    /**
     * Determine the content length of each URL.
     *
     * @return total size of all requests in bytes
     */
    protected int getTotalDownloadSize(Intent intent) {
        int totalContentLength = 0;
        for (URL url : getURLs(intent)) {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                totalContentLength += connection.getContentLength();
                connection.disconnect();
            } catch (Exception e) {
                // ignore, this URL does not add to the total size
            }
        }

        return totalContentLength;
    }

    /**
     * Handle each downloaded file or the binary stream.
     *
     * Default behavior is to first store the binary data in a temporary file, then calling
     * {@link #handleDownloadedFile(String, File)} to handle the file.
     * If the download is cancelled instead a {@link #handleCancel(String)} method is called.
     *
     * @param downloadID the downloaded file.
     * @param inStream binary stream.
     * @param initialProgress initial progress.
     * @param totalDownloadSize total download size including progress already done.
     * @throws IOException when a problem occurs with the streams.
     */
    @SuppressWarnings("ConstantConditions")
    protected int handleDownload(String downloadID, InputStream inStream,
                                    int initialProgress, int totalDownloadSize)
            throws IOException {
        long startTime = System.currentTimeMillis();
        // Counting starts from initialProgress so progress broadcasts are cumulative across all
        // URLs of one download, not per file.
        int fileSize = initialProgress;

        // A new temp file is created for every URL. handleDownloadedFile is expected to move or
        // rename it.
        File tempFile = File.createTempFile("nl.solleria.jimbo.download", ".download");

        Log.d(TAG, "Downloading to '" + tempFile + "'");

        BufferedOutputStream output =
                new BufferedOutputStream(new FileOutputStream(tempFile));

        long lastDownloadProgressUpdate = System.currentTimeMillis();
        // Stays false when reading or writing throws, so a partial file is not handed on.
        boolean complete = false;

        try {
            // buffer
            byte[] buffer = new byte[BUFFER_SIZE];
            int bufferLength = 0;

            // report once starting progress
            reportProgress(downloadID, initialProgress, totalDownloadSize);

            // read() returns -1 only at end of stream. Cancellation is checked after each read, so
            // the chunk just read is not written once the download is cancelled.
            while ((bufferLength = inStream.read(buffer)) != -1) {
                if (isCancelled(downloadID)) {
                    break;
                }

                output.write(buffer, 0, bufferLength);

                fileSize += bufferLength;

                // Progress is broadcast at most once per PROGRESS_REPORT_UPDATE_GRANULARITY
                // milliseconds (100 ms). The bytes read since the last report are covered by the
                // final report below.
                if (System.currentTimeMillis() - lastDownloadProgressUpdate >=
                        PROGRESS_REPORT_UPDATE_GRANULARITY) {
                    reportProgress(downloadID, fileSize, totalDownloadSize);
                    lastDownloadProgressUpdate = System.currentTimeMillis();
                }
            }

            // report a final time
            if (!isCancelled(downloadID)) {
                reportProgress(downloadID, fileSize, totalDownloadSize);
            }

            complete = true;
            return fileSize;
        } finally {
            //noinspection EmptyCatchBlock
            try {
                output.close();
            } catch (Exception ignored) {}

            // This finally block also runs after the return above, so the temp file is handed to
            // handleDownloadedFile, or handleCancel is called, before download() receives the byte
            // count. After a failure download() passes the exception to handleError.
            if (!complete) {
                tempFile.delete();
            } else if (downloads.get(downloadID)) {
                long duration = System.currentTimeMillis() - startTime;
                // Guarded against a zero duration. Example: 5,000,000 bytes in 2000 ms gives
                // 5,000,000 / 2000 = 2500, times 1000 = 2,500,000 bytes per second.
                long speed = duration > 0 ? totalDownloadSize / duration * 1000L : 0L;
                Log.d(TAG, "Done downloading " +
                        Formatter.formatFileSize(getApplicationContext(), totalDownloadSize) +
                        " in " + duration + "ms (" +
                        Formatter.formatFileSize(getApplicationContext(), speed) + "/s)");

                handleDownloadedFile(downloadID, tempFile);
            } else {
                Log.d(TAG, "Download was cancelled.");
                handleCancel(downloadID);
            }
        }
    }

    /**
     * Report progress over an update interval.
     *
     *
     * @param downloadID ID of the download
     * @param downloaded number of bytes downloaded.
     * @param totalDownloadSize total bytes to be downloaded.
     */
    @SuppressWarnings("ConstantConditions")
    protected void reportProgress(String downloadID, int downloaded, int totalDownloadSize) {
        // Every progress broadcast carries the ID so each listener can ignore downloads that are
        // not its own.
        Intent downloadProgressIntent =
                new Intent("nl.solleria.jimbo.download.PROGRESS")
                        .putExtra("nl.solleria.jimbo.download.EXTRA_PROGRESS", downloaded)
                        .putExtra("nl.solleria.jimbo.download.EXTRA_TOTAL", totalDownloadSize)
                        .putExtra("nl.solleria.jimbo.download.EXTRA_ID", downloadID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloadProgressIntent);
    }

    /**
     * Get the URLs to download from the Intent.
     *
     * This method is called at the start of the download, {@link #onHandleIntent} to determine the
     * total size and later on to download each file.
     *
     * @param intent intent in which the URLs are stored.
     * @return a list of all URLs to download.
     */
    public abstract List<URL> getURLs(Intent intent);

    /**
     * Handle the error that result from {@link #onHandleIntent}.
     *
     * @param downloadID ID of the download
     * @param e exception thrown
     */
    protected abstract void handleError(String downloadID, Exception e);

    /**
     * Handle the downloaded file.
     *
     * The file is downloaded as a temporary file. Therefore the file should first be
     * copied/renamed to the appropriate location and name.
     *
     * @param downloadID ID of the download
     * @param tempFile file downloaded to.
     */
    protected abstract void handleDownloadedFile(String downloadID, File tempFile);

    /**
     * Modify the behavior of a cancelled download in any way.
     *
     * @param downloadID ID of the download
     */
    protected abstract void handleCancel(String downloadID);


    /**
     * Called after a download is done without problems or cancellations.
     *
     * Note that this is only called if the URLs are all handled (including any connection
     * problems).
     *
     * @param downloadID ID of the download.
     */
    protected abstract void postDownload(String downloadID);

    /**
     * Broadcast a cancel request, use this from background threads or activities to cancel the
     * download.
     *
     * @param context context to start the broadcasting.
     * @param downloadID the ID of the download to cancel.
     */
    public static void broadcastCancel(Context context, String downloadID) {
        Log.d(TAG, "Broadcasting cancel message: " + downloadID);
        Intent intent = new Intent("nl.solleria.jimbo.download.CANCEL")
                .putExtra("nl.solleria.jimbo.download.EXTRA_ID", downloadID);
        // A local broadcast reaches only receivers registered in this process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
