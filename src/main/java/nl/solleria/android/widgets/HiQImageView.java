/*
 * Shows an image resource decoded at 32 bits per pixel in place of the drawable the image view
 * would normally load. The constructor only records the src resource and clears the drawable.
 * Attaching to a window switches that window to RGBA_8888 with dithering, decodes the resource as
 * ARGB_8888 and shows it. Detaching recycles the bitmap, so each attach decodes it again.
 */
package nl.solleria.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class HiQImageView extends ImageView
{
    private static String TAG = "jimbo.components";

    private int srcId;
    private Bitmap hiQBitmap;

    public HiQImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // remember the src resource; it is decoded in ARGB_8888 once attached
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.src}, defStyleAttr, 0);
        // -1 marks a missing or non-resource src; onAttachedToWindow then logs an error instead of
        // decoding.
        srcId = a.getResourceId(0, -1);
        a.recycle();
        // Clears the drawable ImageView built from src, so only the ARGB_8888 decode made on
        // attach is ever shown.
        setImageDrawable(null);
    }

    public HiQImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HiQImageView(Context context)
    {
        super(context);
        // Without attributes there is no src, so attaching only logs the error.
        srcId = -1;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The view's context must be an Activity, or this cast throws ClassCastException.
        Window window = ((Activity) getContext()).getWindow();
        if (window != null)
        {
            window.setFormat(PixelFormat.RGBA_8888);
            window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (srcId != -1)
            {
                hiQBitmap = BitmapFactory.decodeResource(getResources(), srcId, options);
                setImageDrawable(new BitmapDrawable(hiQBitmap));
            } else
            {
                Log.e(TAG, "src attribute does not have a valid resource Id");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (hiQBitmap != null) {hiQBitmap.recycle();}
        hiQBitmap = null;
    }
}
