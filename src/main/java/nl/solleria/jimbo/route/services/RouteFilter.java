/*
 * Holds the criteria for listing routes: the installed flag, the selected theme and role ids, sort
 * order, reference location, length bracket and search text. The HTTP request, however, only gets
 * the published state and count from the base filter. The copy constructor copies the sets and
 * location into new objects but drops the search text. isChecked and toggle treat Theme and Role
 * amounts as membership in their id sets, and any other amount type as an "all" entry. Nested
 * types format length ranges and give Dutch display labels for sort orders and route roles.
 */
package nl.solleria.jimbo.route.services;

import android.net.Uri;
import android.support.v4.util.ArraySet;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.services.FilterWithHttpSupport;
import nl.solleria.jimbo.services.PackageFilter;

public class RouteFilter extends PackageFilter implements FilterWithHttpSupport {

    /**
     * A fixed-size list of three orders, in the order Alphabet, Length, Location, whatever the
     * enum order is.
     */
    public static final List<SortOrder> sortOrders = Arrays.asList(SortOrder.Alphabet, SortOrder.Length, SortOrder.Location);

    protected boolean filterInstalled;
    protected Set<String> themeIds = new ArraySet<>();
    protected Set<String> roleIds = new ArraySet<>();
    protected SortOrder sortOrder;
    protected Location location;
    protected LengthBracket lengthBracket;
    protected String searchText;

    public RouteFilter(RouteFilter routeFilter) {
        // The sets and location are copied so that changes to the copy do not reach the source
        // filter.
        super(routeFilter);
        this.filterInstalled = routeFilter.filterInstalled;
        this.themeIds = new ArraySet<>(routeFilter.themeIds);
        this.roleIds = new ArraySet<>(routeFilter.roleIds);
        this.sortOrder = routeFilter.sortOrder;
        this.location = routeFilter.location != null ? new Location(routeFilter.location) : null;
        this.lengthBracket = routeFilter.lengthBracket;
        // The search text is not carried over, so a copied filter starts without one.
        this.searchText = null;
    }

    public RouteFilter() {
        // The sets start empty and location, bracket and search text start null.
        sortOrder = SortOrder.Alphabet;
    }

    @Override
    public Uri.Builder addParametersForHttpRequest(Uri.Builder uriBuilder) {
        // With live set and a count of 20 this appends "route.publishedState=live&count=20"; the
        // other criteria in this class add nothing to the request.
        return uriBuilder.appendQueryParameter("route.publishedState", isLive() ? "live" : "test")
                .appendQueryParameter("count", Integer.toString(getCount()));
    }

    public boolean isFilterInstalled() {
        return filterInstalled;
    }

    public void setFilterInstalled(boolean filterInstalled) {
        this.filterInstalled = filterInstalled;
    }

    public Set<String> getThemeIds() {
        // Returns the live set, so callers who change it change the filter, as toggle does.
        return themeIds;
    }

    public void setThemeIds(List<String> themeIds) {
        // The list is copied into a new set, so duplicates collapse and later changes to the list
        // do not affect the filter.
        this.themeIds = new ArraySet<>(themeIds);
    }

    public Set<String> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = new ArraySet<>(roleIds);
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLengthBracket(LengthBracket lengthBracket) {
        this.lengthBracket = lengthBracket;
    }

    public LengthBracket getLengthBracket() {
        return lengthBracket;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isChecked(RoleThemeAmounts.RoleThemeAmount amount) {
        if (amount.getAmountType() == RoleThemeAmounts.AmountType.Theme) {
            return themeIds.contains(amount.getFilterId());
        }
        if (amount.getAmountType() == RoleThemeAmounts.AmountType.Role) {
            return roleIds.contains(amount.getFilterId());
        }
        // An amount of any other type counts as the "all" entry and is checked only while no theme
        // and no role is selected.
        return themeIds.isEmpty() && roleIds.isEmpty();
    }

    /**
     * Toggling a checked theme or role removes its id and toggling an unchecked one adds it.
     * Toggling an unchecked "all" entry clears both sets; toggling it while already checked (both
     * sets empty) changes nothing.
     */
    public void toggle(RoleThemeAmounts.RoleThemeAmount amount) {
        if (isChecked(amount)) {
            if (amount.getAmountType() == RoleThemeAmounts.AmountType.Theme) {
                themeIds.remove(amount.getFilterId());
            } else if (amount.getAmountType() == RoleThemeAmounts.AmountType.Role) {
                roleIds.remove(amount.getFilterId());
            }
        } else {
            if (amount.getAmountType() == RoleThemeAmounts.AmountType.Theme) {
                themeIds.add(amount.getFilterId());
            } else if (amount.getAmountType() == RoleThemeAmounts.AmountType.Role) {
                roleIds.add(amount.getFilterId());
            } else {
                roleIds.clear();
                themeIds.clear();
            }
        }
    }


    /**
     * The bounds are divided by 1000 and labelled km, so they are in metres, and either bound may
     * be null.
     */
    public static class LengthBracket {
        private Integer lower;
        private Integer upper;

        public LengthBracket(Integer lower, Integer upper) {
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        public String toString() {
            if (upper != null && lower != null) {
                // The division result is cut down to an int, so lower 5000 and upper 12500 give "5
                // - 12 km" with the default locale's digits.
                return String.format(Locale.getDefault(), "%d - %d km", (int) (lower/1000.0), (int) (upper/1000.0));
            } else if (upper != null) {
                // With only an upper bound of 10000 this gives "< 10 km".
                return String.format(Locale.getDefault(), "< %d km", (int) (upper/1000.0));
            } else {
                // Reached when upper is null, so lower 20000 gives "> 20 km".
                return String.format(Locale.getDefault(), "> %d km", (int) (lower/1000.0));
            }
        }

        public Integer getLower() {
            return lower;
        }

        public Integer getUpper() {
            return upper;
        }
    }

    public enum SortOrder {
        /**
         * toString returns these Dutch labels for display, not the constant names.
         */
        Location("Nabijheid"), Alphabet("Alfabet"), Length("Lengte");

        private final String name;

        SortOrder(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum RouteRole {
        /**
         * Each role pairs the server's role class id with a Dutch display label.
         */
        Car("uso.db.route_roles.CarRouteRole", "Auto"),
        Bike("uso.db.route_roles.BikeRouteRole", "Fietsen"),
        Walk("uso.db.route_roles.WalkRouteRole", "Wandelen"),
        Boat("uso.db.route_roles.BoatRouteRole", "Boot"),
        Horse("uso.db.route_roles.HorseRouteRole", "Paardrijden");

        private final String id;
        private final String displayName;

        RouteRole(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        public String getId() {
            return id;
        }

        /**
         * A linear scan over the five roles, returning null for a null or unknown id because
         * equals never matches null.
         */
        public static RouteRole byId(String id) {
            for (RouteRole routeRole: values()) {
                if (routeRole.id.equals(id)) {
                    return routeRole;
                }
            }
            return null;
        }
    }
}
