/*
 * An AppCompatActivity subclass that adds no members of its own.
 */
package co.altaria.cocoalink.service;

import android.support.v7.app.AppCompatActivity;

public class ReferrerHelper extends AppCompatActivity {

}
