/*
 * Holds an integer state and its listeners for layouts whose children pick that state. Subclasses
 * call notifyListeners on user input, which stores the new value and calls each listener in adding
 * order; setState stores it without calling anyone.
 */
package nl.solleria.jimbo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class StateSwitcher extends LinearLayout {
    protected static final String TAG = "state_switcher";


    /**
     * Duplicates are kept, so a listener added twice is called twice, and removeListener drops one
     * occurrence.
     */
    protected List<StateListener> listeners = new ArrayList<>();
    protected int state;

    public StateSwitcher(Context context) {
        super(context);
    }

    public StateSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StateSwitcher(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners(int state) {
        // Repeats are dropped: with state 2, notifyListeners(2) stores nothing and calls no one,
        // so an earlier setState to the same value also suppresses the event.
        if (this.state == state) return;
        this.state = state;
        for (StateListener listener : listeners) {
            listener.onStateChanged(this, this.state);
        }
    }

    public interface StateListener {

        void onStateChanged(View source, int state);
    }
}
