// Placeholder until the article issue brings activity/ArticleActivity.java into the build.
package co.altaria.cocoalink.activity;

public class ArticleActivity extends android.support.v7.app.AppCompatActivity {
}
