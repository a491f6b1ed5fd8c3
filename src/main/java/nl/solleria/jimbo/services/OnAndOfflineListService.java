/*
 * Serves a list merged from a local provider and an HTTP provider through the combine and store
 * methods of OnAndOfflineCombiner. getList queries local first and then HTTP, logging any
 * exception and treating that side as null, then combines the two. It stores the result only when
 * HTTP answered. The combined list is cached once and reused for any filter until doCache is
 * turned off. getListAsync runs the same getList on a GetListParallelTask.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;

/**
 * A list service that combines the results of a local data provider and a wireless data provider
 * before combining them into the ListDataProvider's ResultList. It is then stored back into the
 * local data provider.
 */
public abstract class OnAndOfflineListService<ResultList, Filter> implements ListDataProvider<ResultList, Filter>, OnAndOfflineCombiner<ResultList, Filter> {
    static String TAG = "listservice";

    /**
     * Not keyed by filter; a non-null cached list is returned for every later filter while doCache
     * is true.
     */
    protected ResultList results;
    protected boolean doCache = true;

    protected ListDataProvider<ResultList, Filter> localClient;
    protected ListDataProvider<ResultList, Filter> httpClient;

    public OnAndOfflineListService() {
    }

    public OnAndOfflineListService(ListDataProvider<ResultList, Filter> localClient, ListDataProvider<ResultList, Filter> httpClient) {
        this.localClient = localClient;
        this.httpClient = httpClient;
    }

    @Override
    public ResultList getList(Filter filter) {
        // A null combined list is not treated as cached, so the providers are queried again on the
        // next call.
        if (!doCache || results == null) {
            ResultList localList = null, httpList = null;
            if (localClient != null) {
                try { localList = localClient.getList(filter); }
                catch (Exception e) { Log.w(TAG, "Error retrieving local list (" + e.getMessage() + "), let's assume it doesn't exist yet."); }
            }
            if (httpClient != null) try { httpList = httpClient.getList(filter); } catch (Exception e) { Log.e(TAG, "Error retrieving http list", e); }
            results = combine(localList, httpList);
            // A failed or absent HTTP call skips store, so a purely local list is never written
            // back.
            if (httpList != null) try { store(results, filter); } catch (Exception e) { Log.e(TAG, "Error storing combined list", e); }
        }
        return results;
    }

    /**
     * The task is returned after it is started so callers can check it; OfflinePackageService uses
     * its status to avoid starting a second retrieval while one is unfinished.
     */
    public GetListParallelTask<Filter, ResultList> getListAsync(Filter filter, ResultsCallBack<ResultList> resultsCallBack) {
        GetListParallelTask<Filter, ResultList> task = new GetListParallelTask<Filter, ResultList>(this, resultsCallBack);
        task.doExecute(filter);
        return task;
    }

    public void setLocalClient(ListDataProvider<ResultList, Filter> localClient) {
        this.localClient = localClient;
    }

    public void setHttpClient(ListDataProvider<ResultList, Filter> httpClient) {
        this.httpClient = httpClient;
    }

    public ListDataProvider<ResultList, Filter> getLocalClient() {
        return localClient;
    }

    public ListDataProvider<ResultList, Filter> getHttpClient() {
        return httpClient;
    }

    public void setDoCache(boolean doCache) {
        this.doCache = doCache;
    }
}
