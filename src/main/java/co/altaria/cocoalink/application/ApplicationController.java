/*
 * Sets up app-wide services at process start and offers image helpers reached through a static
 * instance. onCreate records the instance, starts Crashlytics through Fabric and the Cloudinary
 * MediaManager, and creates a Cocoalink 2.0 folder on external storage with Images, Audios, Videos
 * and Logs subfolders. The Glide and Picasso helpers load remote or local images into views.
 * compressImage places a picture in the Images folder and shrinks it, and refreshGallery makes
 * that folder's files known to the media scanner. getInstance returns null until onCreate has run.
 */
package co.altaria.cocoalink.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cloudinary.android.MediaManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class ApplicationController extends MultiDexApplication {

    /**
     * Set once in onCreate; static so code without a Context can reach the application through
     * getInstance.
     */
    private static ApplicationController application;

    /**
     * Folder handles under external storage, set in onCreate; the Picasso helper and compressImage
     * build their paths from cocoalinkImages.
     */
    File cocoalinkImages, cocoalinkAudios, cocoalinkLogs, cocoalinkVideos;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // disabled(false) keeps crash reporting switched on.
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
        MediaManager.init(this);
        File path = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0");
        // mkdirs creates the root and any missing parents; the subfolders below use mkdir, which
        // creates only the last level and so depends on this root existing.
        if(!path.exists()) { path.mkdirs(); }
        cocoalinkImages = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Images");
        cocoalinkAudios = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Audios");
        cocoalinkVideos = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Videos");
        cocoalinkLogs = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Logs");
        if(!cocoalinkImages.exists()){ cocoalinkImages.mkdir(); }
        if(!cocoalinkAudios.exists()){ cocoalinkAudios.mkdir(); }
        if(!cocoalinkVideos.exists()){ cocoalinkVideos.mkdir(); }
        if(!cocoalinkLogs.exists()){ cocoalinkLogs.mkdir(); }

    }

    public static synchronized ApplicationController getInstance() {
        return application;
    }

    public static void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        // Writes a static field on ConnectivityReceiver, so one listener is held at a time and
        // each call replaces the previous one.
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

    public void setImageWithGlide(Context context, String url, ImageView imageView, final ProgressBar progressBar){
        // Bound to the application rather than to the caller, so the request is not tied to an
        // activity's lifecycle.
        Glide.with(this).load(url).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // The bar is hidden on failure as well as on success, so it does not stay visible
                // after the load ends; null is allowed when the caller shows no bar.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Returning false lets Glide go on with its default handling, setting the image or
                // its error drawable on the view.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        }).into(imageView);
    }

    public void setCircleImageWithGlide(Context context, String url, CircularImageView imageView){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored id defaults to "1" when absent, and an empty value is also read as "1"; any
        // other non-numeric value makes parseInt throw NumberFormatException.
        String userGender = sharedPreferences.getString("user_gender_id", "1");
        if (userGender != null && userGender.isEmpty()) { userGender = "1"; }
        int genderId = Integer.parseInt(userGender);
        // Id 1 picks the male placeholder and every other id the female one; the placeholder is
        // shown only when the URL fails to load.
        if(genderId == 1) {
            Glide.with(this).load(url).error(context.getResources().getDrawable(R.drawable.gamification_farmer_male)).into(imageView);
        }
        else {
            Glide.with(this).load(url).error(context.getResources().getDrawable(R.drawable.gamification_farmer_female)).into(imageView);
        }
    }

    public void setImageWithPicasso(String image, ImageView imageView){
        // Example: "a.jpg" resolves to a.jpg inside the Images folder on external storage.
        String imagePath = cocoalinkImages.getPath() + "/" + image;
        Log.d("Cocoalink 2.0", "Image file: " + imagePath);
        // NO_STORE keeps the decoded bitmap out of Picasso's memory cache.
        Picasso.with(this).load(new File(imagePath)).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView);
    }

    public void setImageWithPicasso(File image, ImageView imageView){
        Log.d("Cocoalink 2.0", "Image file: " + image.getPath());
        Picasso.with(this).load(image).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView);
    }

    public void refreshGallery(){
        // Below API 19, the whole storage root is scanned by broadcast. From 19 on, it goes
        // through MediaScannerConnection, which scans only the files it is given, not a
        // folder's contents, so each file of the Images folder is passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            sendBroadcast(new        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        else
        {
            File[] images = cocoalinkImages.listFiles();
            // listFiles returns null when the folder is missing or unreadable; that case gives an
            // empty path array.
            String[] imagePaths = new String[images == null ? 0 : images.length];
            for (int i = 0; i < imagePaths.length; i++) { imagePaths[i] = images[i].getPath(); }
            // Passing null as MIME types lets the scanner infer each type from the file extension;
            // the callback runs once per scanned path.
            MediaScannerConnection.scanFile(this,
                    imagePaths,
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri)
                        {
                            Log.d("Mergdata", "Gallery scanned successfully");
                        }
                    });
        }
    }

    /**
     * id 1 moves the source into Images; any other id copies it there. The result is a JPEG scaled
     * to at most 480x480 at quality 100. On any exception the uncompressed image is returned: the
     * source, or its moved copy in Images once the source is gone.
     */
    public File compressImage(int id, File sourceFile) {
        try{
            // The working copy keeps the source's file name inside the Images folder.
            File destinationFile = new File(cocoalinkImages.getPath() + "/" + sourceFile.getName());
            Compressor.Builder builder = new Compressor.Builder(getApplicationContext());
            if(id == 1){
                sourceFile.renameTo(destinationFile);
            }
            else {
                FileUtils.copyFile(sourceFile, destinationFile);
            }
            // The compressor reads destinationFile and writes its output into the Images folder,
            // so the move or copy above must come first.
            File compressedImageFile = builder.setMaxWidth(480).setMaxHeight(480).setQuality(100).setCompressFormat(Bitmap.CompressFormat.JPEG).setDestinationDirectoryPath(cocoalinkImages.getPath()).build().compressToFile(destinationFile);
            Log.d("Cocoalink 2.0", "Original File Name: " + destinationFile.getName());
            // Sizes are logged in kilobytes by integer division, e.g. 1500 bytes log as 1.
            Log.d("Cocoalink 2.0", "Original File Size: " + Integer.parseInt(String.valueOf(destinationFile.length() / 1024)));
            Log.d("Cocoalink 2.0", "Compressed File Size: " + compressedImageFile.getName());
            Log.d("Cocoalink 2.0", "Compressed File Size: " + Integer.parseInt(String.valueOf(compressedImageFile.length() / 1024)));
            return compressedImageFile;
        }
        catch (Exception e){
            e.printStackTrace();
            return sourceFile.exists() ? sourceFile : new File(cocoalinkImages.getPath() + "/" + sourceFile.getName());
        }

    }
}
