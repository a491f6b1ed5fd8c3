/*
 * Runs a GetListTask on AsyncTask's thread pool, so several list loads can proceed at once instead
 * of queuing on the default serial executor.
 */
package nl.solleria.jimbo.client;

import android.os.AsyncTask;

public class GetListParallelTask<Filter , ResultList> extends GetListTask<Filter, ResultList> {

    public GetListParallelTask(ListDataProvider<ResultList, Filter> dataProvider, ResultsCallBack<ResultList> resultsCallBack) {
        super(dataProvider, resultsCallBack);
    }

    public void doExecute(Filter... filterParams) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterParams);
    }
}
