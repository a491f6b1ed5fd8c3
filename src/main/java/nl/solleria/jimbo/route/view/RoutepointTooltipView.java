/*
 * Dismissable tooltip for a single routepoint, with a thumbnail, a name and a description.
 * onFinishInflate looks up the three views, so setRoutepoint works only after inflation.
 * setRoutepoint fills the image through RoutePointMediaHelper with the optional icon factory,
 * renders the name and description as HTML and then shows the tooltip.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import nl.solleria.android.view.DismissableView;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RoutePointMediaHelper;

public class RoutepointTooltipView extends DismissableView {

    protected ImageView thumbnail;
    protected TextView nameView;
    protected TextView descriptionView;

    protected RouteIconFactory iconFactory;

    public RoutepointTooltipView(Context context) {
        this(context, null, 0);
    }

    public RoutepointTooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoutepointTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RoutepointTooltipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The factory is passed to RoutePointMediaHelper on the next setRoutepoint; it stays null if
     * it is never set.
     */
    public void setIconFactory(RouteIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    public void setRoutepoint(Routepoint routepoint) {
        RoutePointMediaHelper.setImage(getContext(), routepoint, thumbnail, iconFactory, true);
        nameView.setText(Html.fromHtml(routepoint.getName()));
        descriptionView.setText(Html.fromHtml(routepoint.getDescription(getContext())));
        show(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbnail = findViewById(R.id.routepointThumb);
        descriptionView = findViewById(R.id.routepointDescription);
        nameView = findViewById(R.id.routepointName);
    }


    /**
     * Empty hook called at the end of the three- and four-argument constructors, which the shorter
     * constructors chain to. It runs before inflation, so the child views have not been looked up
     * yet.
     */
    protected void init() {}

}
