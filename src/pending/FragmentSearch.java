// Placeholder until the search issue brings fragment/FragmentSearch.java into the build.
package co.altaria.cocoalink.fragment;

public class FragmentSearch extends android.support.v4.app.DialogFragment {
}
