/*
 * Under Robolectric, GraphRequest's connection factory is replaced so that it opens the URL
 * plainly. The only header it sets is Accept-Language, taken from the default locale, and no
 * chunked streaming mode is ever set on the connection the SDK then uses.
 */
package co.altaria.cocoalink;

import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part (robolectric.properties): the Facebook SDK asks every Graph connection for chunked
 * streaming, which Android's HttpURLConnection ignores for a GET but the JVM's turns into a failed
 * upload. The connection is opened as on Android, without that mode.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Locale.toString gives the underscore form, so en_US is sent as it stands.
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
