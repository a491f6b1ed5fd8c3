/*
 * Loads a list off the main thread through a ListDataProvider and reports to a ResultsCallBack:
 * onStart before the work, then onEnd followed by either processError or processResults.
 */
package nl.solleria.jimbo.client;

import android.os.AsyncTask;

public class GetListTask <Filter, ResultList> extends AsyncTask<Filter, Void, ResultList> {
    protected ResultsCallBack<ResultList> resultsCallBack = null;
    protected ListDataProvider<ResultList, Filter> dataProvider;
    /**
     * Set by doInBackground on the worker thread and read by onPostExecute to choose between the
     * error and results callbacks; it is reset at the start of each run.
     */
    protected Exception error;

    public GetListTask(ListDataProvider<ResultList, Filter> dataProvider, ResultsCallBack<ResultList> resultsCallBack) {
        this.dataProvider = dataProvider;
        this.resultsCallBack = resultsCallBack;
    }

    @Override
    protected ResultList doInBackground(Filter... filterParams) {
        try {
            this.error = null;
            // Only the first filter is used; calling with no filters asks the provider for the
            // list with a null filter.
            if (filterParams != null && filterParams.length > 0) {
                return dataProvider.getList(filterParams[0]);
            } else {
                return dataProvider.getList(null);
            }
        } catch (Exception e) {
            this.error = e;
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        resultsCallBack.onStart();
    }

    @Override
    protected void onCancelled() {
        // A cancelled task only gets onEnd, with no results or error callback.
        resultsCallBack.onEnd();
    }

    @Override
    protected void onPostExecute(ResultList resultList) {
        resultsCallBack.onEnd();
        if (error != null) {
            resultsCallBack.processError(this.error);
        } else {
            resultsCallBack.processResults(resultList);
        }
    }
}
