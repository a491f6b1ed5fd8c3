/*
 * Robolectric tests for the app's custom widgets, each run on a fresh plain Activity built in
 * openScreen. The typeface test checks the font, shadow and upper-casing taken from attributes,
 * and that a view with a url attribute starts a VIEW intent when clicked. The switcher tests add
 * the shared listener, which appends every reported state to states, then drive the views with
 * performClick and compare the recorded sequence and the checked flags.
 */
package nl.solleria.jimbo.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.solleria.common.R;
import nl.solleria.jimbo.widgets.ImageButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Activity activity;
    /**
     * JUnit builds a new WidgetTest for each test, so this list starts empty; the button test
     * clears it by hand because its two switchers share it.
     */
    private final List<Integer> states = new ArrayList<>();
    private final StateSwitcher.StateListener listener = new StateSwitcher.StateListener() {
        @Override
        public void onStateChanged(View source, int state) {
            states.add(state);
        }
    };

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The legacy Typeface shadow keeps the description a typeface was created from, so the family
     * name read here is what the asserts compare with the asset path or the preferred-font string.
     */
    private static String fontOf(TextView view) {
        return ((ShadowLegacyTypeface) extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void typefacedViewsTakeTheirFontAndShadowAndTheUrlOpens() {
        // The attribute values are strings that Robolectric parses; the asserts below expect the
        // "2px" and "1px" dimensions back as 2 and 1.
        TextView link = new TypefacedTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.url, "https://example.org/colofon")
                .addAttribute(R.attr.shadowColor, "#ff000000").addAttribute(R.attr.shadowRadius, "2px")
                .addAttribute(R.attr.shadowDx, "1px").build());
        TextView button = new TypefacedButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.typeface, "fonts/DejaVuSans.ttf").build());
        TextView caps = new AllcapsTypefacedTextView(activity, null);
        caps.setText("route starten");
        activity.setContentView(link);

        // With no typeface attribute, as for link, the font expected is the one named by the
        // PREFERRED_FONT string.
        assertEquals(activity.getString(R.string.PREFERRED_FONT), fontOf(link));
        assertEquals("fonts/DejaVuSans.ttf", fontOf(button));
        assertEquals(Color.BLACK, link.getShadowColor());
        assertEquals(2, link.getShadowRadius(), 0);
        assertEquals(1, link.getShadowDx(), 0);
        assertEquals(0, button.getShadowRadius(), 0);
        assertEquals("ROUTE STARTEN", caps.getText().toString());
        // Setting null on the all-caps view must give empty text rather than fail.
        caps.setText(null);
        assertEquals("", caps.getText().toString());

        link.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/colofon", opened.getDataString());
        button.performClick();
        // getNextStartedActivity removes the intent it returns, so the link's intent is already
        // gone and null here shows that the button, having no url, started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theImageButtonTellsItsListener() {
        ImageButton button = new ImageButton(activity);
        activity.setContentView(button);
        final List<View> clicked = new ArrayList<>();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(v);
            }
        });
        button.performClick();
        // Exactly one click reached the listener, with the button itself as its source.
        assertEquals(Arrays.<View>asList(button), clicked);
        // the theme's image button look
        assertNotNull(button.getBackground());
    }

    /**
     * The toggles are added before onFinishInflate, the order inflation would give, and the
     * listener after it.
     */
    private ButtonStateSwitcher switcher(int buttons) {
        ButtonStateSwitcher switcher = new ButtonStateSwitcher(activity);
        for (int i = 0; i < buttons; i++) {
            switcher.addView(new ToggleButton(activity));
        }
        switcher.onFinishInflate();
        switcher.addStateListener(listener);
        activity.setContentView(switcher);
        return switcher;
    }

    @Test
    public void buttonSwitcherChecksTheTappedButtonAndTellsItsListeners() {
        ButtonStateSwitcher switcher = switcher(2);
        // setState(0) adds nothing to states, as the list holding only 1 after the taps shows.
        switcher.setState(0);
        ToggleButton list = (ToggleButton) switcher.getChildAt(0);
        ToggleButton map = (ToggleButton) switcher.getChildAt(1);
        assertTrue(list.isChecked());

        map.performClick();
        // The second tap on the already checked button is no change: it reports nothing and map
        // stays checked.
        map.performClick();
        assertEquals(Arrays.asList(1), states);
        assertTrue(map.isChecked());
        assertFalse(list.isChecked());

        list.performClick();
        assertEquals(Arrays.asList(1, 0), states);
        assertEquals(0, switcher.getState());
        assertFalse(map.isChecked());

        states.clear();
        // With one toggle the taps flip its state: the first gives 1, the second 0, so this
        // switcher reports 1 then 0.
        ToggleButton downloaded = (ToggleButton) switcher(1).getChildAt(0);
        downloaded.performClick();
        downloaded.performClick();
        assertEquals(Arrays.asList(1, 0), states);
    }

    @Test
    public void tabSwitcherTellsItsListenersTheTabChosen() {
        TabStateSwitcher switcher = new TabStateSwitcher(activity);
        // TabLayout needs an AppCompat theme, hence the themed context.
        TabLayout tabs = new TabLayout(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light));
        tabs.addTab(tabs.newTab().setText("Lijst"));
        tabs.addTab(tabs.newTab().setText("Kaart"));
        switcher.addView(tabs);
        switcher.onFinishInflate();
        switcher.addStateListener(listener);
        activity.setContentView(switcher);

        // The TabLayout's first child holds the tab views, one per added tab, in order.
        ViewGroup tabViews = (ViewGroup) tabs.getChildAt(0);
        tabViews.getChildAt(1).performClick();
        tabViews.getChildAt(1).performClick();
        tabViews.getChildAt(0).performClick();
        // Tapping the selected tab again reports nothing, so three taps give only 1 then 0.
        assertEquals(Arrays.asList(1, 0), states);
        assertEquals(0, switcher.getState());
    }
}
