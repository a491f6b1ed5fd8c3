/*
 * Shows a routepoint's image in an ImageView and provides bitmap helpers for circular masking and
 * focus-centred cropping. setImage picks one of three paths. Video media show a stored bitmap or
 * the factory icon. Media with a focus point load through Picasso into a Target and are cropped
 * around that point. Everything else loads the thumbnail or full URL, falling back to the factory
 * icon when there is no URL.
 */
package nl.solleria.jimbo.route.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;

public class RoutePointMediaHelper {

 	public static void setImage(final Context context, final Routepoint routepoint, final ImageView imageView, RouteIconFactory routeIconFactory, final boolean thumb) {

		// Thumbnails are square, sized from the marker icon width.
		int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.routepoint_material_marker_icon_width);

		// Video media never go through Picasso. Here routeIconFactory must be non-null whenever
		// the stored bitmap is null.
		if (routepoint instanceof MediaRoutepoint && "video".equals(((MediaRoutepoint) routepoint).getType())) {
			Bitmap bitmap = ((MediaRoutepoint) routepoint).getBitMap();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			} else {
				imageView.setImageBitmap(routeIconFactory.getIconForRoutepoint(routepoint));
				return;
			}
		}

		if((routepoint instanceof MediaRoutepoint) && routepoint.getFocus() != null) {

            Target mTarget = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Thumbnails are cropped around the focus point to a thumbSize square.
                    if (thumb) {
                        bitmap = createFocusedBitmap(bitmap, routepoint.getFocus(), thumbSize, thumbSize);
                        imageView.setImageBitmap(bitmap);
                    }
                    else {
                        // A view that has not been laid out reports zero size and cannot be
                        // cropped to. It then gets the full image loaded directly, without focus
                        // cropping.
                        if(imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                            bitmap = createFocusedBitmap(bitmap, routepoint.getFocus(), imageView.getWidth(), imageView.getHeight());
                            imageView.setImageBitmap(bitmap);
                        } else {
                            Picasso.with(context)
                                    .load(routepoint.getFullImageUrl())
                                    .placeholder(R.drawable.image_notavailable)
                                    .into(imageView);
                        }
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }
            };

            // Picasso keeps the target only weakly; the view holds it until the image arrives.
            imageView.setTag(mTarget);
            Picasso.with(context).load(routepoint.getFullImageUrl()).placeholder(R.drawable.image_notavailable).into(mTarget);

		} else {
			// Non-focus media and other routepoints load a URL chosen by the thumb flag. With no
			// URL they use the factory icon, when a factory is given.
			String imageUrl = thumb ? routepoint.getThumbNailImageUrl() : routepoint.getFullImageUrl();
            if (imageUrl != null) {
                Picasso.with(context).load(imageUrl).placeholder(R.drawable.image_notavailable).into(imageView);
            }
			else if (routeIconFactory != null) {
				imageView.setImageBitmap(routeIconFactory.getIconForRoutepoint(routepoint));
			}
		}
	}

	/**
	 * Draws an opaque circle centred in the bitmap, with its radius set to half the width. Drawing
	 * the source with SRC_IN then keeps only the pixels inside that circle and leaves the rest
	 * transparent.
	 */
	public static Bitmap circleMarkerImage(Context context, Bitmap source) {
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		int w = source.getWidth()/2;
		int h = source.getHeight()/2;
		canvas.drawCircle(w,h,w,paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		return output;
	}

	/**
	 * Focus holds percentages (0 to 100) of the input's width and height. The largest crop with
	 * the target's aspect ratio is centred on the focus, then clamped inside the image. Example:
	 * input 1000x500, target 100x100, focus (80, 50). The scale is min(10, 5) = 5, so the crop is
	 * 500x500. Then x = 800 - 250 = 550, clamped to 500, and y = 250 - 250 = 0. The region
	 * 500..1000 by 0..500 is scaled to 100x100.
	 */
	public static Bitmap createFocusedBitmap(Bitmap input, Pair<Double, Double> focus, int width, int height) {
		if(focus != null) {
			float wScale = (float) input.getWidth() / width;
			float hScale = (float) input.getHeight() / height;
			double scale = Math.min(wScale, hScale);

			int w = (int) (width * scale);
			int h = (int) (height * scale);
			double x = input.getWidth() * focus.first / 100.0;
			double y = input.getHeight() * focus.second / 100.0;
			x = Math.min(Math.max(0, x - w / 2), input.getWidth() - w);
			y = Math.min(Math.max(0, y - h / 2), input.getHeight() - h);

			input = Bitmap.createBitmap(input, (int) x, (int) y, w, h);
		}

		// With a null focus, the whole input is stretched to the target size without filtering,
		// and its aspect ratio is not kept.
		return Bitmap.createScaledBitmap(input, width, height, false);
	}

}
