/*
 * Tests the news path. NewsAdapter binds a NewsItem into a card and passes the tapped item to its
 * listener, and NewsDetailActivity shows that item with its body filtered into a WebView page.
 * BODY mixes markup the article should keep with parts it must drop. newsItem stamps its item two
 * hours in the past so the relative time reads "2 hours ago".
 */
package co.altaria.cocoalink.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.NewsDetailActivity;
import co.altaria.cocoalink.adapter.NewsAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.NewsItem;
import co.altaria.cocoalink.model.NewsItemAuthor;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** K1: a news card, and the article it opens. */
public class NewsTest extends BackendTestCase {

    /**
     * The bold text and the first iframe must survive. The inline style, script, onerror handler,
     * image size attributes and the iframe with a javascript: source must be gone from the loaded
     * page.
     */
    static final String BODY = "<p style=\"color:red\">Prune after the <b>main harvest</b>.</p>"
            + "<script>alert('x')</script><img src=\"https://app.example/pod.jpg\" width=\"600\" height=\"400\" onerror=\"x()\">"
            + "<iframe src=\"https://video.example/embed/1\" frameborder=\"0\" allowfullscreen></iframe>"
            + "<iframe src=\"javascript:alert(1)\"></iframe>";

    static NewsItem newsItem() {
        // The time is formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone. 2 × 3600 × 1000
        // ms is exactly two hours.
        String twoHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
        return new NewsItem("Cocoa prices &amp; pruning", "When to prune <i>this</i> season", "https://app.example/news.jpg", BODY,
                new NewsItemAuthor("Kofi Mensah", "https://app.example/kofi.jpg"), twoHoursAgo);
    }

    @Test
    public void aNewsCardOpensItsArticleWithTitleAuthorAndCleanedBody() {
        NewsItem[] selected = new NewsItem[1];
        // The one-slot array lets the lambda store the item the listener receives, since a
        // captured local must be effectively final.
        NewsAdapter adapter = new NewsAdapter(context(), (ApplicationController) context(), item -> selected[0] = item);
        adapter.update(Collections.singletonList(newsItem()));
        assertEquals(1, adapter.getItemCount());
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) adapter;
        RecyclerView.ViewHolder holder = rows.createViewHolder(new FrameLayout(context()), 0);
        rows.bindViewHolder(holder, 0);
        // On the card, entities are decoded and tags removed: "&amp;" shows as "&" and
        // "<i>this</i>" as "this".
        assertEquals("Cocoa prices & pruning", text(holder.itemView, R.id.title));
        assertEquals("When to prune this season", text(holder.itemView, R.id.gist));
        assertEquals("2 hours ago", text(holder.itemView, R.id.time));
        holder.itemView.findViewById(R.id.click).performClick();

        // The detail screen is started by hand with the item the listener received, because a
        // click under Robolectric launches nothing.
        Intent intent = new Intent(context(), NewsDetailActivity.class).putExtra("news_item", selected[0]);
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();

        assertEquals("Cocoa prices & pruning", text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals("Kofi Mensah", text(activity.getWindow().getDecorView(), R.id.author_name));
        assertEquals("2 hours ago", text(activity.getWindow().getDecorView(), R.id.time));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        // With the assets folder as base URL, the relative news.css link in the page resolves to a
        // bundled file.
        assertEquals("file:///android_asset/", page.baseUrl);
        String html = page.data;
        assertTrue(html, html.contains("<b>main harvest</b>"));
        assertTrue(html, html.contains("<link rel=\"stylesheet\" href=\"news.css\">"));
        assertTrue(html, html.contains("<iframe src=\"https://video.example/embed/1\" frameborder=\"0\" allowfullscreen>"));
        assertTrue(html, html.contains("<img src=\"https://app.example/pod.jpg\">"));
        // Each dropped marker doubles as the assertion message, so a failure names what survived.
        for (String dropped : new String[]{"script", "style=", "onerror", "javascript:", "width=\"600\""}) {
            assertFalse(dropped, html.contains(dropped));
        }
    }

    @Test
    public void withoutANewsItemTheArticleStaysEmpty() {
        // Without the news_item extra, the title stays empty and nothing is loaded into the
        // WebView.
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class).setup().get();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals(null, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL());
    }

    static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
