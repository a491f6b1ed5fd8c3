/*
 * Stand-in for the Mapbox Maps SDK's UiSettings (the SDK is a GL renderer that cannot run here): keeps
 * the settings of the map's ornaments, which it does not draw.
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    protected boolean attributionEnabled = true;
    protected boolean logoEnabled = true;
    protected final int[] compassMargins = new int[4];

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }

    public int getCompassMarginTop() {
        return compassMargins[1];
    }
}
