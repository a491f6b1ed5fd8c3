/*
 * Shows the detail of one routepoint, with a floating action button and a blurred background view.
 * When this activity is the root of its task, onCreate starts a new back stack of route selection,
 * selected route, route go and a fresh copy of this activity. Every activity in that stack gets
 * all the extras of the incoming intent. updateRoutepoint uses actionButton, so initializeView
 * must have run first or it throws a NullPointerException.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.GaussianBlurHelper;

public class RoutepointDetailActivity extends nl.solleria.jimbo.route.activity.RoutepointDetailActivity {
    protected FloatingActionButton actionButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being the task root means there is nothing to go back to, so the screens that normally
        // lead here are rebuilt. Route selection goes at the bottom and this activity goes on top.
        if (this.isTaskRoot()) {
            Class routeGoClass = this.jimboApplication.getActivityClass("onRouteGo");
            Class routeSelectedClass = this.jimboApplication.getActivityClass("onRouteSelected");
            Class routeSelectionClass = this.jimboApplication.getActivityClass("onRouteSelection");
            Intent routepointIntent = new Intent(this, getClass());
            routepointIntent.putExtras(this.getIntent());
            Intent routeGoIntent = new Intent(this, routeGoClass);
            routeGoIntent.putExtras(this.getIntent());
            Intent routeSelectedIntent = new Intent(this, routeSelectedClass);
            routeSelectedIntent.putExtras(this.getIntent());
            Intent routeSelectionIntent = new Intent(this, routeSelectionClass);
            routeSelectionIntent.putExtras(this.getIntent());
            TaskStackBuilder.create(this).addNextIntent(routeSelectionIntent).addNextIntent(routeSelectedIntent).addNextIntent(routeGoIntent).addNextIntent(routepointIntent)
                    .startActivities();
        }

    }

    /**
     * The body is empty, so this variant sets up no services here.
     */
    protected void initializeServices() {

    }

    protected void initializeView() {
        super.initializeView();
        this.actionButton = this.findViewById(R.id.fab);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewRoutepoint(v);
            }
        });
        GaussianBlurHelper.blurView(this, this.findViewById(R.id.blurView));
    }

    protected void updateRoutepoint(Routepoint routepoint) {
        super.updateRoutepoint(routepoint);
        // Instruction routepoints hide the button and every other kind shows it. Only a
        // MediaRoutepoint whose type is exactly "video" gets the play icon; all others get the
        // fullscreen icon.
        this.actionButton.setVisibility(routepoint instanceof InstructionRoutepoint ? View.GONE : View.VISIBLE);
        this.actionButton.setImageResource(routepoint instanceof MediaRoutepoint && "video".equals(((MediaRoutepoint) routepoint).getType()) ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_fullscreen_white_24dp);
        // This runs after super.updateRoutepoint, so for instruction points the fixed instruction
        // drawable is the image that stays in imageView.
        if (routepoint instanceof InstructionRoutepoint) {
            this.imageView.setImageResource(R.drawable.ic_route_instruction);
        }
    }

    protected int getContentViewId() {
        return R.layout.base_routepoint_detail;
    }
}
