/*
 * Routes an incoming link to a post. It reads the intent's data URI and extras, works out a post
 * id, and passes it to one of two proceed overloads that choose the next screen by the sign-in
 * state stored in default preferences. A URI with no path segments takes type, post_id and
 * unique_code from the extras; otherwise the post id comes from the third path segment. The intent
 * must carry data, and extras as well when the path is empty, or onCreate throws.
 */
package co.altaria.cocoalink.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import co.altaria.cocoalink.R;

import java.util.List;

public class DeepLinkLandingActivity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link_landing);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        Bundle extras = getIntent().getExtras();
        List<String> deepPathSegments= getIntent().getData().getPathSegments();
        Log.d("Cocoalink 2.0", "Bundle Extras: "+ extras);
        Log.d("Cocoalink 2.0", "Path Segments: "+ deepPathSegments.toString());
        // Comparing the list's text with "[]" tests for an empty path.
        if (deepPathSegments.toString().contentEquals("[]")){
            String type = extras.getString("type");
            // Bundle.getInt gives 0 when post_id is absent or not an int.
            int post_id = extras.getInt("post_id");
            String unique_code = extras.getString("unique_code");

            Log.d("Cocoalink 2.0", "----------------------From Messenger----------------------");
            Log.d("Cocoalink 2.0", "type: "+ type);
            Log.d("Cocoalink 2.0", "post_id: "+ post_id);
            Log.d("Cocoalink 2.0", "unique_code: "+ unique_code);

            // The two-argument proceed also forwards unique_code, which may be null if that extra
            // is absent.
            proceed(post_id, unique_code);
        } else {
            for ( String segment: deepPathSegments ) {
                Log.d("Cocoalink 2.0", "Segment: "+ segment);
            }

            // The post id is the third segment. For example, /x/y/42 gives 42. Fewer than three
            // segments or a non-numeric value reads as 0, as a missing post_id extra does.
            int post_id = 0;
            try {
                post_id = Integer.parseInt(deepPathSegments.get(2));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // the link carries no post id
            }

            Log.d("Cocoalink 2.0", "----------------------From Any App----------------------");
            Log.d("Cocoalink 2.0", "post_id: "+ post_id);

           proceed(post_id);

        }
    }


    /**
     * Signed in with details saved: opens ArticleActivity with the post id, null post and course,
     * and is_saved_content false. Signed in without details: opens SignUpActivityB with
     * is_user_details_update true. Otherwise: opens AppIntroActivity. The post id is used only in
     * the first case.
     */
    public void proceed(int postId){
        boolean isSignedIn = prefs.getBoolean("is_signed_in", false);
        if(isSignedIn) {
            // user has signed in
            Log.d("Cocoalink 2.0", "Proceed to next view: Is signed in true");
            boolean has_user_details = prefs.getBoolean("has_user_details", false);
            // user has completed sign up
            if(has_user_details){
                Intent intent = new Intent(DeepLinkLandingActivity.this, ArticleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("post_id", postId);
                bundle.putSerializable("post", null);
                bundle.putBoolean("is_saved_content", false);
                bundle.putSerializable("course", null);
                intent.putExtras(bundle);

                startActivity(intent);

            } else {
                // continue where the user left off
                startActivity(new Intent(DeepLinkLandingActivity.this, SignUpActivityB.class).putExtra("is_user_details_update", true));
            }
        } else {
            startActivity(new Intent(DeepLinkLandingActivity.this, AppIntroActivity.class));
        }

        // Finishing after starting the next screen keeps this one off the back stack in all three
        // cases.
        finish();

    }

    /**
     * Same routing as proceed(int), with unique_code added to the article bundle; the other two
     * destinations drop both values.
     */
    public void proceed(int postId, String uniqueCode){
        boolean isSignedIn = prefs.getBoolean("is_signed_in", false);
        if(isSignedIn) {
            // user has signed in
            Log.d("Cocoalink 2.0", "Proceed to next view: Is signed in true");
            boolean has_user_details = prefs.getBoolean("has_user_details", false);
            // user has completed sign up
            if(has_user_details){
                Intent intent = new Intent(DeepLinkLandingActivity.this, ArticleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("post_id", postId);
                bundle.putString("unique_code", uniqueCode);
                bundle.putSerializable("post", null);
                bundle.putBoolean("is_saved_content", false);
                bundle.putSerializable("course", null);
                intent.putExtras(bundle);

                startActivity(intent);

            } else {
                // continue where the user left off
                startActivity(new Intent(DeepLinkLandingActivity.this, SignUpActivityB.class).putExtra("is_user_details_update", true));
            }
        } else {
            startActivity(new Intent(DeepLinkLandingActivity.this, AppIntroActivity.class));
        }

        finish();

    }

}
