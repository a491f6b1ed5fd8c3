package nl.solleria.jimbo.route.view;

import android.view.View;

import nl.solleria.jimbo.route.model.RoleThemeAmounts;

/**
 * This interface defines all the methods that a Routepoint or Route Filter view needs to implement, in this case RoutepointFilterView, etc.
 */

public interface BaseFilter {


    /**
     * Implementations call this when the user picks a filter entry; v is the filter view that
     * raised it.
     */
    public interface RoleThemeListener {
        public void onRoleThemeSelected(View v, RoleThemeAmounts.RoleThemeAmount amount);
    }

    void addFilterListener(RoleThemeListener listener);
    void removeFilterListener(RoleThemeListener listener);

    /**
     * Replaces the entries that the filter list shows.
     */
    void setRoleThemeAmounts(RoleThemeAmounts routeSource);

    void setVisibility(int visibility);
    int getVisibility();

}
