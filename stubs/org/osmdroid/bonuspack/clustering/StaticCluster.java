/*
 * Stand-in for osmbonuspack's StaticCluster, which no registry serves: a group of markers at the
 * position of its first marker, shown on the map by one marker.
 */
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class StaticCluster {

    private final GeoPoint position;
    private final List<Marker> items = new ArrayList<>();
    private Marker marker;

    public StaticCluster(GeoPoint position) {
        this.position = position;
    }

    public boolean add(Marker item) {
        return items.add(item);
    }

    public int getSize() {
        return items.size();
    }

    public Marker getItem(int index) {
        return items.get(index);
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * The marker that shows the cluster: the item itself for a cluster of one.
     */
    public Marker getMarker() {
        return marker;
    }
}
