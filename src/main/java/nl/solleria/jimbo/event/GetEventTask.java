/*
 * Binds GetObjectTask to Event results fetched by a String id; the provider and callback go
 * straight to the superclass.
 */
package nl.solleria.jimbo.event;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.objects.Event;

public class GetEventTask extends GetObjectTask<Event, String >
{

    public GetEventTask(ObjectDataProvider< Event, String > dataProvider, ResultCallBack<Event> callback)
    {
        super(dataProvider, callback);
    }

}
