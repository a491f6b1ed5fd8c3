package nl.solleria.jimbo.spot;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.SpotResult;

/**
 * Binds GetListTask to SpotsFilter queries and SpotResult lists; all behaviour is inherited from
 * the base task.
 */
public class GetSpotsTask extends GetListTask<SpotsFilter, List<SpotResult>> {

  /**
   *
   * @param listDataProvider the spots provider
   * @param callBack the callback receiving the results
   */
  public GetSpotsTask(ListDataProvider<List<SpotResult>, SpotsFilter> listDataProvider, ResultsCallBack<List<SpotResult>> callBack) {
    super(listDataProvider, callBack);
  }
  
}
