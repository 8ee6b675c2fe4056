// Stand-in for ExoPlayer 2 (served versions lack ExoPlayerFactory and need AndroidX; a media renderer): only the members this app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

/** What the player was asked to play. */
public interface MediaSource {
    Uri getUri();
}
