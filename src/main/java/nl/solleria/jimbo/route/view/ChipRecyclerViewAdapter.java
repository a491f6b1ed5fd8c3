/*
 * Feeds a RecyclerView of chips from parallel lists of labels, initial selection flags and
 * optional icon URLs, and updates the selection on screen as chips are tapped. A null icon list
 * picks the layout without icons. Each row's layout sends clicks to this adapter, which clears the
 * other chips in single-select mode and then selects or toggles the tapped one. Label clicks go
 * separately to the OnChipClickListener bound by the holder.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import nl.solleria.jimbo.route.R;

public class ChipRecyclerViewAdapter extends RecyclerView.Adapter<ChipHolder> implements View.OnClickListener {


    protected final String TAG = "ChipRecyclerViewAdapter";
    private boolean multiSelect;
    private boolean allowEmpty;
    private List<String> items;
    private List<String> iconUrls;
    private RecyclerView recyclerView;
    private OnChipClickListener chipClickListener;
    private List<Boolean> initialSelections;

    /**
     * The lists are read by the same position, so initialSelections, and the icon list when given,
     * need at least as many entries as items.
     */
    public ChipRecyclerViewAdapter(Context context, List<String> items, List<Boolean> initialSelections, List<String> icons, OnChipClickListener listener, boolean multiSelect, boolean allowEmpty) {
        this.items = items;
        this.iconUrls = icons;
        this.multiSelect = multiSelect;
        this.allowEmpty = allowEmpty;
        this.initialSelections = initialSelections;
        chipClickListener = listener;
    }

    public ChipRecyclerViewAdapter(Context context, List<String> items, List<Boolean> initialSelections, OnChipClickListener listener) {
        this(context, items, initialSelections, null, listener, false, false);
    }

    /**
     * The RecyclerView is kept so that onClick can map a clicked view back to its holder; until
     * attachment it is null.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    @NonNull
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ChipHolder holder;
        View layout = LayoutInflater.from(parent.getContext()).inflate(iconUrls == null ? R.layout.chip_list: R.layout.chip_list_icons, null);
        holder = new ChipHolder(layout);
        layout.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        holder.bind(items.get(position), iconUrls == null? null : iconUrls.get(position), initialSelections.get(position), chipClickListener);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Selection state lives only in the holders' views: initialSelections is read at bind time and
     * is not updated here. Only chips that are currently laid out are cleared.
     */
    @Override
    public void onClick(View view) {
        ChipHolder newChip = (ChipHolder) recyclerView.findContainingViewHolder(view);
        if (newChip != null) {
            if (!multiSelect) {
                for (int i=0; i<getItemCount(); i++) {
                    ChipHolder chip = (ChipHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    // Chips that are not laid out have no holder.
                    if (chip != null && chip != newChip) {
                        chip.setSelected(false);
                    }
                }
            }
            // With allowEmpty false the result is true, so tapping an already selected chip keeps
            // it selected. With allowEmpty true a selected chip becomes unselected and an
            // unselected one becomes selected.
            newChip.setSelected(!allowEmpty || !newChip.chipName.isSelected());
        }
    }

}
