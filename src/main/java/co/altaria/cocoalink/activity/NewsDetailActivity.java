/*
 * Shows one news item passed in the launching intent as a serialized NewsItem. The title, author,
 * relative time, author avatar and featured image go into native views, and the HTML body goes
 * into a WebView. The body is sanitized with Jsoup and stripped of inline sizing before it is
 * loaded. A custom WebViewClient keeps link navigation inside the view and shows a progress
 * overlay while pages load. The toolbar's up arrow closes the screen.
 */
package co.altaria.cocoalink.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.NewsItem;
import co.altaria.cocoalink.utility.StaticUtils;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class NewsDetailActivity extends AppCompatActivity {

    /**
     * Lato typeface loaded once from assets in onCreate and shared by the toolbar title, headline,
     * author and time views.
     */
    private Typeface tf;
    private RelativeLayout progressLayout;
    private WebView webView;
    private ApplicationController application;

    /**
     * The lint warning is suppressed because JavaScript is turned on below, for embedded content
     * such as iframes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        application = (ApplicationController) getApplication();
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        TextView timeTextView = (TextView) findViewById(R.id.time);
        TextView authorNameTextView = (TextView) findViewById(R.id.author_name);
        ImageView authorImageView = (ImageView) findViewById(R.id.author_image);
        ImageView imageView = (ImageView) findViewById(R.id.image);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The cache is used whenever a copy exists, even a stale one; the network is used only
        // when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps every clicked link in this
                // WebView rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The overlay appears for each page load, including links followed inside the
                // view.
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can arrive before loading has fully completed, so the overlay is
                // hidden only once progress reports 100.
                if (view.getProgress() == 100) {
                    progressLayout.setVisibility(View.GONE);
                }
            }

        });
        // Hardware layers are used on KitKat and later; older versions render the WebView with a
        // software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow));
        toolbarTitle.setText(getString(R.string.app_name));
        toolbarTitle.setTypeface(tf, Typeface.BOLD);
        titleTextView.setTypeface(tf, Typeface.BOLD);
        authorNameTextView.setTypeface(tf);
        timeTextView.setTypeface(tf);
        // If there are no extras, or the news_item extra is absent, the screen keeps only its
        // toolbar and empty views.
        if (getIntent().getExtras() != null) {
            NewsItem newsItem = (NewsItem) getIntent().getExtras().getSerializable("news_item");
            if (newsItem != null) {
                // The title may hold HTML entities or tags, so it is rendered through
                // Html.fromHtml rather than set as plain text.
                titleTextView.setText(Html.fromHtml(newsItem.getTitle()));
                authorNameTextView.setText(newsItem.getAuthor().getName());
                timeTextView.setText(StaticUtils.getTimeAgo(newsItem.getDateTime()));
                Glide.with(this)
                        .load(newsItem.getAuthor().getImageUrl())
                        .bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
                        .placeholder(R.drawable.gamification_farmer_male)
                        .into(authorImageView);
                application.setImageWithGlide(this, newsItem.getFeaturedImageUrl(), imageView, null);
                // The relaxed whitelist is widened to keep iframes with src, frameborder and
                // allowfullscreen. The src is restricted to http or https, so embedded players
                // survive cleaning while other tags and attributes are dropped.
                Whitelist contentWhitelist = Whitelist.relaxed()
                        .addTags("iframe")
                        .addAttributes("iframe", "src", "frameborder", "allowfullscreen")
                        .addProtocols("iframe", "src", "http", "https");
                // Jsoup.clean returns only body markup, so it is parsed again into a full document
                // to get a head element for the tags added below.
                Document document = Jsoup.parse(Jsoup.clean(newsItem.getContent(), contentWhitelist));
                // Inline style, width and height are removed from every element, so fixed sizes in
                // the content no longer apply in the WebView.
                document.select("[style]").removeAttr("style");
                document.select("[width]").removeAttr("width");
                document.select("[height]").removeAttr("height");
                document.head().appendElement("meta").attr("name", "viewport").attr("content", "target-densityDpi=device-dpi").attr("width", "device-width");
                document.head().appendElement("link rel=\"stylesheet\" href=\"news.css\"");
                // The asset base URL makes relative references in the document, such as news.css,
                // resolve against the app's bundled assets.
                webView.loadDataWithBaseURL("file:///android_asset/", document.html(), "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes the activity and returns to whatever launched it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
