/*
 * Turns an EventsFilter into a request URL for the events endpoint. The URL holds the base path,
 * an optional location, a date period, an optional result count, then the extra parameters and
 * category filters, and BaseHttpClient.httpUrl finishes it. HttpEventsProvider builds one query
 * per list request.
 */
package nl.solleria.jimbo.event;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.util.QueryBuilder;

class EventQuery extends QueryBuilder {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final EventsFilter eventFilter;
    private String baseUri;

    public EventQuery(String baseUri, EventsFilter filter) {
        this.eventFilter = filter;
        this.baseUri = baseUri;
    }

    /**
     * Dates go out as yyyy-MM-dd, so the time of day is dropped; the filter's getters supply
     * defaults when its dates are unset.
     */
    public String buildRequestURL() {
        Date startDate = eventFilter.getStartDate();
        Date endDate = eventFilter.getEndDate();
        String strStartDate = dateFormat.format(startDate);
        String strEndDate = dateFormat.format(endDate);

        Uri.Builder uriBuilder = new Uri.Builder();
        // encodedPath takes the base as given, without encoding it again.
        uriBuilder.encodedPath(baseUri);
        if (eventFilter.getLocation() != null) {
            uriBuilder.appendQueryParameter("location.lat",  eventFilter.getLocation().getLatAsString());
            uriBuilder.appendQueryParameter("location.lng",  eventFilter.getLocation().getLonAsString());
        }
        uriBuilder.appendQueryParameter("period.startDate", strStartDate);
        uriBuilder.appendQueryParameter("period.endDate", strEndDate);
        // A count of 0 or less omits the parameter; the filter's default is 100.
        if (eventFilter.getNrResults() > 0) {
            uriBuilder.appendQueryParameter("count", "" + eventFilter.getNrResults());
        }

        // appendQueryParameter adds rather than replaces, so an extra parameter and a category
        // filter with the same name both appear in the query.
        for (Map.Entry<String,String> item : eventFilter.getExtraParams().entrySet()) {
            uriBuilder.appendQueryParameter(item.getKey(), item.getValue());
        }

        for (CategoryFilter catFilter : eventFilter.getFilters()) {
            uriBuilder.appendQueryParameter(catFilter.getName(), catFilter.getValue());
        }
        return BaseHttpClient.httpUrl(uriBuilder.build().toString());
    }

}
