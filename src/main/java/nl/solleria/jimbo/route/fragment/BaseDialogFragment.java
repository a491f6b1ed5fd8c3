/*
 * A dialog fragment base that ties blackboard listeners to the fragment lifecycle. onCreate builds
 * a ListenerPool on the application's blackboard, and addListener puts listeners into it, so
 * addListener needs onCreate to have run. The pool is active only between onResume and onPause,
 * and its listeners are removed in onDestroyView.
 */
package nl.solleria.jimbo.route.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.util.ListenerPool;

/**
 * Base Fragment which will help with easy listener registration and processing.
 */

public class BaseDialogFragment extends DialogFragment {
    protected JimboApplication jimboApplication;
    protected ListenerPool listenerPool;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("base_activity", "Creating activity '" + this.getClass() + "'");
        // This requires the fragment to be attached to an activity whose application is a
        // JimboApplication, otherwise the cast throws.
        jimboApplication = (JimboApplication)getActivity().getApplication();
        listenerPool  = new ListenerPool(jimboApplication.getBlackboard());
        super.onCreate(savedInstanceState);
    }

    protected void addListener(String state, Blackboard.AppStateListener listener) {
        listenerPool.addListener(state, listener);
    }

    @Override
    public void onResume() {
        listenerPool.setActive(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        listenerPool.setActive(false);
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        // Listeners are dropped with the view because subclasses register them while building the
        // view. Each recreated view then starts from a fresh set instead of piling up duplicates.
        listenerPool.removeListeners();
        super.onDestroyView();
    }
}
