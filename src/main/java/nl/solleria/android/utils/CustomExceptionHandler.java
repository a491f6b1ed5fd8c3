/*
 * Records an uncaught exception, then hands it on to the default handler captured at construction.
 * On each crash it renders the stack trace to a string and logs it. It then optionally writes the
 * trace to a file under localPath and optionally posts it as a form to url, waiting up to ten
 * seconds for the post on an AsyncTask thread. Control passes to the earlier handler only after
 * both outputs have been tried.
 */
package nl.solleria.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CustomExceptionHandler implements
        Thread.UncaughtExceptionHandler {


    private String url;
    private File localPath;
    /**
     * Captured in the constructor, so it is whichever handler was the default at that moment, and
     * every crash is forwarded to it last.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String applicationPackageName;
    private String clientUid;
    private String version;
    private static final String TAG = "customexception";

    /*
     * if localPath or url is null, the respective functionality
     * will not be used
     */
    public CustomExceptionHandler(String applicationPackageName, String clientUid,
                                   String version, File localPath, String url) {
        this.applicationPackageName = applicationPackageName;
        this.version = version;
        this.localPath = localPath;
        this.url = url;
        this.clientUid = clientUid;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, final Throwable e) {
        final String timestamp = Long.toString(new Date().getTime());
        Random r = new Random();
        // The random suffix, from 0 to 99998, keeps two crashes in the same millisecond from
        // getting the same file name.
        int randInt = r.nextInt(99999);
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        final String stacktrace = result.toString();
        printWriter.close();
        // The parts are joined without a separator: a timestamp of 1000 and randInt 42 give
        // "100042.stacktrace".
        final String filename = timestamp + Integer.toString(randInt)
                + ".stacktrace";
        Log.w(TAG, "Uncaught exception", e);

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    sendToServer(stacktrace, filename);
                    return null;
                }

            };
            // The upload runs on a background thread; the default handler below ends the process,
            // so it is called once the upload is done, or after at most 10 seconds.
            try {
                // A timeout, an interruption or a failure inside the task lands in the catch
                // below, so the crash is still forwarded afterwards.
                sendTask.execute().get(10, TimeUnit.SECONDS);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            File stacktraceFile = new File(localPath, filename);
            // Creates localPath itself if it does not exist yet; any write error is printed and
            // swallowed so the crash still reaches the default handler.
            stacktraceFile.getParentFile().mkdirs();
            BufferedWriter writer = new BufferedWriter(new FileWriter(stacktraceFile));
            writer.write(stacktrace);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendToServer(String stacktrace, String filename) {
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("appname", applicationPackageName));
            nvps.add(new BasicNameValuePair("version", version));
            nvps.add(new BasicNameValuePair("clientUid", clientUid));
            nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
            // The four fields go out as a UTF-8 url-encoded form body; the response is not read,
            // and any exception is printed and swallowed.
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            httpclient.execute(httppost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
