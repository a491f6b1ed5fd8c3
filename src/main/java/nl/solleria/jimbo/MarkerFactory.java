/*
 * Produces Bitmaps for map markers and list icons from app assets or from images on external
 * storage, scaled to a requested size. Scaled results stay in two static maps for the life of the
 * class, so a repeat call with the same key returns the same Bitmap without decoding again. When a
 * marker or thumbnail cannot be read, the packaged default marker drawable is used, but the role
 * icon path returns null instead. The load methods at the end put these bitmaps, or a Picasso
 * download, into an ImageView.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import nl.solleria.common.R;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.objects.Spot;

public class MarkerFactory {
    /**
     * Default marker size in pixels; the height is also the target size for thumbnail
     * downsampling.
     */
    public static final int DEFAULT_WIDTH = 64;
    public static final int DEFAULT_HEIGHT = 74;
    private static final String TAG = "jimbo.MarkerFactory";
    /**
     * Shared by getMarker and getIconForRole: marker keys hold folder, name and size, while role
     * icons are keyed by the bare role name. Entries are never removed here.
     */
    private static HashMap<String,Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private static HashMap<String,Bitmap> thumbnailBitmaps = new HashMap<String, Bitmap>();

    public static Bitmap getMarkerForCategory(Resources resources, String category) {
        return getMarkerForCategory(resources, category, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static Bitmap getMarkerForCategory(Resources resources, String category, int width, int height) {
        return getMarkerForCategory(resources, category, width, height, "icon");
    }
    
    /**
     * The category string is used as the asset file name without its ".png" extension.
     */
    public static Bitmap getMarkerForCategory(Resources resources, String category, int width, int height, String subfolder) {
        return getMarker(resources, category, width, height, subfolder);
    }

	/**
	 * On a cache miss reads subfolder/name.png from assets, scales it with filtering and caches
	 * it. Any failure, including a missing asset, returns a freshly scaled default marker that is
	 * not cached, so a failing name is retried on every call.
	 */
	public static Bitmap getMarker(Resources resources, String name,
			int width, int height, String subfolder) {
		Bitmap result;
        // The asset path and the size make the key, so "icon", "bar", 64, 74 gives "icon/bar6474".
        String key = subfolder + "/" + name + width + height;
        if(bitmaps.containsKey(key)) {
            result = bitmaps.get(key);
        } else {
            try {
                InputStream inputStream = resources.getAssets().open(subfolder + "/" + name + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                result = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmaps.put(key, result);
            } catch (Exception  e) {
                Log.d("jimbo.marker", "can't create icon, using default. name="+name);
                result = getDefaultMarker(resources, width, height);
            }
        }
		return result;
	}

    /**
     * Decodes the drawable on every call and scales it without filtering, so each fallback is a
     * new Bitmap.
     */
    private static Bitmap getDefaultMarker(Resources resources, int width, int height) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.marker_default), width, height, false);
    }

    /**
     * Reads a thumbnail image from external storage, downsampled to about the default marker height.
     * Returns null if the file is not a readable image.
     * @param resources
     * @param fileName
     * @return
     */
    public static Bitmap getThumbnailMarker(Resources resources, String fileName) {
        Bitmap result;
        if(thumbnailBitmaps.containsKey(fileName)) {
            result = thumbnailBitmaps.get(fileName);
        } else {
            try {
                File thumbnailFile = new File(Environment.getExternalStorageDirectory(), fileName);
                InputStream inputStream = new FileInputStream(thumbnailFile);
                // This first pass reads only the image bounds; the stream is then closed and the
                // file opened again below, because this decode has consumed it.
                BitmapFactory.Options sizes = getImageWidthAndHeight(inputStream);
                inputStream.close();
                // BitmapFactory leaves both sizes at -1 when it cannot decode the header; this
                // null result is not cached.
                if(sizes.outWidth == -1 || sizes.outHeight == -1) {
                    return null;
                } else {
                    double samplingFactor = 1.0;
                    boolean verticalImage = isVerticalImage(sizes);
                    // The longer side sets the factor; a square image counts as horizontal and
                    // uses its width.
                    int size = verticalImage ? sizes.outHeight : sizes.outWidth;
                    if(size > MarkerFactory.DEFAULT_HEIGHT) {
                        // Both operands are int, so the quotient is truncated before it becomes a
                        // double: a 300-pixel side gives 300 / 74 = 4. Sides of 74 or less keep
                        // 1.0, which means full size.
                        samplingFactor = size / MarkerFactory.DEFAULT_HEIGHT;
                    }
                    inputStream = new FileInputStream(thumbnailFile);
                    result = readScaledBitmap(inputStream, samplingFactor);
                    inputStream.close();
                    // Only successful decodes are cached; the default marker from the catch branch
                    // is returned but not stored.
                    thumbnailBitmaps.put(fileName, result);
                }
            } catch (Exception  e) {
                Log.e(TAG, "error downloading image thumbnail from external storage. Filename="+fileName + " Message: " + e.getMessage());
                result = getDefaultMarker(resources, DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
        }
        return result;
    }

    /**
     * The factor becomes inSampleSize, so a 4 decodes to about a quarter of each side, and any
     * value of 1 or less decodes at full size.
     */
    private static Bitmap readScaledBitmap(InputStream inputStream, double samplingFactor)  {
        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inSampleSize = (int)samplingFactor;
        result.inDither = true;//optional
        result.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        return BitmapFactory.decodeStream(inputStream, null, result);
    }

    private static boolean isVerticalImage(BitmapFactory.Options sizes) {
        return sizes.outHeight > sizes.outWidth;
    }

    /**
     * With inJustDecodeBounds set, decodeStream returns no Bitmap and only fills outWidth and
     * outHeight.
     */
    private static BitmapFactory.Options getImageWidthAndHeight(InputStream inputStream) throws IOException {
        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inJustDecodeBounds = true;
        result.inDither = true;//optional
        result.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(inputStream, null, result);
        return result;
    }

    public static Bitmap getIconForRole(String role, Context context) {
    	// Converts 43 by 50 dp to pixels for the current display; at a density of 2.0 this is 86
    	// by 100, truncated to int when scaling.
    	float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.0f, context.getResources().getDisplayMetrics());
    	float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, context.getResources().getDisplayMetrics());
		Bitmap result = null;
        // Keyed by role name alone, so the size computed on the first successful call for a role
        // is reused afterwards.
        if(bitmaps.containsKey(role)) {
           result = bitmaps.get(role);
        } else {
            try {
                InputStream inputStream = context.getResources().getAssets().open("map_icons/" + role + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                result = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, true);
                bitmaps.put(role, result);
            } catch (Exception  e) {
                Log.d(TAG, "can't create icon for role: " + role);
            }
        }
        return result;
	}

    /**
     * Returns the icon of the first role, in list order, whose class name has a map_icons asset;
     * null when the spot has no roles or none has an icon.
     */
    public static Bitmap getIconForSpot(Spot spot, Context context) {
    	if(spot.getRoles() != null) {
			for(Role role: spot.getRoles()) {
		    	Bitmap icon = getIconForRole(role.getClazz(), context);
		    	if(icon != null) {
		    		return icon;
		    	}
			}
        }
        return null;
	}

    /**
     * Looks for an exact "<name>.png" entry in the folder listing; an IOException while listing
     * counts as absent.
     */
    public static boolean markerExists(Resources resources, String subfolder, String markerFilename) {
        try {
            String[] assets = resources.getAssets().list(subfolder);
            return Arrays.asList(assets).contains(markerFilename + ".png");
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * A null icon is passed on as is, leaving the view without an image.
     */
    public static void loadIconForSpot(Spot spot, ImageView icon, Context context) {
        Bitmap bitmap = getIconForSpot(spot, context);
        icon.setImageBitmap(bitmap);
    }

    /**
     * A map icon URL takes priority and is loaded asynchronously by Picasso. Otherwise every
     * filter named "roles" is tried, and each hit overwrites the previous one, so the last
     * matching role wins. With no match, or a null category, the view keeps its current image.
     */
    public static void loadIconForCategory(Category category, ImageView icon, Context context, Transformation transformation) {
        if(category != null) {
            if(category.getMapIconImageUrl() != null) {
                RequestCreator requestCreator = Picasso.with(context).load(category.getMapIconImageUrl());
                if(transformation != null) {
                    requestCreator = requestCreator.transform(transformation);
                }
                requestCreator.into(icon);
            } else {
                if(category.getFilters() != null) {
                    for (CategoryFilter categoryFilter : category.getFilters()) {
                        if ("roles".equals(categoryFilter.getName())) {
                            Bitmap bitmap = MarkerFactory.getIconForRole(categoryFilter.getValue(), context);
                            if (bitmap != null) {
                                icon.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void loadIconForCategory(Category category, ImageView icon, Context context) {
        loadIconForCategory(category, icon, context, null);
    }
}
