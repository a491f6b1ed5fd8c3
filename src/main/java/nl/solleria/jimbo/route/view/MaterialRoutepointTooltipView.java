/*
 * Routepoint tooltip whose title line shows the description instead of the name for instruction
 * routepoints. It reuses the base view's image, description and show logic, then replaces only the
 * name text, rendering HTML markup in both cases.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;

public class MaterialRoutepointTooltipView extends RoutepointTooltipView {
    public MaterialRoutepointTooltipView(Context context) {
        this(context, null, 0);
    }

    public MaterialRoutepointTooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialRoutepointTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public MaterialRoutepointTooltipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Super runs first, so the image and description are set and the tooltip is shown before the
     * name text set there is overwritten.
     */
    @Override
    public void setRoutepoint(Routepoint routepoint) {
        super.setRoutepoint(routepoint);
        if (routepoint instanceof InstructionRoutepoint)
            nameView.setText(Html.fromHtml(routepoint.getDescription(getContext())));
        else
            nameView.setText(Html.fromHtml(routepoint.getName()));
    }
}
