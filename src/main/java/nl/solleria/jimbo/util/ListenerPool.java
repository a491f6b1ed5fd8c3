package nl.solleria.jimbo.util;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;

/**
 * Class for managing simultaneous listeners that need to strike in one go.
 */
public class ListenerPool {

  /**
   * The pool starts inactive, so wrappers hold back changes until setActive(true) is called.
   */
  private List<ListenerWrapper> listenerList = new ArrayList<>();

  private boolean isActive;

  private Blackboard blackboard;

  /**
   * Constructor for the listener pool
   *
   * @param blackboard the blackboard.
   */
  public ListenerPool(Blackboard blackboard) {
    this.blackboard = blackboard;
  }

  /**
   * Make this ListenerPool active or inactive. On activation all listeners will be notified.
   *
   * @param isActive true if the ListenerPool should be active.
   */
  public void setActive(boolean isActive) {
    // Deactivating does not flush held changes; each wrapper's last held change is replayed on the
    // next activation.
    this.isActive = isActive;
    if (this.isActive) {
      notifyWrappedListeners();
    }
  }

  /**
   * Tests if this ListenerPool is active.
   *
   * @return true if the listener pool is active
   */
  public boolean getActive() {
    return isActive;
  }

  /**
   * Notify all wrapped listeners of a change in state.
   */
  protected void notifyWrappedListeners() {
    for (ListenerWrapper listenerWrapper : listenerList) {
      listenerWrapper.notifyOnActive();
    }
  }

  /**
   * Add a listener to the blackboard, and wrap it in a listener wrapper.
   *
   * @param key the app state to listen to.
   * @param stateListener the listener that is notified.
   * @return the listener wrapper that is created for the stateListener.
   */
  public ListenerWrapper addListener(String key, Blackboard.AppStateListener stateListener) {
    ListenerWrapper listenerWrapper = new ListenerWrapper(stateListener);
    blackboard.addAppStateListener(key, listenerWrapper);
    listenerList.add(listenerWrapper);
    return listenerWrapper;
  }

  /**
   * Add a listener to the blackboard, and wrap it in a listener wrapper.
   *
   * @param key the app state to listen to.
   * @param stateListener the listener that is notified.
   * @param activateImmediately true if the listener must be activated upon creation.
   * @return the listener wrapper that is created for the stateListener.
   */
  public ListenerWrapper addListener(String key, Blackboard.AppStateListener stateListener, boolean activateImmediately) {
    ListenerWrapper listenerWrapper = new ListenerWrapper(stateListener, activateImmediately);
    blackboard.addAppStateListener(key, listenerWrapper);
    listenerList.add(listenerWrapper);
    return listenerWrapper;
  }

  /**
   * Remove all wrapped listeners.
   * This method also removes these listeners from the blackboard.
   */
  public void removeListeners() {
    // Every wrapper is removed from the blackboard before the list is cleared, so none keeps
    // receiving changes.
    for (Blackboard.AppStateListener listener : listenerList) {
      blackboard.removeAppStateListener(listener);
    }
    listenerList.clear();
  }

  /**
   * ListenerWrapper wraps a listener, to handle if this listener must be notified of state changes or not.
   * onStateChanged passes the changed state to the wrapped listener when both pool and wrapper are active,
   * otherwise the last state is kept until the next notifyOnActive.
   * Like the ListenerPool, you can activate or deactivate the listener wrapper.
   */
  public class ListenerWrapper<T> implements Blackboard.AppStateListener<T> {

    private Blackboard.AppStateListener<T> wrappedListener;
    private boolean active;

    private String lastKey = null;
    private T lastValue = null;

    /**
     * The constructor for the ListenerWrapper
     *
     * @param wrappedListener the listener you wish to wrap.
     * @param active indicates if the wrapper must be active by default.
     */
    public ListenerWrapper(Blackboard.AppStateListener<T> wrappedListener, boolean active) {
      this.wrappedListener = wrappedListener;
      this.active = active;
    }

    /**
     * Constructor for the ListenerWrapper, by default, listeners are active.
     *
     * @param wrappedListener the listener you wish to wrap.
     */
    public ListenerWrapper(Blackboard.AppStateListener<T> wrappedListener) {
      this(wrappedListener, true);
    }

    @Override
    public void onStateChanged(String key, T value) {
      // Forwarding needs both the pool's flag and this wrapper's flag. While held back, only the
      // latest key and value are kept; earlier ones are dropped.
      if (isActive && active) {
        wrappedListener.onStateChanged(key, value);
      } else {
        lastKey = key;
        lastValue = value;
      }
    }

    /**
     * Notify the wrapped listener only if there is a new key and value to be notified.
     */
    public void notifyOnActive() {
      // A held change is discarded even when this wrapper is inactive, so a later activate does
      // not replay it. A null lastKey means nothing is held, so a change with a null key is never
      // replayed.
      if (lastKey != null && active) {
        wrappedListener.onStateChanged(lastKey, lastValue);
      }
      this.lastKey = null;
      this.lastValue = null;
    }

    /**
     * Activate the wrapped listener, this will immediately trigger a notifyOnActive if the pool is
     * active; otherwise the held change waits for the pool's activation.
     */
    public void activate() {
      active = true;
      if (isActive) {
        notifyOnActive();
      }
    }

    /**
     * Deactivate the wrapped listener, this will block the notification of observers.
     */
    public void deactivate() {
      // Changes already held are kept until the next notifyOnActive.
      active = false;
    }

  }

}
