/*
 * List of routes that reports a tapped route to registered listeners. setRoutes builds a new
 * RouteListAdapter from the routes and the blackboard, installs it and sets an item click handler.
 * That handler looks up the route by position and passes it to every listener in the order the
 * listeners were added.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.adapters.RouteListAdapter;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.model.Route;

public class RoutesListView extends ListView {

    protected RouteListAdapter routeListAdapter;
    /**
     * Because this is an ArrayList, a listener added twice is notified twice, and each removal
     * drops one occurrence.
     */
    protected List<RouteSelectedListener> routeSelectedListeners = new ArrayList<>();

    public RoutesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public RoutesListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Each call replaces the adapter and the click handler. The handler reads the adapter field at
     * click time, so it uses the routes from the latest call.
     */
    public void setRoutes(List<Route> routes, Blackboard blackboard) {
        routeListAdapter = new RouteListAdapter(getContext(), routes, blackboard);
        setAdapter(routeListAdapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Route route = routeListAdapter.getItem(position);
                notifyListeners(route);
            }
        });
    }

    public void addRouteSelectedListener(RouteSelectedListener listener) {
        routeSelectedListeners.add(listener);
    }

    public void removeRouteSelectedListener(RouteSelectedListener listener) {
        routeSelectedListeners.remove(listener);
    }

    protected void notifyListeners(Route route) {
        for (RouteSelectedListener listener : routeSelectedListeners) {
            listener.onRouteSelected(route);
        }
    }



    public interface RouteSelectedListener {
        void onRouteSelected(Route route);
    }
}
