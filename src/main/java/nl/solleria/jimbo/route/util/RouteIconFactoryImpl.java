/*
 * Builds map marker bitmaps and drawables for a route, its routepoints, its start location,
 * clusters and the user's location, mostly from named asset icons fetched through MarkerFactory. A
 * routepoint icon is resolved in this order: the route's media theme icon from the categorisation,
 * then the first spot role that has an asset icon, then a fallback icon chosen by routepoint type.
 * Results are cached per routepoint. The drawable variants wrap a bitmap in a two-layer
 * LayerDrawable over a tinted background marker, unless a boolean resource turns layering off. The
 * full-icon path flattens that drawable back into a bitmap and caches it separately.
 */
package nl.solleria.jimbo.route.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.LruCache;

import java.util.Iterator;
import java.util.List;

import nl.solleria.jimbo.MarkerFactory;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.model.StartLocation;

public class RouteIconFactoryImpl implements RouteIconFactory {

	protected Context context;
	protected Route route;
	protected Categorisation routeThemes;
	protected int density;
	protected boolean useVectorIcons;

	/**
	 * Resource id of the background marker layer, decoded as a vector or a raster image depending
	 * on useVectorIcons.
	 */
	protected int baseLayerDrawable = 0;

    /**
     * Lookups are keyed by Routepoint through its equals and hashCode. With LruCache's default
     * entry sizing, each cache holds at most 20 routepoints before evicting the least recently
     * used.
     */
    protected LruCache<Routepoint, Bitmap> iconCache = new LruCache<>(20);
    /**
     * Holds the flattened layered bitmaps, apart from the raw icons in iconCache.
     */
    protected LruCache<Routepoint, Bitmap> fullIconCache = new LruCache<>(20);
	/**
	 * Loaded on first use and then returned for every StartLocation argument.
	 */
	protected Bitmap startLocationBitmap = null;
	protected boolean useLayeredBackgroundMarkers = true;

	public RouteIconFactoryImpl(Context context, Route route, Categorisation routeThemes) {
		// Uses ic_map_marker_background as the default background layer.
		this(context, route, routeThemes, R.drawable.ic_map_marker_background);
	}

	public RouteIconFactoryImpl(Context context, Route route, Categorisation routeThemes, int baseLayerDrawable) {
		// Decodes the background layer as a raster image unless vector icons are requested.
		this(context, route, routeThemes, baseLayerDrawable, false);
	}

	public RouteIconFactoryImpl(Context context, Route route, Categorisation routeThemes, int baseLayerDrawable, boolean useVectorIcons) {
		this.context = context;
		this.route = route;
		this.routeThemes = routeThemes;
		this.baseLayerDrawable = baseLayerDrawable;
		this.useVectorIcons = useVectorIcons;
		// Read once at construction, replacing the field's default of true.
		useLayeredBackgroundMarkers = context.getResources().getBoolean(R.bool.routes_use_layered_icon_markers);
	}


	/**
	 * Empties only iconCache; fullIconCache and startLocationBitmap keep their contents.
	 */
	public void clearCache(){
		iconCache.evictAll();
	}

    public Bitmap getAssetIcon(String name, String type, int width, int height) {
        return MarkerFactory.getMarker(this.context.getResources(), name, width, height, type);
    }

