/*
 * Stand-in for BlurView (eightbitlab.com.blurview), which no registry serves: a render effect that
 * blurs what lies behind the view. Here it is a plain FrameLayout that shows its own background and
 * children; the set-up calls are accepted so the screens run.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;

public class BlurView extends FrameLayout {

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }

    public BlurView windowBackground(Drawable windowBackground) {
        return this;
    }

    public BlurView blurAlgorithm(SupportRenderScriptBlur algorithm) {
        return this;
    }

    public BlurView blurRadius(float radius) {
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }
}
