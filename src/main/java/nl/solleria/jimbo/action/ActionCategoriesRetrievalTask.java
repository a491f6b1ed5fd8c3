package nl.solleria.jimbo.action;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.general.categorisation.Category;

/**
 * Fetches action categories from the provider and hands them to the callback.
 */
public class ActionCategoriesRetrievalTask extends GetListTask<ActionCategoryFilter, List<Category>> {

    /**
     * Constructor with a category provider and a callback to pass the results to.
     *
     * @param provider the provider to call for fetching the results.
     * @param callBack the callback to pass the results to.
     */
    public ActionCategoriesRetrievalTask(ListDataProvider<List<Category>, ActionCategoryFilter> provider, ResultsCallBack<List<Category>> callBack) {
        // The base task decides when and on which thread the provider is called.
        super(provider, callBack);
    }
}
