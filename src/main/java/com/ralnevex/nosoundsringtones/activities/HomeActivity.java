package com.ralnevex.nosoundsringtones.activities;

import android.media.MediaPlayer;

import common.BaseActivity;

/**
 * The home screen is not part of this code; only the player it shares with the other screens is.
 */
public class HomeActivity extends BaseActivity {
    public static MediaPlayer mediaPlayer;
}
