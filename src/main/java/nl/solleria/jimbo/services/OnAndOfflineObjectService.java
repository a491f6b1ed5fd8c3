/*
 * Serves one object merged from a local provider and an HTTP provider using the combine and store
 * methods of OnAndOfflineCombiner. The fetch reads local first and then HTTP; an exception on
 * either side is logged and that side becomes null. The merged object is cached, not keyed by
 * filter, and is stored only when HTTP answered. getObjectAsync runs the same fetch on a
 * GetObjectParallelTask.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.client.GetObjectParallelTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

/**
 * An object service that combines the results of a local data provider and a wireless data provider
 * into a single Result. It is then stored back into the
 * local data provider.
 */
public abstract class OnAndOfflineObjectService<Result, Filter> implements ObjectDataProvider<Result, Filter>, OnAndOfflineCombiner<Result, Filter> {
    static String TAG = "objectservice";

    protected Result result;
    protected boolean doCache = true;

    protected ObjectDataProvider<Result, Filter> localClient;
    protected ObjectDataProvider<Result, Filter> httpClient;

    public OnAndOfflineObjectService() {
    }

    public OnAndOfflineObjectService(ObjectDataProvider<Result, Filter> localClient, ObjectDataProvider<Result, Filter> httpClient) {
        this.localClient = localClient;
        this.httpClient = httpClient;
    }

    @Override
    public Result getObject(Filter filter) {
        // A null combined object is not cached, so the next call fetches again.
        if (!doCache || result == null) {
            Result localObject = null, httpObject = null;
            if (localClient != null) {
                try { localObject = localClient.getObject(filter); }
                catch (Exception e) { Log.w(TAG, "Error retrieving local object (" + e.getMessage() + "), let's assume it doesn't exist yet."); }
            }
            if (httpClient != null) try { httpObject = httpClient.getObject(filter); } catch (Exception e) { Log.e(TAG, "Error retrieving http object", e); }
            result = combine(localObject, httpObject);
            // With no HTTP object, for example after a network error, nothing is stored and the
            // local object only passes through combine.
            if (httpObject != null) try { store(result, filter); } catch (Exception e) { Log.e(TAG, "Error storing combined object", e); }
        }
        return result;
    }

    public void getObjectAsync(Filter filter, ResultCallBack<Result> resultsCallBack) {
        // The task is not returned, so, unlike getListAsync, a caller cannot inspect its status.
        new GetObjectParallelTask<>(this, resultsCallBack).doExecute(filter);
    }

    public ObjectDataProvider<Result, Filter> getLocalClient() {
        return localClient;
    }

    public void setLocalClient(ObjectDataProvider<Result, Filter> localClient) {
        this.localClient = localClient;
    }

    public ObjectDataProvider<Result, Filter> getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(ObjectDataProvider<Result, Filter> httpClient) {
        this.httpClient = httpClient;
    }

    public void setDoCache(boolean doCache) {
        this.doCache = doCache;
    }
}
