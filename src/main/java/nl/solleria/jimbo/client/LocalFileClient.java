/*
 * Reads or writes a single data file through input and output handlers, where the uri names either
 * a bundled asset or a file in the app's private storage.
 */
package nl.solleria.jimbo.client;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.solleria.jimbo.util.FileUtils;

public class LocalFileClient {

    private static final String TAG = "jimbo.localfileclient";
    protected Context context;
    protected String uri;

    public LocalFileClient(Context context, String uri) {
        this.context = context;
        this.uri = uri;
    }

    public <T> T getAndProcessData(BaseInputHandler<T> handler) throws IOException {
        InputStream inputStream = null;
        try {
            Log.d(TAG, "Reading data from: " + uri);
            // Uris that FileUtils recognises as assets are opened from the app's assets. Anything
            // else is opened as a private app file, which throws FileNotFoundException if the file
            // does not exist.
            inputStream = FileUtils.isAssetsUrl(uri) ? FileUtils.openFromAssets(context.getAssets(), uri) : context.openFileInput(uri);

            return handler.process(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public <T> void writeData(BaseOutputHandler<T> handler, T data) throws IOException {
        OutputStream outputStream = null;
        try {

            // Assets are read-only, so writing to an asset uri is logged and skipped without
            // calling the handler.
            if (FileUtils.isAssetsUrl(uri)) {
                Log.e(TAG, "Can't write to assets: " + uri);
                return;
            }

            // MODE_PRIVATE replaces any existing file with the handler's output.
            outputStream = context.openFileOutput(uri, Context.MODE_PRIVATE);
            Log.d(TAG, "Writing data to: " + uri);

            handler.process(outputStream, data);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
