/*
 * Holds the filter that decides which routepoints of a route are shown, namely a list of selected
 * ids together with the route and a date. An empty selection shows everything, the id
 * "instructions" turns instructions on and the id "nothing" means neither instructions nor media.
 * toggle applies the selection rules for the kind of amount that was clicked, and isChecked
 * reports the resulting state.
 */
package nl.solleria.jimbo.route.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;

public class RoutepointFilter {
    protected Route route;
    protected List<String> selectedThemes = new ArrayList<>();
    protected Date date;

    public RoutepointFilter() {
        date = new Date();
    }

    /**
     * Copies the selection list but shares the route and Date objects with the source filter.
     */
    public RoutepointFilter(RoutepointFilter filter) {
        route = filter.route;
        selectedThemes = new ArrayList<>(filter.selectedThemes);
        date = filter.getDate();
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Instructions are shown when nothing is selected or when "instructions" is among the selected
     * ids.
     */
    public boolean instructions() {
        if (selectedThemes == null || selectedThemes.isEmpty()) {
            return true;
        }
        else {
            for (String id : selectedThemes) {
                if (id.equals("instructions")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks up the point's guid in the route's media theme map. Once any id is selected, points
     * with no theme entry fail.
     */
    public boolean passesFilter(MediaRoutepoint mediaRoutepoint) {
        if (selectedThemes.isEmpty() || route == null || route.getMediaThemes() == null) {
            return true;
        }

        String mediaTheme = route.getMediaThemes().get(mediaRoutepoint.getGuid());

        return mediaTheme != null && selectedThemes.contains(mediaTheme);

    }

    public boolean noInstructionsAndMedia(){
        return selectedThemes.contains("nothing");
    }

    /**
     * The list is stored as given, not copied, so a later toggle changes the caller's list too.
     */
    public void setSelectedThemes(List<String> selectedThemes) {
        this.selectedThemes = selectedThemes;
    }

    /**
     * The All entry counts as checked exactly when the selection is empty.
     */
    public boolean isChecked(RoleThemeAmounts.RoleThemeAmount amount) {
        if(amount.getAmountType() == RoleThemeAmounts.AmountType.All)
            return selectedThemes.isEmpty();
        return selectedThemes.contains(amount.getFilterId());
    }

    /**
     * With ["a"], toggling Theme b gives ["a","b"], and toggling All then clears the list.
     * Toggling an All that is already checked changes nothing. Choosing Nothing leaves only that
     * id.
     */
    public void toggle(RoleThemeAmounts.RoleThemeAmount amount){
        if(amount.getAmountType() == RoleThemeAmounts.AmountType.Nothing){
            selectedThemes.clear();
            selectedThemes.add(amount.getFilterId());
        } else {
            selectedThemes.remove("nothing");
            if(isChecked(amount)){
                if(amount.getAmountType() == RoleThemeAmounts.AmountType.Theme ||
                        amount.getAmountType() == RoleThemeAmounts.AmountType.Instructions){
                    selectedThemes.remove(amount.getFilterId());
                }
            } else {
                if(amount.getAmountType() != RoleThemeAmounts.AmountType.Theme &&
                        amount.getAmountType() != RoleThemeAmounts.AmountType.Instructions){
                    selectedThemes.clear();
                } else {
                    selectedThemes.add(amount.getFilterId());
                }
            }
        }
    }
}
