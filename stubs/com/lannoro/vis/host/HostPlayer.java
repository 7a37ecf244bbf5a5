package com.lannoro.vis.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's media player: as Android's, a new player with no data source answers getDuration with 0 (Robolectric's
 * throws). Set in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class HostPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected int getDuration() {
        return getDataSource() == null ? 0 : super.getDuration();
    }
}
