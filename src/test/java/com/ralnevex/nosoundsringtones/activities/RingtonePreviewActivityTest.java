package com.ralnevex.nosoundsringtones.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnevex.nosoundsringtones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RingtonePreviewActivityTest {
    @Before
    public void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(83500, 0));
    }

    static RingtonePreviewActivity start(int position, boolean isFromFavorite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingtonePreviewActivity.class)
                .putExtra("position", position)
                .putExtra("isFromFavorite", isFromFavorite);
        return Robolectric.buildActivity(RingtonePreviewActivity.class, intent).setup().get();
    }

    static String text(RingtonePreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheItemAndPlaysIt() {
        RingtonePreviewActivity activity = start(0, false);
        assertEquals("beep", text(activity, R.id.titleText));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("01:23 ", text(activity, R.id.durationText));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text(activity, R.id.elapsedText));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }
}
