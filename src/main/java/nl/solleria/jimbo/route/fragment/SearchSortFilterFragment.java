/*
 * A dialog for searching, sorting and filtering routes, where the current RouteFilter travels
 * through the blackboard variable "routes.filter". Committing a search or changing the sort/filter
 * view writes the filter back to that variable. The "routes.filter" listener stores the latest
 * filter in routeFilter and pushes it into the view and the search box. The
 * "routes.filter.amounts" listener reduces incoming counts to per-theme counts for the view. The
 * back button, show-routes button and background all just dismiss the dialog.
 */
package nl.solleria.jimbo.route.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.view.RoutesSortFilter;
import nl.solleria.jimbo.util.DialogHelper;

public class SearchSortFilterFragment extends BaseDialogFragment {

    private static final String TAG = "SearchSortFilterFragment";
    protected RoutesSortFilter routesSortFilter;
    /**
     * Assigned only by the "routes.filter" listener, so the search action has no filter to update
     * until that listener has run.
     */
    protected RouteFilter routeFilter;
    protected EditText searchText;

    /**
     * The filter is only published here, not stored in the field. routeFilter is refreshed when
     * the blackboard calls back the "routes.filter" listener.
     */
    protected void setRouteFilter(RouteFilter routeFilter)
    {
        jimboApplication.getBlackboard().putVariable("routes.filter", routeFilter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_sort_filter, container, false);

        View backButton = view.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(v -> dismiss());
        }
        searchText = view.findViewById(R.id.searchText);

        if (searchText != null) {
            searchText.setOnEditorActionListener((v, actionId, event) -> {
                // Only the search action commits the text. Returning false for other actions
                // leaves them to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    routeFilter.setSearchText(v.getText().toString());
                    setRouteFilter(routeFilter);
                    // The keyboard is hidden once a search is committed.
                    InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            });
        }
        init(view);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog has no title bar, and a tap outside it cancels it.
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setCanceledOnTouchOutside(true);
        return result;
    }

    protected void init(View view) {
        routesSortFilter = (RoutesSortFilter) view.findViewById(R.id.routesSortFilter);
        if (routesSortFilter != null) {
            routesSortFilter.addRouteFilterListener((sortFilter, routeFilter) -> {
                // A location sort with no known location is refused. The user is told why, the
                // sort falls back to Alphabet and nothing is saved. In every other case the sort
                // order name is saved under "sort". Either way the filter, with any fallback
                // applied, is published.
                if (routeFilter.getSortOrder() == RouteFilter.SortOrder.Location && routeFilter.getLocation() == null) {
                    DialogHelper.inform(getContext(), getResources().getString(R.string.location_not_determined));
                    routeFilter.setSortOrder(RouteFilter.SortOrder.Alphabet);
                } else {
                    SharedPreferences.Editor editor = jimboApplication.getSharedPreferences().edit();
                    editor.putString("sort", routeFilter.getSortOrder().name());
                    editor.apply();
                }
                setRouteFilter(routeFilter);
            });
        }

        // The search box is filled from the filter, so a search text set elsewhere also shows up
        // here.
        addListener("routes.filter", (String state, Object object) -> {
            routeFilter = (RouteFilter) object;
            routesSortFilter.setRouteFilter(routeFilter);
            if (searchText != null) {
                searchText.setText(routeFilter.getSearchText());
            }
        });

        // The length brackets are read from the blackboard once per view creation and are not
        // updated afterwards.
        routesSortFilter.setLengthBrackets(jimboApplication.getBlackboard().getVariable("ROUTES_LENGTH_BRACKETS"));

        // A new amounts object is built that holds only theme counts. Every root category starts
        // at 0, then Theme-type amounts overwrite it by filter id, and other amount types are
        // dropped. For example, roots A, B and C with one Theme amount A=5 give A=5, B=0, C=0.
        // Without a categorisation the view gets an empty RoleThemeAmounts.
        addListener("routes.filter.amounts", (String state, Object object) -> {
            RoleThemeAmounts amounts = (RoleThemeAmounts) object;
            Categorisation categorisation  = amounts.getRouteThemes();
            if (categorisation == null) {
                routesSortFilter.setRoleThemeAmounts(new RoleThemeAmounts());
            } else {
                RoleThemeAmounts amountsFoundThemes = new RoleThemeAmounts();
                amountsFoundThemes.setRouteThemes(categorisation);
                for (Category category : categorisation.getRootCategories()) {
                    amountsFoundThemes.setThemeAmount(category.getId(), 0);
                }
                for (RoleThemeAmounts.RoleThemeAmount amount : amounts.getAmounts(getContext())) {
                    if (amount.getAmountType() == RoleThemeAmounts.AmountType.Theme) {
                        amountsFoundThemes.setThemeAmount(amount.getFilterId(), amount.getAmount());
                    }
                }
                routesSortFilter.setRoleThemeAmounts(amountsFoundThemes);
            }
        });

        // Showing the routes only closes the dialog, because the filter was already published as
        // it changed.
        View showRoutes = view.findViewById(R.id.showRoutes);
        if (showRoutes != null) {
            showRoutes.setOnClickListener(v -> dismiss());
        }
        View background = view.findViewById(R.id.background);
        if (background != null) {
            background.setOnClickListener(v -> dismiss());
        }
    }
}
