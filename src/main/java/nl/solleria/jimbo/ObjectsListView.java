/*
 * A ListView that reports a click on a row as the typed object behind that row, passing it to
 * every registered listener in the order they were added. setBaseListAdapter has to run before
 * setObjects, which uses the stored adapter both to load the objects and, later, to look up the
 * clicked item.
 */
package nl.solleria.jimbo;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ObjectsListView<ListType> extends ListView {

    public interface ObjectSelectedListener<ListType> {
        void onObjectSelected(ListType listObject);
    }

    protected BaseListAdapter2 listAdapter;
    /**
     * A plain list, so adding the same listener twice makes it notified twice; remove drops one
     * occurrence.
     */
    protected List<ObjectSelectedListener> objectSelectedListeners = new ArrayList<ObjectSelectedListener>();

    @TargetApi(21)
    public ObjectsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ObjectsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObjectsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseListAdapter(BaseListAdapter2 listAdapter) {
        setAdapter(listAdapter);
        this.listAdapter = listAdapter;
    }

    /**
     * Each call installs a fresh click listener, replacing any earlier one on this view.
     */
    public void setObjects(List<ListType> objects) {
        listAdapter.setObjects(objects);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Unchecked cast of the adapter's item at the clicked position.
                ListType object = (ListType) listAdapter.getItem(position);
                notifyListeners(object);
            }
        });
    }

    public void addObjectSelectedListener(ObjectSelectedListener objectSelectedListener) {
        objectSelectedListeners.add(objectSelectedListener);
    }

    public void removeObjectSelectedListener(ObjectSelectedListener objectSelectedListener) {
        objectSelectedListeners.remove(objectSelectedListener);
    }

    protected void notifyListeners(ListType object) {
        for (ObjectSelectedListener objectSelectedListener : objectSelectedListeners) {
            objectSelectedListener.onObjectSelected(object);
        }
    }
}
