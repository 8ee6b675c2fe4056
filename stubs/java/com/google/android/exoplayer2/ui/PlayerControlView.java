// Stand-in for ExoPlayer 2 (served versions lack ExoPlayerFactory and need AndroidX; a media renderer): only the members this app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The controls overlay. As with the real library, an app supplies its own controls by defining a
 * layout named exo_player_control_view (or exo_playback_control_view); it is inflated here if the
 * app has one. Its buttons are the app's to wire.
 */
public class PlayerControlView extends FrameLayout {

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (String name : new String[]{"exo_player_control_view", "exo_playback_control_view"}) {
            int layout = getResources().getIdentifier(name, "layout", context.getPackageName());
            if (layout != 0) {
                inflate(context, layout, this);
                break;
            }
        }
    }
}
