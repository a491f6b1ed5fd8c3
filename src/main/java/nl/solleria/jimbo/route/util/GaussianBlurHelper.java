/*
 * Sets up a BlurView to blur the activity's content view, drawing the window background behind it
 * and blurring with the support RenderScript algorithm, with its transformation matrix marked as
 * fixed. The overload without a radius uses 20.
 */
package nl.solleria.jimbo.route.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;

import eightbitlab.com.blurview.BlurView;

public class GaussianBlurHelper {

    public static final void blurView(Activity activity, BlurView view, float radius) {
        View rootView = activity.getWindow().getDecorView();
        ViewGroup contentView = rootView.findViewById(android.R.id.content);
        Drawable windowBackground = rootView.getBackground();

        view.setupWith(contentView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new SupportRenderScriptBlur(activity))
                .blurRadius(radius)
                .setHasFixedTransformationMatrix(true);
    }

    public static final void blurView(Activity activity, BlurView view) {
        blurView(activity, view, 20.0f);
    }
}
