/*
 * Binds GetListTask to an EventsFilter query that yields a list of EventResult; the provider and
 * callback go straight to the superclass.
 */
package nl.solleria.jimbo.event;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.EventResult;

public class GetEventsTask extends GetListTask<EventsFilter, List<EventResult>> {

    public GetEventsTask(ListDataProvider<List<EventResult>, EventsFilter> dataProvider, ResultsCallBack<List<EventResult>> callback)
    {
        super(dataProvider, callback);
    }
}
