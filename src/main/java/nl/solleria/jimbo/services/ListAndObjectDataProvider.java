package nl.solleria.jimbo.services;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;

/**
 * A provider of both lists and single objects.
 */
public interface ListAndObjectDataProvider<Result, ResultList, Filter, ListFilter>
        extends ListDataProvider<ResultList, ListFilter>, ObjectDataProvider<Result, Filter> {
}
