/*
 * Robolectric tests of the preview screen. The launch helper opens the screen from an intent
 * carrying a list position and a favourite flag. The other helpers read texts, the play/pause icon
 * and a playing home player stored in HomeActivity's static field. The tests cover picking the
 * list by mode and favourites, the title, timer and seek bar, play/pause, the end of a track,
 * wrap-around, seeking, closing by back, up or destroy, and MIME lookup.
 */
package com.ralnevex.nosoundsringtones.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnevex.nosoundsringtones.MyApplications;
import com.ralnevex.nosoundsringtones.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import model.AudioItem;

@RunWith(RobolectricTestRunner.class)
public class RingtonePreviewActivityTest {
    // Every tone plays for 83.5 s here: the media player is the host's.
    public static ActivityController<RingtonePreviewActivity> launch(int position, boolean isFromFavorite) {
        // MediaInfo takes milliseconds and a preparation delay. With a delay of 0, prepare
        // finishes at once. 83500 ms is 83 whole seconds, which is 1×60+23, so the screen shows
        // 01:23.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(83500, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingtonePreviewActivity.class)
                .putExtra("position", position)
                .putExtra("isFromFavorite", isFromFavorite);
        // setup() takes the activity through create, start, resume and visible, so playback and
        // onResume have already run when it returns.
        return Robolectric.buildActivity(RingtonePreviewActivity.class, intent).setup();
    }

    public static RingtonePreviewActivity start(int position, boolean isFromFavorite) {
        return launch(position, isFromFavorite).get();
    }

    static String text(RingtonePreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int icon(RingtonePreviewActivity activity) {
        // Identifies the drawable by the resource id it was created from. This is how the play
        // icon is told apart from the pause icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.playPauseButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a player that is already playing and puts it in the static field the screen reads as
     * the home player.
     */
    static MediaPlayer playingHomePlayer() throws Exception {
        HomeActivity.mediaPlayer = new MediaPlayer();
        HomeActivity.mediaPlayer.setDataSource("home.ogg");
        HomeActivity.mediaPlayer.prepare();
        HomeActivity.mediaPlayer.start();
        return HomeActivity.mediaPlayer;
    }

    @After
    public void clearHomePlayer() {
        // Static field, cleared so that a later test starts without a home player.
        HomeActivity.mediaPlayer = null;
    }

    @Test
    public void opensTheItemAndPlaysIt() {
        RingtonePreviewActivity activity = start(0, false);
        // Position 0 of the default list is the asset beep, and the title is shown without its
        // extension.
        assertEquals("beep", text(activity, R.id.titleText));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity));
        // Note the trailing space in the expected duration text.
        assertEquals("01:23 ", text(activity, R.id.durationText));
        assertEquals(View.GONE, activity.findViewById(R.id.searchView).getVisibility());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // After 2 s of idling, the elapsed text reads 00:02 and the seek bar progress is 2, so the
        // bar counts whole seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text(activity, R.id.elapsedText));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void picksTheListByModeAndFavorite() {
        MyApplications app = MyApplications.getInstance();
        app.isAltMode = true;
        assertEquals("pulse", text(start(1, false), R.id.titleText));
        // The title comes from the file name and not from the asset path, since night.ogg shows as
        // night even though the path ends in hum.ogg.
        app.favoritesAlt.add(new AudioItem("night.ogg", "alt/hum.ogg"));
        assertEquals("night", text(start(0, true), R.id.titleText));
        app.isAltMode = false;
        app.favoritesDefault.add(new AudioItem("morning.bell.ogg", "default/bell.ogg"));
        // Only the last extension is dropped: morning.bell.ogg becomes morning.bell.
        assertEquals("morning.bell", text(start(0, true), R.id.titleText));
    }

    @Test
    public void playPauseToggles() {
        RingtonePreviewActivity activity = start(0, false);
        View button = activity.findViewById(R.id.playPauseButton);
        button.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity));
        button.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity));
    }

    @Test
    public void aFinishedTrackEndsAndPlaysAgainFromTheStart() {
        RingtonePreviewActivity activity = start(0, false);
        // Idling exactly the 83500 ms duration reaches the end of the track. The screen then shows
        // the play icon, progress 0 and 00:00, and the next press plays again from position 0.
        ShadowLooper.idleMainLooper(83500, TimeUnit.MILLISECONDS);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals("00:00", text(activity, R.id.elapsedText));
        activity.findViewById(R.id.playPauseButton).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(0, activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        RingtonePreviewActivity activity = start(0, false);
        MediaPlayer paused = activity.mediaPlayer;
        Runnable firstTimer = activity.progressRunnable;
        // Pausing first shows that changing track starts playback whatever the earlier state was.
        activity.findViewById(R.id.playPauseButton).performClick();
        // Previous from position 0 wraps to the last item, chime. The old player ends up released
        // (END) and its progress timer is removed from the handler. The two next presses then wrap
        // chime to beep and move beep on to bell.
        activity.findViewById(R.id.previousButton).performClick();
        assertEquals("chime", text(activity, R.id.titleText));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertFalse(activity.handler.hasCallbacks(firstTimer));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("01:23 ", text(activity, R.id.durationText));
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("beep", text(activity, R.id.titleText));
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("bell", text(activity, R.id.titleText));
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        RingtonePreviewActivity activity = start(0, false);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser set to true. Progress 30 is in seconds, so
        // the player seeks to 30 × 1000 = 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void backStopsThePlayerAndCloses() {
        RingtonePreviewActivity activity = start(0, false);
        // Back stops playback and finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upAlsoStopsTheHomePlayer() throws Exception {
        RingtonePreviewActivity activity = start(0, false);
        MediaPlayer home = playingHomePlayer();
        // Clicking android.R.id.home is the action bar's up button. It stops the home player as
        // well as this screen's own player.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(home.isPlaying());
        assertFalse(activity.mediaPlayer.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingStopsTheHomePlayerWhenThereIsOne() throws Exception {
        // Destroying the screen releases its player and takes its timer off the handler. A second
        // launch then shows that destroy also stops a home player when one is present.
        RingtonePreviewActivity closed = launch(0, false).destroy().get();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(closed.mediaPlayer).getState());
        assertFalse(closed.handler.hasCallbacks(closed.progressRunnable));
        MediaPlayer home = playingHomePlayer();
        launch(0, false).destroy();
        assertFalse(home.isPlaying());
    }

    @Test
    public void mimeTypeComesFromTheExtension() {
        // The type is looked up from the file extension, and an unknown extension gives null.
        assertEquals("audio/mpeg", RingtonePreviewActivity.getMimeType("/cache/tone.mp3"));
        assertNull(RingtonePreviewActivity.getMimeType("/cache/tone.unknownext"));
    }
}
