/*
 * Maps tab selection in TabLayout children to the switcher's state, which is the selected tab's
 * position. Inflation registers this switcher on each direct TabLayout child. Selecting or
 * reselecting a tab passes its position to notifyListeners, which drops it when it equals the
 * current state.
 */
package nl.solleria.jimbo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.Log;

public class TabStateSwitcher extends StateSwitcher implements TabLayout.OnTabSelectedListener {


    public TabStateSwitcher(Context context) {
        super(context);
    }

    public TabStateSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabStateSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabStateSwitcher(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TabLayout) {
                ((TabLayout) getChildAt(i)).setOnTabSelectedListener(this);
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "Tab selected: " + tab + " (" + tab.getPosition() + ").");
        notifyListeners(tab.getPosition());
    }

    /**
     * Needs no action, since the new position comes through onTabSelected.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselection repeats the current position, so it reaches listeners only after setState
        // has moved the state elsewhere.
        notifyListeners(tab.getPosition());
    }
}
