/*
 * Base for building request URLs: subclasses implement buildRequestURL, may start from getBuilder
 * and extend it through addParameters, and use appendList to add a "+"-prefixed OR group to a
 * query text.
 */
package nl.solleria.jimbo.util;

import android.net.Uri;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

public abstract class QueryBuilder {

    /**
     * The builder of the base URI; subclasses that build their URL in buildRequestURL alone leave
     * it out.
     */
    protected Uri.Builder getBuilder() throws MalformedURLException {
        return new Uri.Builder();
    }

    protected Uri.Builder addParameters(Uri.Builder uriBuilder) {
        return uriBuilder;
    }

    public abstract String buildRequestURL();

    protected StringBuffer appendList(StringBuffer query, String column, List<String> ids) {
        // A null or empty list leaves the query unchanged. For column id and ids [7, 9] it appends
        // " +(id:7 OR id:9 OR false) ", where the closing false term follows the last OR.
        if (ids != null && ids.size() > 0) {
            query.append(" +(");
            Iterator<String> iter = ids.iterator();
            while (iter.hasNext()) {
                query.append(column + ":" + iter.next() + " OR ");
            }
            query.append("false) ");
        }
        return query;
    }
}
