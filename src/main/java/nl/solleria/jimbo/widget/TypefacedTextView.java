/*
 * TextView that styles itself from XML attributes in the same way as TypefacedButton and can also
 * open a link. A url attribute makes a click launch a view intent for it. The font comes from the
 * typeface attribute, or else from a PREFERRED_FONT string resource naming an asset. A zero shadow
 * color clears the paint's shadow.
 */
package nl.solleria.jimbo.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import nl.solleria.common.R;

public class TypefacedTextView extends TextView {

	public TypefacedTextView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		if (isInEditMode()) {
			return;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
		String font = a.getString(R.styleable.TypefacedTextView_typeface);
		final String url = a.getString(R.styleable.TypefacedTextView_url);

		float shadowRadius = a.getDimension(R.styleable.TypefacedTextView_shadowRadius, 0);
		float shadowDx = a.getDimension(R.styleable.TypefacedTextView_shadowDx, 0);
		float shadowDy = a.getDimension(R.styleable.TypefacedTextView_shadowDy, 0);
		int shadowColor = a.getColor(R.styleable.TypefacedTextView_shadowColor, 0);
		// Every value is read out first, since the TypedArray must not be used after recycle.
		a.recycle();


		if (url != null) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The url is fixed at construction; startActivity throws
					// ActivityNotFoundException when no app can view it.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(i);
				}
			});
		}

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
