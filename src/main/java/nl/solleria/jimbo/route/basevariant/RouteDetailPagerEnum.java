package nl.solleria.jimbo.route.basevariant;

import nl.solleria.jimbo.route.R;

/**
 * The pages of the route detail, in page order: the ordinal is the page index. Each page shows
 * one HTML template of the route.
 */
public enum RouteDetailPagerEnum {
    ROUTE(R.string.tab_route, R.layout.base_route_detail_page),
    CHARACTERISTICS(R.string.tab_characteristics, R.layout.base_route_detail_page);

    private final int titleResId;
    private final int layoutResId;

    RouteDetailPagerEnum(int titleResId, int layoutResId) {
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
