/*
 * Shows a route's download, update, delete, legend, start and cancel controls according to its
 * package state, and adds the route's characteristics to the description template. setContentView
 * looks up the buttons once the layout is inflated. updateState then shows or hides them from
 * PackageUtils' installed, installing and update flags, so it relies on setContentView having run
 * first. fillDescriptionTemplate wraps each characteristic so the template gets its value already
 * split into lines.
 */
package nl.solleria.jimbo.crossbill;

import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;

import com.x5.template.Chunk;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.LocalizedTextProperties;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.activity.RouteDetailActivity;
import nl.solleria.jimbo.routes.routeapp.R;
import nl.solleria.jimbo.util.FormatUtils;

public class CrossbillDetailActivity extends RouteDetailActivity {
    protected Button downloadButton;
    protected Button deleteButton;
    protected Button legendButton;
    protected Button cancelButton;

    /**
     * Super sets the layout first, so the lookups below search the inflated views; an ID missing
     * from the layout leaves its field null.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        downloadButton = findViewById(R.id.downloadroute);
        deleteButton = findViewById(R.id.delete_route);
        legendButton = findViewById(R.id.legend);
        cancelButton = findViewById(R.id.cancel_route);
    }

    /**
     * Installed routes show start, delete and legend and hide download. An available update shows
     * the update button whatever the install state. While installing, the progress bar and cancel
     * appear, and download and update stay visible but ignore clicks. A null route leaves every
     * control as it was.
     */
    @Override
    protected void updateState() {
        if (route != null) {
            boolean installed = PackageUtils.isInstalled(route);
            boolean downloading = PackageUtils.isInstalling(route);
            boolean updateAvailable = PackageUtils.hasUpdate(route);
            // The size label is only refreshed while download will be visible; an installed route
            // keeps whatever text the button had before.
            if (!installed) {
                downloadButton.setText(getResources().getText(R.string.label_download_route) + " (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")");
            }
            if (updateAvailable) {
                updateButton.setText(getResources().getText(R.string.label_update_route) + " (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")");
            }
            progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
            startButton.setVisibility(installed ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(installed ? View.VISIBLE : View.GONE);
            legendButton.setVisibility(installed ? View.VISIBLE : View.GONE);

            downloadButton.setVisibility(installed ? View.GONE : View.VISIBLE);
            updateButton.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
            downloadButton.setClickable(!downloading);
            updateButton.setClickable(!downloading);

            cancelButton.setVisibility(downloading ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    protected Chunk fillDescriptionTemplate(Chunk c) {
        Chunk template = super.fillDescriptionTemplate(c);
        List<CrossbillTextProperty> characteristics = new ArrayList<>();
        for (LocalizedTextProperties.TextProperty property : route.getLocalizedCharacteristics().getLocalizedValue().values) {
            characteristics.add(new CrossbillTextProperty(property));
        }
        template.set("characteristics", characteristics);
        return template;
    }


    /**
     * Copies label and value from a text property and adds values, which is the value split on
     * newlines for the template to list line by line. For example "a\nb" gives ["a", "b"], split
     * drops trailing empty lines, and a null value throws.
     */
    class CrossbillTextProperty extends LocalizedTextProperties.TextProperty {

        public List<String> values;

        public CrossbillTextProperty(LocalizedTextProperties.TextProperty tp) {
            label = tp.label;
            value = tp.value;
            values = new ArrayList<>();
            for (String s : value.split("\n")) {
                values.add(s);
            }
        }
    }

}
