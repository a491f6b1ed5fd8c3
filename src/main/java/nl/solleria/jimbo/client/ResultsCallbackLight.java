/*
 * Base ResultsCallBack with no-op start and end hooks. An error is stored in exception, logged and
 * then reported as processResults(null), so subclasses handle failure in their results method by
 * checking exception.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

public abstract class ResultsCallbackLight<ResultList> implements ResultsCallBack<ResultList> {

    protected static final String TAG = "callback_light";
    protected Exception exception;

    @Override
    public void onStart() {

    }

    @Override
    public void onEnd() {

    }

    @Override
    public void processError(Exception exception) {
        this.exception = exception;
        Log.e(TAG, "Exception processing results", exception);
        processResults(null);
    }
}
