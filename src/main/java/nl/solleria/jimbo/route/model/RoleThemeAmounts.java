/*
 * Keeps counts per route filter in a map keyed by filter id, each entry tagged with its kind: all,
 * nothing, instructions, role or theme. The setters put entries and replace any existing entry
 * under the same key. getAmounts returns the entries sorted by kind in enum order and then by
 * display label. displayValue builds that label, looking up theme names in the categorisation from
 * setRouteThemes and role names through RouteFilter.RouteRole. Role ids, theme ids and the fixed
 * keys share one map, so an id equal to another entry's key overwrites that entry.
 */
package nl.solleria.jimbo.route.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteFilter;

/**
 * Amounts per filter, delivered by the following sorting:
 * - all
 * - nothing
 * - instructions
 * - roles
 * - themes
 */
public class RoleThemeAmounts {

    public static final String ALL = "all";
    public static final String NOTHING = "nothing";
    public static final String INSTRUCTIONS = "instructions";

    protected Categorisation routeThemes;

    /**
     * The key is the filter id, so a role and a theme with the same id collide and the later put
     * wins.
     */
    protected Map<String, RoleThemeAmount> filterAmounts = new LinkedHashMap<>();

    /**
     * Amount of a single filter, sorted by type: All, Nothing, Instructions, Roles, Themes
     */
    public class RoleThemeAmount {
        /**
         * RoleThemeAmount is a non-static inner class so displayValue can read the enclosing
         * routeThemes.
         */
        String filterId;
        int amount;
        AmountType amountType;

        RoleThemeAmount(String filterId, int amount, AmountType amountType) {
            this.filterId = filterId;
            this.amount = amount;
            this.amountType = amountType;
        }

        public String displayValue(Context context) {
            // The raw id is the fallback when no categorisation is set, the theme is not found, or
            // the role id is unknown.
            String name = filterId;
            if(amountType == AmountType.Theme) {
                if(routeThemes != null) {
                    Category category = routeThemes.find(filterId);
                    if(category != null) {
                        name = category.getDescription().getLocalizedValue();
                    }
                }
            } else if(amountType == AmountType.Role) {
                RouteFilter.RouteRole role = RouteFilter.RouteRole.byId(filterId);
                if(role != null) {
                    name = role.toString();
                }
            } else if(amountType == AmountType.All) {
                name = context.getResources().getString(R.string.all);
            } else if(amountType == AmountType.Nothing) {
                name = context.getString(R.string.nothing);
            } else if(amountType == AmountType.Instructions) {
                name = context.getString(R.string.instructions);
            }
            // Example: a theme labelled "Walking" with 4 routes gives "Walking (4)".
            return name + " (" + amount + ")";
        }

        public AmountType getAmountType() {
            return amountType;
        }

        public int getAmount() {
            return amount;
        }

        public String getFilterId() {
            return filterId;
        }

    }

    /**
     * Declaration order sets the order of kinds in getAmounts, so reordering these constants
     * reorders the list.
     */
    public enum AmountType {
        All,
        Nothing,
        Instructions,
        Role,
        Theme
    }

    /**
     * Set theme amount/number
     * @param category
     * @param amount
     */
    public void setThemeAmount(String category, int amount) {
        filterAmounts.put(category, new RoleThemeAmount(category, amount, AmountType.Theme));
    }

    /**
     * Set role amount/number
     * @param role
     * @param amount
     */
    public void setRoleAmount(String role, int amount) {
        filterAmounts.put(role, new RoleThemeAmount(role, amount, AmountType.Role));
    }

    /**
     * Set all amount
     * @param amount
     */
    public void setAll(int amount) {
        filterAmounts.put(ALL, new RoleThemeAmount(ALL, amount, AmountType.All));
    }

    public void setInstructions(int amount) {
        filterAmounts.put(INSTRUCTIONS, new RoleThemeAmount(INSTRUCTIONS, amount, AmountType.Instructions));
    }

    public void setNothing() {
        // The nothing entry always carries 0.
        filterAmounts.put(NOTHING, new RoleThemeAmount(NOTHING, 0, AmountType.Nothing));
    }

    public void setRouteThemes(Categorisation routeThemes) {
        this.routeThemes = routeThemes;
    }

    public Categorisation getRouteThemes() {
        return routeThemes;
    }

    public int getAmount(String name) {
        RoleThemeAmount amount = filterAmounts.get(name);
        // An unknown name yields 0 rather than null.
        return amount != null ? amount.getAmount() : 0;
    }

    public List<RoleThemeAmount> getAmounts(final Context context, boolean withoutNothing) {
        // The values are copied so that sorting and removal leave the map untouched.
        List<RoleThemeAmount> amounts = new ArrayList(filterAmounts.values());
        if (withoutNothing) {
            // When no nothing entry exists, this removes null, which is not in the list, so
            // nothing changes.
            amounts.remove(filterAmounts.get(NOTHING));
        }
        Collections.sort(amounts, new Comparator<RoleThemeAmount>() {
            @Override
            public int compare(RoleThemeAmount lhs, RoleThemeAmount rhs) {
                if(lhs.amountType == rhs.amountType) {
                    // Within one kind, entries compare by their full label string, amount
                    // included, and labels are rebuilt on every comparison.
                    return lhs.displayValue(context).compareTo(rhs.displayValue(context));
                }
                // Ordinals are at most 4, so the subtraction cannot overflow.
                return lhs.amountType.ordinal() - rhs.amountType.ordinal();
            }
        });
        return amounts;
    }

    public List<RoleThemeAmount> getAmounts(final Context context) {
        // This overload keeps the nothing entry.
        return getAmounts(context, false);
    }
}
