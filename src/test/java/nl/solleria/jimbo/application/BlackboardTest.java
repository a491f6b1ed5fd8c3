/*
 * Unit tests of Blackboard, a keyed store that notifies the listeners of each key, and of
 * ListenerPool, which holds changes back while it is inactive. They check that every put reaches
 * that key's listeners, even with the same value, and that a new listener gets the current value
 * at once. They also check that a listener may remove itself inside its callback, and that a pool
 * delivers only the last change when activated.
 */
package nl.solleria.jimbo.application;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.util.ListenerPool;

import static org.junit.Assert.assertEquals;

public class BlackboardTest {

    private final Blackboard blackboard = new Blackboard();
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void everyPutReachesTheListenersOfItsKey() {
        List<String> filter = new ArrayList<>();
        blackboard.addAppStateListener("routes.filter", (key, value) -> seen.add(value));
        blackboard.addAppStateListener("other", (key, value) -> seen.add("other"));
        blackboard.putVariable("routes.filter", filter);
        filter.add("mutated");
        blackboard.putVariable("routes.filter", filter);
        // Two puts of the same list instance give two notifications, so a put is never skipped as
        // unchanged; the listener on the other key never fires.
        assertEquals(2, seen.size());
        assertEquals(filter, blackboard.getVariable("routes.filter"));
    }

    @Test
    public void aLateListenerGetsTheCurrentValueAndARemovedOneNothing() {
        blackboard.putVariable("routes.route.details", "r1");
        // Adding the listener delivers r1 at once; after removal, r2 reaches nobody.
        Blackboard.AppStateListener<String> listener = blackboard.addAppStateListener("routes.route.details", (key, value) -> seen.add(value));
        blackboard.removeAppStateListener(listener);
        blackboard.putVariable("routes.route.details", "r2");
        assertEquals(1, seen.size());
        assertEquals("r1", seen.get(0));
    }

    @Test
    public void aListenerMayRemoveItselfWhileNotified() {
        blackboard.addAppStateListener("key", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String value) {
                seen.add(value);
                // Removing itself during notification must not break delivery, and the second put
                // then finds no listener.
                blackboard.removeAppStateListener(this);
            }
        });
        blackboard.putVariable("key", "a");
        blackboard.putVariable("key", "b");
        assertEquals(1, seen.size());
    }

    @Test
    public void thePoolHoldsTheLastChangeUntilItIsActive() {
        ListenerPool pool = new ListenerPool(blackboard);
        pool.addListener("TEST_MODE", (key, value) -> seen.add(value));
        blackboard.putVariable("TEST_MODE", false);
        blackboard.putVariable("TEST_MODE", true);
        // While inactive, the pool holds the changes back; activation delivers only the last one,
        // true, and after removeListeners further puts reach nothing.
        assertEquals(0, seen.size());
        pool.setActive(true);
        assertEquals(1, seen.size());
        assertEquals(true, seen.get(0));
        pool.removeListeners();
        blackboard.putVariable("TEST_MODE", false);
        assertEquals(1, seen.size());
    }
}
