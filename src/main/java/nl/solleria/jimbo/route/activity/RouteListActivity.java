/*
 * Lists the available routes and opens the one the user taps. onCreate inflates the layout,
 * subscribes to "routes.routes" to push each new list into RoutesListView, and starts location
 * tracking; each location fix is written into the shared "routes.filter" on the blackboard. The
 * options menu reads and sets that filter's sort order. A tapped route's id goes out both as an
 * intent extra and as a blackboard variable, which the detail screen reads, and onDestroy removes
 * both listeners.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.adapters.RouteListAdapter;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.services.RouteFilter.SortOrder;
import nl.solleria.jimbo.route.view.RoutesListView;
import nl.solleria.jimbo.services.LocationTrackingService;

public class RouteListActivity extends BaseActivity implements RoutesListView.RouteSelectedListener {

    protected static final String TAG = "RouteListActivity";
    protected RoutesListView routeListView;
    protected RouteListAdapter routeListAdapter;
    /**
     * Kept so onDestroy can pass the same listener instance to stopRetrievingLocation.
     */
    protected LocationTrackingService.LocationListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_list);
        initView();

        addListener("routes.routes", new Blackboard.AppStateListener<List<Route>>() {
            @Override
            public void onStateChanged(String key, List<Route> newValue) {
                notifyRoutesChanged(newValue);
            }
        });


        LocationTrackingService locationTrackingService = jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        // Each fix is converted to the app's own Location, stored in the route filter, and the
        // filter is written back so the blackboard's "routes.filter" holds the newest position.
        locationTrackingService.startRetrievingLocation(locationListener = new LocationTrackingService.LocationListener() {
            @Override
            public void onWorldLocationChange(Location location) {
                RouteFilter filter = jimboApplication.getBlackboard().getVariable("routes.filter");
                filter.setLocation(new nl.solleria.jimbo.objects.Location(location.getLatitude(), location.getLongitude()));
                jimboApplication.getBlackboard().putVariable("routes.filter", filter);
            }
        });
    }

    protected void notifyRoutesChanged(List<Route> routes) {
        // A null list is ignored. Any other list replaces the adapter entirely, through the view
        // that reports a tapped route to its RouteSelectedListeners.
        if (routes != null) {
            routeListView.setRoutes(routes, jimboApplication.getBlackboard());
        }
    }

    private void initView() {

        routeListView = findViewById(R.id.routeList);

        View emptyView = findViewById(R.id.emptyView);
        // setEmptyView lets the list show this view whenever it has no items.
        emptyView.setVisibility(View.VISIBLE);
        routeListView.setEmptyView(emptyView);

        routeListView.addRouteSelectedListener(this);
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed so neither the list view nor a location request still waiting
        // for its fix keeps a reference to this finished activity.
        routeListView.removeRouteSelectedListener(this);
        LocationTrackingService locationTrackingService = jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        locationTrackingService.stopRetrievingLocation(locationListener);
        super.onDestroy();
    }

    @Override
    public void onRouteSelected(Route route) {
        // Planned routes open the activity registered as "onPlannedRouteSelected"; all other
        // routes open "onRouteSelected".
        Intent intent = jimboApplication.getIntentForActivity("onRouteSelected");
        if (route.isPlanned()) {
            intent = jimboApplication.getIntentForActivity("onPlannedRouteSelected");
        }
        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        // The id is also put on the blackboard, the fallback RouteDetailActivity.initRoute reads
        // when the extra is missing.
        jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.id", route.getId());
        this.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);

        RouteFilter filter = jimboApplication.getBlackboard().getVariable("routes.filter");
        SortOrder sortOrder = filter.getSortOrder();

        // The menu item matching the stored sort order is checked; a sort order not listed checks
        // nothing.
        switch (sortOrder) {
            case Alphabet:
                menu.findItem(R.id.menu_sort_by_name).setChecked(true);
                break;
            case Length:
                menu.findItem(R.id.menu_sort_by_length).setChecked(true);
                break;
            case Location:
                menu.findItem(R.id.menu_sort_by_distance).setChecked(true);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        RouteFilter filter = jimboApplication.getBlackboard().getVariable("routes.filter");

        // Only the three sort items are handled here; any other item goes to the superclass before
        // the filter is stored. The filter is written back so that listeners on "routes.filter"
        // receive the new order.
        if (item.getItemId() == R.id.menu_sort_by_length) {
            filter.setSortOrder(SortOrder.Length);
        } else if (item.getItemId() == R.id.menu_sort_by_name) {
            filter.setSortOrder(SortOrder.Alphabet);
        } else if (item.getItemId() == R.id.menu_sort_by_distance) {
            filter.setSortOrder(SortOrder.Location);
        } else {
            return super.onOptionsItemSelected(item);
        }

        jimboApplication.getBlackboard().putVariable("routes.filter", filter);
        item.setChecked(true);
        return true;
    }
}
