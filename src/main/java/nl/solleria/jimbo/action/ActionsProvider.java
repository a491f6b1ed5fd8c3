/*
 * Combines fetching the action list, narrowed by an ActionFilter, with fetching one Action by a
 * String key.
 */
package nl.solleria.jimbo.action;

import java.util.List;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.objects.Action;

public interface ActionsProvider extends ListDataProvider<List<Action>, ActionFilter>, ObjectDataProvider<Action, String> {

}
