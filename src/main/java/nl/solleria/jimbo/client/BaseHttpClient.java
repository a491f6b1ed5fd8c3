/*
 * Fetches a URL over HttpURLConnection and hands the response body to a BaseInputHandler, turning
 * any failure into a RuntimeException.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class BaseHttpClient {
    private static final String TAG = "jimbo_httpclient";
    public static final String USER_AGENT = "jimbo_android_app";

    public static String httpUrl(String baseUrl) {
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            return "http://" + baseUrl;
        }
        return baseUrl;
    }

    protected <T> T getAndProcessData(String urlName, BaseInputHandler<T> handler) {
        try {
            Log.d(TAG, "Processing " + urlName);
            long start = System.currentTimeMillis();
            URL url = new URL(urlName);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", USER_AGENT);
            try {
                // Any status other than 200 is treated as an error; the exception thrown here is
                // caught below and rewrapped like every other failure.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, con.getResponseCode() + " while retrieving data");
                    throw new RuntimeException("");
                }
                InputStream instr = new BufferedInputStream(con.getInputStream());
                try {
                    return handler.process(instr);
                } finally {
                    Log.d(TAG, "Done processing in " + (System.currentTimeMillis() - start) + "ms");
                    try {
                        instr.close();
                    } catch (Exception ignore) {}
                }
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving jimbo data", e instanceof UnknownHostException? e.getCause() : e);
            throw new RuntimeException(e);
        }
    }
}
