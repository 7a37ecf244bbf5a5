/*
 * Robolectric tests of the app's start: the update check against an UpdateServer release, the
 * first listing of songs found on storage and in MediaStore, opening an audio file from a view
 * intent, and storing lists and maps in preferences. Each test begins with AppHost.start,
 * optionally given a server, then drives the app through AppHost idle and advance calls before
 * reading views, notifications, the static player and saved preferences.
 */
package com.lannoro.vis.eagvisentertainment.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoro.vis.Songs;
import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.model.Song;
import com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil;
import com.lannoro.vis.global.crash.CrashHandler;
import com.lannoro.vis.host.AppHost;
import com.lannoro.vis.update.UpdateServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    private static NotificationManager notifications() {
        return AppHost.app.getSystemService(NotificationManager.class);
    }

    @Test
    public void aNewerVersionPostsTheUpdateNotification() throws Exception {
        // The release has version code 2 under the app's package name; theSameVersionPostsNothing
        // shows that code 1 posts nothing, so only the higher code leads to a notification.
        UpdateServer server = new UpdateServer();
        server.release("eagvisentertainment", 2, "1.1", "http://127.0.0.1/eagvis-1.1.apk");
        AppHost.start(server);
        AppHost.idle();

        // The start also installs the app's crash handler as the default handler for uncaught
        // exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Notification notification = shadowOf(notifications()).getNotification(2017);
        assertEquals("更新 Eagvis ...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Eagvis音乐有新版本可下载！", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification sends an intent whose JSON extra gives the download link and
        // the app label to the service named by the action.
        android.content.Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lannoro.vis.services.applicationservice", intent.getAction());
        JSONObject update = new JSONObject(intent.getStringExtra("UPDATE_JSONSTRING"));
        assertEquals("http://127.0.0.1/eagvis-1.1.apk", update.getString("UPDATE_URL"));
        assertEquals("Eagvis音乐", update.getString("APPLABEL_NAME"));
    }

    @Test
    public void theSameVersionPostsNothing() throws Exception {
        UpdateServer server = new UpdateServer();
        server.release("eagvisentertainment", 1, "1.0", "http://127.0.0.1/eagvis-1.0.apk");
        AppHost.start(server);
        AppHost.idle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theScreenListsTheHeadUnitAndTheMp3FilesOnStorage() throws Exception {
        AppHost.start();
        // 3_200_000 and 1_600_000 bytes are 200 s and 100 s at the decoder's 16000 bytes a second.
        // The text file checks that only .mp3 files are listed, and the file under Music checks
        // that subfolders are searched.
        Songs.put("Adele-Hello.mp3", 3_200_000);
        Songs.put("Music/Intro.mp3", 1_600_000);
        Songs.put("notes.txt", 10);
        MusicActivity activity = AppHost.launch(null).get();

        ListView devices = activity.findViewById(R.id.list_Name);
        // Row 0 of the device list is the head unit's own music.
        assertEquals("车机音乐", AppHost.texts(devices.getChildAt(0)).get(0));
        List<String> songs = AppHost.texts(activity.findViewById(R.id.list_Recently));
        // Three texts: both file names and the one singer taken from the part before the dash;
        // Intro.mp3 has no dash and adds no singer text.
        assertEquals(3, songs.size());
        assertTrue(songs.contains("Adele-Hello.mp3") && songs.contains("Adele") && songs.contains("Intro.mp3"));
        Map<String, ArrayList<MusicItem>> saved = PrefsUtil.getMap(activity, "MusicListMap");
        // The found songs are also saved under the head unit's own key in the MusicListMap
        // preference.
        assertEquals(2, saved.get(MusicActivity.localIp).size());
    }

    @Test
    public void openingAnAudioFileOnAFirstStartPlaysIt() throws Exception {
        AppHost.start();
        Songs.put("Adele-Hello.mp3", 3_200_000);
        File file = Songs.put("Download/Beyond-Sea.mp3", 1_600_000);
        // Launched as if the file were opened from another app, before any song was chosen in the
        // list.
        ActivityController<MusicActivity> screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        MusicActivity activity = screen.get();
        AppHost.advance(1000);

        // -1 shows the track does not come from a list row, even though the file is on storage.
        assertEquals(-1, MusicActivity.playingIndex);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MusicPlayerService.mediaPlayer).getState());
        // Name and singer come from the file name split at its dash, without the .mp3 extension.
        assertEquals("Beyond-Sea", ((TextView) activity.findViewById(R.id.musicName)).getText().toString());
        assertEquals("Beyond", ((TextView) activity.findViewById(R.id.musicPerson)).getText().toString());
        // Both files on storage are listed, including the one under Download.
        assertEquals(2, MusicActivity.currentMusicList.size());

        // a later resume plays on, and does not open the file again
        screen.pause().resume();
        // 2000 ms in total since launch, reachable only if the resume kept the position instead of
        // opening the file again from 0.
        AppHost.advance(1000);
        assertTrue(MusicPlayerService.mediaPlayer.getCurrentPosition() >= 2000);
    }

    /** MediaStore's rows, as a media provider gives them. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static so the test can check after the scan that the scanner closed the cursor it was
         * given.
         */
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns a fresh cursor with the same three rows, whatever the uri,
            // projection or selection.
            cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
            // 819201 bytes is one byte over 800 KiB (800 × 1024 = 819200), so this row passes the
            // size rule.
            cursor.addRow(new Object[] {1, "Hello", "25", 7, "Adele", "/sdcard/Hello.mp3", 200000, 819201L});
            // Exactly 819200 bytes is not over 800 KiB, so this row is dropped; its artist is
            // MediaStore's unknown marker.
            cursor.addRow(new Object[] {2, "Jingle", "Ads", 8, "<unknown>", "/sdcard/Jingle.mp3", 9000, 819200L});
            // Large enough, but stored under a Temp folder for a phone address, so it is dropped
            // as a phone song's copy.
            cursor.addRow(new Object[] {3, "Copy", "25", 7, "Adele", "/sdcard/EAGVIS/Temp/10.0.0.2/Copy.mp3", 200000, 4000000L});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mediaScannerKeepsFilesOver800KiBOutsideTheTempFolder() throws Exception {
        AppHost.start();
        // Registers MediaRows under MediaStore's authority, so the scanner's audio query reaches
        // it.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        List<MusicItem> found = new MediaScanner(AppHost.app).scanAudioFiles();
        assertEquals(1, found.size());
        assertEquals("Hello", found.get(0).getTitle());
        assertEquals("Adele", found.get(0).getArtist());
        assertEquals("/sdcard/Hello.mp3", found.get(0).getPath());
        // The size comes back as a string of the byte count.
        assertEquals("819201", found.get(0).getSize());
        assertTrue(MediaRows.cursor.isClosed());
    }

    @Test
    public void prefsKeepListsAndMapsAndAnswerNullForAMissingKey() throws Exception {
        AppHost.start();
        Song phone = new Song();
        phone.setName("Ann");
        phone.setAlbum("10.0.0.2");
        List<Song> rows = new ArrayList<>();
        rows.add(phone);
        // Stored through the app's preference helpers, which keep object lists, and maps of lists,
        // under one key.
        PrefsUtil.putList(AppHost.app, "NameLists", rows);
        MusicItem item = new MusicItem();
        item.setTitle("Hello");
        ArrayList<MusicItem> songs = new ArrayList<>();
        songs.add(item);
        Map<String, ArrayList<MusicItem>> map = new HashMap<>();
        map.put("10.0.0.2", songs);
        PrefsUtil.putMap(AppHost.app, "MusicListMap", map);

        assertEquals("Ann", PrefsUtil.<Song>getList(AppHost.app, "NameLists").get(0).getName());
        Map<String, ArrayList<MusicItem>> back = PrefsUtil.getMap(AppHost.app, "MusicListMap");
        assertEquals("Hello", back.get("10.0.0.2").get(0).getTitle());
        // A key never written reads as null rather than as an empty list or map.
        assertNull(PrefsUtil.getList(AppHost.app, "nothing"));
        assertNull(PrefsUtil.getMap(AppHost.app, "nothing"));
    }
}
