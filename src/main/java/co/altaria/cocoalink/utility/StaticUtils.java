/*
 * Static helpers that the app's screens, receivers and services call directly.
 * PREFFERED_CATEGORIES and shouldShowTimer are process-wide statics that one screen fills and
 * another reads. Most database work opens the Database, does one read or write and closes it at
 * once; the network calls go through Ion and finish in callbacks, where the database is opened
 * again. Time stamps are always written and parsed with TIME_STAMP_FORMAT in Locale.US, so
 * getCurrentTimeStamp's output can be fed to getSecondsBetweenDates and getTimeAgo. Results reach
 * the rest of the app through broadcast intents and the shared preferences.
 */
package co.altaria.cocoalink.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.AppLog;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.model.ErrorLog;
import co.altaria.cocoalink.model.Input;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.PostLog;
import co.altaria.cocoalink.model.Rating;
import co.altaria.cocoalink.model.Response;
import co.altaria.cocoalink.model.ResponseMain;
import co.altaria.cocoalink.receiver.AlarmReceiver;
import co.altaria.cocoalink.receiver.AppAliveAlarmReceiver;
import co.altaria.cocoalink.receiver.BootReceiver;
import co.altaria.cocoalink.receiver.DailyLogsSyncAlarmReceiver;
import co.altaria.cocoalink.receiver.ReminderAlarmReceiver;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the screens, receivers and services: alarms, logs, dates and common pop-ups.
 */
public class StaticUtils {

    /** The format of every time stamp the app stores and sends. */
    private static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Repeat interval of the app-alive alarm, fifteen minutes; the other alarms use an hour or a
     * day.
     */
    private static final long APP_ALIVE_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    // Alarms. Each one repeats, inexactly, and aims at the receiver its name gives.

    public static void setRepeatingAlarm(Context context) {
        // Hourly; the first alarm comes one interval after the call, never at once.
        setAlarm(context, AlarmReceiver.class, AlarmManager.INTERVAL_HOUR);
    }

    public static void setAppAliveAlarm(Context context) {
        setAlarm(context, AppAliveAlarmReceiver.class, APP_ALIVE_INTERVAL);
    }

    public static void setDailyLogsSyncAlarm(Context context) {
        // Daily, like the reminder alarm below, but each aims at its own receiver, so the two run
        // independently.
        setAlarm(context, DailyLogsSyncAlarmReceiver.class, AlarmManager.INTERVAL_DAY);
    }

    public static void setReminderAlarm(Context context) {
        setAlarm(context, ReminderAlarmReceiver.class, AlarmManager.INTERVAL_DAY);
    }

