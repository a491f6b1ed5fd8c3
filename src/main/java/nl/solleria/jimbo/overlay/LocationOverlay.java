/*
 * Adds a "go to my location" button to osmdroid's location overlay, shown only while the map is
 * not following the location. The button is built on the first such draw, 16 dp from the left and
 * bottom edges of the map at that moment. A tap on it centres the map on the current fix and turns
 * following back on, which hides the button on later draws.
 */
package nl.solleria.jimbo.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class LocationOverlay extends MyLocationNewOverlay {

	protected int offset;

	protected float radius;

	protected Button locationButton = null;

	protected  Bitmap location;

	public LocationOverlay (MapView mapView) {
		super(mapView);
		location = BitmapFactory.decodeResource(mapView.getResources(), android.R.drawable.ic_menu_mylocation);
		this.offset = Button.offset(mapView.getContext()) * 2;
		this.radius = Button.cornerRadius(mapView.getContext());
	}

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        if (!isFollowLocationEnabled()) {
            if (locationButton == null) {
                int height = mapView.getHeight();
                locationButton = new Button(location,
                        offset,
                        height - location.getHeight() - offset,
                        radius);
            }
            // The button is greyed out while the overlay itself is disabled.
            locationButton.enableIf(isEnabled());
            locationButton.draw(canvas);
        }
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		// Without a location fix, a tap on the button falls through to the default handling.
		if (locationButton != null && locationButton.isTargetted(e) && getMyLocation() != null) {
            mapView.getController().animateTo(getMyLocation());
            enableFollowLocation();
			return true;
		}
		return super.onSingleTapUp(e, mapView);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e, MapView mapView) {
        // Double taps go through the single-tap path, so a double tap on the button is handled
        // like a single tap.
        return onSingleTapUp(e, mapView);
	}

}
