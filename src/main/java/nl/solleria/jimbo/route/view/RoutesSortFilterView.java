/*
 * List-based sort and filter panel. Every invalidate creates new SortAdapter and
 * RouteFilterAdapter instances, whose checked methods read routeFilter, so the rows show the
 * current filter. Tapping a sort row sets the sort order and notifies listeners with the shared
 * filter. invalidate expects the sortListView child, which is null-checked only in
 * onFinishInflate.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RouteFilter;

/**
 * Shows the sorting and filter options
 */
public class RoutesSortFilterView extends BaseFilterView implements RoutesSortFilter {
    protected static final String TAG = "routeSortFilterView";
    protected List<RouteFilterListener> routeFilterListeners = new ArrayList<>();
    protected RouteFilter routeFilter = new RouteFilter();
    protected ListView sortListView;

    public RoutesSortFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutesSortFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addRouteFilterListener(RouteFilterListener listener) {
        routeFilterListeners.add(listener);
    }

    @Override
    public void removeRouteFilterListener(RouteFilterListener listener) {
        routeFilterListeners.remove(listener);
    }

    /**
     * Each listener gets this view and the same routeFilter instance.
     */
    protected void notifyRouteListeners() {
        for (RouteFilterListener routeFilterListener : routeFilterListeners) {
            routeFilterListener.onRouteFilterChanged(this, routeFilter);
        }
    }

    @Override
    public void setRouteFilter(RouteFilter aSortFilter) {
        routeFilter = aSortFilter;
        invalidate();
    }

    /**
     * This view has no length-bracket UI, so the brackets are ignored.
     */
    @Override
    public void setLengthBrackets(List<RouteFilter.LengthBracket> routeLengthBrackets) {
    }

    @Override
    public void invalidate() {
        // Refresh data.
        SortAdapter sortAdapter = new SortAdapter(getContext());
        sortListView.setAdapter(sortAdapter);
        RouteFilterAdapter routeFilterAdapter = new RouteFilterAdapter(getContext());
        filterListView.setAdapter(routeFilterAdapter);

        super.invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sortListView = findViewById(R.id.sortListView);
        if (sortListView != null) {
            sortListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes SortOrder.values(), the same order SortAdapter lists
                    // its rows in.
                    RouteFilter.SortOrder sortOrder = RouteFilter.SortOrder.values()[position];
                    routeFilter.setSortOrder(sortOrder);
                    notifyRouteListeners();
                }
            });
        }
    }

    /**
     * One row per SortOrder in declaration order. A row is checked when it equals the filter's
     * current order.
     */
    class SortAdapter extends ToggleViewAdapter<RouteFilter.SortOrder> {

        public SortAdapter(Context context) {
            super(context, Arrays.asList(RouteFilter.SortOrder.values()));
        }

        @Override
        String displayValue(RouteFilter.SortOrder item) {
            return item.toString();
        }

        @Override
        boolean checked(RouteFilter.SortOrder item) {
            return routeFilter.getSortOrder() == item;
        }
    }

    /**
     * Rows come from getAmounts at construction time, so new amounts appear only after the next
     * invalidate.
     */
    class RouteFilterAdapter extends BaseFilterView.ToggleViewAdapter<RoleThemeAmounts.RoleThemeAmount> {

        public RouteFilterAdapter(Context context) {
            super(context, roleThemeAmounts.getAmounts(context));
        }

        @Override
        String displayValue(RoleThemeAmounts.RoleThemeAmount item) {
            return item.displayValue(getContext());
        }

        @Override
        boolean checked(RoleThemeAmounts.RoleThemeAmount item) {
            return routeFilter.isChecked(item);
        }
    }
}
