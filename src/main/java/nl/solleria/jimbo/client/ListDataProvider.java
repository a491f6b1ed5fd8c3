package nl.solleria.jimbo.client;

/**
 * Provides a list for a filter. Failures are thrown unchecked.
 */
public interface ListDataProvider<ResultList, Filter> {

    ResultList getList(Filter filter);
}
