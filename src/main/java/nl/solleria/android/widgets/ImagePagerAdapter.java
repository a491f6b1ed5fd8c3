/*
 * Feeds a ViewPager from a list of ready-made ImageViews, and each view is itself the page object.
 * instantiateItem adds the view at a position to the pager, destroyItem removes it again, and
 * isViewFromObject compares by identity. Replacing the list and notifying lets getItemPosition
 * drop the pages that are gone.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter
{
    private Context context;
    private List<ImageView> imageViews;

    public ImagePagerAdapter(Context context)
    {
        this.imageViews = new ArrayList<>();
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        ImageView imageView = imageViews.get(position);
        // A view can have only one parent, so this relies on destroyItem having removed the view
        // before it is added again.
        collection.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount()
    {
        return imageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Pages no longer in the list are dropped, so the pager builds the new ones.
        return imageViews.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    public void setImageViews(List<ImageView> imageViews)
    {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.imageViews = imageViews;
        notifyDataSetChanged();
    }

    public void setImageView(ImageView imageView)
    {
        // Builds a fresh one-item list, so a list passed in earlier is left unchanged.
        this.imageViews = new ArrayList<>();
        this.imageViews.add(imageView);
        notifyDataSetChanged();
    }

    @Override
    public void startUpdate(View container)
    {
        // exceptions thrown by the base implementation are ignored
        try
        {
            super.startUpdate(container);
        } catch (Exception exc)
        {
        }
    }
}
