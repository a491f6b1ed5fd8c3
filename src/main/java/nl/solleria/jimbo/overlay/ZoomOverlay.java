/*
 * Draws zoom-in and zoom-out buttons in the bottom-right corner of a map and turns taps on them
 * into zoom steps. Both buttons are created together on the first draw, from the map's size at
 * that moment, and keep those positions. Each draw then enables each button according to whether
 * the map can still zoom in or out.
 */
package nl.solleria.jimbo.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import nl.solleria.jimbo.osmdroid.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ZoomOverlay extends Overlay {

	protected int offset;

	protected float radius;

	protected Button zoomInButton = null;
	protected Button zoomOutButton = null;

	protected  Bitmap zoomout;
	protected  Bitmap zoomin;

	public ZoomOverlay(Context ctx) {
		super(ctx);
		zoomout = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.zoomout);
		zoomin = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.zoomin);
		this.offset = Button.offset(ctx);
		this.radius = Button.cornerRadius(ctx);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (zoomInButton == null || zoomOutButton == null) {
			int width = mapView.getWidth();
			int height = mapView.getHeight();
			// Example with a 1080x1920 map, 96-pixel icons and a 21-pixel offset: zoom-out goes at
			// (963, 1803), and zoom-in goes at 963 - 96 - 21 = 846 on the same row.
			zoomOutButton = new Button(zoomout,
					width - zoomout.getWidth() - offset,
					height - zoomout.getHeight() - offset,
					radius);
			zoomInButton = new Button(zoomin,
					zoomOutButton.getRect().left - zoomin.getWidth() - offset,
					zoomOutButton.getRect().top,
					radius);
		}
		zoomInButton.enableIf(mapView.canZoomIn());
		zoomOutButton.enableIf(mapView.canZoomOut());
		zoomInButton.draw(canvas);
		zoomOutButton.draw(canvas);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		if (zoomInButton != null && zoomInButton.isTargetted(e)) {
			mapView.getController().zoomIn();
			return true;
		}
		if (zoomOutButton != null && zoomOutButton.isTargetted(e)) {
			mapView.getController().zoomOut();
			return true;
		}
		// Taps outside both buttons are not consumed, so other overlays still get them.
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e, MapView mapView) {
		return onSingleTapUp(e, mapView);
	}

}
