/*
 * Wraps a Spot so it can serve as a Routepoint: name, description, location and image URLs come
 * from the spot, and identity (equals, hashCode, guid) rests only on the spot's usoId. Image URLs
 * are turned into local file URLs under the media path given at construction. It has no trigger
 * location and reports itself open at every date.
 */
package nl.solleria.jimbo.route.model;

import android.content.Context;
import android.support.v4.util.Pair;

import com.x5.template.Chunk;

import java.util.Date;

import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.Spot;

public class SpotRoutepoint implements Routepoint {

    protected String mediaPath;
    protected Spot spot;

    public SpotRoutepoint(String mediaPath, Spot spot) {
        this.mediaPath = mediaPath;
        this.spot = spot;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof SpotRoutepoint)) {
            return false;
        }
        // Two routepoints are equal when their spots share a usoId, whatever their media paths
        // are.
        return spot.getUsoId().equals(((SpotRoutepoint) o).spot.getUsoId());
    }

    @Override
    public int hashCode() {
        // A null usoId hashes to 0, which keeps hashCode in line with the id-based equals.
        return spot.getUsoId() != null ? spot.getUsoId().hashCode() : 0;
    }

    @Override
    public String getGuid() {
        return spot.getUsoId();
    }

    @Override
    public String getCombinedId() {
        // Class.toString adds a "class " prefix, so id "42" gives "42-class
        // nl.solleria.jimbo.route.model.SpotRoutepoint", keeping ids apart across routepoint
        // types.
        return String.format("%s-%s", getGuid(), this.getClass());
    }

    @Override
    public Location getLocation() {
        return spot.getLocation();
    }

    @Override
    public String getThumbNailImageUrl() {
        return prepare(spot.getThumbNailImageUrl());
    }

    @Override
    public String getFullImageUrl() {
        return prepare(spot.getImageUrl());
    }

    protected String prepare(String url) {
        if (url != null) {
            if (url.startsWith("poi_images/")) {
                // Only the leading prefix is swapped for the media path.
                url = this.mediaPath + url.substring("poi_images/".length());
            }
            // Every non-null URL gets the scheme, whether or not its prefix was replaced.
            url = "file://" + url;
        }
        return url;
    }

    @Override
    public String getName() {
        return spot.getName();
    }

    @Override
    public String getDefaultName() {
        return spot.getName();
    }

    @Override
    public String getDescription(Context context) {
        return spot.getDescription();
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context) {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        // Spots have no source, so the template gets an empty string rather than an unset key.
        chunk.set("source", "");
    }

    @Override
    public Location getTriggerLocation() {
        // Spots expose no separate trigger point, so callers must handle a null here.
        return null;
    }

    @Override
    public boolean isOpen(Date date) {
        return true;
    }

    public Spot getSpot() {
        return spot;
    }

    @Override
    public Pair getFocus() {
        return Routepoint.super.getFocus();
    }
}
