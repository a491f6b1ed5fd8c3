/*
 * Draws a route on an osmdroid map, drawing each route part as two polylines over the same points:
 * a wide white outline and, over it, a narrower line in the route's colour, so the route shows a
 * white border. The constructor registers a single FolderOverlay with the map. setRoute adds
 * polylines into that folder and then invalidates the map so it redraws.
 */
package nl.solleria.jimbo.route.view.overlay;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.RoutePart;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;

public class RouteLayer {

    protected MapView mapView;
    protected FolderOverlay routeParts;
    protected int outlineWidth;
    protected int routeWidth;

    public RouteLayer(MapView mapView) {
        this.mapView = mapView;

        // Stroke widths are scaled by screen density. For example, at density 2.0 the outline is
        // 24 px and the route line is 16 px, which leaves a 4 px white edge on each side.
        double dp = mapView.getResources().getDisplayMetrics().density;
        outlineWidth = (int) (12 * dp);
        routeWidth = (int)(8 * dp);
        routeParts = new FolderOverlay();
        mapView.getOverlays().add(routeParts);
    }

    /**
     * Polylines are only appended to the folder, and nothing here removes those added by an
     * earlier call. A route whose part list is null draws nothing and skips the invalidate.
     */
    public void setRoute(Route route) {
        if (route.getRouteParts() == null) {
            return;
        }

        for (RoutePart routePart : route.getRouteParts()) {
            Polyline routeOutline = new Polyline();
            List<GeoPoint> points = new ArrayList<>();
            for (Location location : routePart.getCoordinates()) {
                points.add(new GeoPoint(location.getLat(), location.getLng()));
            }
            // The same point list is passed to both polylines, so the outline and the coloured
            // line follow identical geometry.
            routeOutline.setPoints(points);
            routeOutline.getPaint().setColor(Color.WHITE);
            routeOutline.getPaint().setStrokeCap(Paint.Cap.ROUND);
            routeOutline.getPaint().setStrokeJoin(Paint.Join.ROUND);
            routeOutline.getPaint().setStrokeWidth(outlineWidth);
            // The outline is added before the coloured line so that it is drawn underneath it.
            routeParts.add(routeOutline);

            Polyline line = new Polyline();
            line.setPoints(points);
            // Color.parseColor expects a string such as "#ff0000" and throws
            // IllegalArgumentException for text it cannot parse.
            line.getPaint().setColor(Color.parseColor(route.getColor()));
            line.getPaint().setStrokeCap(Paint.Cap.ROUND);
            line.getPaint().setStrokeJoin(Paint.Join.ROUND);
            line.getPaint().setStrokeWidth(routeWidth);

            routeParts.add(line);
        }
        mapView.invalidate();
    }

}
