/*
 * Binds the generic list-loading task to related objects, with RelatedObjectsFilter as the query
 * and a list of RelatedObject as the result, and passes the provider and callback unchanged to
 * GetListTask.
 */
package nl.solleria.jimbo.related;

import java.util.List;

import nl.solleria.jimbo.client.GetListTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.RelatedObject;

public class GetRelatedObjectsTask extends GetListTask<RelatedObjectsFilter, List<RelatedObject>> {
    public GetRelatedObjectsTask(ListDataProvider<List<RelatedObject>, RelatedObjectsFilter> dataProvider,
                                 ResultsCallBack<List<RelatedObject>> callBack) {
        super(dataProvider, callBack);
    }
}