    /**
     * Every alarm uses request code 0 and differs only by receiver class, so each receiver has one
     * PendingIntent. Setting it again replaces that receiver's alarm instead of adding a second
     * one. ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; for example, an hourly
     * alarm set at 1000 s of uptime first fires near 4600 s, and the system may shift it because
     * it is inexact.
     */
    private static void setAlarm(Context context, Class<?> receiver, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    /** Logs the key hash that the Facebook developer console asks for. */
    public static void getFacebookDeveloperKeyHash(Context context) {
        try {
            // GET_SIGNATURES returns the signing certificates; one hash is logged per certificate.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                // A fresh digest for each signature, so the hashes never mix; the digest is Base64
                // without line breaks so it can be pasted as one line.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Cocoalink 2.0", "Facebook key hash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Keeps the exception in the error_logs table, for the daily log sync. context may be null. */
    public static void saveErrorLogs(Context context, Exception exception) {
        // Falls back to the application instance, so callers without a context can still log; with
        // neither, or with a null exception, nothing is written.
        Context appContext = context != null ? context : ApplicationController.getInstance();
        if (appContext == null || exception == null) {
            return;
        }
        Database db = new Database(appContext);
        // Each call opens, inserts and closes, so this can be called from any helper without
        // sharing a database handle.
        db.open().insertErrorLog(exception, getCurrentTimeStamp());
        db.close();
    }

    public static String getCurrentTimeStamp() {
        // A new formatter every call since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII whatever the device language, and the device's time zone applies.
        return new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US).format(new Date());
    }

    /** Whole seconds from start to end, both in the time stamp format; "0" when either is unreadable. */
    public static String getSecondsBetweenDates(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US);
        try {
            // Integer division truncates toward zero: 90500 ms gives "90", and an end 1500 ms
            // before the start gives "-1". A null argument lands in the catch and gives "0".
            long millis = format.parse(end).getTime() - format.parse(start).getTime();
            return String.valueOf(millis / 1000);
        } catch (ParseException | NullPointerException e) {
            return "0";
        }
    }

    /** The server refused the user during the beta: shows its reason. */
    public static void showBetaTestingErrorPopUp(Context context, LayoutInflater inflater, String name, String errorText) {
        // The positive button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.beta_testing_title, name))
                .setMessage(errorText)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // Feed, posts, audio and messages
    /** Names to ids of the categories the feed last listed, for the topics of the settings. */
    public static final HashMap<String, Integer> PREFFERED_CATEGORIES = new HashMap<>();

    /** "5 minutes ago" for a time stamp in the time stamp format; the text itself when unreadable. */
    public static CharSequence getTimeAgo(String timeStamp) {
        try {
            long time = new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US).parse(timeStamp).getTime();
            // Minute resolution, so spans under a minute are shown in minutes, not seconds; a
            // stamp in the future reads as a time ahead.
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        } catch (ParseException | NullPointerException e) {
            return timeStamp;
        }
    }

    /** The day of a yyyy-MM-dd date: "Monday" in full, else "Mon"; the date itself when unreadable. */
    public static CharSequence getDayFromDate(String date, boolean full) {
        try {
            // Parsed in Locale.US but formatted in the device locale, so the day name comes out in
            // the user's language.
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat(full ? "EEEE" : "EEE", Locale.getDefault()).format(day);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * getDisplayMetrics(context).density);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** The location updates the weather of the feed and the climate map ask for. */
    public static LocationRequest getLocationRequestConfiguration() {
        // Ten minutes between updates, at most one a minute; LocationService uses only the
        // ten-minute interval.
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 60 * 1000)
                .setFastestInterval(60 * 1000);
    }

    /**
     * Restores the preferences the user saved from another install (settings' sync-preferences):
     * tracking, climate impact zone, default location, adaptation level and, by name through
     * PREFFERED_CATEGORIES, the preferred topics. Nothing changes when the server has none.
     */
    public static void getPrefeerenceData(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a stored user_id the request asks for user "0".
        Ion.with(context)
                .load("https://app.example/api/get-preferences/" + prefs.getString("user_id", "0"))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            // A failed request gives a null result, String.valueOf turns it into
                            // "null", and that parse throws. The catch then logs it, so nothing is
                            // saved.
                            JSONObject json = new JSONObject(String.valueOf(result));
                            if (!json.getString("status_code").equals("1000")) {
                                return;
                            }
                            JSONObject preferences = json.getJSONObject("preferences");
                            StringBuilder topics = new StringBuilder();
                            // Every row is matched against every known category by id; a match
                            // with is_preffered "1" adds that category's name. For example,
                            // preferred rows for ids 3 and 7 with the map {Pests=3, Soil=7} give
                            // "Pests\nSoil". HashMap order is not fixed, but the row order sets
                            // the order of the names.
                            JSONArray tracking = preferences.getJSONArray("tracking_data");
                            for (int i = 0; i < tracking.length(); i++) {
                                JSONObject row = tracking.getJSONObject(i);
                                for (Map.Entry<String, Integer> category : PREFFERED_CATEGORIES.entrySet()) {
                                    if (category.getValue() == row.getInt("category_id") && row.getString("is_preffered").equals("1")) {
                                        topics.append(topics.length() > 0 ? "\n" : "").append(category.getKey());
                                    }
                                }
                            }
                            // All values are read before anything is applied, so a missing key
                            // throws and leaves every preference as it was.
                            SharedPreferences.Editor edit = prefs.edit()
                                    .putBoolean("allow_tracking", preferences.getString("allow_tracking").equals("1"))
                                    .putInt("climate_impact_zone", preferences.getInt("climate_impact_zone"))
                                    .putString("universal_default_location", preferences.getString("default_location"))
                                    .putInt("user_adaptation_level", preferences.getInt("user_level"));
                            // An empty result keeps the topics the user already has instead of
                            // clearing them.
                            if (topics.length() > 0) {
                                edit.putString("my_topics", topics.toString());
                            }
                            edit.apply();
                        } catch (Exception ex) {
                            Log.d("Cocoalink 2.0", "No preference data: " + ex);
                        }
                    }
                });
    }

    /**
     * The one-time welcome to points and rankings. Closing it tells the feed, which waits for it
     * before asking for the location.
     */
    public static void showGamificationNoticePopUp(final Context context, LayoutInflater inflater, ApplicationController application) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
        View content = inflater.inflate(R.layout.dialog_gamification_notice, null);
        ImageView dummy = content.findViewById(R.id.dummy);
        TextView name = content.findViewById(R.id.name);
        TextView msg = content.findViewById(R.id.msg);
        // Gender id "2" gets the female picture; any other value, and the default "1", gets the
        // male one.
        dummy.setImageResource(prefs.getString("user_gender_id", "1").equals("2") ? R.drawable.gamification_farmer_female : R.drawable.gamification_farmer_male);
        name.setText(String.format("%s, %s", context.getString(R.string.hi), prefs.getString("user_name", "")));
        name.setTypeface(tf, Typeface.BOLD);
        msg.setText(R.string.gamification_notice);
        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(context, R.style.MaterialSearch);
        dialog.setContentView(content);
        // Back and outside touches cannot close it, so the continue button is the only way out and
        // the broadcast is always sent.
        dialog.setCancelable(false);
        dialog.show();
        content.findViewById(R.id.continue_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Sent after dismissing, so a screen hearing it no longer has the dialog in front.
                context.sendBroadcast(new Intent("co.altaria.cocoalink.WELCOME_GAMIFICATION_NOTICE_DISMISSED_BROADCAST"));
            }
        });
    }

    /**
     * Plays an audio post (its cover_media_content, from the posts' media) with the host's shared
     * player, in a pop-up that pauses and resumes it; closing the pop-up tells the host to stop it.
     */
    public static void showAudioPlayerPopUp(final Context context, LayoutInflater inflater, Post post, final MediaPlayer player) {
        View content = inflater.inflate(R.layout.dialog_audio_player, null);
        ((TextView) content.findViewById(R.id.title)).setText(Html.fromHtml(post.getTitle()));
        final Button playPause = content.findViewById(R.id.play_pause);
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        // Runs however the dialog closes (close button, back or outside touch), so the host always
        // stops the player.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                context.sendBroadcast(new Intent("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
            }
        });
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's current state; the button's first label comes from the
                // layout, because playback starts on its own once prepared.
                if (player.isPlaying()) {
                    player.pause();
                    playPause.setText(R.string.play);
                } else {
                    player.start();
                    playPause.setText(R.string.pause);
                }
            }
        });
        content.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            // The player is shared and may still hold an earlier post, so it is reset before a new
            // source can be set.
            player.reset();
            player.setDataSource("https://cocoalink.altaria.co/api/media/posts/" + post.getCoverMediaContent());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Prepared off the main thread; onPrepared starts playback. The dialog is shown only
            // after setup succeeded, so a failure shows just the toast.
            player.prepareAsync();
            dialog.show();
        } catch (IOException | IllegalStateException e) {
            saveErrorLogs(context, e);
            Toast.makeText(context, R.string.oops_sth_happened, Toast.LENGTH_SHORT).show();
        }
    }

    /** Grows the view from its corner (1 top left, 2 bottom left, 3 top right, 4 bottom right). */
    public static void circularRevealView(View view, int corner) {
        // Made visible first so the reveal has something to draw; before Lollipop, or when not
        // attached, the view simply appears.
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.isAttachedToWindow()) {
            // corner above 2 puts x on the right edge and an even corner puts y on the bottom, so
            // corner 3 is (width, 0), the top right.
            int x = corner > 2 ? view.getWidth() : 0;
            int y = corner % 2 == 0 ? view.getHeight() : 0;
            // The diagonal reaches the far corner from any start: a 300 x 400 view ends at radius
            // 500.
            ViewAnimationUtils.createCircularReveal(view, x, y, 0, (float) Math.hypot(view.getWidth(), view.getHeight())).start();
        }
    }

    /**
     * Shrinks the view into its corner (as circularRevealView), then hides it and dismisses the
     * dialog holding it, if any; listener, if any, hears the animation too.
     */
    public static void circularConcealView(final View view, int corner, Animator.AnimatorListener listener, final Dialog dialog) {
        // Hides the view and closes the dialog once the shrink ends; the same code runs when there
        // is no animation.
        AnimatorListenerAdapter end = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !view.isAttachedToWindow()) {
            // Without an animation the view is hidden at once; listener is not called on this
            // path.
            end.onAnimationEnd(null);
            return;
        }
        int x = corner > 2 ? view.getWidth() : 0;
        int y = corner % 2 == 0 ? view.getHeight() : 0;
        // Radius runs from the diagonal down to 0, the reverse of circularRevealView.
        Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, (float) Math.hypot(view.getWidth(), view.getHeight()), 0);
        // Added before the caller's listener, so the view is hidden and the dialog dismissed
        // before that listener hears the end.
        animator.addListener(end);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    // Sign-in and sign-up

    /** Whether a code screen starts the countdown to its resend link. */
    private static boolean shouldShowTimer;

    public static boolean isShouldShowTimer() {
        return shouldShowTimer;
    }

    public static void setShouldShowTimer(boolean showTimer) {
        shouldShowTimer = showTimer;
    }

    // Articles, search and tags

    /** The words searched, oldest first (prefs recent_searches, a JSON array). */
    public static ArrayList<String> getRecentSearches(Context context) {
        ArrayList<String> searches = new ArrayList<>();
        try {
            // Stored as a JSON array string, "[]" when absent; bad JSON is logged, and the list
            // then holds whatever was read before the failure.
            JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("recent_searches", "[]"));
            for (int i = 0; i < array.length(); i++) {
                searches.add(array.getString(i));
            }
        } catch (Exception e) {
            saveErrorLogs(context, e);
        }
        return searches;
    }

    /** Keeps a word searched, once, as the most recent. */
    public static void addRecentSearch(Context context, String search) {
        ArrayList<String> searches = getRecentSearches(context);
        // Removing first moves a repeated word to the end instead of keeping it twice: ["rice",
        // "soil"] plus "rice" becomes ["soil", "rice"]. The match uses equals, so it is
        // case-sensitive.
        searches.remove(search);
        searches.add(search);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recent_searches", new JSONArray(searches).toString()).apply();
    }

    // Courses

    /** The picture of a course: the course pictures in turn, by the course's row in the list. */
    public static Drawable getCourseImage(Context context, int position) {
        int[] images = {R.drawable.course_green, R.drawable.course_brown, R.drawable.course_orange};
        // Cycles through the three pictures: row 4 gives 4 % 3 = 1, the brown one.
        return ContextCompat.getDrawable(context, images[position % images.length]);
    }

    /** The user's stars and review of a course, kept as an input's are (showRatingPopUp). */
    public static void showCourseRatingPopUp(Context context, LayoutInflater inflater, Course course, boolean isRated, boolean isReviewed) {
        Database db = new Database(context);
        // A rating kept on the device wins over the course's own user rating and review when the
        // pop-up is filled.
        Rating kept = db.open().getCourseRating(course.getId());
        db.close();
        // Input id 0 marks this as a course rating in showRatingPopUp.
        showRatingPopUp(context, inflater, course.getTitle(), kept, course.getUserRating(), course.getUserReview(), isRated, isReviewed,
                "https://api.example/api/courses/rate", "course_id", 0, course.getId());
    }

    // Inputs

    /** The user's stars and review of an input (showRatingPopUp). */
    public static void showInputRatingPopUp(final Context context, ApplicationController application, LayoutInflater inflater, final Input input, boolean isRated, boolean isReviewed) {
        Database db = new Database(context);
        Rating kept = db.open().getInputRating(input.getId());
        db.close();
        // Course id 0 marks this as an input rating.
        showRatingPopUp(context, inflater, input.getName(), kept, input.getUserRating(), input.getUserReview(), isRated, isReviewed,
                "https://api.example/api/inputs/rate", "input_id", input.getId(), 0);
    }

    /**
     * The user's stars and review of an input or a course (the other id is 0), starting from the ones
     * given before (when rated or reviewed). They are sent to the server; once it has them they are
     * kept in the ratings table and the screen is told to refresh its rating button.
     */
    private static void showRatingPopUp(final Context context, LayoutInflater inflater, String name, Rating kept, String userRating, String userReview,
                                        boolean isRated, boolean isReviewed, final String url, final String idName, final int inputId, final int courseId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Database db = new Database(context);
        View content = inflater.inflate(R.layout.dialog_input_rating, null);
        ((TextView) content.findViewById(R.id.title)).setText(context.getString(R.string.rate_input, name));
        final SimpleRatingBar ratingBar = content.findViewById(R.id.rating_bar);
        final EditText review = content.findViewById(R.id.review);
        // Fields are filled only when the flags say a rating or review exists, so parsing a
        // missing value is skipped otherwise.
        if (isRated) {
            ratingBar.setRating(Float.parseFloat(kept != null ? kept.getRating() : userRating));
        }
        if (isReviewed) {
            review.setText(kept != null ? kept.getReview() : userReview);
        }
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        content.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String rating = String.valueOf(ratingBar.getRating());
                final String text = review.getText().toString().trim();
                // Something must be given: zero stars together with an empty trimmed review is
                // refused, but either one alone is sent.
                if (ratingBar.getRating() == 0 && text.isEmpty()) {
                    Toast.makeText(context, R.string.choose_rating_or_review, Toast.LENGTH_SHORT).show();
                    return;
                }
                Ion.with(context)
                        .load(url)
                        .setMultipartParameter("user_id", prefs.getString("user_id", ""))
                        .setMultipartParameter(idName, String.valueOf(inputId != 0 ? inputId : courseId))
                        .setMultipartParameter("rating", rating)
                        .setMultipartParameter("review", text)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // No result means the request failed: an IOException is shown as
                                // no network, anything else as a general error, and the dialog
                                // stays open for another try.
                                if (result == null) {
                                    Toast.makeText(context, e instanceof IOException ? R.string.network_unavailable : R.string.oops_sth_happened, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Only status_code "1000" counts; otherwise the server's
                                // error_text is shown when present.
                                if (!result.has("status_code") || !result.get("status_code").getAsString().equals("1000")) {
                                    Toast.makeText(context, result.has("error_text") ? result.get("error_text").getAsString() : context.getString(R.string.oops_sth_happened), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                db.open();
                                // One local row per input or course: updated when it exists,
                                // inserted otherwise.
                                if ((inputId != 0 ? db.getInputRating(inputId) : db.getCourseRating(courseId)) == null) {
                                    db.insertRating(0, inputId, courseId, rating, text);
                                } else {
                                    db.updateRating(0, inputId, courseId, rating, text);
                                }
                                db.close();
                                // Dismissed only after the rating is kept locally, and the
                                // broadcast tells the screen to refresh its rating button.
                                dialog.dismiss();
                                Toast.makeText(context, R.string.rating_saved, Toast.LENGTH_SHORT).show();
                                context.sendBroadcast(new Intent("co.altaria.cocoalink.SET_RATING_FAB_STATE_BROADCAST"));
                            }
                        });
            }
        });
        dialog.show();
    }

    /** Opens a web page in a custom tab of the browser, in the app's colours. */
    public static void openCustomTab(Context context, String url) {
        // The toolbar takes colorPrimary so the page looks part of the app.
        new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .build()
                .launchUrl(context, Uri.parse(url));
    }

    // Settings

    // Weather and location

    // Competition

    /** A number with its English ordinal suffix: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st. */
    public static String getOrdinal(int number) {
        String[] suffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        // The teens take "th" whatever their last digit: 112 has lastTwo 12 and gives "112th",
        // while 22 gives "22nd".
        int lastTwo = number % 100;
        return number + (lastTwo >= 11 && lastTwo <= 13 ? "th" : suffixes[number % 10]);
    }

    // Push registration and log sync

    /** Keeps a new FCM token as the device code and sends it with this device's fields. */
    public static void sendRegistrationDetailsToServer(Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Saved under both keys before the request, so the token is kept even if sending it fails.
        prefs.edit().putString("firebase_instance_id_token", token).putString("new_device_token", token).apply();
        Ion.with(context)
                .load("https://app.example/api/update-device-token")
                .setMultipartParameter("user_id", prefs.getString("user_id", ""))
                .setMultipartParameter("device_code", token)
                .setMultipartParameter("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .setMultipartParameter("device_model", new BootReceiver().getDeviceName())
                .setMultipartParameter("android_version", String.valueOf(Build.VERSION.SDK_INT))
                .setMultipartParameter("version_code", "123")
                .setMultipartParameter("version_name", "3.0.2")
                .asJsonObject()
                .setCallback((e, result) -> Log.d("Cocoalink 2.0", "Device token sent: " + result, e));
    }

    /**
     * Uploads the closed app and post logs, the quiz responses and course points not yet synced, and
     * the error logs. Once the server has them, they are marked synced and the error logs deleted.
     */
    public static void syncLogs(Context context) {
        // Everything is read in one go and the database closed before the network call; the
        // callback marks only these lists, so rows added meanwhile wait for the next sync.
        final Database db = new Database(context).open();
        final ArrayList<AppLog> appLogs = db.getAppLogs();
        final ArrayList<PostLog> postLogs = db.getPostLogs();
        final ArrayList<ResponseMain> responsesMain = new ArrayList<>();
        for (ResponseMain responseMain : db.getResponsesMain()) {
            // Only status 0 rows are sent, and below they are set to 1, so a response is never
            // sent twice after a success.
            if (responseMain.getStatus() == 0) {
                responsesMain.add(responseMain);
            }
        }
        final ArrayList<Response> responses = new ArrayList<>();
        for (Response response : db.getResponsesUnsynced()) {
            if (response.getStatus() == 0) {
                responses.add(response);
            }
        }
        final ArrayList<Course> courses = db.getCoursesUnsyncedList();
        final List<ErrorLog> errorLogs = db.getErrorLogs();
        db.close();

        Gson gson = new Gson();
        JsonObject logs = new JsonObject();
        logs.addProperty("user_id", PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", ""));
        logs.addProperty("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        logs.add("app_logs", gson.toJsonTree(appLogs));
        logs.add("post_logs", gson.toJsonTree(postLogs));
        logs.add("responses_main", gson.toJsonTree(responsesMain));
        logs.add("responses", gson.toJsonTree(responses));
        logs.add("courses", gson.toJsonTree(courses));
        logs.add("error_logs", gson.toJsonTree(errorLogs));
        Ion.with(context)
                .load("https://app.example/api/sync-logs")
                .setJsonObjectBody(logs)
                .asJsonObject()
                .setCallback((e, result) -> {
                    // A failure leaves every row as it was, so the next sync sends the same rows
                    // again.
                    if (result == null || !result.has("status_code") || !result.get("status_code").getAsString().equals("1000")) {
                        Log.e("Cocoalink 2.0", "Logs not synced: " + result, e);
                        return;
                    }
                    // Reopened because it was closed before the request.
                    db.open();
                    for (AppLog appLog : appLogs) {
                        db.updateAppLogStatus(appLog.getId(), 1);
                    }
                    for (PostLog postLog : postLogs) {
                        db.updatePostLogStatus(postLog, 1);
                    }
                    for (ResponseMain responseMain : responsesMain) {
                        db.updateResponseMainStatus(responseMain.getPostId(), responseMain.getQuizId(), 1);
                    }
                    for (Response response : responses) {
                        db.updateResponseStatus(response.getPostId(), response.getQuizId(), response.getQuestionId(), 1);
                    }
                    for (Course course : courses) {
                        db.updateCourseStatus(course.getId());
                    }
                    // Error logs are deleted rather than marked, so the table holds only errors
                    // not yet sent.
                    for (ErrorLog errorLog : errorLogs) {
                        db.deleteErrorLog(errorLog.getId());
                    }
                    db.close();
                });
    }
}
