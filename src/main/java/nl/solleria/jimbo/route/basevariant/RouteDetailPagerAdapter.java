/*
 * Provides one page per RouteDetailPagerEnum constant, with titles resolved once in the
 * constructor. Each instantiated page registers its own listener on "routes.route.details". On the
 * first route it receives, that listener fills the page's HTML template, shows it, unregisters
 * itself and drops its references. Only the ROUTE and CHARACTERISTICS pages are filled.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.x5.template.Chunk;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.application.ApplicationLocale;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;

public class RouteDetailPagerAdapter extends PagerAdapter {

    protected Blackboard blackboard;
    protected List<String> titles;

    public RouteDetailPagerAdapter(Context context, Blackboard blackboard) {
        this.blackboard = blackboard;
        // Titles are resolved once here, so getPageTitle is a list lookup by position in enum
        // order.
        this.titles = new ArrayList<>();
        for (RouteDetailPagerEnum route : RouteDetailPagerEnum.values()) {
            titles.add(context.getString(route.getTitleResId()));
        }
    }

    @Override
    public int getCount() {
        return RouteDetailPagerEnum.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        RouteDetailPagerEnum routeDetailPagerEnum = RouteDetailPagerEnum.values()[position];
        ViewGroup layout = (ViewGroup) LayoutInflater.from(collection.getContext())
                .inflate(routeDetailPagerEnum.getLayoutResId(), collection, false);
        HtmlTemplateView htmlTemplateView = layout.findViewById(R.id.htmltemplate);
        // A new listener is added for each instantiation; only the listener itself undoes the
        // registration, after its first route.
        blackboard.addAppStateListener("routes.route.details", new RouteDetailListener(blackboard,
                htmlTemplateView, routeDetailPagerEnum));
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {

        collection.removeView((View) view);
    }

    static class RouteDetailListener implements Blackboard.AppStateListener<Route> {
        Blackboard blackboard;
        HtmlTemplateView htmlTemplateView;
        RouteDetailPagerEnum routeDetailPagerEnum;

        RouteDetailListener(Blackboard blackboard, HtmlTemplateView htmlTemplateView, RouteDetailPagerEnum routeDetailPagerEnum) {
            this.blackboard = blackboard;
            this.htmlTemplateView = htmlTemplateView;
            this.routeDetailPagerEnum = routeDetailPagerEnum;
        }

        @Override
        public void onStateChanged(String key, Route value) {
            Chunk chunk;
            if (routeDetailPagerEnum.equals(RouteDetailPagerEnum.ROUTE)) {
                chunk = htmlTemplateView.bindToTemplate("route_description");
            } else if (routeDetailPagerEnum.equals(RouteDetailPagerEnum.CHARACTERISTICS)) {
                chunk = htmlTemplateView.bindToTemplate("route_characteristics");
            } else {
                // Constants other than ROUTE and CHARACTERISTICS leave the page unfilled and keep
                // the listener registered.
                return;
            }

            fillDescriptionTemplate(value, chunk);

            htmlTemplateView.show();
            // Removing itself and nulling its fields makes this a one-shot: later route changes no
            // longer reach this page, and the view is no longer referenced.
            blackboard.removeAppStateListener(this);
            blackboard = null;
            routeDetailPagerEnum = null;
            htmlTemplateView = null;
        }

        void fillDescriptionTemplate(Route value, Chunk chunk) {
            chunk.set("languageCode", ApplicationLocale.getLocale().getLanguageCode());
            // Drops the first three characters of the color string, so "#FF336699" becomes
            // "336699".
            chunk.set("routeColor", value.getColor().substring(3));
            chunk.set("displayName", value.getName().getLocalizedValue());
            chunk.set("lengthDescription", value.getLengthDescription().getLocalizedValue());
            chunk.set("longDescription", value.getDescription().getLocalizedValue());
            chunk.set("summary", value.getSummary().getLocalizedValue());
            // Start location and characteristics are set only when present; otherwise those
            // template values stay unset.
            if (value.getStartLocation() != null && value.getStartLocation().getName() != null) {
                chunk.set("startingSpotName", value.getStartLocation().getName());
            }
            if (value.getLocalizedCharacteristics() != null && value.getLocalizedCharacteristics
                    ().getLocalizedValue() != null) {
                chunk.set("characteristics", value.getLocalizedCharacteristics()
                        .getLocalizedValue().values);
            }
        }
    }
}
