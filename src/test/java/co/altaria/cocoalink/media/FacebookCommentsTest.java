/*
 * Checks FacebookCommentsActivity, which loads an HTML page hosting the comments plugin, for the
 * post path given in the "append" extra, into a WebView with JavaScript on. The first test follows
 * that page from load until its refresh spinner stops, and checks which links stay inside the
 * WebView. The second drives the plugin's sign-in pop-up: a second WebView is added over the first
 * in the same frame and removed once it reaches the close page.
 */
package co.altaria.cocoalink.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.FacebookCommentsActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** B6: the comments of a post, in Facebook's comments plugin. */
public class FacebookCommentsTest extends BackendTestCase {

    @Test
    public void theCommentsPageLoadsForThePostAndItsSpinnerStops() {
        Intent intent = new Intent(context(), FacebookCommentsActivity.class).putExtra("append", "post/12?a=1&b=2");
        FacebookCommentsActivity activity = Robolectric.buildActivity(FacebookCommentsActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("http://www.nothing.com", page.baseUrl);
        // The append value is placed after the app's base address and HTML-escaped, so the query's
        // "&" appears as "&amp;" in the data-href attribute.
        assertTrue(page.data, page.data.contains("<div class=\"fb-comments\" data-href=\"http://app.example/post/12?a=1&amp;b=2\""));
        assertTrue(page.data.contains("\"https://connect.facebook.net/en_US/sdk.js"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(refresh.isRefreshing());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The spinner does not stop on onPageFinished itself but after a delay. It is still on
        // after 4000 ms of idling and off once 5000 ms have passed in total.
        client.onPageFinished(webView, page.baseUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(refresh.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(refresh.isRefreshing());

        // Plugin pages on the plugin host stay in the WebView (false), while other addresses are
        // taken over by the app (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/plugins/comments"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
    }

    @Test
    public void theSignInPopupOpensOverThePageAndClosesWhenFacebookSaysSo() {
        Intent intent = new Intent(context(), FacebookCommentsActivity.class).putExtra("append", "post/12");
        FacebookCommentsActivity activity = Robolectric.buildActivity(FacebookCommentsActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        FrameLayout frame = activity.findViewById(R.id.web_view_frame);

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow receives a message that carries a WebViewTransport. The activity puts its
        // pop-up WebView into the transport, which is why getWebView returns the same view that
        // was added to the frame.
        boolean opened = shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        assertTrue(opened);
        assertEquals(2, frame.getChildCount());
        WebView popup = transport.getWebView();
        assertEquals(popup, frame.getChildAt(1));

        ShadowWebView.LoadDataWithBaseURL firstLoad = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Once the pop-up finishes loading the close_popup page, it is removed within 600 ms and
        // the comments page is loaded again. That is why the last loadDataWithBaseURL record is a
        // new object.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, "https://m.facebook.com/plugins/close_popup.php?reload=1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, frame.getChildCount());
        assertNotSame(firstLoad, shadowOf(webView).getLastLoadDataWithBaseURL());
    }
}
