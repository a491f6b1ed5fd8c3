/*
 * Base adapter for rows of SpotResult items that keeps its own reference to the list passed in,
 * for lookup by position, and fills a row's thumbnail with either a Picasso download or a default
 * image.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;

public abstract class SpotBaseAdapter extends ArrayAdapter<SpotResult> {
    private ArrayList<SpotResult> items;
    private Bitmap defaultImage;

    public SpotBaseAdapter(Context context, int textViewResourceId, ArrayList<SpotResult> items, int defaultImageId) {
        super(context, textViewResourceId, items);
        this.items = items;
        // Decoded once per adapter, and the same Bitmap is shared by every row that lacks a
        // thumbnail URL.
        this.defaultImage = BitmapFactory.decodeResource(getContext().getResources(), defaultImageId);
    }

    /**
     * Reads the list given to the constructor, so position must lie within its size.
     */
    protected SpotResult getSpotResult(int position) {
        return items.get(position);
    }

    protected void setImageThumbNail(ImageView imageView, Spot spot) {
        String thumbNailImageUrl = spot.getThumbNailImageUrl();
        if(thumbNailImageUrl != null) {
            Picasso.with(getContext())
                    .load(thumbNailImageUrl)
                    .into(imageView);
        } else {
            // A load still pending for a recycled row would later replace the default image.
            Picasso.with(getContext()).cancelRequest(imageView);
            imageView.setImageBitmap(defaultImage);
        }
    }
}
