package nl.solleria.jimbo.route.basevariant;

import nl.solleria.jimbo.route.R;

/**
 * The pages of the route selection, in page order: the ordinal is the page index.
 */
public enum MapListPagerEnum {
    LIST(R.string.tab_list, R.layout.base_route_list),
    MAP(R.string.tab_map, R.layout.base_route_map);

    private final int titleResId;
    private final int layoutResId;

    MapListPagerEnum(int titleResId, int layoutResId) {
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }
}
