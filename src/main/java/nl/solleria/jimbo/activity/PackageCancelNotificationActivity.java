/*
 * Opened with a cancel flag and a download id, it asks the user to confirm cancelling that
 * download. On confirmation it broadcasts the cancellation through BackgroundDownloadService, and
 * either answer closes it. Without both extras it closes at once, so it never sets a layout of its
 * own.
 */
package nl.solleria.jimbo.activity;

import android.app.Activity;
import android.os.Bundle;

import nl.solleria.common.R;
import nl.solleria.jimbo.services.BackgroundDownloadService;
import nl.solleria.jimbo.util.DialogHelper;

public class PackageCancelNotificationActivity extends Activity {

    protected static String TAG = "packageNotifications";
    public static final String CANCEL_EXTRA = "cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra key must match the one put on the starting intent, or id is null and nothing
        // is cancelled.
        final String id = getIntent().getStringExtra("nl.solleria.jimbo.download.EXTRA_ID");

        // check for cancellation message
        if ((getIntent().getBooleanExtra(CANCEL_EXTRA, false)) && (id != null)) {
            // ask user if they are sure they want to cancel
            DialogHelper.confirm(this, getResources().getString(R.string.package_download_cancel_title), new DialogHelper.ConfirmCallback() {
                @Override
                public void confirm() {
                    BackgroundDownloadService.broadcastCancel(PackageCancelNotificationActivity.this, id);
                    PackageCancelNotificationActivity.this.finish();
                }

                @Override
                public void deny() {
                    PackageCancelNotificationActivity.this.finish();
                }
            });
        } else {
            // A missing cancel flag or missing id closes the activity without showing a dialog.
            finish();
        }
    }
}
