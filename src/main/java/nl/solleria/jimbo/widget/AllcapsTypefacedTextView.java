package nl.solleria.jimbo.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class AllcapsTypefacedTextView extends TypefacedTextView {

	public AllcapsTypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// A fixed English locale keeps casing the same on every device, for example no Turkish
		// dotted I. Null text is passed on as is, and shows as empty.
		text = text == null ? null : text.toString().toUpperCase(Locale.ENGLISH);
		super.setText(text, type);
	}
}
