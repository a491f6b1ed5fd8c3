package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;

/**
 * This is the base filter view,
 * which has as main inner class a
 * ToggleViewAdapter<T>, which is abstract and extends an ArrayAdapter.
 * The magic happens when this is extended by RoutepointFilterView.
 */
public class BaseFilterView extends RelativeLayout implements BaseFilter {

    /** Tag for logging purposes. */
    protected static final String TAG = "routeSortFilterView";

    /** The list used to view the filter list. */
    protected ListView filterListView;

    /** List of all roleThemeListeners. */
    protected List<RoleThemeListener> roleThemeListeners = new ArrayList<>();

    /** The role theme amounts shown in the filter list. */
    protected RoleThemeAmounts roleThemeAmounts = new RoleThemeAmounts();

    public BaseFilterView(Context context) {
        this(context, null);
    }

    public BaseFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor.
     * @param context The context for this view.
     * @param attrs The attributeset this view is part of.
     * @param defStyle The style for this element.
     */
    public BaseFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Add a RoleThemeListener to this filter.
     * @param listener The listener that will be added.
     */
    @Override
    public void addFilterListener(RoleThemeListener listener) {
        roleThemeListeners.add(listener);
    }

    /**
     * Remove a filter listener from this filter.
     * @param listener The listener that will be removed.
     */
    @Override
    public void removeFilterListener(RoleThemeListener listener) {
        // Removes only the first matching entry.
        roleThemeListeners.remove(listener);
    }

    /**
     * Notify all listeners of the filter that has been selected,
     * by calling their onRoleThemeSelected().
     * @param selectedFilter
     *      The filter that has been selected.
     */
    protected void notifyFilterListeners(RoleThemeAmounts.RoleThemeAmount selectedFilter) {
        // Listeners are called in the order they were added, and one added twice is called twice.
        // A listener must not add or remove listeners from inside onRoleThemeSelected, or this
        // for-each over the ArrayList throws ConcurrentModificationException.
        for (RoleThemeListener listener: roleThemeListeners) {
            listener.onRoleThemeSelected(this, selectedFilter);
        }
    }

    /**
     * @param roleThemeAmounts
     *      The new roleThemeAmounts object.
     */
    @Override
    public void setRoleThemeAmounts(RoleThemeAmounts roleThemeAmounts) {
        this.roleThemeAmounts = roleThemeAmounts;
        // The field must be set before invalidate(). Subclasses such as RoutepointFilterView
        // override invalidate() to rebuild their list adapter from roleThemeAmounts.
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a ListView with id filterListView, or the next line
        // throws a NullPointerException.
        filterListView = findViewById(R.id.filterListView);
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is looked up again through getAmounts(getContext()), so
                // that list must keep the same order as the adapter's items.
                notifyFilterListeners(roleThemeAmounts.getAmounts(getContext()).get(position));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch reaches here when no child consumed it, for example outside the list. If the
        // layout does not handle it either, the filter hides. Returning true always keeps the rest
        // of the gesture here, so it never falls through to views below.
        boolean handled = super.onTouchEvent(event);
        if (!handled) {
            hide(this);
        }
        return true;
    }

    public void toggle(View v) {
        // v is not used. Any state other than VISIBLE, including INVISIBLE, shows the filter.
        setVisibility(getVisibility() == View.VISIBLE? View.GONE: View.VISIBLE);
    }

    public void hide(View v) {
        setVisibility(View.GONE);
    }

    /**
     * Each row shows displayValue(item) in its label and checked(item) on its radio button;
     * subclasses supply both.
     */
    abstract class ToggleViewAdapter<T> extends ArrayAdapter<T> {

        public ToggleViewAdapter(Context context, List<T> items) {
            super(context, R.layout.sort_filter_item, R.id.sortFilterLabel, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Uses the parent's layout params without attaching, because the ListView attaches
                // the row itself.
                view = inflater.inflate(R.layout.sort_filter_item, parent, false);
            }

            TextView tv = view.findViewById(R.id.sortFilterLabel);
            RadioButton rb = view.findViewById(R.id.radioButton);
            T item = getItem(position);
            if (item != null && tv != null) {
                tv.setText(displayValue(item));
            }
            // Recycled rows keep their old state, so the radio button is set on every call. A null
            // item leaves the label's previous text.
            if (rb != null) {
                // item may be null here, because only the label is guarded.
                rb.setChecked(checked(item));
            }
            return view;
        }

        abstract String displayValue(T item);
        abstract boolean checked(T item);
    }

}
