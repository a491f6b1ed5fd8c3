/*
 * Shows the progress bar while a sync is at start and hides it for finish, error and any other
 * status.
 */
package nl.solleria.jimbo.util;

import android.view.View;
import android.widget.ProgressBar;

import nl.solleria.jimbo.services.Service;

public class ViewHelperUtils {

    public static void updateSyncStatus(ProgressBar progressBar, Service.SyncStatus status) {

        switch (status) {
            case start:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case finish:
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case error:
                progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift.
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

}
