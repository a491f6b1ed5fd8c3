/*
 * Serves one object and one list, each merged from a local provider and an HTTP provider. When its
 * cache is empty or caching is off, a getter queries local first and then HTTP, and merges the two
 * with combineObjects or combineLists. It writes the merged value back only when HTTP returned
 * something. An exception from either provider is logged and that side counts as null. The object
 * cache and the list cache are separate, and neither is keyed by filter.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;

/**
 * A list service that combines the results of a local data provider and a wireless data provider
 * before combining them into the ListDataProvider's ResultList. It is then stored back into the
 * local data provider.
 */
public abstract class OnAndOfflineListObjectService<Result, ResultList, Filter, ListFilter> implements ListDataProvider<ResultList, ListFilter>, ObjectDataProvider<Result, Filter>, OnAndOfflineMultiCombiner<Result, ResultList, Filter, ListFilter> {

    private static String TAG = "objectservice";

    /**
     * Holds the last combined object whatever filter produced it; while doCache is true and this
     * is non-null, a call with a different filter returns the same value.
     */
    protected Result result;
    protected ResultList results;
    protected boolean doCache = true;

    protected ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> localClient;
    protected ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> httpClient;

    public OnAndOfflineListObjectService() {
    }

    public OnAndOfflineListObjectService(ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> localClient, ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> httpClient) {
        this.localClient = localClient;
        this.httpClient = httpClient;
    }

    @Override
    public Result getObject(Filter objectFilter) {
        // A null combined result counts as not cached, so the next call queries both providers
        // again.
        if (!doCache || result == null) {
            Result localObject = null, httpObject = null;
            if (localClient != null) {
                try { localObject = localClient.getObject(objectFilter); }
                catch (Exception e) { Log.w(TAG, "Error retrieving local object (" + e.getMessage() + "), let's assume it doesn't exist yet."); }
            }
            // An HTTP failure leaves httpObject null, so the local value reaches the combiner
            // alone and nothing is stored.
            if (httpClient != null) try { httpObject = httpClient.getObject(objectFilter); } catch (Exception e) { Log.e(TAG, "Error retrieving http object", e); }
            result = combineObjects(localObject, httpObject);
            // Storing only after an HTTP answer means data read purely from the local provider is
            // never written back to it.
            if (httpObject != null) try { storeObject(result, objectFilter); } catch (Exception e) { Log.e(TAG, "Error storing combined object", e); }
        }
        return result;
    }

    @Override
    public ResultList getList(ListFilter listFilter) {
        if (!doCache || results == null) {
            ResultList localList = null, httpList = null;
            if (localClient != null) {
                try { localList = localClient.getList(listFilter); }
                catch (Exception e) { Log.w(TAG, "Error retrieving local list (" + e.getMessage() + "), let's assume it doesn't exist yet."); }
            }
            if (httpClient != null) try { httpList = httpClient.getList(listFilter); } catch (Exception e) { Log.e(TAG, "Error retrieving http list", e); }
            // The list path mirrors getObject: a null combined list is re-fetched on the next
            // call, and a failed HTTP call skips storeList.
            results = combineLists(localList, httpList);
            if (httpList != null) try { storeList(results, listFilter); } catch (Exception e) { Log.e(TAG, "Error storing combined list", e); }
        }
        return results;
    }

    public ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> getLocalClient() {
        return localClient;
    }

    public void setLocalClient(ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> localClient) {
        this.localClient = localClient;
    }

    public ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter> httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * With false, every call queries the providers again and overwrites the cached value; with
     * true, the first non-null value is reused.
     */
    public void setDoCache(boolean doCache) {
        this.doCache = doCache;
    }
}
