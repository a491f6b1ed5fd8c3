/*
 * Shows a dismissable hint that stays dismissed across launches. Its hintId attribute names a
 * boolean in a private preferences file: dismiss sets that boolean, and a hint whose flag is
 * already set dismisses itself at layout.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import nl.solleria.android.view.DismissableView;

public class HintView extends DismissableView
{
    protected String hintId;
    protected boolean hintRead;
    protected SharedPreferences prefs;

    /**
     * Skips init, so hintId and prefs stay null and a dismissal is never saved.
     */
    public HintView(Context ctx) {super(ctx);}

    public HintView(Context ctx, AttributeSet attrs) {super(ctx, attrs); init(ctx, attrs);}

    public HintView(Context ctx, AttributeSet attrs, int defStyleAttr) { super(ctx, attrs, defStyleAttr); init(ctx, attrs); }

    protected void init(Context ctx, AttributeSet attrs)
    {
        super.init(ctx);
        final TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.HintView);
        String hintIdText = ta.getString(R.styleable.HintView_hintId);
        // Without hintId, prefs also stays null; dismiss checks hintId before it touches prefs.
        if (hintIdText != null)
        {
            // Example: hintId="welcome" gives the key nl.solleria.hint.id.welcome.
            hintId = "nl.solleria.hint.id." + hintIdText;
            prefs = ctx.getSharedPreferences("nl.solleria.jimbo.hints", Context.MODE_PRIVATE);
            hintRead = prefs.getBoolean(hintId, false);
        } else
        {
            hintRead = false;
        }

        ta.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // A hint already read removes itself on every layout, without animating.
        if (hintRead) {dismiss(false);}
    }

    @Override
    public void dismiss(boolean animate)
    {
        // Saved before the base dismissal runs; apply writes to disk in the background.
        if (hintId != null) {prefs.edit().putBoolean(hintId, true).apply();}
        super.dismiss(animate);
    }
}
