/*
 * Wraps one chip in a recycler list: a label and an optional icon whose tint follows the selection
 * state. The constructor looks up both views and both colours, then starts unselected. bind sets
 * the text and loads the icon when there is both a URL and an icon view. It then applies the
 * selection and makes a label click report the chip's position to the given listener.
 */
package nl.solleria.jimbo.route.view;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.solleria.jimbo.route.R;

class ChipHolder extends RecyclerView.ViewHolder {

    protected TextView chipName;
    protected ImageView chipIcon;
    protected int selectedColor;
    protected int normalColor;

    public ChipHolder(View itemView) {
        super(itemView);
        chipName = itemView.findViewById(R.id.chip_name);
        chipIcon = itemView.findViewById(R.id.chip_icon);
        // Icons will be colourised according to selection state.
        selectedColor = ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary);
        normalColor = ContextCompat.getColor(itemView.getContext(), R.color.textColorPrimary);
        setSelected(false);

    }

    /**
     * The icon view is absent from the layout without icons, so in that case only the label state
     * changes. SRC_ATOP paints the chosen colour over the icon's opaque pixels only.
     */
    public void setSelected(boolean selected) {
        chipName.setSelected(selected);
        if (chipIcon != null) {
            chipIcon.setColorFilter(selected ? selectedColor : normalColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setText(String text) {
        chipName.setText(text);
    }

    /**
     * Picasso loads the image asynchronously, scaled to fit the icon view while keeping its
     * proportions. Callers must make sure chipIcon exists; bind checks this before calling.
     */
    public void setIcon(String iconUrl) {
        final Picasso picasso = Picasso.with(chipIcon.getContext());
        picasso.load(iconUrl)
                .centerInside()
                .fit()
                .into(chipIcon);
    }

    public void bind(String text, String iconUrl, boolean isSelected, final OnChipClickListener listener) {
        setText(text);
        if (iconUrl != null && chipIcon != null) {
            setIcon(iconUrl);
        }
        setSelected(isSelected);
        chipName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not at bind time, so a recycled
                // holder reports its current adapter position.
                listener.onChipClick(getAdapterPosition());
            }
        });
    }
}
