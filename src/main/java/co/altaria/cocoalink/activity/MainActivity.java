/*
 * Hosts the signed-in screens in fragment_container and switches them from the drawer. It also
 * shows the referral total and the in-app messages. onCreate sets the drawer features and the
 * referral total, shows home on first creation, and syncs messages, opening the one a notification
 * named. Three broadcast receivers (open drawer, referral total, alive ping) are active only
 * between onResume and onPause. After each resume, onPostResume passes waiting tutorial or push
 * outcomes to the home feed.
 */
package co.altaria.cocoalink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.MessagesAdapter;
import co.altaria.cocoalink.cache.MessagesCache;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.fragment.FragmentCourses;
import co.altaria.cocoalink.fragment.FragmentFarmAssistant;
import co.altaria.cocoalink.fragment.FragmentHome;
import co.altaria.cocoalink.fragment.FragmentInputs;
import co.altaria.cocoalink.fragment.FragmentSavedArticles;
import co.altaria.cocoalink.fragment.FragmentSettings;
import co.altaria.cocoalink.model.Message;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The hub that signed-in users reach: it hosts the screens in fragment_container, with a drawer to
 * move between them, the referral total and the in-app messages.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TextView refTotal;
    SharedPreferences prefs;
    Database db;

    /**
     * The three receivers are registered in onResume and unregistered in onPause. They must stay
     * paired, since unregistering one that is not registered throws IllegalArgumentException.
     */
    BroadcastReceiver openDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            opeDrawerLayout();
        }
    };

    BroadcastReceiver totalReferralDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The count arrives as a string and is kept only if it is all digits.
            showReferralTotal(intent.getStringExtra("download_count"));
        }
    };

    BroadcastReceiver appAliveBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent alive = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            alive.putExtra("action", "alive");
            alive.putExtra("from", "MainActivity");
            sendBroadcast(alive);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        db = new Database(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        refTotal = findViewById(R.id.ref_total);
        ((TextView) findViewById(R.id.user_name)).setText(prefs.getString("user_name", ""));

        // A referral push opens this screen with the new total as its target (a reminder with "posts")
        showReferralTotal(getIntent().getStringExtra("target"));
        // Drawer items follow the feature list kept in the preferences.
        checkEnabledFeatures();

        // On recreation the fragment manager restores the current fragment, so home is only added
        // the first time.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_home);
            showFragment(new FragmentHome());
        }
        // 0 when no notification started this screen, which opens no message.
        loadMessages(getIntent().getIntExtra("received_notification_id", 0));

        // Sign-in sends here with the phone of an account whose number is not verified yet
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            // The verification screen opens on top of this one, so going back returns here.
            startActivity(new Intent(this, VerifyPhoneNoActivity.class).putExtra("phone", phone));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (db.open().getAppLog("") == null && !(prefs.getString("user_id", "").isEmpty())) {
            db.insertAppLog(Integer.parseInt(prefs.getString("user_id", "")), StaticUtils.getCurrentTimeStamp(), "", "", 0);
        }
        db.close();
        registerReceiver(openDrawerReceiver, new IntentFilter("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
        registerReceiver(totalReferralDownloadReceiver, new IntentFilter("co.altaria.cocoalink.TOTAL_REFERRAL_DOWNLOAD_RECEIVER"));
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after the fragments have resumed, so the home feed can show messages. Other screens
        // get nothing.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof FragmentHome) {
            showFeedMessages((FragmentHome) current);
        }
    }

    /**
     * What waits for the feed: the outcome of the competition tutorial (opted in or not) and a
     * competition push.
     */
    private void showFeedMessages(FragmentHome home) {
        // The flag is cleared before anything is shown, so each tutorial outcome shows once.
        // refused_opt_in values other than "allowed" or "refused" show nothing.
        if (prefs.getBoolean("from_tutorial", false)) {
            prefs.edit().putBoolean("from_tutorial", false).apply();
            if (prefs.getString("refused_opt_in", "").equals("allowed")) {
                home.tutHappy();
            } else if (prefs.getString("refused_opt_in", "").equals("refused")) {
                home.tutSad();
            }
        }
        String payload = prefs.getString("fcm_message_payload", "");
        // The payload is not cleared here, so it is passed again on each resume while the
        // preference stays non-empty.
        if (!payload.isEmpty()) {
            home.displayFCMMessagePayload(payload);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(openDrawerReceiver);
        unregisterReceiver(totalReferralDownloadReceiver);
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawerLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Screens inside the hub replace the fragment, while competition and climate map open
        // their own activities. The drawer closes in every case.
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new FragmentHome());
                break;
            case R.id.nav_messages:
                showMessages();
                break;
            case R.id.nav_courses:
                showFragment(new FragmentCourses());
                break;
            case R.id.nav_inputs:
                showFragment(new FragmentInputs());
                break;
            case R.id.nav_farm_assistant:
                showFragment(new FragmentFarmAssistant());
                break;
            case R.id.nav_competition:
                startActivity(new Intent(this, CompetitionInfoActivityA.class));
                break;
            case R.id.nav_climate_map:
                startActivity(new Intent(this, ClimateMapActivity.class));
                break;
            case R.id.nav_settings:
                showFragment(new FragmentSettings());
                break;
            case R.id.nav_saved_articles:
                showFragment(new FragmentSavedArticles());
                break;
        }
        closeDrawerLayout();
        return true;
    }

    private void showFragment(Fragment fragment) {
        // Not added to the back stack, so back leaves the activity rather than returning to the
        // previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public void opeDrawerLayout() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawerLayout() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Shows the drawer items of the group features whose names (the item id less "nav_") the
     * server listed, comma separated, in the enable_feature push; hides the others.
     */
    public void checkEnabledFeatures() {
        // Splits on commas along with any spaces around them. For example, " courses , inputs"
        // gives ["courses", "inputs"]. An empty preference gives [""], which hides every feature
        // item.
        List<String> features = Arrays.asList(prefs.getString("enable_feature", "").trim().split("\\s*,\\s*"));
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == R.id.nav_features) {
                // substring(4) drops "nav_", so nav_courses shows when "courses" is listed. Items
                // outside the nav_features group are left alone.
                item.setVisible(features.contains(getResources().getResourceEntryName(item.getItemId()).substring(4)));
            }
        }
    }

    /** Keeps a new referral download count, if a number is given, and shows the total. */
    private void showReferralTotal(String count) {
        // For example, "12" is stored. "posts", or a null from a plain launch, leaves the kept
        // count, which defaults to 0.
        if (count != null && count.matches("\\d+")) {
            prefs.edit().putInt("download_count", Integer.parseInt(count)).apply();
        }
        refTotal.setText(String.format("%s: %s", getString(R.string.total_referrals), prefs.getInt("download_count", 0)));
    }

    /**
     * Fetches the messages newer than the ones kept, then opens the one a notification named (its
     * server id), if any.
     */
    private void loadMessages(final int receivedNotificationId) {
        // Asks only for messages newer than the highest server id kept. With none kept, last_id is
        // 0.
        int lastId = 0;
        for (Message message : getMessages()) {
            lastId = Math.max(lastId, message.getServerId());
        }
        Ion.with(this)
                .load("https://app.example/api/messages")
                .setMultipartParameter("user_id", prefs.getString("user_id", "0"))
                .setMultipartParameter("last_id", String.valueOf(lastId))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            // A failed request gives "null", which JSONObject rejects. That lands
                            // in the catch, and the count and lookup below still run on the kept
                            // messages.
                            JSONObject json = new JSONObject(String.valueOf(result));
                            if (json.getString("status_code").equals("1000")) {
                                db.open().saveMessages(new MessagesCache().getMessages(json.getJSONArray("messages")));
                                db.close();
                            }
                        } catch (Exception ex) {
                            StaticUtils.saveErrorLogs(MainActivity.this, ex);
                        }
                        // Runs whether or not the fetch succeeded, so the drawer count always
                        // reflects the database.
                        updateMessagesCount();
                        for (Message message : getMessages()) {
                            // The notification id is matched against the server id, not the local
                            // id that marks a message read.
                            if (receivedNotificationId > 0 && message.getServerId() == receivedNotificationId) {
                                showMessage(message, null);
                            }
                        }
                    }
                });
    }

    private ArrayList<Message> getMessages() {
        ArrayList<Message> messages = db.open().getMessages();
        db.close();
        return messages;
    }

    private void updateMessagesCount() {
        int unread = db.open().getMessagesUnread();
        db.close();
        navigationView.getMenu().findItem(R.id.nav_messages)
                .setTitle(unread > 0 ? getString(R.string.messages_unread, unread) : getString(R.string.messages));
    }

    private void showMessages() {
        // Final so the item listener can index into the same list the adapter shows.
        final ArrayList<Message> messages = getMessages();
        View content = getLayoutInflater().inflate(R.layout.dialog_messages, null);
        content.findViewById(R.id.messages_empty).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        final MessagesAdapter adapter = new MessagesAdapter(messages, this);
        ListView list = content.findViewById(R.id.messages_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMessage(messages.get(position), adapter);
            }
        });
        new AlertDialog.Builder(this)
                .setTitle(R.string.messages)
                .setView(content)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Opens a message and marks it read. */
    private void showMessage(Message message, MessagesAdapter adapter) {
        // The database row is updated by local id. The in-memory message is also marked, so the
        // open list shows it as read without reloading.
        db.open().updateMessageAsRead(message.getId());
        db.close();
        message.setRead(1);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The drawer count drops right away after the row is marked read.
        updateMessagesCount();
        new AlertDialog.Builder(this)
                .setTitle(message.getTitle())
                .setMessage(message.getMessage())
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
