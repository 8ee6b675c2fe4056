/*
 * Guides the user to pick a level. show adds a five-page paper-onboarding fragment (an intro plus
 * one page per level) to the given container. When the user swipes right past the last page, a
 * listener removes the fragment and opens a choice dialog. Choosing one of the four levels maps it
 * to a number from 1 to 4, stores it in default SharedPreferences and posts it with the stored
 * user id to the server through Ion. The other items restart the walkthrough or open a web page.
 * Any dismissal of the dialog runs the caller's Callback.
 */
package co.altaria.cocoalink.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.FrameLayout;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.WebViewActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class CSCLevelWalkthrough {
    /**
     * Runs each time a level dialog closes, for any reason, whether or not a level was picked or
     * the sync succeeded.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Pages are built in display order: the intro, then minimum, bronze, silver and gold. Each has
     * a title and text from string resources, a background colour and two drawables, and the level
     * order matches the dialog list.
     */
    private static ArrayList<PaperOnboardingPage> getDataForOnboarding(Context c) {

        PaperOnboardingPage scr1 = new PaperOnboardingPage(c.getString(R.string.intro_title),
                c.getString(R.string.intro_txt),
                Color.parseColor("#399BA3"), R.drawable.hand, R.drawable.key);

        PaperOnboardingPage scr2 = new PaperOnboardingPage(c.getString(R.string.minimum_level_title),
                c.getString(R.string.minimum_level_txt),
                Color.parseColor("#caa472"), R.drawable.wood_icon, R.drawable.wood_icon_small);

        PaperOnboardingPage scr3 = new PaperOnboardingPage(c.getString(R.string.bronze_level_title),
                c.getString(R.string.bronze_level_txt),
                Color.parseColor("#cd7f32"), R.drawable.bronze_icon, R.drawable.bronze_icon_small);

        PaperOnboardingPage scr4 = new PaperOnboardingPage(c.getString(R.string.silver_level_title),
                c.getString(R.string.silver_level_txt),
                Color.parseColor("#C0C0C0"), R.drawable.silver_icon, R.drawable.silver_icon_small);

        PaperOnboardingPage scr5 = new PaperOnboardingPage(c.getString(R.string.gold_level_title),
                c.getString(R.string.gold_level_txt),
                Color.parseColor("#FFD700"), R.drawable.gold_icon, R.drawable.gold_icon_small);

        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();

        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);

        return elements;
    }

    public static LovelyChoiceDialog show(final Context context, final FrameLayout fragmentContainer,
                                          final FragmentManager fragmentManager, final CSCLevelWalkthrough.Callback callback) {

        // A one-slot array lets the anonymous listener assign the dialog, because captured locals
        // must be effectively final. The slot stays empty until that listener runs.
        final LovelyChoiceDialog[] dialog = new LovelyChoiceDialog[1];

        PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding(context));
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(fragmentContainer.getId(), onBoardingFragment);
        fragmentTransaction.commit();

        // Fires when the user swipes right past the last page, which is the only path to the
        // dialog.
        onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
            @Override
            public void onRightOut() {
                // We reach the end of slides

                ArrayList<String> levels = new ArrayList<>();

                // Same order as the pages, followed by the learn-more entry. Matching below goes
                // by item text, not by position.
                levels.add(context.getString(R.string.minimum_level_title));
                levels.add(context.getString(R.string.bronze_level_title));
                levels.add(context.getString(R.string.silver_level_title));
                levels.add(context.getString(R.string.gold_level_title));
                levels.add(context.getString(R.string.learn_more_about_levels));

                dialog[0] = new LovelyChoiceDialog(context)
                        .setTopColorRes(R.color.colorPrimary)
                        .setTitle(R.string.select_level_title)
                        .setIcon(R.drawable.ic_info_outline_white_24dp)
                        .setMessage(context.getString(R.string.select_level_rationale) +
                                " Click below to choose a level")
                        .setItems(levels, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                            @Override
                            public void onItemSelected(int position, String item) {

                                // Checked before the level titles, so any item containing "View"
                                // restarts the walkthrough with a new fragment. The same callback
                                // is passed on, so it can run again when the new dialog closes.
                                if (item.contains("View")) {
                                    CSCLevelWalkthrough.show(context, fragmentContainer, fragmentManager, callback);
                                } else {
                                    if (item.equals(context.getString(R.string.minimum_level_title))) {
                                        setUserAdaptationLevel(context, context.getString(R.string.minimum_level_title),
                                                callback);
                                    } else if (item.equals(context.getString(R.string.bronze_level_title))) {
                                        setUserAdaptationLevel(context, context.getString(R.string.bronze_level_title), callback);
                                    } else if (item.equals(context.getString(R.string.silver_level_title))) {
                                        setUserAdaptationLevel(context, context.getString(R.string.silver_level_title), callback);
                                    } else if (item.equals(context.getString(R.string.gold_level_title))) {
                                        setUserAdaptationLevel(context, context.getString(R.string.gold_level_title), callback);
                                    } else if (item.contains("Learn")) {
                                        // Reached for an item containing "Learn". The page address
                                        // goes in the "uri" extra, and the dismiss that follows
                                        // also fires the Callback.
                                        Intent intent = new Intent(context, WebViewActivity.class);
                                        intent.putExtra("uri", "https://www.worldcocoafoundation.org/initiative/climate-smart-cocoa/");
                                        context.startActivity(intent);

                                        if (dialog[0] != null) dialog[0].dismiss();
                                    }
                                }

                            }
                        });

                // create builds the Dialog so the dismiss listener can be attached before it is
                // shown; that listener runs on cancel as well as on dismiss.
                Dialog d = dialog[0].create();
                d.setOnDismissListener(di -> callback.onComplete());
                d.show();

                // The onboarding fragment is removed once the dialog is up; a restart adds a fresh
                // one.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(onBoardingFragment);
                ft.commit();
            }
        });

        // Returns whatever the slot holds at this moment, which is null until the user has reached
        // the end of the slides.
        return dialog[0];
    }

    /**
     * Maps a level title to a number: minimum 1, bronze 2, silver 3, gold 4, and any other text 1,
     * so the silver title gives 3. The value is saved locally before the server call, so it stays
     * even if the sync fails; the callback is not called here.
     */
    private static void setUserAdaptationLevel(Context context, String level, Callback callback) {
        int adaptationLevel;

        if (level.equalsIgnoreCase(context.getString(R.string.minimum_level_title))) {
            adaptationLevel = 1;
        } else if (level.equalsIgnoreCase(context.getString(R.string.bronze_level_title))) {
            adaptationLevel = 2;
        } else if (level.equalsIgnoreCase(context.getString(R.string.silver_level_title))) {
            adaptationLevel = 3;
        } else if (level.equalsIgnoreCase(context.getString(R.string.gold_level_title))) {
            adaptationLevel = 4;
        } else {
            adaptationLevel = 1;
        }


        SharedPreferences sharedPref = PreferenceManager.
                getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("user_adaptation_level", adaptationLevel);
        editor.apply();

        // Falls back to "0" when no user id is stored. The id is sent as a string and the level as
        // a number, e.g. {"user_id":"0","user_level":3}.
        String user_id = sharedPref.getString("user_id", "0");

        // Sync the chosen level with the server
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user_id", user_id);
        jsonObject.addProperty("user_level", adaptationLevel);

        Log.d("jsonObject", "Sync Json: " + jsonObject.toString());

        // Sends the JSON as the request body without blocking: this method returns at once, and
        // the outcome arrives in the callback.
        Ion.with(context)
                .load("https://sync.example/api/sync-level")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A non-null result is re-parsed with org.json to read status_code; a
                        // missing key throws JSONException, which is caught and printed. Every
                        // status branch is empty, so the response is only logged.
                        if (result != null) {
                            try {
                                String myResponse = result.toString();

                                Log.d("Cocoalink 2.0", "Response Json: " + myResponse);

                                JSONObject memberObject = new JSONObject(myResponse);

                                String statusCode = memberObject.getString("status_code");

                                Log.d("status", memberObject.getString("status"));
                                Log.d("status_code", memberObject.getString("status_code"));

                                if (statusCode.contentEquals("1000")) {

                                } else if (statusCode.contentEquals("1005")) {

                                } else {

                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        } else {
                            // A null result means the request failed; e holds the cause, which is
                            // only logged.
                            boolean isIonException = e instanceof IOException;

                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

}
