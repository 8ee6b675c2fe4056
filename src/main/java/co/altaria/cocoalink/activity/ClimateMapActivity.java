/*
 * Shows a map of climate impact zones loaded from a bundled GeoJSON resource and highlights the
 * zone that contains the user. onCreate gets the fine location permission and suitable device
 * location settings, then starts LocationService. The location that service broadcasts reaches a
 * receiver registered between onResume and onPause, and the receiver's first call requests the
 * map. onMapReady stores the map and queues updateMap, which centres the camera, draws one polygon
 * per feature, saves the user's zone to shared preferences and sets a click listener that explains
 * each zone. While the "new_to_maps" preference is unset or true, updateMap also starts a guided
 * tour in setUserAdaptationLevel.
 */
package co.altaria.cocoalink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.PolygonCSCMap;
import co.altaria.cocoalink.service.LocationService;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.PolyUtil;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClimateMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Latest fix from the location broadcast. updateMap reads it for the camera and for the
     * containment test, so it must be set before the map is requested, which the receiver
     * guarantees by assigning it first.
     */
    private Location location;
    /**
     * Created in onCreate and registered only while the activity is resumed.
     */
    private BroadcastReceiver userLocationBroadcastReceiver;
    /**
     * Assigned in onMapReady and null until then. updateMap uses it without a null check, so
     * updateMap must only run after onMapReady.
     */
    private GoogleMap mMap;
    /**
     * Stays null until the first location broadcast arrives. Being non-null then marks the map as
     * already requested, so getMapAsync runs once.
     */
    private SupportMapFragment mapFrag;
    /**
     * Shown from onCreate and dismissed only at the end of updateMap.
     */
    ProgressDialog progressDialog;

    final String TAG = ClimateMapActivity.class.getSimpleName();

    ApplicationController application;
    SharedPreferences preferences;
    /**
     * One editor shared by every preference write in updateMap. Each write batch ends with
     * apply().
     */
    SharedPreferences.Editor editor;
    /**
     * Target views for the guided tour in setUserAdaptationLevel.
     */
    LinearLayout mapLegend;
    TextView placeHolder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_climate_map);

        mapLegend = findViewById(R.id.map_legend);
        placeHolder = findViewById(R.id.guide_placeholder);

        // The map is requested only after the first location broadcast, so updateMap always has a
        // fix to centre on. Once it is requested, later broadcasts just refresh the location field.
        userLocationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                location = intent.getParcelableExtra("user_location");
                if (mapFrag == null) {
                    mapFrag = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFrag.getMapAsync(ClimateMapActivity.this);
                }
            }
        };

        application = (ApplicationController) getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        // Stays up while permissions, settings and the first location fix are obtained.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setMessage("Initializing...");
        progressDialog.show();

        // There are three paths. If the permission is already granted, the service starts at once.
        // If TedPermission reports it cannot ask, a dialog offers the app's system settings page.
        // Otherwise the request runs after a 2500 ms delay.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!TedPermission.canRequestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_location_cocoa_zones_rationale)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.settings, (dialog, which) -> {
                            dialog.dismiss();
                            // The return from the settings page arrives in onActivityResult under
                            // TedPermission.REQ_CODE_REQUEST_SETTING.
                            TedPermission.startSettingActivityForResult(this);
                        }).create().show();
            } else {
                new Handler().postDelayed(() -> {
                    TedPermission.with(this)
                            .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                            .setRationaleTitle(R.string.permission_required_title)
                            .setRationaleMessage(R.string.permission_location_cocoa_zones_rationale)
                            .setRationaleConfirmText(R.string.permission_continue_txt)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    startLocationService();
                                }

                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {
                                    // A denial closes the screen after 1000 ms, because without
                                    // location no zone can be chosen.
                                    new Handler().postDelayed(ClimateMapActivity.this::onBackPressed, 1000);
                                }
                            }).check();
                }, 2500);
            }

        } else {
            startLocationService();
        }
    }

    /**
     * Checks the device location settings against StaticUtils' location request and starts
     * LocationService only when they already suffice. When the user can fix the settings, the
     * system resolution dialog is shown, and its outcome comes back to onActivityResult under
     * request code 201.
     */
    final void startLocationService(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(StaticUtils.getLocationRequestConfiguration()).setAlwaysShow(true);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build());
        result.addOnCompleteListener(task -> {
            try {
                // getResult throws the ApiException when the settings check failed. The status
                // code of that exception picks the branch below.
                LocationSettingsResponse response = task.getResult(ApiException.class);
                startService(new Intent(this, LocationService.class));

            } catch (ApiException exception) {
                exception.printStackTrace();
                // With SETTINGS_CHANGE_UNAVAILABLE, or any status code not listed here, no service
                // is started and the progress dialog stays up.
                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        try {
                            // 201 is the request code matched in onActivityResult.
                            resolvable.startResolutionForResult(ClimateMapActivity.this, 201);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Location broadcasts reach the activity only while it is resumed. The unregister call in
        // onPause must stay paired with this, since unregisterReceiver throws for a receiver that
        // is not registered.
        registerReceiver(userLocationBroadcastReceiver, new IntentFilter("co.altaria.cocoalink.USER_LOCATION_BROADCAST"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(userLocationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles two request codes: 201 comes from the location settings resolution, and
        // REQ_CODE_REQUEST_SETTING comes from the system settings page.
        switch (requestCode) {
            case 201:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The settings now meet the request, so the service can start and
                        // broadcast fixes.
                        startService(new Intent(this, LocationService.class));
                        break;
                    case Activity.RESULT_CANCELED:
                        // Declining the settings change leaves the screen after 1000 ms.
                        new Handler().postDelayed(ClimateMapActivity.this::onBackPressed, 1000);
                        break;
                }
                break;
            // Back from the app's page in the system settings, where the permission may have been
            // granted.
            case TedPermission.REQ_CODE_REQUEST_SETTING:
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationService();
                } else {
                    new Handler().postDelayed(ClimateMapActivity.this::onBackPressed, 1000);
                }
                break;
        }
    }

    /**
     * Runs once the map is ready and a location is known. It centres the camera on the user, then
     * parses the raw "geo" GeoJSON. It adds each feature as a clickable polygon tagged with a
     * PolygonCSCMap that holds the title, message and colour used by the click dialog. The zone
     * containing the user is stored under "is_zone_set" and "climate_impact_zone".
     */
    private void updateMap() {
        // Returns early when neither fine nor coarse location is granted. setMyLocationEnabled
        // requires one of them, and in that case nothing is drawn and the progress dialog is not
        // dismissed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
        // Zoom 7.0 frames a regional area around the user's latitude and longitude.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 7.0f));

        // Copies the raw resource into a string in 1024-character chunks, decoding it as UTF-8,
        // before parsing it as JSON.
        InputStream is = getResources().openRawResource(R.raw.geo);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        JSONObject geoJson = null;
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            geoJson = new JSONObject(writer.toString());
            is.close();
        } catch (Exception e) {
            StaticUtils.saveErrorLogs(this, e);
        }

        if (geoJson != null) {
            try {
                JSONArray features = geoJson.getJSONArray("features");

                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject geometry = feature.getJSONObject("geometry");
                    // Takes only the first ring of each polygon's coordinates, so any further
                    // rings in a feature are ignored.
                    JSONArray shapes = geometry.getJSONArray("coordinates").getJSONArray(0);

                    JSONObject obj = feature.getJSONObject("properties");

                    // These defaults apply when a feature has no "fill" or "stroke" property.
                    String fillColor = "555555";
                    String strokeColor = "555555";
                    // "grid_code" is required. If it is missing, getInt throws, and the outer
                    // catch stops the loop, so this feature and all later features are not drawn.
                    int shape_type = obj.getInt("grid_code");
                    int pointCount = shapes.length();
                    // Strips the "#" so the hex value can take an alpha prefix below. For example,
                    // "#a1b2c3" becomes "a1b2c3", which later becomes "#ffa1b2c3" or "#80a1b2c3".
                    try{ strokeColor = obj.getString("stroke").replace("#", "");}catch(Exception e){}
                    try{ fillColor = obj.getString("fill").replace("#", "");}catch(Exception e){}

                    PolygonOptions polygonOptions = new PolygonOptions();
                    double longitude = 0.0;
                    double latitude = 0.0;
                    List<LatLng> latLngs = new ArrayList<>();
                    for (int j = 0; j < pointCount; j++) {
                        // Each point prints as text like "[-1.5,6.7]". After the brackets are
                        // removed and the text is split on commas, index 0 is the longitude (-1.5)
                        // and index 1 is the latitude (6.7), in GeoJSON order. Any third value is
                        // ignored.
                        longitude = Double.parseDouble(shapes.get(j).toString().replace("[", "").replace("]", "").split(",")[0]);
                        latitude = Double.parseDouble(shapes.get(j).toString().replace("[", "").replace("]", "").split(",")[1]);
                        polygonOptions.add(new LatLng(latitude, longitude));
                        latLngs.add(latLngs.size(), new LatLng(latitude, longitude));
                    }

                    // This local LatLng shadows the field, which is why the field is read through
                    // this.location.
                    LatLng location = new LatLng(this.location.getLatitude(), this.location.getLongitude());

                    Polygon polygon;
                    // The zone containing the user is drawn opaque and remembered in preferences
                    if (PolyUtil.containsLocation(location, latLngs, true)) {
                        polygon = mMap.addPolygon(polygonOptions
                                .fillColor(Color.parseColor(String.format("#ff%s", fillColor)))
                                .strokeColor(Color.parseColor(String.format("#ff%s", strokeColor)))
                                .clickable(true).strokeWidth(1));

                        // Stored zone numbers follow the zone title, not grid_code. Codes 1 and 5
                        // (coping and opportunity) store 1, codes 3 and 4 (adjustment) store 2,
                        // and code 2 (transformation) and any other code store 3. Only the
                        // messages here get the "user in zone" prefix.
                        switch (shape_type) {
                            case 1:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.coping_and_opportunity_zone_title),
                                        String.format("%s\n\n%s", getString(R.string.user_in_zone), getString(R.string.coping_and_opportunity_zone_txt)), fillColor));
                                editor.putBoolean("is_zone_set", true);
                                editor.putInt("climate_impact_zone", 1);
                                editor.apply();
                                break;
                            case 2:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.transformation_zone_title),
                                        String.format("%s\n\n%s", getString(R.string.user_in_zone), getString(R.string.transformation_zone_txt)), fillColor));
                                editor.putBoolean("is_zone_set", true);
                                editor.putInt("climate_impact_zone", 3);
                                editor.apply();
                                break;
                            case 3:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.adjustment_zone_title),
                                        String.format("%s\n\n%s", getString(R.string.user_in_zone), getString(R.string.adjustment_zone_txt)), fillColor));
                                editor.putBoolean("is_zone_set", true);
                                editor.putInt("climate_impact_zone", 2);
                                editor.apply();
                                break;
                            case 4:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.adjustment_zone_title),
                                        String.format("%s\n\n%s", getString(R.string.user_in_zone), getString(R.string.adjustment_zone_txt)), fillColor));
                                editor.putBoolean("is_zone_set", true);
                                editor.putInt("climate_impact_zone", 2);
                                editor.apply();
                                break;
                            case 5:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.coping_and_opportunity_zone_title),
                                        String.format("%s\n\n%s", getString(R.string.user_in_zone), getString(R.string.coping_and_opportunity_zone_txt)), fillColor));
                                editor.putBoolean("is_zone_set", true);
                                editor.putInt("climate_impact_zone", 1);
                                editor.apply();
                                break;
                            // An unknown code gets the unknown-zone title and a fixed "cccccc"
                            // colour instead of the feature's fill.
                            default:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.unknown_zone_title),
                                        getString(R.string.unknown_zone_txt), "cccccc"));
                                editor.putBoolean("is_zone_set", true);
                                editor.putInt("climate_impact_zone", 3);
                                editor.apply();
                                break;
                        }

                    } else {
                        // Zones that do not contain the user use alpha 0x80 (128 of 255), drawing
                        // them about half transparent next to the opaque zone above.
                        polygon = mMap.addPolygon(polygonOptions
                                .fillColor(Color.parseColor(String.format("#80%s", fillColor)))
                                .strokeColor(Color.parseColor(String.format("#80%s", strokeColor)))
                                .clickable(true).strokeWidth(1));

                        // Same title mapping as above, without the "user in zone" prefix and
                        // without saving to preferences.
                        switch (shape_type) {
                            case 1:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.coping_and_opportunity_zone_title),
                                        getString(R.string.coping_and_opportunity_zone_txt), fillColor));
                                break;
                            case 2:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.transformation_zone_title),
                                        getString(R.string.transformation_zone_txt), fillColor));
                                break;
                            case 3:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.adjustment_zone_title),
                                        getString(R.string.adjustment_zone_txt), fillColor));
                                break;
                            case 4:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.adjustment_zone_title),
                                        getString(R.string.adjustment_zone_txt), fillColor));
                                break;
                            case 5:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.coping_and_opportunity_zone_title),
                                        getString(R.string.coping_and_opportunity_zone_txt), fillColor));
                                break;
                            // Outside the user's zone, an unknown code is shown as a
                            // transformation zone.
                            default:
                                polygon.setTag(new PolygonCSCMap(
                                        getString(R.string.transformation_zone_title),
                                        getString(R.string.transformation_zone_txt), fillColor));
                                break;
                        }
                    }

                }
            } catch (JSONException e) {
                StaticUtils.saveErrorLogs(this, e);
                e.printStackTrace();
            }}

        // Dismissed here whether or not parsing succeeded.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // Reads back the PolygonCSCMap tag that every drawn polygon received. The tag's stored
        // colour, hex without "#", tints the dialog.
        mMap.setOnPolygonClickListener(polygon -> {
            PolygonCSCMap map = (PolygonCSCMap) polygon.getTag();

            String title = map.getTitle();
            String message = map.getMessage();
            String color = map.getColor();

            // Titles are matched against the string resources. A polygon tagged with the
            // unknown-zone title matches none of the three branches, so clicking it shows no
            // dialog.
            if (title.equalsIgnoreCase(getString(R.string.transformation_zone_title))) {
                // Adds to the zone title the colour description of its regions.
                String newTitle = title + String.format(" (%s)", getString(R.string.red_regions));
                new LovelyStandardDialog(ClimateMapActivity.this)
                        .setTopColor(Color.parseColor("#" + color))
                        .setButtonsColor(Color.parseColor("#" + color))
                        .setIcon(R.drawable.ic_message_white_24dp)
                        .setTitle(newTitle)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, v -> {
                        })
                        .show();
            } else if (title.equalsIgnoreCase(getString(R.string.coping_and_opportunity_zone_title))) {
                String newTitle = title + String.format(" (%s)", getString(R.string.light_dark_green_regions));
                new LovelyStandardDialog(ClimateMapActivity.this)
                        .setTopColor(Color.parseColor("#" + color))
                        .setButtonsColor(Color.parseColor("#" + color))
                        .setIcon(R.drawable.ic_message_white_24dp)
                        .setTitle(newTitle)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, v -> {
                        })
                        .show();
            } else if (title.equalsIgnoreCase(getString(R.string.adjustment_zone_title))) {
                String newTitle = title + String.format(" (%s)", getString(R.string.yellow_orange_regions));
                new LovelyStandardDialog(ClimateMapActivity.this)
                        .setTopColor(Color.parseColor("#" + color))
                        .setButtonsColor(Color.parseColor("#" + color))
                        .setIcon(R.drawable.ic_message_white_24dp)
                        .setTitle(newTitle)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, v -> {
                        })
                        .show();
            }
        });

        // The flag is cleared before the tour starts, so the tour runs only on the first map
        // drawn, even if the user skips it.
        if (preferences.getBoolean("new_to_maps", true)){
            editor.putBoolean("new_to_maps", false);
            editor.apply();
            setUserAdaptationLevel();
        }
    }

    /**
     * Closes the activity directly, without going through the default back handling.
     */
    public void onBackPressed(View view) {
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateMap();
            }
        });
    }

    /**
     * Runs a chained tour. An intro dialog leads, on "continue", to a guide on the legend. Each
     * guide's dismissal opens the next: the placeholder view, then the placeholder view again,
     * then a closing dialog. "Skip" ends the tour at the first dialog.
     */
    public void setUserAdaptationLevel(){
        new LovelyStandardDialog(ClimateMapActivity.this)
                .setTopColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_info_outline_white_24dp)
                .setTitle(R.string.zones_first_time_alert_title)
                .setMessage(R.string.zones_first_time_alert_msg)
                .setPositiveButton(R.string.continue_, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed by a tap anywhere. Its listener opens the next step of the
                        // tour.
                        new GuideView.Builder(ClimateMapActivity.this)
                                .setTitle(getString(R.string.impact_map_legend_title))
                                .setContentText(getString(R.string.impact_map_legend_txt))
                                .setTargetView(mapLegend)
                                .setDismissType(DismissType.anywhere)
                                .setGuideListener(view -> {
                                    new GuideView.Builder(ClimateMapActivity.this)
                                            .setTitle(getString(R.string.you_are_here_title))
                                            .setContentText(getString(R.string.you_are_here_msg))
                                            .setTargetView(placeHolder)
                                            .setDismissType(DismissType.anywhere)
                                            .setGuideListener(new GuideListener() {
                                                @Override
                                                public void onDismiss(View view) {
                                                    // The third step reuses the placeholder as its
                                                    // target.
                                                    new GuideView.Builder(ClimateMapActivity.this)
                                                            .setTitle(getString(R.string.one_more_thing_title))
                                                            .setContentText(getString(R.string.one_more_thing_msg))
                                                            .setTargetView(placeHolder)
                                                            .setDismissType(DismissType.anywhere)
                                                            .setGuideListener(view1 -> {
                                                                // The final dialog's button has no action and only
                                                                // closes it.
                                                                new LovelyStandardDialog(ClimateMapActivity.this)
                                                                        .setTopColorRes(R.color.colorPrimary)
                                                                        .setIcon(R.drawable.ic_info_outline_white_24dp)
                                                                        .setTitle(R.string.thats_all_title)
                                                                        .setMessage(R.string.thats_all_msg)
                                                                        .setPositiveButton(R.string.finish, view2 -> {
                                                                        })
                                                                        .show();
                                                            }).build().show();
                                                }
                                            }).build().show();
                                }).build().show();
                    }
                })
                .setNegativeButton(R.string.skip, view -> {
                })
                .show();
    }

}
