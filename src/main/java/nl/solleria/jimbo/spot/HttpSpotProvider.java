/*
 * Fetches spots over HTTP from a base URI. A list request turns a SpotsFilter into a query URL
 * through SpotsQuery and uses the list JSON handler. A single lookup appends the node id and uses
 * the object JSON handler. Both go through the inherited getAndProcessData.
 */
package nl.solleria.jimbo.spot;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;
import nl.solleria.jimbo.objects.json.SpotResponseJsonHandler;

public class HttpSpotProvider extends BaseHttpClient implements SpotsProvider {
  
  private String baseUri;

  public HttpSpotProvider(String baseUri) {
    this.baseUri = baseUri;
  }

  @Override
  public List<SpotResult> getList(SpotsFilter spotsFilter) {
    // baseUri becomes the URL's path, and the filter adds the query parameters.
    return getAndProcessData(new SpotsQuery(baseUri, spotsFilter).buildRequestURL(), new SpotResponseJsonHandler.ListResponseJsonHandler());
  }

  @Override
  public Spot getObject(String nodeId) {
    // The spot's address is its node id under baseUri, as <baseUri><nodeId>/.
    return getAndProcessData(httpUrl(baseUri + nodeId + "/"), new SpotResponseJsonHandler.ObjectResponseJsonHandler());
  }

}
