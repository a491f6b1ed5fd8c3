/*
 * Fetches all actions over HTTP from the stored base address, parsed by the actions JSON handler,
 * and then narrows the result when the filter carries an action id.
 */
package nl.solleria.jimbo.action;

import java.util.Arrays;
import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.Action;
import nl.solleria.jimbo.objects.json.ActionsResponseJsonHandler;

public class HttpActionsProvider extends BaseHttpClient implements ActionsProvider {

    private String baseUri;

    public HttpActionsProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public List<Action> getList(ActionFilter filter) {
        List<Action> actionList = null;

        actionList = getAndProcessData("http://" + baseUri, new ActionsResponseJsonHandler());

        // With an id set, the first action whose id matches is returned alone in a fixed-size
        // list. If none matches, or no id is set, the whole fetched list is returned.
        if (filter.getActionId() != null) {
            for (Action action : actionList) {
                if (action.getId() == filter.getActionId()) {
                    return Arrays.asList(action);
                }
            }
        }

        return actionList;
    }

    @Override
    public Action getObject(String uri) {
        return null;
    }
}
