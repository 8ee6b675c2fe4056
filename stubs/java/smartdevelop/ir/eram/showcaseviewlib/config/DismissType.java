// Replacement for GuideView (not served): only the members this app calls.
package smartdevelop.ir.eram.showcaseviewlib.config;

/** Where a touch dismisses the guide: outside the message box, anywhere, or on the target view. */
public enum DismissType {
    outside, anywhere, targetView
}
