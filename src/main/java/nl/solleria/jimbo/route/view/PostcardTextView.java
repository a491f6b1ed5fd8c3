/*
 * Draws the view's text with a black outline: a stroke pass in black, then a fill pass in the
 * current text colour, both centred in the view. The paints and StaticLayouts are created on the
 * first draw from the text, size, colour, typeface and width at that moment, and are reused on
 * later draws.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import nl.solleria.jimbo.route.R;

public class PostcardTextView extends AppCompatTextView {

    protected TextPaint textPaint = null;
    protected TextPaint strokePaint = null;
    protected StaticLayout textLayout = null;
    protected StaticLayout strokeLayout = null;

    public PostcardTextView(Context context) {
        super(context);
    }

    public PostcardTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PostcardTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        String text = getText().toString();
        if(textPaint == null) {
            textPaint = PostcardHelper.postcardTextPaint(getContext(), getTextSize(), getCurrentTextColor(), getTypeface());
            textLayout = new StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }
        if(strokePaint == null) {
            strokePaint = PostcardHelper.postcardTextPaint(getContext(), getTextSize(), Color.BLACK, getTypeface());
            // STROKE style with the outline dimension as stroke width makes this second paint draw
            // only the glyph outlines.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.postcard_text_outline));
            strokeLayout = new StaticLayout(text, strokePaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }

        int textHeight = textLayout.getHeight();
        // Both paints are centre-aligned, so moving the origin to half the width centres each
        // line. The vertical offset centres the whole text block; for example, a height of 100 and
        // a text height of 40 give y = 30.
        float x = getWidth() / 2;
        float y = (getHeight() - textHeight) / 2;
        canvas.save();
        canvas.translate(x, y);
        // The stroke is drawn first so the fill covers its inner half, leaving only the outer edge
        // visible as an outline.
        strokeLayout.draw(canvas);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
