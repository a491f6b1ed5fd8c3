/*
 * Fetches a categorisation over HTTP from a fixed base URI and hands the response to the JSON
 * handler, which parses it into a Categorisation.
 */
package nl.solleria.jimbo.general.categorisation;

import nl.solleria.jimbo.client.BaseHttpClient;

public class HttpCategorisationProvider extends BaseHttpClient implements CategorisationProvider {

    private String baseUri;

    public HttpCategorisationProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public Categorisation getObject(Void parameter) {
        return getAndProcessData(BaseHttpClient.httpUrl(baseUri),
                new CategorisationResponseJsonHandler.ObjectResponseJsonHandler());
    }

}
