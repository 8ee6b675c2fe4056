// Replacement for TedPermission (served only as 3.x under other packages): only the members this app calls.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Checks permissions with ContextCompat and asks for the missing ones through
 * TedPermissionActivity, which the app manifest must declare.
 */
public class TedPermission {
    /**
     * Builder.check reports a grant at once when ContextCompat finds nothing denied; otherwise it
     * stores the listener in a static SparseArray under a fresh request id and starts
     * TedPermissionActivity with that id, the permissions and the dialog texts as extras, adding
     * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity. takeListener removes and returns
     * a stored listener by that id. markRequested records each asked permission as true in
     * SharedPreferences, and canRequestPermission returns false only for a permission that is
     * ungranted, recorded there, and has no rationale to show.
     */
    public static final int REQ_CODE_REQUEST_SETTING = 2000;
    private static final String PREFS = "tedpermission_stand_in";

    private static final SparseArray<PermissionListener> pending = new SparseArray<>();
    private static int nextRequestId = 1;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * False once the system will no longer show its prompt for one of the permissions: it was
     * asked before, is still denied and no rationale may be shown ("don't ask again").
     */
    public static boolean canRequestPermission(Activity activity, String... permissions) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                    || !prefs.getBoolean(permission, false)) {
                continue;
            }
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /** Opens this app's page in the system settings. */
    public static void startSettingActivityForResult(Activity activity) {
        activity.startActivityForResult(settingsIntent(activity), REQ_CODE_REQUEST_SETTING);
    }

    static Intent settingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    static void markRequested(Context context, String[] permissions) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
    }

    static ArrayList<String> denied(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    static synchronized PermissionListener takeListener(int requestId) {
        PermissionListener listener = pending.get(requestId);
        pending.remove(requestId);
        return listener;
    }

    private static synchronized int putListener(PermissionListener listener) {
        int id = nextRequestId++;
        pending.put(id, listener);
        return id;
    }

    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];
        private CharSequence rationaleTitle;
        private CharSequence rationaleMessage;
        private CharSequence rationaleConfirmText;
        private CharSequence deniedTitle;
        private CharSequence deniedMessage;
        private boolean gotoSettingButton;
        private CharSequence gotoSettingButtonText;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleTitle(int stringRes) {
            rationaleTitle = context.getText(stringRes);
            return this;
        }

        public Builder setRationaleMessage(int stringRes) {
            rationaleMessage = context.getText(stringRes);
            return this;
        }

        public Builder setRationaleConfirmText(int stringRes) {
            rationaleConfirmText = context.getText(stringRes);
            return this;
        }

        public Builder setDeniedTitle(int stringRes) {
            deniedTitle = context.getText(stringRes);
            return this;
        }

        public Builder setDeniedMessage(int stringRes) {
            deniedMessage = context.getText(stringRes);
            return this;
        }

        public Builder setGotoSettingButton(boolean show) {
            gotoSettingButton = show;
            return this;
        }

        public Builder setGotoSettingButtonText(int stringRes) {
            gotoSettingButtonText = context.getText(stringRes);
            return this;
        }

        /** Reports at once if everything is granted; otherwise asks through TedPermissionActivity. */
        public void check() {
            if (denied(context, permissions).isEmpty()) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
                return;
            }
            Intent intent = new Intent(context, TedPermissionActivity.class)
                    .putExtra(TedPermissionActivity.EXTRA_REQUEST_ID, putListener(listener))
                    .putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, permissions)
                    .putExtra(TedPermissionActivity.EXTRA_RATIONALE_TITLE, rationaleTitle)
                    .putExtra(TedPermissionActivity.EXTRA_RATIONALE_MESSAGE, rationaleMessage)
                    .putExtra(TedPermissionActivity.EXTRA_RATIONALE_CONFIRM, rationaleConfirmText)
                    .putExtra(TedPermissionActivity.EXTRA_DENIED_TITLE, deniedTitle)
                    .putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage)
                    .putExtra(TedPermissionActivity.EXTRA_GOTO_SETTING, gotoSettingButton)
                    .putExtra(TedPermissionActivity.EXTRA_GOTO_SETTING_TEXT, gotoSettingButtonText);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
