package nl.solleria.jimbo.client;

/**
 * Provides one object for a filter. Failures are thrown unchecked.
 */
public interface ObjectDataProvider<Result, Filter> {

    Result getObject(Filter filter);
}
