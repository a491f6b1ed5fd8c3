package nl.solleria.jimbo.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application wide key/value store. Every put notifies the listeners of its key, also when the
 * same value is put again, so callers may mutate a stored object and put it back.
 */
public class Blackboard {

    /**
     * Listener on one key of the blackboard.
     */
    public interface AppStateListener<T> {
        void onStateChanged(String key, T value);
    }

    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, List<AppStateListener>> listeners = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> T getVariable(String key) {
        return (T) variables.get(key);
    }

    /**
     * Stores the value (null allowed) and notifies the key's listeners on the calling thread.
     */
    @SuppressWarnings("unchecked")
    public void putVariable(String key, Object value) {
        List<AppStateListener> keyListeners;
        synchronized (this) {
            variables.put(key, value);
            keyListeners = listeners.containsKey(key) ? new ArrayList<>(listeners.get(key)) : null;
        }
        if (keyListeners != null) {
            for (AppStateListener listener : keyListeners) {
                listener.onStateChanged(key, value);
            }
        }
    }

    /**
     * Adds the listener and, when the key already holds a value, hands that value to it at once,
     * so a listener added late still gets the current state.
     *
     * @return the listener itself, so it can be kept for removal.
     */
    @SuppressWarnings("unchecked")
    public <T> AppStateListener<T> addAppStateListener(String key, AppStateListener<T> listener) {
        boolean known;
        Object value;
        synchronized (this) {
            if (!listeners.containsKey(key)) {
                listeners.put(key, new ArrayList<>());
            }
            listeners.get(key).add(listener);
            known = variables.containsKey(key);
            value = variables.get(key);
        }
        if (known) {
            listener.onStateChanged(key, (T) value);
        }
        return listener;
    }

    /**
     * Removes the listener from every key it listens to.
     */
    public synchronized void removeAppStateListener(AppStateListener listener) {
        for (List<AppStateListener> keyListeners : listeners.values()) {
            keyListeners.remove(listener);
        }
    }
}
