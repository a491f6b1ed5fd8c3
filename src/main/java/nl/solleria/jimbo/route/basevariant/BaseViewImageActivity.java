/*
 * Extends the image viewer: the image URL from the "source" intent extra is loaded with Ion into
 * the background image view, and a Gaussian blur is applied to the blur view.
 */
package nl.solleria.jimbo.route.basevariant;

import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import nl.solleria.jimbo.activity.ViewImageActivity;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.util.GaussianBlurHelper;

public class BaseViewImageActivity extends ViewImageActivity {

    @Override
    protected void initView() {
        super.initView();
        String imageUrl = getIntent().getStringExtra("source");
        ImageView background = findViewById(R.id.iv_photo_background);
        Ion.with(background).load(imageUrl);

        GaussianBlurHelper.blurView(this, findViewById(R.id.blurView));
    }
}
