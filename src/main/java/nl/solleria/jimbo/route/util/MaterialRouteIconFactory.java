/*
 * Builds circular icons and map markers for route points. getIconForRoutepoint picks a vector
 * drawable by point type, crops it to a circle at marker size and caches it in the inherited
 * iconCache. getMapIconForRoutepoint hands a marker to a callback, taken from its own cache or
 * built from that icon, a Picasso-loaded image or a video frame. A marker is the circle icon
 * placed in the icon layer of the base layer drawable and scaled to marker width, keeping the
 * aspect ratio.
 */
package nl.solleria.jimbo.route.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.util.LruCache;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.model.StartLocation;

public class MaterialRouteIconFactory extends RouteIconFactoryImpl {

    /**
     * Picasso holds Targets only weakly. Keeping each pending Target here stops it being collected
     * before its bitmap arrives. It is removed once its load has loaded or failed.
     */
    protected Set<Target> targets = new HashSet<Target>();
    /**
     * Holds finished image and video markers only, up to 20 entries since sizeOf is not
     * overridden; fallback markers are rebuilt on each call.
     */
    protected LruCache<Routepoint, Bitmap> mapIconCache = new LruCache<Routepoint, Bitmap>(20);

    /**
     * Pixel width from a dimension resource; used as the side of the circle crop and as the marker
     * width.
     */
    protected int marker_size;

    public MaterialRouteIconFactory(Context context, Route route, Categorisation categorisation) {
        super(context, route, categorisation, R.drawable.material_map_icon, true);

        marker_size = context.getResources().getDimensionPixelSize(R.dimen.routepoint_material_marker_icon_width);
    }

    @Override
    public Bitmap getIconForRoutepoint(final Routepoint routepoint) {
        Bitmap bitmap = iconCache.get(routepoint);
        if (bitmap != null) {
            return bitmap;
        }

        // The logo is the fallback, including for amenity types other than train, bus and parking,
        // and for amenities without a type.
        int drawable = R.drawable.ic_logo;
        // Instruction is checked first, then start location, then an amenity with a non-null type.
        if (routepoint instanceof InstructionRoutepoint) {
            drawable = R.drawable.ic_route_instruction;
        } else if (routepoint instanceof StartLocation) {
            drawable = ((StartLocation) routepoint).isOpstapPunt() ? R.drawable.ic_opstappunt : R.drawable.ic_start_location;
        } else if (routepoint instanceof AmenityRoutepoint && ((AmenityRoutepoint) routepoint).getType() != null) {
            switch (((AmenityRoutepoint) routepoint).getType()) {
                case "train":
                    drawable = R.drawable.ic_train;
                    break;
                case "bus":
                    drawable = R.drawable.ic_bus;
                    break;
                case "parking":
                    drawable = R.drawable.ic_parking;
                    break;
            }
        }

        Bitmap logo = getBitmapFromVectorDrawable(context, drawable);

        bitmap = createCircleMaskedBitmap(logo, null);

        iconCache.put(routepoint, bitmap);

        return bitmap;
    }

    @Override
    public void getMapIconForRoutepoint(final Routepoint routepoint, final Callback<Bitmap> callback) {
        // On a hit the callback runs at once, before this method returns.
        Bitmap bitmap = mapIconCache.get(routepoint);
        if (bitmap != null) {
            callback.callback(bitmap);
            return;
        }

        boolean isMediaRoutepoint = routepoint instanceof MediaRoutepoint;
        // Only media and spot points use an image; all others get a marker built from
        // getIconForRoutepoint at once.
        if (isMediaRoutepoint || routepoint instanceof SpotRoutepoint) {
            final String imageUrl = routepoint.getThumbNailImageUrl();

            // If no thumbnail is present and it's a video, then load a video thumbnail
            if (imageUrl == null && isMediaRoutepoint && "video".equals(((MediaRoutepoint) routepoint).getType())) {
                try {
                    Bitmap video = ThumbnailUtils.createVideoThumbnail(new URL(routepoint.getFullImageUrl()).getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                    if (video == null) {
                        video = getBitmapFromVectorDrawable(context, R.drawable.ic_play_circle_outline_white_24dp);
                    }
                    bitmap = createCircleMaskedBitmap(video, null);

                    bitmap = createMaterialMarker(bitmap);

                    mapIconCache.put(routepoint, bitmap);

                    callback.callback(bitmap);
                } catch (MalformedURLException ex) {
                    callback.callback(createMaterialMarker(getIconForRoutepoint(routepoint)));
                }
            } else {
                Target markerTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap marker;
                        // Only media points are cropped around their focus; spots are always
                        // centre-cropped.
                        if (routepoint instanceof MediaRoutepoint && routepoint.getFocus() != null) {
                            marker = createMaterialMarker(createCircleMaskedBitmap(bitmap, routepoint.getFocus()));
                        } else {
                            marker = createMaterialMarker(createCircleMaskedBitmap(bitmap, null));
                        }
                        mapIconCache.put(routepoint, marker);

                        callback.callback(marker);

                        targets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure the callback is never invoked; the target is only released.
                        targets.remove(this);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Noop
                    }
                };

                // Kept before the load starts, as a cached image calls the target within into().
                targets.add(markerTarget);
                Picasso picasso = Picasso.with(context);
                // A media point with a focus loads its full image, which onBitmapLoaded then crops
                // around that focus. Every other point loads its thumbnail URL.
                if (isMediaRoutepoint && routepoint.getFocus() != null) {
                    picasso.load(routepoint.getFullImageUrl()).into(markerTarget);
                } else {
                    picasso.load(imageUrl).into(markerTarget);
                }
            }
        } else {
            callback.callback(createMaterialMarker(getIconForRoutepoint(routepoint)));
        }
    }

    /**
     * Scales and crops the input to a marker_size square around the focus, or with no focus, then
     * applies the circle mask, both through RoutePointMediaHelper.
     */
    protected Bitmap createCircleMaskedBitmap(Bitmap input, Pair<Double, Double> focus) {
        Bitmap bitmap = RoutePointMediaHelper.createFocusedBitmap(input, focus, marker_size, marker_size);
        return RoutePointMediaHelper.circleMarkerImage(context, bitmap);
    }

    /**
     * Fills the icon layer of the base layer drawable and renders it to a bitmap. The height
     * follows the width: a 100x150 render with marker_size 60 has ratio 0.667, so the height is
     * round(60 / 0.667) = 90.
     */
    protected Bitmap createMaterialMarker(Bitmap iconBitmap) {
        LayerDrawable materialIcon = (LayerDrawable) context.getResources().getDrawable(baseLayerDrawable);
        materialIcon.setDrawableByLayerId(R.id.icon_layer, new BitmapDrawable(context.getResources(), iconBitmap));
        Bitmap bitmap = drawableToBitmap(materialIcon);
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        int newHeight = Math.round(marker_size / ratio);

        return Bitmap.createScaledBitmap(bitmap, marker_size, newHeight, false);
    }
}
