/*
 * Base of the Robolectric tests. It starts a Backend before each test class and gives the device a
 * fixed ANDROID_ID before every test. After every test it clears the library singletons.
 * Subclasses use context, prefs and waitUntil to reach the app and to poll for asynchronous
 * results.
 */
package co.altaria.cocoalink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.cloudinary.android.MediaManager;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the app under Robolectric against the backend stand-in, started once per test run. The JDK's
 * TLS serves both sides (Conscrypt off), as the stand-in's server is the JDK's.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    /**
     * Shared by every test in a class; tests read and change its state.
     */
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    /** A device has an ANDROID_ID; Robolectric's has none until it is given. */
    @Before
    public void giveTheDeviceAnId() {
        // Tests read the id back through Settings rather than repeating this literal.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * The app initialises Cloudinary, Glide and Picasso once per process; each test gets a new
     * application, and a load a test left unfinished is not joined by the next test's.
     */
    @After
    public void forgetProcessSingletons() throws Exception {
        // Reflection nulls each library's private static singleton, so the next test's application
        // initialises its own. getDeclaredField throws NoSuchFieldException if a field of that
        // name is absent, which fails every test here.
        for (Field instance : new Field[]{MediaManager.class.getDeclaredField("_instance"), Glide.class.getDeclaredField("glide"),
                Picasso.class.getDeclaredField("singleton")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The retriever also keeps the application's request manager; clearing it stops the next
        // test from reusing one tied to the old application.
        Field glideOfTheApplication = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        glideOfTheApplication.setAccessible(true);
        glideOfTheApplication.set(RequestManagerRetriever.get(), null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Lets the main looper run (its clock moving on) until the condition holds, for up to 15 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. A condition that never holds fails
        // after about 15 s however far the looper clock moved.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Each pass moves the looper clock 50 ms and then sleeps 10 ms of real time, so work
            // on other threads, such as requests to the backend, can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
    }
}
