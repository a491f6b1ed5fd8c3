package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetObjectParallelTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

/**
 * This task is created from within a service to make the dataProvider call on a background thread.
 * Publishing results to the JimboApplication blackboard will be done on the UI thread.
 *
 * @param <Result>     - type of data returned by the dataProvider that is used
 * @param <ObjectFilter>     - type of filter value for the dataprovider that is used
 */
public class BlackboardServiceTask<Result, ObjectFilter>
        extends GetObjectParallelTask<Result, ObjectFilter>
        implements ResultCallBack<Result> {

    /**
     * This tag is identical to the one in BlackboardServiceListTask.
     */
    protected static final String TAG = "blackboard_service_list";
    protected JimboApplication jimboApplication;
    protected String objKey;
    protected String syncKey;

    public BlackboardServiceTask(ObjectDataProvider<Result, ObjectFilter> dataProvider,
                                 JimboApplication jimboApplication, String objKey, String syncKey) {
        // `this` cannot be passed to the super constructor, so the callback is passed as null and
        // set to this on the next line.
        super(dataProvider, null);

        this.resultCallBack = this;
        this.jimboApplication = jimboApplication;
        this.objKey = objKey;
        this.syncKey = syncKey;
    }

    @Override
    public void processResult(Result result) {
        // The result goes under objKey. The sync status is kept separately under syncKey.
        jimboApplication.getBlackboard().putVariable(objKey, result);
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
