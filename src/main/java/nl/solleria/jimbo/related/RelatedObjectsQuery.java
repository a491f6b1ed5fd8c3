/*
 * Adds the object id as the id query parameter to a base path and passes the result through
 * BaseHttpClient.httpUrl to get the request URL.
 */
package nl.solleria.jimbo.related;

import android.net.Uri;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.util.QueryBuilder;

/**
 * Builds the request URL for the objects related to one object: baseUri?id=objectId.
 */
class RelatedObjectsQuery extends QueryBuilder {

    private RelatedObjectsFilter filter;
    private String baseUri;

    public RelatedObjectsQuery(String baseUri, RelatedObjectsFilter filter) {
        this.baseUri = baseUri;
        this.filter = filter;
    }

    public String buildRequestURL() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // encodedPath takes baseUri as given, without escaping it again.
        uriBuilder.encodedPath(baseUri);
        // appendQueryParameter encodes the id, so characters such as spaces or ampersands cannot
        // break the query.
        uriBuilder.appendQueryParameter("id", filter.getObjectId());
        return BaseHttpClient.httpUrl(uriBuilder.build().toString());
    }
}
