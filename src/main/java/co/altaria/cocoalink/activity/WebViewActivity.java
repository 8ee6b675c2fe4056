/*
 * Inflates activity_web_view, finds its WebView and loads the launching intent's "uri" extra with
 * JavaScript turned on.
 */
package co.altaria.cocoalink.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.altaria.cocoalink.R;

/**
 * Shows the web page whose address comes in the "uri" extra; links stay inside the view.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With no WebViewClient set, a tapped link is handed to another app; the default client
        // has the WebView load it itself.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("uri"));
    }
}
