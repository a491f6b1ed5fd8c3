/*
 * Loads related objects over HTTP. getList turns the base URI and the filter into a request URL
 * through RelatedObjectsQuery, then fetches it and parses the JSON response with the list handler
 * through the inherited client.
 */
package nl.solleria.jimbo.related;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.RelatedObject;
import nl.solleria.jimbo.objects.json.RelatedObjectsResponseJsonHandler;

public class HttpRelatedObjectsProvider extends BaseHttpClient implements RelatedObjectsProvider {

    private String baseUri;

    public HttpRelatedObjectsProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public RelatedObject getObject(String objectId) {
        return null;
    }

    @Override
    public List<RelatedObject> getList(RelatedObjectsFilter filter) {
        RelatedObjectsQuery query = new RelatedObjectsQuery(baseUri, filter);
        String url = query.buildRequestURL();
        return getAndProcessData(url, new RelatedObjectsResponseJsonHandler.ListResponseJsonHandler());
    }
}
