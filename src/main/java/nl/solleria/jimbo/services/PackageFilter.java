package nl.solleria.jimbo.services;

import android.net.Uri;

/**
 * Filter for a package list: the published state (live or test) and the number of packages asked
 * for.
 */
public class PackageFilter implements FilterWithHttpSupport {

    public static final int DEFAULT_COUNT = 1000;

    protected boolean live = true;
    protected int count = DEFAULT_COUNT;

    public PackageFilter() {
    }

    public PackageFilter(PackageFilter packageFilter) {
        this.live = packageFilter.live;
        this.count = packageFilter.count;
    }

    @Override
    public Uri.Builder addParametersForHttpRequest(Uri.Builder uriBuilder) {
        return uriBuilder.appendQueryParameter("publishedState", live ? "live" : "test")
                .appendQueryParameter("count", Integer.toString(count));
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public int getCount() {
        return count;
    }
}
