/*
 * A list view of Route objects that adds nothing to ObjectsListView. It only passes the standard
 * view constructors through, and the (Context, AttributeSet) one lets it be inflated from a
 * layout.
 */
package nl.solleria.jimbo.route.basevariant;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import nl.solleria.jimbo.ObjectsListView;
import nl.solleria.jimbo.route.model.Route;

public class RoutesListView2 extends ObjectsListView<Route> {


    public RoutesListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutesListView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This constructor is only usable on API level 21 and above.
     */
    @TargetApi(21)
    public RoutesListView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
