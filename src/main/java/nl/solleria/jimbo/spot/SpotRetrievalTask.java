/*
 * Task that fetches one Spot by its String key; the constructor only passes the provider and
 * callback on to GetObjectTask.
 */
package nl.solleria.jimbo.spot;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.objects.Spot;

public class SpotRetrievalTask extends GetObjectTask<Spot, String> {

  public SpotRetrievalTask(ObjectDataProvider<Spot, String> objectDataProvider, ResultCallBack<Spot> callBack) {
    super(objectDataProvider, callBack);
  }

}
