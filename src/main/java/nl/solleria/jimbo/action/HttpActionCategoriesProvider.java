/*
 * Fetches the action category list over HTTP. It prefixes the stored base with the http scheme and
 * lets the inherited client parse the response with the categories JSON handler.
 */
package nl.solleria.jimbo.action;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.objects.json.ActionCategoriesResponseJsonHandler;

public class HttpActionCategoriesProvider extends BaseHttpClient implements ActionCategoriesProvider {

    private String baseUri;

    public HttpActionCategoriesProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public List<Category> getList(ActionCategoryFilter filter) {
        // The filter is not read, so every call requests the same address.
        return getAndProcessData("http://" + baseUri, new ActionCategoriesResponseJsonHandler());
    }

    @Override
    public Category getObject(String uri) {
        return null;
    }

}
