/*
 * Turns a SpotsFilter into a request URL. baseUri becomes the encoded path, and the filter fields
 * are appended as query parameters in a fixed order. The result then goes through
 * BaseHttpClient.httpUrl. A location takes precedence over a bounding box, and a non-empty id list
 * replaces the search and category filters.
 */
package nl.solleria.jimbo.spot;

import android.net.Uri;

import java.util.Map;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.util.QueryBuilder;

/**
 * Builds the request URL for a spots query.
 */
class SpotsQuery extends QueryBuilder {

  private SpotsFilter spotsFilter;
  private String baseUri;

  public SpotsQuery(String baseUri, SpotsFilter spotsFilter) {
    this.spotsFilter = spotsFilter;
    this.baseUri = baseUri;
  }

  public String buildRequestURL() {
    Uri.Builder uriBuilder = new Uri.Builder();
    uriBuilder.encodedPath(baseUri);

    // When a location is set, the bounding box is not sent even if one exists.
    if (spotsFilter.isLocationFilter()) {
      uriBuilder.appendQueryParameter("location.lat", spotsFilter.getLocation().getLatAsString());
      uriBuilder.appendQueryParameter("location.lng", spotsFilter.getLocation().getLonAsString());
    } else {
      BoundingBox bb = spotsFilter.getBoundingBox();
      if (bb != null) {
        uriBuilder.appendQueryParameter("bbox.ne.lat", bb.getNorthEast().getLatAsString());
        uriBuilder.appendQueryParameter("bbox.ne.lng", bb.getNorthEast().getLonAsString());
        uriBuilder.appendQueryParameter("bbox.sw.lat", bb.getSouthWest().getLatAsString());
        uriBuilder.appendQueryParameter("bbox.sw.lng", bb.getSouthWest().getLonAsString());
      }
    }

    // A count of zero or less sends no count parameter.
    if (spotsFilter.getNrResults() > 0) {
      uriBuilder.appendQueryParameter("count", "" + spotsFilter.getNrResults());
    }

    // If ids are set, use them directly, otherwise use the search query / category filters
    if (spotsFilter.getIds() != null && spotsFilter.getIds().size() > 0) {
      // Each id is followed by a semicolon, so ids a and b give "a;b;", with a trailing separator.
      String idParam = "";
      for (String id : spotsFilter.getIds()) {
        idParam += id + ";";
      }
      uriBuilder.appendQueryParameter("ids", idParam);
    } else {
      // sort=relevance is sent only together with a search term; an empty search string still
      // counts as set.
      if (spotsFilter.getSearch() != null) {
        uriBuilder.appendQueryParameter("search.all", spotsFilter.getSearch());
        uriBuilder.appendQueryParameter("sort", "relevance");
      }

      for (CategoryFilter filter : spotsFilter.getFilters()) {
        uriBuilder.appendQueryParameter(filter.getName(), filter.getValue());
      }
    }

    // Append extra params to query
    for (Map.Entry<String, String> extraParam : spotsFilter.getExtraParams().entrySet()) {
      // Extra params are appended after the others, so a key that is already used appears twice in
      // the query.
      uriBuilder.appendQueryParameter(extraParam.getKey(), extraParam.getValue());
    }

    if (spotsFilter.getLanguage() != null) {
      uriBuilder.appendQueryParameter("language", spotsFilter.getLanguage());
    }

    return BaseHttpClient.httpUrl(uriBuilder.build().toString());
  }

}
