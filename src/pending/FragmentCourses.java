// Placeholder until the courses issue brings fragment/FragmentCourses.java into the build.
package co.altaria.cocoalink.fragment;

public class FragmentCourses extends android.support.v4.app.Fragment {
}
