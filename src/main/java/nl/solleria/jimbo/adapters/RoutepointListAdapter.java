/*
 * Shows routepoints in routepoint_list_item rows, with the name rendered from HTML and an icon
 * from an optional icon factory. Setting the factory refreshes the rows, and until one is set the
 * rows show no icon.
 */
package nl.solleria.jimbo.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactory;

/**
 * Rows of routepoints: the icon the icon factory gives for the point, and its name.
 */
public class RoutepointListAdapter extends ArrayAdapter<Routepoint> {

    /**
     * Null until setIconFactory is called.
     */
    protected RouteIconFactory iconFactory;

    public RoutepointListAdapter(Context context, List<Routepoint> routepoints) {
        super(context, R.layout.routepoint_list_item, routepoints);
    }

    public void setIconFactory(RouteIconFactory iconFactory) {
        this.iconFactory = iconFactory;
        // Makes the list rebind its rows so the icons from the new factory appear at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is reused as it is; the name and the image are both set again below, so
        // nothing from the row's previous routepoint is left showing.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.routepoint_list_item, parent, false);
        }
        Routepoint routepoint = getItem(position);
        ((TextView) view.findViewById(R.id.routepointName)).setText(Html.fromHtml(routepoint.getName()));
        // Without an icon factory the row shows no icon.
        ((ImageView) view.findViewById(R.id.routepointThumb)).setImageBitmap(iconFactory == null ? null : iconFactory.getIconForRoutepoint(routepoint));
        return view;
    }
}
