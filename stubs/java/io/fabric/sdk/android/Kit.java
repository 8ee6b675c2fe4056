// Stand-in for Fabric (not served; crash-reporting service): only the members this app calls.
package io.fabric.sdk.android;

/** Something Fabric.with can be given. */
public abstract class Kit {
}
