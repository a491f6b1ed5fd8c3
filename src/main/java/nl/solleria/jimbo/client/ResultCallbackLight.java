package nl.solleria.jimbo.client;

import android.util.Log;

/**
 * Base ResultCallBack with no-op start and end hooks that only logs errors, leaving processResult
 * to subclasses.
 */
public abstract class ResultCallbackLight<Result> implements ResultCallBack<Result> {
    protected static final String TAG = "callback_light";

    @Override
    public void onStart() {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void processError(Exception exception) {
        Log.e(TAG, "Exception processing results", exception);
    }
}
