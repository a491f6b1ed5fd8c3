package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;

/**
 * This task is created from within a service to make the dataProvider call on a background thread.
 * Publishing results to the JimboApplication blackboard will be done on the UI thread.
 *
 * @param <Filter>     - type of input for the dataProvider that is used
 * @param <ResultList> - type of data returned by the dataProvider that is used
 */
public class BlackboardServiceListTask<Filter, ResultList>
        extends GetListParallelTask<Filter, ResultList>
        implements ResultsCallBack<ResultList> {

    /**
     * BlackboardServiceTask uses this same tag, so log lines from both classes share it.
     */
    protected static final String TAG = "blackboard_service_list";

    protected JimboApplication jimboApplication;
    protected String listKey;
    protected String syncKey;

    public BlackboardServiceListTask(ListDataProvider<ResultList, Filter> dataProvider,
                                     JimboApplication jimboApplication, String listKey, String syncKey) {
        // `this` cannot be passed to the super constructor, so the callback is passed as null and
        // set to this on the next line.
        super(dataProvider, null);

        this.resultsCallBack = this;
        this.jimboApplication = jimboApplication;
        this.listKey = listKey;
        this.syncKey = syncKey;
    }

    @Override
    public void processResults(ResultList results) {
        // The results go under listKey. The sync status is kept separately under syncKey.
        jimboApplication.getBlackboard().putVariable(listKey, results);
    }


    @Override
    public void processError(Exception e) {
        Log.e(TAG, "Error retrieving list", e);
        // The error itself is only logged. The blackboard receives just the error status under
        // syncKey.
        jimboApplication.getBlackboard().putVariable(syncKey,
                Service.SyncStatus.error);
    }
    @Override
    public void onStart() {
        // Listeners on syncKey see start, then finish or error.
        jimboApplication.getBlackboard().putVariable(syncKey,
                Service.SyncStatus.start);
    }

    @Override
    public void onEnd() {
        jimboApplication.getBlackboard().putVariable(syncKey,
                Service.SyncStatus.finish);
    }
}
