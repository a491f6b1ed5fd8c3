package nl.solleria.jimbo.event;

import java.util.List;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.objects.Event;
import nl.solleria.jimbo.objects.EventResult;

/**
 * Supplies events as a list per filter, or one event by its id.
 */
public interface EventsProvider extends ListDataProvider<List<EventResult>, EventsFilter>, ObjectDataProvider<Event, String> {
}
