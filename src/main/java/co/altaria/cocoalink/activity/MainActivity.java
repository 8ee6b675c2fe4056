package co.altaria.cocoalink.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The hub that signed-in users reach. Its drawer and fragments come with the home feed.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
