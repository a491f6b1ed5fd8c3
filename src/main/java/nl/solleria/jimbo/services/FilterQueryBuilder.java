/*
 * Builds a request URL by parsing the stored base URI, letting the filter append its own query
 * parameters, and rendering the result as a string.
 */
package nl.solleria.jimbo.services;

import android.net.Uri;

import java.net.MalformedURLException;

import nl.solleria.jimbo.util.QueryBuilder;

/**
 * Build a request URL from a base URI. Filter values are added as query parameters.
 */
public class FilterQueryBuilder<FilterType extends FilterWithHttpSupport> extends QueryBuilder {

    protected String uri;
    protected FilterType filter;

    public FilterQueryBuilder(String uri, FilterType filter) {
        this.filter = filter;
        this.uri = uri;
    }

    @Override
    protected Uri.Builder getBuilder() throws MalformedURLException {
        return Uri.parse(uri).buildUpon();
    }

    @Override
    protected Uri.Builder addParameters(Uri.Builder uriBuilder) {
        return filter.addParametersForHttpRequest(uriBuilder);
    }

    @Override
    public String buildRequestURL() {
        try {
            // Each call parses uri afresh, so changes to uri or to the filter's fields show up in
            // the next URL built.
            return addParameters(getBuilder()).build().toString();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
