/*
 * Loads one object off the main thread through an ObjectDataProvider and reports to a
 * ResultCallBack: onStart before the work, then onEnd followed by either processError or
 * processResult.
 */
package nl.solleria.jimbo.client;

import android.os.AsyncTask;

public class GetObjectTask<Result, ObjectFilter> extends AsyncTask<ObjectFilter, Void, Result> {

    protected ResultCallBack<Result> resultCallBack = null;
    protected ObjectDataProvider<Result, ObjectFilter> dataProvider;
    /**
     * Set by doInBackground on the worker thread and read by onPostExecute to choose between the
     * error and result callbacks; it is reset at the start of each run.
     */
    protected Exception error;

    public GetObjectTask(ObjectDataProvider<Result, ObjectFilter> dataProvider, ResultCallBack<Result> resultCallBack) {
        this.dataProvider = dataProvider;
        this.resultCallBack = resultCallBack;
    }

    @Override
    protected Result doInBackground(ObjectFilter... filterParams) {
        try {
            this.error = null;
            // Only the first filter is used; calling with no filters asks the provider for the
            // object with a null filter.
            if (filterParams != null && filterParams.length > 0) {
                return dataProvider.getObject(filterParams[0]);
            } else {
                return dataProvider.getObject(null);
            }
        } catch (Exception e) {
            this.error = e;
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        resultCallBack.onStart();
    }

    @Override
    protected void onCancelled(Result object) {
        // A cancelled task only gets onEnd; the partial result passed here is dropped.
        resultCallBack.onEnd();
    }

    @Override
    protected void onPostExecute(Result object) {
        resultCallBack.onEnd();
        if (error != null) {
            resultCallBack.processError(this.error);
        } else {
            resultCallBack.processResult(object);
        }
    }
}
