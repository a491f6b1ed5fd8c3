/*
 * Renders Chunk templates into an embedded WebView. Construction inflates the WebView and builds a
 * Theme whose loader reads templates from the html folder. bindToTemplate creates the Chunk, the
 * caller fills it through the returned or stored Chunk, and show renders it to text, writes that
 * to a temporary file and loads the file in the WebView. Detaching deletes the temporary file.
 * show needs bindToTemplate first, because chunk is null until then.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class HtmlTemplateView extends FrameLayout
{
    protected static final String TAG = "htmlTemplateView";

    protected WebView webView;
    protected Theme theme;
    protected Chunk chunk;
    protected File tempHtmlFile;

    protected String defaultTemplateFolder = "html";

    public HtmlTemplateView(Context context)
    {
        super(context);
        init();
    }

    public HtmlTemplateView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HtmlTemplateView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WebView getWebView()
    {
        return webView;
    }

    protected void init()
    {
        // In the layout editor nothing is built, so webView, theme and chunk all stay null.
        if (isInEditMode()) { return; }
        initContainer();

        // defaultTemplateFolder has a field initializer in this class, so it is already set when
        // the constructor calls init.
        AndroidTemplates loader = new AndroidTemplates(getContext(), defaultTemplateFolder);
        theme = new Theme(loader);
    }

    protected void initContainer()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.html_template_view, this, true);

        webView = findViewById(R.id.html_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT);

        // setWebContentsDebuggingEnabled exists from KitKat on, and it is turned on only for
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public Chunk bindToTemplate(String templateName)
    {
        chunk = theme.makeChunk(templateName);
        return chunk;
    }

    public Chunk getChunk()
    {
        return chunk;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (tempHtmlFile != null)
        {
            if (tempHtmlFile.delete())
            {
                Log.d(TAG, "Successfully deleted " + tempHtmlFile.getAbsolutePath());
            }
        }

        super.onDetachedFromWindow();
    }

    protected File writeToFile(String prefix, String html) throws IOException
    {
        File androidCacheDir = new File(System.getProperty("java.io.tmpdir"));
        // createTempFile makes a new empty file with a unique name built from the prefix, a
        // generated middle part and .tmp, so the append flag still writes from the start.
        File htmlFile = File.createTempFile(prefix, ".tmp", androidCacheDir);
        FileWriter fw = new FileWriter(htmlFile, true);
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(html);
        // Closing the buffered writer flushes it and also closes the underlying FileWriter.
        bw.close();

        return htmlFile;
    }

    public void show()
    {
        String html = chunk.toString();
        try
        {
            tempHtmlFile = writeToFile("html", html);
            webView.loadUrl("file:///" + tempHtmlFile.getAbsolutePath());
        } catch (IOException e)
        {
            // On failure the WebView keeps whatever it showed before.
            Log.d(TAG, "Error writing temp html file", e);
        }
    }
}
