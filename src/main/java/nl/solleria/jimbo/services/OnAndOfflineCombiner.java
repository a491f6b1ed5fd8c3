package nl.solleria.jimbo.services;

/**
 * Combines what a local and an http provider returned, and stores the combination locally.
 */
public interface OnAndOfflineCombiner<Result, Filter> {

    /**
     * @param local the local result, or null.
     * @param http the http result, or null.
     */
    Result combine(Result local, Result http);

    void store(Result result, Filter filter);
}
