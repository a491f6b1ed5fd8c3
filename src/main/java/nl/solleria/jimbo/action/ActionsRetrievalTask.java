package nl.solleria.jimbo.action;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.Action;

/**
 * Subclass of GetListTask for an actions call from the Jimbo back-end. Will fetch information
 * from the provider and pass them on to a callback.
 */
public class ActionsRetrievalTask extends GetListTask<ActionFilter, List<Action>> {

    /**
     * Constructor with an actions provider and a callback to pass the results to.
     *
     * @param provider the provider to call for fetching the results.
     * @param callBack the callback to pass the results to.
     */
    public ActionsRetrievalTask(ListDataProvider<List<Action>, ActionFilter> provider, ResultsCallBack<List<Action>> callBack) {
        // The base task decides when and on which thread the provider is called.
        super(provider, callBack);
    }
}
