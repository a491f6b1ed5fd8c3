package nl.solleria.jimbo.route.activity;

import android.os.Bundle;
import android.widget.Switch;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;

/**
 * The settings: test mode, which shows the routes in test besides the live ones. The switch puts
 * TEST_MODE on the blackboard, where RouteService and the screens listen, and keeps it in the
 * preferences for the next start.
 */
public class SettingsActivity extends BaseActivity {

    protected Switch testModeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        testModeSwitch = findViewById(R.id.testModeSwitch);
        testModeSwitch.setChecked((Boolean) jimboApplication.getBlackboard().getVariable(JimboApplication.TEST_MODE));
        testModeSwitch.setOnCheckedChangeListener((button, checked) -> {
            jimboApplication.getSharedPreferences().edit().putBoolean(JimboApplication.TEST_MODE, checked).apply();
            jimboApplication.getBlackboard().putVariable(JimboApplication.TEST_MODE, checked);
        });
    }
}