	/**
	 * Rasterises a drawable resource, vector ones included, which BitmapFactory cannot decode. The
	 * bitmap is ARGB_8888 at the drawable's intrinsic size, so that size must be positive for
	 * createBitmap to succeed.
	 */
	public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId)
	{
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			// On older platforms the drawable goes through the compat wrapper and is mutated, so
			// that changes to it do not reach other users of the same resource's shared state.
			drawable = (DrawableCompat.wrap(drawable)).mutate();
		};

		final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
												  drawable.getIntrinsicHeight(),
												  Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	@Override
    public Bitmap getIconForRoute(Route route){
		int width = context.getResources().getDimensionPixelSize(R.dimen.route_marker_icon_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.route_marker_icon_height);
		String clazz = null;
		// The class of the first role picks the asset. Without roles, a null name goes to
		// MarkerFactory.
		if(route.getRoles()!= null && route.getRoles().size()>0){
			clazz = route.getRoles().get(0).getClazz();
		}
        return getAssetIcon(clazz,"icon", width,height);
    }

	/**
	 * When layering is on, layer 0 is the base marker and layer 1 the icon. SRC_IN keeps each
	 * layer's alpha shape but replaces its colour, so both show as tinted silhouettes. The base
	 * bitmap is decoded again on every call.
	 */
	protected Drawable getLayeredDrawableForIcon(Bitmap bitmap) {
		if (!useLayeredBackgroundMarkers) {
			return new BitmapDrawable(this.context.getResources(), bitmap);
		}
		Drawable[] drawableList = new Drawable[2];

		Bitmap baseBitmap;
		if (useVectorIcons) {
			baseBitmap = getBitmapFromVectorDrawable(this.context, this.baseLayerDrawable);
		} else {
			baseBitmap = BitmapFactory.decodeResource(context.getResources(), this.baseLayerDrawable);
		}
		drawableList[0] = new BitmapDrawable(this.context.getResources(),  baseBitmap);

		// Get colorfilter from resources
		int color = this.context.getResources().getColor(R.color.map_icon_background_color);
		drawableList[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);

		drawableList[1] = new BitmapDrawable(this.context.getResources(), bitmap);
		// Get colorfilter from resources
		color = this.context.getResources().getColor(R.color.map_icon_overlay_color);
		drawableList[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);

		return new LayerDrawable(drawableList);
	}

	@Override
	public Drawable getDrawableIcon(String type) {
		Bitmap bitmap = getAssetIcon(type, "icon", context.getResources().getDimensionPixelSize(R.dimen.route_marker_icon_width), context.getResources().getDimensionPixelSize(R.dimen.route_marker_icon_height));
		return getLayeredDrawableForIcon(bitmap);
	}

	@Override
	public Drawable getDrawableIconForRoute(Route route) {
		Bitmap bitmap = getIconForRoute(route);
		return getLayeredDrawableForIcon(bitmap);
	}


	/**
	 * Returns a copy in which every opaque pixel takes the background colour. The input bitmap is
	 * recycled, so callers must not touch it afterwards.
	 */
	public Bitmap getColorFilteredBitmap(Bitmap bitmap) {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			paint.setAntiAlias(true);
			// Starts from a fully transparent canvas so that only the filtered source pixels show.
			canvas.drawARGB(0, 0, 0, 0);

			int color = context.getResources().getColor(R.color.map_icon_background_color);
			paint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN));

			canvas.drawBitmap(bitmap, rect, rect, paint);
			bitmap.recycle();

			return output;
	}

    @Override
    public Bitmap getBitmapForCluster() {
        // Always uses the fixed ic_map_marker_background resource, not baseLayerDrawable.
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_map_marker_background);
		return getColorFilteredBitmap(image);
    }

	@Override
	public Bitmap getIconForRoutepoint(Routepoint routePoint) {
		// Media themes come from the route, so nothing can be resolved without one.
		if (route == null) {
			return null;
		}
		Bitmap theme_bmp = iconCache.get(routePoint);
		int width = context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_height);
		if (theme_bmp == null) {
			// Maps the routepoint guid to a theme category id. When an id is found, spot roles are
			// not consulted, even if the theme has no icon.
			String mediaThemeGuid = route.getMediaThemes().get(routePoint.getGuid());
			if (mediaThemeGuid != null && routeThemes != null) {
				theme_bmp = routeThemes.getIconForCategoryId(mediaThemeGuid);
				// Theme icons are scaled to the routepoint marker size, while asset icons are
				// requested at that size directly.
				if (theme_bmp != null)
					theme_bmp = Bitmap.createScaledBitmap(theme_bmp, width, height, true);
			} else if(routePoint instanceof SpotRoutepoint){
				List<Role> spotRoles = ((SpotRoutepoint) routePoint).getSpot().getRoles();
				if ( spotRoles != null ) {
	                for (Role role : spotRoles) {
	                    // Only roles with an existing asset icon qualify, and the first such role
	                    // in list order wins.
	                    if (MarkerFactory.markerExists(this.context.getResources(), "icon", role.getClazz())) {
							theme_bmp = getAssetIcon(role.getClazz(), "icon", width, height);
	                        break;
	                    }
	                }
				}
			}

			if (theme_bmp == null) {
				// Types other than media, instruction and amenity keep an empty class name. A spot
				// always falls back to "spot". For example, an InstructionRoutepoint with no theme
				// gets the "instruction" icon.
				String clazz = "";
				if (routePoint instanceof MediaRoutepoint)
					clazz = ((MediaRoutepoint) routePoint).getType();
				else if (routePoint instanceof InstructionRoutepoint)
					clazz = "instruction";
				else if (routePoint instanceof AmenityRoutepoint)
					clazz = ((AmenityRoutepoint) routePoint).getType();
				theme_bmp = getAssetIcon(routePoint instanceof SpotRoutepoint ? "spot" : clazz, "icon",width, height);
			}
			iconCache.put(routePoint, theme_bmp);
		}
		return theme_bmp;
	}

	@Override
	public Bitmap getFullIconForRoutepoint(Routepoint routePoint) {
		if (route == null) {
			return null;
		}
		// On a miss, the icon goes through the layered drawable path (which itself uses iconCache)
		// and is flattened to a bitmap.
		Bitmap bitmap = fullIconCache.get(routePoint);
		if (bitmap == null) {
			bitmap = drawableToBitmap(getDrawableIconForRoutepoint(routePoint));
			fullIconCache.put(routePoint, bitmap);
		}
		return bitmap;
	}

	protected Bitmap drawableToBitmap(Drawable drawable) {
		return drawableToBitmap(drawable, null, null);
	}

	/**
	 * Size comes from the explicit width and height when both are given, otherwise from the
	 * drawable's intrinsic size. It is 1x1 when the drawable reports no positive intrinsic size.
	 */
	protected Bitmap drawableToBitmap(Drawable drawable, Integer width, Integer height) {
		Bitmap bitmap = null;
		if (width != null && height != null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

		}
		final Canvas canvas = new Canvas(bitmap);
		// The drawable is stretched to fill the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	public Drawable getDrawableIconForRoutepoint(Routepoint routepoint) {
		Bitmap bitmap = getIconForRoutepoint(routepoint);
		return getLayeredDrawableForIcon(bitmap);
	}

	@Override
	public Drawable getDrawableIconForStartingPoint(StartLocation startLocation) {
		return getLayeredDrawableForIcon(getIconForStartLocation(startLocation));
	}

	@Override
	public Bitmap getIconForStartLocation(StartLocation startLocation) {
		if (startLocationBitmap == null){
			startLocationBitmap = getAssetIcon("startLocation", "icon", context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_width), context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_height));
		}
		return startLocationBitmap;
	}

	@Override
    public Bitmap getIconForUserLocation() {
		// Decoded on every call, then scaled with filtering to the location marker dimensions.
		Bitmap location_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_map_user_location);
		return Bitmap.createScaledBitmap(location_bmp,context.getResources().getDimensionPixelSize(R.dimen.location_marker_icon_width),context.getResources().getDimensionPixelSize(R.dimen.location_marker_icon_height), true);
	}

	@Override
	public void getMapIconForRoutepoint(Routepoint routepoint, Callback<Bitmap> callback) {
		throw new RuntimeException("Not implemented yet");
	}
}
