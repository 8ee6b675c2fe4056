/*
 * Shows the Facebook comments plugin for one post inside a WebView, by building a small HTML page
 * that loads the SDK and points its comments box at a URL built from the "append" extra. Windows
 * the plugin opens are created as a second WebView laid over the first in a FrameLayout. When that
 * pop-up reaches the plugin's close_popup reload page, it is removed and the comments page is
 * rebuilt. The refresh spinner is shown at once and cleared five seconds after a page finishes,
 * through a Handler runnable that onPause and onDestroy cancel.
 */
package co.altaria.cocoalink.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.utility.StaticUtils;

public class FacebookCommentsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Sent to the plugin as data-numposts.
     */
    private final static int NUMBER_OF_COMMENTS = 20;
    SharedPreferences.Editor edit;
    SharedPreferences prefs;
    private String postUrl;
    Toolbar toolbar;
    /**
     * mWebviewPop stays null until the plugin first opens a window, and each later window replaces
     * it.
     */
    WebView webView, mWebviewPop;
    SwipeRefreshLayout swipeRefreshLayout;
    FrameLayout frameLayout;
    AppAliveBroadcast appAliveBroadcast;
    Database db;
    boolean isLoading;
    Handler handler = new Handler();
    /**
     * Holds only the latest delayed spinner update, so removeCallbacks can cancel that one alone.
     */
    Runnable runnable;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_comments);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        appAliveBroadcast = new AppAliveBroadcast();
        db = new Database(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_close);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        webView = (WebView) findViewById(R.id.web_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        frameLayout = (FrameLayout) findViewById(R.id.web_view_frame);

        // get the post url
        postUrl = "http://app.example/" + getIntent().getStringExtra("append");

        // show swipe refresh layout
        setLoading(true);

        // load the web view - attempt
        loadComments();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any pending spinner update and removes the receiver registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
        unregisterReceiver(appAliveBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if the app log is still in existence
        if (db.open().getAppLog("") == null) {

            // re-insert the app log if missing
            if (!prefs.getString("user_id", "").isEmpty()) {
                db.insertAppLog(
                        Integer.parseInt(prefs.getString("user_id", "")),
                        StaticUtils.getCurrentTimeStamp(),
                        "",
                        "",
                        0);
            }

        }

        // close the database
        db.close();
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onRefresh() {
        // Reloads the generated page, so the SDK fetches the comments again.
        webView.reload();
    }

    /**
     * true shows the spinner at once. false posts a task that hides it after 5000 ms, and each
     * such call overwrites runnable, so only the latest task can be cancelled later.
     */
    private void setLoading(final boolean loading) {

        isLoading = loading;

        if (isLoading) {
            swipeRefreshLayout.setRefreshing(isLoading);
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(loading);
                }
            };
            handler.postDelayed(runnable, 5000);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadComments() {

        // Also called after a pop-up closes, so every setting here is applied again to the same
        // WebView before the page is regenerated.
        webView.setWebViewClient(new UriWebViewClient());
        webView.setWebChromeClient(new UriChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, mixed content is refused and third-party cookies are accepted for
            // this WebView, so frames from other origins keep their cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        String content = "";
        content += "<!doctype html>";
        content += " <html lang=\"en\">";
        content += " <head></head>";
        content += " <body>";
        content += " <div id=\"fb-root\"></div>";
        // The loader script inserts the SDK tag only once, returning early if an element with id
        // facebook-jssdk already exists.
        content += " <script>(function(d, s, id) {";
        content += " var js, fjs = d.getElementsByTagName(s)[0];";
        content += " if (d.getElementById(id)) return;";
        content += " js = d.createElement(s); js.id = id;";
        content += " js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.6\";";
        content += " fjs.parentNode.insertBefore(js, fjs);";
        content += " }(document, 'script', 'facebook-jssdk'));</script>";
        // htmlEncode keeps quotes or ampersands in the post URL from breaking the attribute;
        // reverse_time lists the newest comments first.
        content += " <div class=\"fb-comments\" data-href=\"" + TextUtils.htmlEncode(postUrl) + "\" data-numposts=\"" + NUMBER_OF_COMMENTS + "\" data-order-by=\"reverse_time\"></div>";
        content += " </body> </html>";

        // The base URL gives the page an http origin; the SDK script is loaded over https all the
        // same.
        webView.loadDataWithBaseURL("http://www.nothing.com", content, "text/html", "UTF-8", null);

        // sets the WebView minimum height
        webView.setMinimumHeight(200);

    }

    /**
     * Shared by the main WebView and by each pop-up WebView.
     */
    private class UriWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only pages on m.facebook.com load in the WebView. For any other host, or for a URL
            // with no host where getHost returns null, returning true cancels the navigation and
            // nothing opens.
            String host = Uri.parse(url).getHost();

            if ("m.facebook.com".equals(host)) {
                return false;
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Uri.parse(url).getHost();
            // Runs for pages in both views, so every finished page schedules another spinner
            // clear.
            setLoading(false);

            // shut down the popup if one is open
            if (url.contains("/plugins/close_popup.php?reload")) {

                // After 600 ms the pop-up is removed from the frame and destroyed, and the
                // comments page is built and loaded again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        frameLayout.removeView(mWebviewPop);
                        mWebviewPop.destroy();
                        loadComments();

                    }
                }, 600);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A certificate error may keep a page from reporting finished, so the spinner clear is
            // also scheduled here; the SSL handler itself is not called.
            setLoading(false);

        }
    }

    class UriChromeClient extends WebChromeClient {

        /**
         * Creates the pop-up WebView with the application context and gives it the same clients
         * and similar settings. It lays the pop-up over the page at full size, then passes it
         * through the transport message so the requested window loads into it. Returning true
         * reports that a window was made.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            Context mContext = getApplicationContext();
            mWebviewPop = new WebView(mContext);

            // hide the scroll bars
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);

            // Configure webview
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.setWebChromeClient(this);
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setDomStorageEnabled(true);
            mWebviewPop.getSettings().setSupportZoom(false);
            mWebviewPop.getSettings().setBuiltInZoomControls(false);
            mWebviewPop.getSettings().setSupportMultipleWindows(true);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            frameLayout.addView(mWebviewPop);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(final WebView window) { }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {

            Log.d("Cocoalink 2.0", "onConsoleMessage: " + msg.message());

            // Returning true marks the console message as handled once it has been logged.
            return true;
        }

    }

    /**
     * Gives the same app-alive reply as the editor screen, but naming this activity as the sender.
     */
    private class AppAliveBroadcast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [FacebookCommentsActivity]");

            // respond to the app-alive call
            Intent aliveIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            aliveIntent.putExtra("action", "alive");
            aliveIntent.putExtra("from", "FacebookCommentsActivity");
            sendBroadcast(aliveIntent);
        }

    }
}
