package nl.solleria.jimbo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;

/**
 * List adapter that inflates one layout per row and leaves the filling of a row to a binder, made
 * by the bind factory once per row view and kept with that view while rows are recycled.
 */
public class BaseListAdapter2<T> extends BaseAdapter {

    /**
     * Makes the binder of a row view.
     */
    public interface BindFactory<T> {
        Binder<T> createBinder(Context context, View view, Blackboard blackboard);
    }

    /**
     * Shows an object in its row view; destroy releases what it listens to.
     */
    public interface Binder<T> {
        void bind(T object);

        void destroy();
    }

    protected Context context;
    protected int layoutResId;
    protected List<T> objects;
    protected BindFactory<T> bindFactory;
    protected Blackboard blackboard;
    protected List<Binder<T>> binders = new ArrayList<>();

    public BaseListAdapter2(Context context, int layoutResId, List<T> objects, BindFactory<T> bindFactory, Blackboard blackboard) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.objects = objects;
        this.bindFactory = bindFactory;
        this.blackboard = blackboard;
    }

    /**
     * Shows the given objects; null shows none.
     */
    public void setObjects(List<T> objects) {
        this.objects = objects != null ? objects : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            Binder<T> binder = bindFactory.createBinder(context, view, blackboard);
            binders.add(binder);
            view.setTag(binder);
        }
        ((Binder<T>) view.getTag()).bind(getItem(position));
        return view;
    }

    /**
     * Releases the listeners of every row binder made so far.
     */
    public void removeListeners() {
        for (Binder<T> binder : binders) {
            binder.destroy();
        }
        binders.clear();
    }
}
