/*
 * Builds the anti-aliased, centre-aligned text paint used for postcard-style text, with the
 * caller's size, colour and typeface.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class PostcardHelper {

    public static final TextPaint postcardTextPaint(Context context, float textSize, int color, Typeface typeface) {
        TextPaint tp = new TextPaint();
        tp.setColor(color);
        tp.setTextSize(textSize);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTypeface(typeface);
        tp.setAntiAlias(true);
        return tp;
    }
}
