/*
 * Chip-based sort and filter panel with four RecyclerViews, which onFinishInflate looks up: sort
 * order, downloaded or all, length bracket and theme. invalidate, which overrides View.invalidate,
 * rebuilds all four adapters from routeFilter, lengthBrackets and the theme lists built by
 * setRoleThemeAmounts. Chip clicks change routeFilter in place and pass that same instance to
 * every RouteFilterListener. Before any invalidate runs, inflation must be done and lengthBrackets
 * must be set, because invalidate uses both without null checks. setRouteFilter keeps the caller's
 * object, so chip clicks change that object directly.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RouteFilter;

public class RoutesSortFilterChipView extends RelativeLayout implements RoutesSortFilter {
    public static final String TAG = "ChipHolder";
    protected List<RouteFilterListener> routeFilterListeners = new ArrayList<>();
    protected RouteFilter routeFilter = new RouteFilter();
    protected List<RouteFilter.LengthBracket> lengthBrackets;
    protected RecyclerView sortRecyclerView;
    protected RecyclerView lengthFilterRecyclerView;
    protected RecyclerView downloadedFilterRecyclerView;
    protected RecyclerView themeFilterRecyclerView;
    protected RoleThemeAmounts roleThemeAmounts = new RoleThemeAmounts();

    /**
     * filters, themeSelections and icons are parallel lists, one entry per amount in getAmounts
     * order.
     */
    protected List<String> filters;
    protected List<Boolean> themeSelections;
    protected List<String> icons;

    public RoutesSortFilterChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public RoutesSortFilterChipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addRouteFilterListener(RouteFilterListener listener) {
        routeFilterListeners.add(listener);
    }

    @Override
    public void removeRouteFilterListener(RouteFilterListener listener) {
        routeFilterListeners.remove(listener);
    }

    protected void notifyRouteFilterListeners() {
        for (RouteFilterListener routeFilterListener : routeFilterListeners) {
            routeFilterListener.onRouteFilterChanged(this, routeFilter);
        }
    }

    @Override
    public void setRouteFilter(RouteFilter aSortFilter) {
        routeFilter = aSortFilter;
        invalidate();
    }

    @Override
    public void setLengthBrackets(List<RouteFilter.LengthBracket> routeLengthBrackets) {
        this.lengthBrackets = routeLengthBrackets;
        invalidate();
    }

    @Override
    public void setRoleThemeAmounts(RoleThemeAmounts roleThemeAmounts) {
        // Each amount's theme is looked up by its filter id to get the chip icon URL. Its checked
        // state is read from the current routeFilter, so the call must be repeated whenever
        // routeFilter is replaced.
        final Context locContext = getContext();
        this.roleThemeAmounts = roleThemeAmounts;
        this.filters = new ArrayList<> ();
        this.icons =  new ArrayList<> ();
        themeSelections = new ArrayList<> ();
        for (RoleThemeAmounts.RoleThemeAmount amount : roleThemeAmounts.getAmounts(locContext)) {
            filters.add(amount.displayValue(locContext));
            Category theme = this.roleThemeAmounts.getRouteThemes().find(amount.getFilterId());
            icons.add(theme.getIconImageUrl());
            themeSelections.add(this.routeFilter.isChecked(amount));
        }
        invalidate();
    }

    @Override
    public void invalidate() {
        // Refresh data.
        final Context locContext = getContext();

        List<String> sortNames = new ArrayList<>();
        List<Boolean> sortSelections = new ArrayList<>();
        List<String> lengthNames = new ArrayList<>();
        List<Boolean> lengthSelections = new ArrayList<>();
        // Fill adapter collection
        for (RouteFilter.SortOrder sortOrder : RouteFilter.SortOrder.values()) {
            sortNames.add(sortOrder.toString());
            // Sort chips follow SortOrder.values() order, and the click handler relies on that to
            // turn a position back into an enum value.
            sortSelections.add(this.routeFilter.getSortOrder() == sortOrder);
        }
        
        for (RouteFilter.LengthBracket lengthBracket : lengthBrackets) {
            lengthNames.add(lengthBracket.toString());
            // Uses identity comparison, so a bracket shows as selected only if the filter holds
            // the same instance that is in lengthBrackets.
            lengthSelections.add(this.routeFilter.getLengthBracket() == lengthBracket);
        }

        sortRecyclerView.setAdapter(new ChipRecyclerViewAdapter(
                locContext, sortNames, sortSelections, new OnChipClickListener() {
            @Override
            public void onChipClick(int position) {
                routeFilter.setSortOrder(RouteFilter.SortOrder.values()[position]);
                notifyRouteFilterListeners();
            }
        }));


        boolean filterInstalled = this.routeFilter.isFilterInstalled();
        downloadedFilterRecyclerView.setAdapter(new ChipRecyclerViewAdapter(
                locContext, Arrays.asList("Alle routes", "Gedownload"),
                Arrays.asList(!filterInstalled, filterInstalled), new OnChipClickListener() {
            @Override
            public void onChipClick(int position) {
                // Two fixed chips: position 0 shows all routes, position 1 shows downloaded routes
                // only.
                routeFilter.setFilterInstalled(position == 1);
                notifyRouteFilterListeners();
            }
        }));

        lengthFilterRecyclerView.setAdapter(new ChipRecyclerViewAdapter(
                locContext, lengthNames, lengthSelections, null, new OnChipClickListener() {
            @Override
            public void onChipClick(int position) {
                RouteFilter.LengthBracket lengthBracket = lengthBrackets.get(position);
                // Tapping the selected bracket clears the filter. With brackets [A, B] and B
                // selected, tapping position 1 sets null, and tapping position 0 selects A.
                routeFilter.setLengthBracket(routeFilter.getLengthBracket() == lengthBracket ? null
                        : lengthBracket);
                notifyRouteFilterListeners();
            }
        }, false, true));

        themeFilterRecyclerView.setAdapter(new ChipRecyclerViewAdapter(
                getContext(), filters, themeSelections, icons, new OnChipClickListener() {
            @Override
            public void onChipClick(int position) {
                // getAmounts is called again here. The position is correct only if it returns the
                // same order as when setRoleThemeAmounts built the chip lists.
                routeFilter.toggle(roleThemeAmounts.getAmounts(locContext).get(position));
                notifyRouteFilterListeners();
            }
        }, true, true));

        super.invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sortRecyclerView = findViewById(R.id.sortView);
        themeFilterRecyclerView = findViewById(R.id.themeFilterView);
        lengthFilterRecyclerView = findViewById(R.id.lengthFilterView);
        downloadedFilterRecyclerView = findViewById(R.id.downloadedFilterView);
        View emptyView = findViewById(R.id.emptyFilter);
        // The reset button is optional in the layout.
        if (emptyView != null){
            emptyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyFilter(v);
                }
            });
        }
    }

    public void emptyFilter(View view) {
        // Replaced rather than cleared, so code holding the old instance does not see the reset.
        // Chips, the theme selections too, are refreshed before listeners hear of the change.
        routeFilter = new RouteFilter();
        setRoleThemeAmounts(roleThemeAmounts);
        notifyRouteFilterListeners();
    }

    /**
     * RoleThemeListener registrations are ignored here. Theme changes are reported only through
     * RouteFilterListener.
     */
    @Override
    public void addFilterListener(RoleThemeListener aListener) {

    }

    @Override
    public void removeFilterListener(RoleThemeListener aListener) {

    }
}
