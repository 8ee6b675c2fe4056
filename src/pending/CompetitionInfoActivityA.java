// Placeholder until the competition issue brings activity/CompetitionInfoActivityA.java into the build.
package co.altaria.cocoalink.activity;

public class CompetitionInfoActivityA extends android.support.v7.app.AppCompatActivity {
}
