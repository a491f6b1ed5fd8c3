/*
 * An image button that behaves like AppCompatImageButton, with the shorter constructors chaining
 * into the three-argument one.
 */
package nl.solleria.jimbo.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import nl.solleria.android.widgets.R;

public class ImageButton extends AppCompatImageButton {

    public ImageButton(Context context) {
        this(context, null);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        // Without an explicit style, the theme's imageButtonStyle attribute supplies the defaults.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
