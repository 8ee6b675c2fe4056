// Replacement for TedPermission (served only as 3.x under other packages): the helper that asks the system.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Transparent helper that shows the optional rationale, requests the permissions and reports the
 * outcome to the PermissionListener. It must be declared in the app manifest:
 * <activity android:name="com.gun0912.tedpermission.TedPermissionActivity"
 *     android:theme="@android:style/Theme.Translucent.NoTitleBar"
 *     android:configChanges="orientation|screenSize|keyboardHidden" />
 */
public class TedPermissionActivity extends Activity {
    static final String EXTRA_REQUEST_ID = "tedpermission.request_id";
    static final String EXTRA_PERMISSIONS = "tedpermission.permissions";
    static final String EXTRA_RATIONALE_TITLE = "tedpermission.rationale_title";
    static final String EXTRA_RATIONALE_MESSAGE = "tedpermission.rationale_message";
    static final String EXTRA_RATIONALE_CONFIRM = "tedpermission.rationale_confirm";
    static final String EXTRA_DENIED_TITLE = "tedpermission.denied_title";
    static final String EXTRA_DENIED_MESSAGE = "tedpermission.denied_message";
    static final String EXTRA_GOTO_SETTING = "tedpermission.goto_setting";
    static final String EXTRA_GOTO_SETTING_TEXT = "tedpermission.goto_setting_text";

    private static final int REQ_CODE_PERMISSION = 10;

    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null) {
            permissions = new String[0];
        }
        if (savedInstanceState != null) {
            return; // a request is already under way
        }
        CharSequence rationale = getIntent().getCharSequenceExtra(EXTRA_RATIONALE_MESSAGE);
        if (TextUtils.isEmpty(rationale)) {
            request();
            return;
        }
        CharSequence confirm = getIntent().getCharSequenceExtra(EXTRA_RATIONALE_CONFIRM);
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getCharSequenceExtra(EXTRA_RATIONALE_TITLE))
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(confirm != null ? confirm : getText(android.R.string.ok),
                        (dialog, which) -> request())
                .show();
    }

    private void request() {
        TedPermission.markRequested(this, permissions);
        ActivityCompat.requestPermissions(this, permissions, REQ_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        if (requestCode != REQ_CODE_PERMISSION) {
            return;
        }
        final ArrayList<String> denied = TedPermission.denied(this, permissions);
        CharSequence deniedMessage = getIntent().getCharSequenceExtra(EXTRA_DENIED_MESSAGE);
        if (denied.isEmpty() || TextUtils.isEmpty(deniedMessage)) {
            finishWith(denied);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getIntent().getCharSequenceExtra(EXTRA_DENIED_TITLE))
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finishWith(denied));
        if (getIntent().getBooleanExtra(EXTRA_GOTO_SETTING, false)) {
            CharSequence text = getIntent().getCharSequenceExtra(EXTRA_GOTO_SETTING_TEXT);
            builder.setPositiveButton(text != null ? text : "Settings", (dialog, which) -> {
                startActivity(TedPermission.settingsIntent(this));
                finishWith(denied);
            });
        }
        builder.show();
    }

    private void finishWith(ArrayList<String> denied) {
        PermissionListener listener = TedPermission.takeListener(getIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
        finish();
        overridePendingTransition(0, 0);
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
