package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.util.AttributeSet;

import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RoutepointFilter;

/**
 * Implements the filters for filtering the routepoints in the routepointFilterView.java overlay.
 */
public class RoutepointFilterView extends BaseFilterView {

    /** Tag for logging purposes. */
    protected static final String TAG = "routeSortFilterView";

    /** The filter that decides which options are checked. */
    protected RoutepointFilter routepointFilter = new RoutepointFilter();

    public RoutepointFilterView(Context context) {
        this(context, null);
    }

    public RoutepointFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoutepointFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Setter for the routepointFilter object to use.
     * @param routepointFilter
     *      The routepointFilter object to use.
     */
    public void setRoutepointFilter(RoutepointFilter routepointFilter) {
        this.routepointFilter = routepointFilter;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Every invalidate, including a plain redraw request, builds a new adapter from the
        // current roleThemeAmounts and routepointFilter. So setting either field refreshes the
        // list. filterListView must already be inflated.
        RoutepointFilterAdapter filterAdapter = new RoutepointFilterAdapter(getContext());
        filterListView.setAdapter(filterAdapter);
        super.invalidate();
    }

    /**
     * Inner class routepointFilterAdapter
     * Makes sure that a listadapter is returned with the correct filter options.
     * extends toggleviewadapter.java
     */
    class RoutepointFilterAdapter extends ToggleViewAdapter<RoleThemeAmounts.RoleThemeAmount> {

        public RoutepointFilterAdapter(Context context) {
            // Takes the list at creation time; later changes show only after the next
            // invalidate().
            super(context, roleThemeAmounts.getAmounts(context));
        }

        @Override
        String displayValue(RoleThemeAmounts.RoleThemeAmount item) {
            return item.displayValue(getContext());
        }

        @Override
        boolean checked(RoleThemeAmounts.RoleThemeAmount item) {
            // Check state comes only from routepointFilter. Row clicks just notify listeners and
            // do not change it.
            return routepointFilter.isChecked(item);
        }

    }
}
