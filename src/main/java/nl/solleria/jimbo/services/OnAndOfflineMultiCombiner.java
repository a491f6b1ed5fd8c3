package nl.solleria.jimbo.services;

/**
 * OnAndOfflineCombiner for a service that serves both objects and lists.
 */
public interface OnAndOfflineMultiCombiner<Result, ResultList, Filter, ListFilter> {

    Result combineObjects(Result local, Result http);

    ResultList combineLists(ResultList local, ResultList http);

    void storeObject(Result result, Filter filter);

    void storeList(ResultList results, ListFilter listFilter);
}
