/*
 * Stand-in for osmbonuspack's RadiusMarkerClusterer, which no registry serves: an osmdroid overlay
 * that groups its markers lying within a radius (in screen pixels) of each other and draws each
 * group as one marker with the group's size on the cluster icon.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RadiusMarkerClusterer extends Overlay {

    protected final Context context;
    protected final ArrayList<Marker> items = new ArrayList<>();
    protected List<StaticCluster> clusters = new ArrayList<>();
    protected Bitmap clusterIcon;
    protected int radius = 100;
    private double clusteredZoom = -1;

    public RadiusMarkerClusterer(Context context) {
        this.context = context;
    }

    public void setIcon(Bitmap icon) {
        this.clusterIcon = icon;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public ArrayList<Marker> getItems() {
        return items;
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    /**
     * Makes the next draw group the markers again.
     */
    public void invalidate() {
        clusteredZoom = -1;
    }

    /**
     * The clusters, the last drawn (topmost) first.
     */
    public List<StaticCluster> reversedClusters() {
        List<StaticCluster> reversed = new ArrayList<>(clusters);
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Groups the markers: each marker not yet grouped starts a cluster that takes every other
     * free marker within the radius of it.
     */
    protected List<StaticCluster> clusterer(MapView mapView) {
        Projection projection = mapView.getProjection();
        List<StaticCluster> result = new ArrayList<>();
        List<Marker> free = new ArrayList<>(items);
        while (!free.isEmpty()) {
            Marker first = free.remove(0);
            StaticCluster cluster = new StaticCluster(first.getPosition());
            cluster.add(first);
            Point firstPixel = projection.toPixels(first.getPosition(), null);
            for (int i = 0; i < free.size(); ) {
                Point pixel = projection.toPixels(free.get(i).getPosition(), null);
                if (Math.hypot(pixel.x - firstPixel.x, pixel.y - firstPixel.y) <= radius) {
                    cluster.add(free.remove(i));
                } else {
                    i++;
                }
            }
            cluster.setMarker(cluster.getSize() == 1 ? first : buildClusterMarker(cluster, mapView));
            result.add(cluster);
        }
        return result;
    }

    /**
     * A marker at the cluster's position: the cluster icon with the number of markers on it.
     */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = clusterIcon.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(icon.getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(String.valueOf(cluster.getSize()), icon.getWidth() / 2f,
                icon.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        marker.setIcon(new BitmapDrawable(context.getResources(), icon));
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        if (clusteredZoom != mapView.getZoomLevelDouble()) {
            clusters = clusterer(mapView);
            clusteredZoom = mapView.getZoomLevelDouble();
        }
        for (StaticCluster cluster : clusters) {
            cluster.getMarker().draw(canvas, mapView, false);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
