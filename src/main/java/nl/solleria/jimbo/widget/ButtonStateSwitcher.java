/*
 * Ties the ToggleButton children of a StateSwitcher to its integer state. Inflation counts them
 * and listens to their clicks. With one button the state is 1 when it is checked and 0 when not;
 * otherwise it is the pressed button's index among the ToggleButtons. A click updates the checks
 * and notifies listeners, while setState only stores the state and updates the checks.
 */
package nl.solleria.jimbo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

public class ButtonStateSwitcher extends StateSwitcher implements View.OnClickListener {

    /**
     * Set only in onFinishInflate, so it stays false for a switcher not inflated from XML.
     */
    protected boolean oneButton;

    public ButtonStateSwitcher(Context context) {
        super(context);
    }

    public ButtonStateSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonStateSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ButtonStateSwitcher(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // this is a bit strange. Perhaps a switcher isn't the most wise approach.
        int buttonCounter = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ToggleButton) {
                if (oneButton) {
                    ((ToggleButton)getChildAt(i)).setChecked(state == 1);
                    continue;
                }
                ((ToggleButton)getChildAt(i)).setChecked(state == buttonCounter);
                buttonCounter++;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int counter = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ToggleButton) {
                counter++;
                getChildAt(i).setOnClickListener(this);
            }
        }
        oneButton = counter == 1;
    }

    @Override
    public void onClick(View v) {
        int counter = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ToggleButton) {
                ToggleButton childToggle = (ToggleButton) child;
                if (oneButton) {
                    // a single button acts as an on/off switch: its checked status is the state
                    notifyListeners(childToggle.isChecked() ? 1 : 0);
                    break;
                }
                // The pressed button is checked again even if its click just unchecked it, and
                // every other one is unchecked.
                childToggle.setChecked(v == getChildAt(i));
                if (v == child) {
                    Log.d(TAG, "Button selected: " + v + " (" + counter + ").");
                    notifyListeners(counter);
                }

                counter++;
            }
        }
    }
}
