package nl.solleria.jimbo.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import nl.solleria.common.R;

/**
 * Shows the image that the "source" extra names: a URL, or the path of a local file.
 * Subclasses may give their own layout (getContentViewId) and add to initView.
 */
public class ViewImageActivity extends BaseActivity {

    protected ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        initView();
    }

    protected int getContentViewId() {
        return R.layout.view_image;
    }

    protected void initView() {
        String source = getIntent().getStringExtra("source");
        imageView = findViewById(R.id.image);
        // An installed route keeps its image as a plain file path, which Picasso only loads as a
        // File.
        File file = new File(source);
        if (file.exists()) {
            Picasso.with(this).load(file).into(imageView);
        } else {
            Picasso.with(this).load(source).into(imageView);
        }
    }
}
