/*
 * Supplies the pages of a ViewPager, one per MapListPagerEnum constant in declaration order, and
 * wires the list or map page to the blackboard's "routes.routes" key. Each blackboard listener is
 * kept in a field while its page exists. destroyItem removes it when the pager drops that page,
 * and removeListeners removes any still registered, so the owning activity must call it on
 * teardown. Route selections from either page are forwarded to the listener passed to the
 * constructor. One list adapter is created up front and reused whenever the list page is rebuilt.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.ObjectsListView;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutesListView;
import nl.solleria.jimbo.route.view.RoutesMapView;

public class MapListPagerAdapter extends PagerAdapter implements RoutesListView.RouteSelectedListener {

    /**
     * Set after the first map page zooms to fit all routes, so a map page rebuilt later is not
     * zoomed again by this adapter.
     */
    private boolean zoomedToAllRoutes;
    private Context mContext;
    private Blackboard blackboard;
    private BaseListAdapter2<Route> baseListAdapter2;
    private RouteMapBlackboardListener routeMapBlackboardListener;
    private RouteListBlackboardListener routeListBlackboardListener;
    private RoutesListView.RouteSelectedListener routeSelectedListener;

    public MapListPagerAdapter(Context context, Blackboard blackboard, RoutesListView.RouteSelectedListener routeSelectedListener) {
        this.mContext = context;
        this.blackboard = blackboard;
        this.routeSelectedListener = routeSelectedListener;
        // Starts with an empty list; rows arrive when RouteListBlackboardListener pushes routes to
        // the list view.
        baseListAdapter2 = new BaseListAdapter2<>(mContext, R.layout.base_route_item, new ArrayList<Route>(), new RouteListBindFactory(), blackboard);
    }


    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {

        // Position indexes the enum directly, so page order is the enum's declaration order;
        // getCount keeps positions within range.
        MapListPagerEnum mapListPagerEnum = MapListPagerEnum.values()[position];
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(mapListPagerEnum.getLayoutResId(), collection, false);

        if (mapListPagerEnum.equals(MapListPagerEnum.LIST)) {
            RoutesListView2 routesListView = layout.findViewById(R.id.routeList);
            routesListView.setBaseListAdapter(baseListAdapter2);
            TextView noResultsFoundTextView = layout.findViewById(R.id.noResults);
            // Replaces any listener held in the field; destroyItem or removeListeners unregisters
            // the current one.
            routeListBlackboardListener = new RouteListBlackboardListener(blackboard, routesListView, noResultsFoundTextView);
            blackboard.addAppStateListener("routes.routes", routeListBlackboardListener);
            routesListView.addObjectSelectedListener((ObjectsListView.ObjectSelectedListener<Route>) this::onRouteSelected);
        }

        if (mapListPagerEnum.equals(MapListPagerEnum.MAP)) {
            RoutesMapView mapView = layout.findViewById(R.id.routesMap);
            mapView.setMarkerFactory(new RouteIconFactoryImpl(mContext, null, null, R.drawable.ic_map_marker_background));
            if (!zoomedToAllRoutes) {
                mapView.zoomToShowAllRoutes();
                zoomedToAllRoutes = true;
            }
            routeMapBlackboardListener = new RouteMapBlackboardListener(blackboard, mapView);
            blackboard.addAppStateListener("routes.routes", routeMapBlackboardListener);
            mapView.addRouteSelectedListener(this);
        }

        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {

        // Only the listener for the page being destroyed is unregistered, and its field is nulled
        // so removeListeners skips it afterwards.
        MapListPagerEnum mapListPagerEnum = MapListPagerEnum.values()[position];
        if (mapListPagerEnum.equals(MapListPagerEnum.LIST)) {
            blackboard.removeAppStateListener(routeListBlackboardListener);
            routeListBlackboardListener = null;
        }

        if (mapListPagerEnum.equals(MapListPagerEnum.MAP)) {
            blackboard.removeAppStateListener(routeMapBlackboardListener);
            routeMapBlackboardListener = null;
        }

        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return MapListPagerEnum.values().length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated layout itself as the page key, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MapListPagerEnum mapListPagerEnum = MapListPagerEnum.values()[position];
        return mContext.getString(mapListPagerEnum.getTitleResId());
    }

    @Override
    public void onRouteSelected(Route objectModel) {
        routeSelectedListener.onRouteSelected(objectModel);
    }

    /**
     * Each step checks for null, so calling this after the pager has destroyed its pages, or
     * calling it twice, removes nothing extra.
     */
    public void removeListeners() {
        if (routeMapBlackboardListener != null) {
            blackboard.removeAppStateListener(routeMapBlackboardListener);
            routeMapBlackboardListener = null;
        }

        if (routeListBlackboardListener != null) {
            blackboard.removeAppStateListener(routeListBlackboardListener);
            routeListBlackboardListener = null;
        }

        if (baseListAdapter2 != null) {
            baseListAdapter2.removeListeners();
        }
    }

    /**
     * Redraws the map with the new route list each time "routes.routes" changes.
     */
    static class RouteMapBlackboardListener implements Blackboard.AppStateListener<List<Route>> {
        private Blackboard blackboard;
        private RoutesMapView mapView;

        RouteMapBlackboardListener(Blackboard blackboard, RoutesMapView mapView) {
            this.blackboard = blackboard;
            this.mapView = mapView;
        }

        @Override
        public void onStateChanged(String key, List<Route> value) {
            mapView.setRoutes(value, blackboard);
        }
    }

    static class RouteListBlackboardListener implements Blackboard.AppStateListener<List<Route>> {
        private RoutesListView2 routesListView;
        private TextView noResultsFoundTextView;

        RouteListBlackboardListener(Blackboard blackboard, RoutesListView2 routesListView,
                                    TextView noResultsFoundTextView) {
            this.routesListView = routesListView;
            this.noResultsFoundTextView = noResultsFoundTextView;
        }

        @Override
        public void onStateChanged(String key, List<Route> value) {
            routesListView.setObjects(value);
            int visibilityVal = View.GONE;
            // A null or empty list shows the no-results text; any routes hide it with GONE.
            if (value == null || value.size() == 0) {
                visibilityVal = View.VISIBLE;
            }
            noResultsFoundTextView.setVisibility(visibilityVal);
        }
    }

}
