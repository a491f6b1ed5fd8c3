/*
 * Runs a GetObjectTask on AsyncTask's thread pool, so several object loads can proceed at once
 * instead of queuing on the default serial executor.
 */
package nl.solleria.jimbo.client;

import android.os.AsyncTask;

public class GetObjectParallelTask <Result , ObjectFilter> extends GetObjectTask<Result, ObjectFilter> {

    public GetObjectParallelTask(ObjectDataProvider<Result, ObjectFilter> dataProvider, ResultCallBack<Result> resultCallBack) {
        super(dataProvider, resultCallBack);
    }

    public void doExecute(ObjectFilter... filterParams) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterParams);
    }
}
