package nl.solleria.jimbo.route.model;

import android.content.Context;

import com.x5.template.Chunk;

import java.util.Date;

import nl.solleria.jimbo.objects.Imagable;
import nl.solleria.jimbo.objects.Location;

/**
 * A point along a route: media, instruction, amenity, spot or start location.
 */
public interface Routepoint extends Imagable {

    String getGuid();

    /**
     * An id that is unique over all kinds of routepoints.
     */
    String getCombinedId();

    Location getLocation();

    /**
     * Where the proximity alert of the point triggers.
     */
    Location getTriggerLocation();

    String getFullImageUrl();

    String getName();

    String getDefaultName();

    String getDescription(Context context);

    /**
     * Sets the point's values in the template.
     */
    void fillTemplate(Chunk chunk, Context context);

    boolean isOpen(Date date);
}
