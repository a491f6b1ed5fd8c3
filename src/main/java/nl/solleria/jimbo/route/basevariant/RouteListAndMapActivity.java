/*
 * Variant of the route list and map screen that shows the list and the map as tabbed ViewPager
 * pages backed by MapListPagerAdapter. The selected tab index is saved and restored under one
 * bundle key. Display mode changes move the pager unless userChange is set. The pager's blackboard
 * listeners are removed in onDestroy rather than in removeListeners.
 */
package nl.solleria.jimbo.route.basevariant;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Menu;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.fragment.SearchSortFilterFragment;

public class RouteListAndMapActivity extends nl.solleria.jimbo.route.activity.RouteListAndMapActivity {

    static {
        // Runs once when the class loads, before any instance inflates vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected MapListPagerAdapter mapListPageAdapter;
    protected ViewPager viewPager;
    protected TabLayout listMapTabs;

    @Override
    protected void initView() {
        viewPager = findViewById(R.id.viewpager);
        mapListPageAdapter = new MapListPagerAdapter(this, jimboApplication.getBlackboard(), this);
        viewPager.setAdapter(mapListPageAdapter);

        listMapTabs = findViewById(R.id.listMapTabLayout);
        listMapTabs.setupWithViewPager(viewPager);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.base_route_list_and_map;
    }

    @Override
    protected void removeListeners() {
        // work is done in onDestroy
    }

    @Override
    public void setDownloadedState(RouteDownloadedState switchRouteListDownloadedState) {
        // not needed for Route.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when the show_route_filter resource is off means no options menu is
        // shown.
        if (getResources().getBoolean(R.bool.show_route_filter)) {
            getMenuInflater().inflate(R.menu.list_map, menu);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This variant has no sort/filter panel: the sort_filter menu item opens the search, sort and
     * filter dialog instead.
     */
    @Override
    protected void toggleSortFilter() {
        new SearchSortFilterFragment().show(getSupportFragmentManager(), "searchSortFilter");
    }

    @Override
    protected void onDestroy() {
        // Adapter listeners are removed here, since removeListeners is left empty in this variant.
        mapListPageAdapter.removeListeners();
        super.onDestroy();
    }

    @Override
    protected void initListeners() {
        addListener("routes.filter", new RouteFilterListener(this));
    }

    @Override
    protected void saveInstanceState(Bundle outState) {
        // The tab position equals the pager page, so restoreState passes it straight to
        // setCurrentItem under the same key.
        outState.putInt("SAVED_DISPLAY_SWITCHER_STATE", listMapTabs.getSelectedTabPosition());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int savedState = savedInstanceState.getInt("SAVED_DISPLAY_SWITCHER_STATE");
            viewPager.setCurrentItem(savedState);
        }
    }

    @Override
    public void setRouteDisplayMode(final RouteDisplayMode routeDisplayMode) {
        Log.d("route_list_map", "Setting display mode to: " + routeDisplayMode.name());
        if (!userChange) {
            // Uses the mode's ordinal as the page index, so RouteDisplayMode's constant order must
            // match MapListPagerEnum's.
            viewPager.setCurrentItem(routeDisplayMode.ordinal());
        }
    }
}
