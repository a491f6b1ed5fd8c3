package nl.solleria.jimbo.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import nl.solleria.common.R;

/**
 * Shows a page of an installed offline package: the page path (relative to the package folder)
 * and the package folder come as extras. Links inside the page resolve against the page's own
 * file, so the package's pages link to each other.
 */
public class ViewOfflinePackagePageActivity extends BaseActivity {

    public static final String PAGE_INTENT_PARAMETER = "nl.solleria.jimbo.offline.page";
    public static final String PACKAGE_INTENT_PARAMETER = "nl.solleria.jimbo.offline.package";

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_offline_page);
        webView = findViewById(R.id.pageWebView);
        // a tapped link loads in this viewer, not in another app
        webView.setWebViewClient(new WebViewClient());
        File page = new File(getIntent().getStringExtra(PACKAGE_INTENT_PARAMETER), getIntent().getStringExtra(PAGE_INTENT_PARAMETER));
        webView.loadUrl(Uri.fromFile(page).toString());
    }
}
