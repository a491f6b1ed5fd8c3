/*
 * Shows the colofon screen by binding its HTML template view to the "colofon" template after the
 * layout is set, then displaying it.
 */
package nl.solleria.jimbo.route.activity;

import android.os.Bundle;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.route.R;

public class ColofonActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colofon);
        HtmlTemplateView  templateView = findViewById(R.id.templateView);
        templateView.bindToTemplate("colofon");
        templateView.show();
    }
}
