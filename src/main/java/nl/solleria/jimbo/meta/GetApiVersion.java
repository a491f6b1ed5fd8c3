/*
 * Task that fetches an ApiVersion without input (Void) by handing its data provider and result
 * callback to GetObjectTask.
 */
package nl.solleria.jimbo.meta;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

public class GetApiVersion extends GetObjectTask<ApiVersion, Void>
{
    // Constructor
    public GetApiVersion(ObjectDataProvider<ApiVersion, Void> objectDataProvider, ResultCallBack<ApiVersion> resultCallBack)
    {
        super(objectDataProvider, resultCallBack);
    }
}
