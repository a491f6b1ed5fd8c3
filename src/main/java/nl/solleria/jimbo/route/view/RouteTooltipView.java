/*
 * Dismissable tooltip that shows one route through a RouteViewHelper. Every constructor creates
 * the helper before inflation finishes, so onFinishInflate can hand it this view and wire an
 * optional cancel button to dismiss. setRoute and setBlackboard pass data on to the helper, and
 * detaching the view from the window destroys the helper.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import nl.solleria.android.view.DismissableView;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.view.overlay.RouteViewHelper;

public class RouteTooltipView extends DismissableView {

    protected static final String TAG = "routeTooltip";

    protected RouteViewHelper routeViewHelper;

    public RouteTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RouteTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RouteTooltipView(Context context) {
        super(context);
        init();
    }

    @TargetApi(21)
    public RouteTooltipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {
        routeViewHelper = new RouteViewHelper(getContext());
    }

    /**
     * The route reaches the helper before show runs, so the content is in place when the tooltip
     * appears. show receives the caller's flag in both cases.
     */
    public void setRoute(Route route, boolean show) {
        routeViewHelper.setRoute(route);
        show(show);
    }

    public Route getRoute() {
        return routeViewHelper.getRoute();
    }

    public void setBlackboard(Blackboard blackboard) {
        routeViewHelper.setBlackboard(blackboard);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (routeViewHelper != null) {
            routeViewHelper.destroy();
        }
    }

    /**
     * Needs routeViewHelper to exist already, which init in each constructor ensures before
     * inflation completes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        routeViewHelper.setView(this);
        // The cancel button is optional in the layout; when it is present, a tap dismisses the
        // tooltip with true passed to dismiss.
        ImageButton cancel = findViewById(R.id.cancelButton);
        if (cancel != null)
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss(true);
                }
            });
    }


}
