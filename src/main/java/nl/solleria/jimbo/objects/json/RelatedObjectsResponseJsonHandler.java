/*
 * Holds the handler for a list of objects related to another object; each entry carries only a
 * class name and id, read as a RelatedObject.
 */
package nl.solleria.jimbo.objects.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nl.solleria.jimbo.client.AnyObjectResponseJsonHandler;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.RelatedObject;

public class RelatedObjectsResponseJsonHandler {

    /**
     * Reads related objects shaped {meta: {...}, objects: [{object: {_clazz, id}}, ...]}.
     */
    public static class ListResponseJsonHandler implements BaseInputHandler<List<RelatedObject>> {
        @Override
        public List<RelatedObject> process(InputStream inputStream) throws IOException {
            // The shared search-results handler unwraps the objects array and builds one
            // RelatedObject per entry; only the list is returned, and the meta block is not kept.
            return new AnyObjectResponseJsonHandler.AnyObjectSearchResultsJsonHandler<>(RelatedObject.class)
                    .process(inputStream).getList();
        }
    }
}
