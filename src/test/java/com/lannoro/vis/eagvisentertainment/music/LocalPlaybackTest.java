/*
 * Robolectric tests of playing songs from the head unit's own storage through the music screen:
 * tapping rows, the play, next, previous, loop and seek controls, and what happens at a track's
 * end. Each test starts the app with two local files, hello of 200 s and intro of 100 s, and
 * launches the screen. Helpers tap rows, click views and read texts, icon resources and the state
 * of MusicPlayerService's static MediaPlayer, running AppHost.idle after each action so queued
 * work completes.
 */
package com.lannoro.vis.eagvisentertainment.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannoro.vis.Songs;
import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.host.AppHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocalPlaybackTest {

    private MusicActivity activity;
    private File hello;
    private File intro;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        hello = Songs.put("Adele-Hello.mp3", 3_200_000); // 200 s
        intro = Songs.put("Intro.mp3", 1_600_000); // 100 s
        activity = AppHost.launch(null).get();
    }

    private void tap(File song) {
        // Finds the row by the song's absolute path, since the test does not fix the order of
        // currentMusicList; the row position is taken to match the list index.
        for (int i = 0; i < MusicActivity.currentMusicList.size(); i++) {
            if (MusicActivity.currentMusicList.get(i).getPath().equals(song.getAbsolutePath())) {
                shadowOf((ListView) activity.findViewById(R.id.list_Recently)).performItemClick(i);
                AppHost.idle();
                return;
            }
        }
        // A song missing from the list fails the test here instead of clicking a wrong row.
        throw new AssertionError(song + " not listed");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Gives the drawable resource a view's background was loaded from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String playing() {
        // Reports which of the two listed songs the player holds; any source other than the first
        // song's is reported as the second song's path.
        return shadowOf(MusicPlayerService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(
                MusicActivity.serverMusicList.get(0).getPath())) ? MusicActivity.serverMusicList.get(0).getPath()
                : MusicActivity.serverMusicList.get(1).getPath();
    }

    private static ShadowMediaPlayer.State state() {
        return shadowOf(MusicPlayerService.mediaPlayer).getState();
    }

    @Test
    public void tappingASongPlaysItAndShowsThePlayer() {
        tap(hello);
        AppHost.advance(1000);

        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        assertEquals(DataSource.toDataSource(hello.getAbsolutePath()), shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
        Notification notification = shadowOf(activity.getPlayerService()).getLastForegroundNotification();
        // The player service runs in the foreground with a notification naming the song file.
        assertEquals("星河音乐", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Adele-Hello.mp3", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(activity.findViewById(R.id.image_play).isShown());
        assertEquals("Adele-Hello", text(R.id.musicName));
        assertEquals("Adele", text(R.id.musicPerson));
        // 3_200_000 bytes at 16000 bytes a second is 200 s, shown as 03:20.
        assertEquals("03:20", text(R.id.date_total));
        assertEquals("00:02", text(R.id.date_play));
    }

    @Test
    public void aNameWithoutADashHasAnUnknownSinger() {
        tap(intro);
        AppHost.advance(1000);
        assertEquals("Intro", text(R.id.musicName));
        // With no dash in intro's name, the singer falls back to the fixed unknown-singer text.
        assertEquals("未知歌手", text(R.id.musicPerson));
    }

    @Test
    public void withNothingPlayingNextAndPreviousOnlyToast() {
        click(R.id.lin_music);
        // No song has been tapped, so next and previous have nothing to play and only show a
        // toast.
        click(R.id.next);
        assertEquals("没有音乐可以播放", AppHost.texts(ShadowToast.getLatestToast().getView()).get(0));
        ShadowToast.reset();
        click(R.id.before);
        assertEquals("没有音乐可以播放", AppHost.texts(ShadowToast.getLatestToast().getView()).get(0));
        assertEquals(-1, MusicActivity.playingIndex);
        // loop mode has no track to restart
        click(R.id.image_switch);
        // Two seconds in loop mode with nothing chosen: no index is set and no MediaPlayer is
        // created.
        AppHost.advance(2000);
        assertEquals(-1, MusicActivity.playingIndex);
        assertNull(MusicPlayerService.mediaPlayer);
    }

    @Test
    public void playerControls() {
        tap(hello);
        click(R.id.image_play);
        // One button toggles between pause and play, and its icon switches between the two
        // drawables.
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        assertEquals(R.drawable.play_2, icon(R.id.image_play));
        click(R.id.image_play);
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        assertEquals(R.drawable.play_3, icon(R.id.image_play));

        // next and previous wrap at both ends of the two-song list
        int last = MusicActivity.serverMusicList.size() - 1;
        // Set directly to the last row so next must wrap to 0 and previous must wrap back to the
        // last.
        MusicActivity.playingIndex = last;
        click(R.id.next);
        assertEquals(0, MusicActivity.playingIndex);
        assertEquals(MusicActivity.serverMusicList.get(0).getPath(), playing());
        click(R.id.before);
        assertEquals(last, MusicActivity.playingIndex);
        assertEquals(MusicActivity.serverMusicList.get(last).getPath(), playing());

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        AppHost.advance(1000);
        // Calls the listener in the order a user drag produces: start, a new progress of 60_000
        // ms, stop.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60_000);
        listener.onStopTrackingTouch(seekBar);
        AppHost.idle();
        assertEquals(60_000, MusicPlayerService.mediaPlayer.getCurrentPosition());

        // The mode button toggles loop mode, and its icon between two drawables.
        click(R.id.image_switch);
        assertEquals(R.drawable.assistor_1, icon(R.id.image_switch));
        click(R.id.image_switch);
        assertEquals(R.drawable.assistor, icon(R.id.image_switch));

        // Returns from the player to the song list, hiding the player.
        click(R.id.image_toFragment);
        assertTrue(activity.findViewById(R.id.list_Recently).isShown());
        assertFalse(activity.findViewById(R.id.image_play).isShown());
    }

    @Test
    public void theEndOfATrackPlaysTheNextOrInLoopModeTheSame() {
        tap(intro);
        // Exactly intro's 100 s: at its end the next song, hello, plays in normal mode.
        AppHost.advance(100_000);
        assertEquals(hello.getAbsolutePath(), playing());

        // Loop mode is switched on before intro is tapped again.
        click(R.id.image_switch);
        tap(intro);
        // 99.5 s later the player still holds intro but under 5 s in, so the track ended and
        // started over rather than moving on.
        AppHost.advance(99_500);
        assertEquals(intro.getAbsolutePath(), playing());
        assertTrue(MusicPlayerService.mediaPlayer.getCurrentPosition() < 5_000);
        assertEquals(ShadowMediaPlayer.State.STARTED, state());

        // paused in its last second, a track stays paused
        AppHost.advance(50_000);
        click(R.id.image_play);
        activity.seekTo(99_500);
        AppHost.advance(3000);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        assertEquals(99_500, MusicPlayerService.mediaPlayer.getCurrentPosition());
    }
}
