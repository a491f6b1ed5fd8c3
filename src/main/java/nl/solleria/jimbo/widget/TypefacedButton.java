/*
 * Button that takes its typeface and text shadow from XML attributes when it is built. A font
 * asset named by the typeface attribute wins; without it, a PREFERRED_FONT string resource in the
 * app package, if present, names the asset. A shadow is set only for a nonzero color; otherwise
 * any shadow on the paint is cleared.
 */
package nl.solleria.jimbo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import nl.solleria.common.R;

public class TypefacedButton extends Button {

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout editor preview skips all styling, so no assets are loaded there.
		if (isInEditMode()) {
			return;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedButton);
		String font = a.getString(R.styleable.TypefacedButton_typeface);

		float shadowRadius = a.getDimension(R.styleable.TypefacedButton_shadowRadius, 0);
		float shadowDx = a.getDimension(R.styleable.TypefacedButton_shadowDx, 0);
		float shadowDy = a.getDimension(R.styleable.TypefacedButton_shadowDy, 0);
		int shadowColor = a.getColor(R.styleable.TypefacedButton_shadowColor, 0);
		a.recycle();


		if (font != null) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), font));
		} else {
			//look for the default font
			int defaultFontId = getResources().getIdentifier("PREFERRED_FONT", "string", getContext().getPackageName());
			if (defaultFontId != 0) {
				setTypeface(Typeface.createFromAsset(getContext().getAssets(), getResources().getString(defaultFontId)));
			}
		}

		if (shadowColor != 0) {
			setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		} else {
			getPaint().clearShadowLayer();
		}

	}

}
