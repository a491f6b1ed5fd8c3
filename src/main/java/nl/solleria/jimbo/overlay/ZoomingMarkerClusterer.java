/*
 * Groups map markers into clusters by radius and makes a tap on a cluster icon zoom the map to fit
 * that cluster's markers. Each cluster marker gets a click listener that only logs and reports the
 * click as handled. The tap handler walks the clusters and asks each marker whether the tap hit
 * it. On the first hit it collects every item position into a bounding box and zooms to it.
 */
package nl.solleria.jimbo.overlay;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ZoomingMarkerClusterer extends RadiusMarkerClusterer {

    public ZoomingMarkerClusterer(final Context ctx) {
        super(ctx);
    }

    // A tap on a cluster zooms the map to the bounds of its markers.
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        // Returning on the first hit means only one cluster reacts when icons overlap.
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onSingleTapConfirmed(event, mapView)) {
                List<GeoPoint> geoPointList = new ArrayList<>();
                for (int index=0; index < cluster.getSize(); index++)
                {
                    geoPointList.add(cluster.getItem(index).getPosition());
                }
                // Passing false asks for a zoom without animation. For example, a cluster of three
                // markers gives the smallest box that contains all three points.
                mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(geoPointList), false);
                return true;
            }
        }

        return false;
    }

    protected static final String TAG = "zoomingMarkerClusterer";

    @Override
    public Marker buildClusterMarker(final StaticCluster cluster, final MapView mapView){
        Marker marker = super.buildClusterMarker(cluster, mapView);
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener(){
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView){
                Log.d(TAG, "marker clicked: " + marker);
                return true;
            }
        });
        return marker;
    }
}
