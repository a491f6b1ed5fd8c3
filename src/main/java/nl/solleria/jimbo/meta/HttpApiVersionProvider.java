package nl.solleria.jimbo.meta;

import nl.solleria.jimbo.client.BaseHttpClient;

public class HttpApiVersionProvider extends BaseHttpClient implements ApiVersionProvider {

    private String baseUri;

    public HttpApiVersionProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public ApiVersion getObject(Void in) {
        // The Void argument is ignored; the same URL is requested every time.
        return getAndProcessData("http://" + this.baseUri, new ApiVersionJsonHandler());
    }
}
