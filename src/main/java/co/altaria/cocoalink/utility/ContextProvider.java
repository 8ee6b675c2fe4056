package co.altaria.cocoalink.utility;

import android.app.Application;
import android.content.Context;

/**
 * An implementation of an Application class,
 * there can be only one application/process class per app.
 * As the class provides an application context,
 * this class is responsible for providing the application context.
 */

public class ContextProvider extends Application {
    /**
     * Returns the Application itself, so the context lasts as long as the process.
     */
    public Context provideContext() {
        return this;
    }
}
