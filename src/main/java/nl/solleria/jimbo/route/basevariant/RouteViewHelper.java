/*
 * Extends the overlay route view helper with a description text view. It binds a route's
 * thumbnail, name, length, new badge, description and start location name into the helper's views.
 * Each view is null-checked, so a layout that lacks one skips that field.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;

public class RouteViewHelper extends nl.solleria.jimbo.route.view.overlay.RouteViewHelper {

    protected TextView description;

    public RouteViewHelper(Context context, View view, Blackboard blackboard) {
        super(context, view, blackboard);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // Runs after super.setView so the base fields are set first. A layout without
        // routedescription leaves description null, and displayRoute then skips it.
        description = view.findViewById(R.id.routedescription);
    }

    @Override
    public void displayRoute() {
        // Runs only when the route has a thumbnail URL. The thumbnail URL is first tried as a local
        // file path; if no such file exists, it is loaded as a remote URL. A placeholder shows
        // until it arrives.
        if (thumbnail != null && route.getThumbNailImageUrl() != null) {
            String imageUrl = route.getThumbNailImageUrl();
            File imageFile = new File(imageUrl);
            if (imageFile.exists()) {
                Picasso.with(context).load(imageFile).placeholder(R.drawable.image_notavailable).into
                        (thumbnail);
            } else {
                Picasso.with(context).load(imageUrl).placeholder(R.drawable.image_notavailable).into
                        (thumbnail);
            }
        }
        if (routeName != null && route.getName() != null) {
            routeName.setText(route.getName().getLocalizedValue());
        }
        if (routeLength != null && route.getLengthDescription() != null) {
            routeLength.setText(route.getLengthDescription().getLocalizedValue());
        }
        if (newRoute != null) {
            // INVISIBLE rather than GONE keeps the badge's space in the layout when the route is
            // not new.
            newRoute.setVisibility(nl.solleria.jimbo.objects.Package.PackageUtils.isNew(route) ? View.VISIBLE : View.INVISIBLE);
        }
        if (description != null) {
            description.setText(route.getDescription().getLocalizedValue());
        }
        if (routeStart != null) {
            routeStart.setText(route.getStartLocation().getName());
        }
    }
}
