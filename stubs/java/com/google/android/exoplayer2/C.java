// Stand-in for ExoPlayer 2 (served versions lack ExoPlayerFactory and need AndroidX; a media renderer): only the members this app calls.
package com.google.android.exoplayer2;

public final class C {
    /** "No time given"; seekTo(TIME_UNSET) goes to the default position. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
