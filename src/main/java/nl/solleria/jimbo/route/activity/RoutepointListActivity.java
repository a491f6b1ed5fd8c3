/*
 * Lists a route's routepoints, leaving out instruction and amenity points, and passes a tapped
 * item to onRoutepointSelected. The routepoints, route and routeThemes come from
 * BaseRoutepointActivity, and each call to update rebuilds the list adapter from them.
 */
package nl.solleria.jimbo.route.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import nl.solleria.jimbo.adapters.RoutepointListAdapter;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;

/**
 * The activity listing the routepoints of a route.
 */
public class RoutepointListActivity extends BaseRoutepointActivity {
    protected final static String TAG = "RouteListActivity";
    /**
     * The list adapter.
     */
    protected RoutepointListAdapter routepointListAdapter;
    /**
     * The view that displays the list of routepoints.
     */
    protected ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
        setContentView(R.layout.routepoint_list);

        listView = findViewById(R.id.listItems);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Routepoint routepoint = routepointListAdapter.getItem(position);
                onRoutepointSelected(routepoint);
            }
        });

        initFilter();
    }

    @Override
    public void update() {
        // Does nothing until both the routepoints and the route are present.
        if ((routepoints != null) && (route != null)) {
            ArrayList<Routepoint> filteredRoutepoints = new ArrayList<>();
            for (Routepoint routepoint : routepoints) {
                // Instruction and amenity routepoints are left out, so list positions index into
                // the filtered list only.
                if (!(routepoint instanceof InstructionRoutepoint) && !(routepoint instanceof AmenityRoutepoint)){
                    filteredRoutepoints.add(routepoint);
                }
            }

            // A new adapter is built on every update. The click listener asks this adapter for the
            // item, so each position maps to the routepoint shown in that row.
            routepointListAdapter = new RoutepointListAdapter(RoutepointListActivity.this, filteredRoutepoints);
            routepointListAdapter.setIconFactory(new RouteIconFactoryImpl(RoutepointListActivity.this, route, routeThemes));
            listView.setAdapter(routepointListAdapter);
        }
    }
}
