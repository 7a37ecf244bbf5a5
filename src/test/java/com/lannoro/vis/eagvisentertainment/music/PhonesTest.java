/*
 * Robolectric tests of the head unit's music screen working with phones through the
 * CommunicationService held by AppHost: phones coming online and going offline, their song lists
 * arriving in fragments, commands from phones, and requests the app sends back. Each test puts one
 * local song on storage and brings phone ANN online before launching the screen. Helpers feed
 * answers and commands through phones, tap device and song rows, and read what was sent to each
 * phone, both lists' texts and the player's data source, with AppHost.idle after each step.
 */
package com.lannoro.vis.eagvisentertainment.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.lannoro.vis.Songs;
import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.prefs.ConnectionListener;
import com.lannoro.vis.eagvisentertainment.prefs.RemoteClient;
import com.lannoro.vis.host.AppHost;
import com.lannoro.vis.services.ServiceData;
import com.lannoro.vis.services.communicationservice.CommunicationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhonesTest {

    private static final String ANN = "10.0.0.2";
    private static final String BOB = "10.0.0.3";
    /**
     * The request the app sends a phone when it comes online and again when the list is pulled to
     * refresh.
     */
    private static final String GET_ALL = "{\"EAGVIS\":\"GET ALL\"}";

    private CommunicationService phones;
    private ActivityController<MusicActivity> screen;
    private MusicActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Songs.put("Adele-Hello.mp3", 3_200_000);
        phones = AppHost.phones;
        // ANN is online before the screen starts, so the first launch already lists her and sends
        // her GET_ALL.
        phones.online(ANN, "Ann", "AA:BB:CC:DD:EE:01", 5000);
        screen = AppHost.launch(null);
        activity = screen.get();
    }

    private static String song(int id, String title) throws Exception {
        // One entry of a phone's song list in the JSON form the app reads; url is the path on the
        // phone, which later ONE FILE requests send back.
        return new JSONObject().put("id", id).put("album", "A").put("albumId", 1).put("artist", "Sea")
                .put("title", title).put("url", "/storage/phone/" + title).put("size", "1600000")
                .put("time", "100000").put("IP", ANN).toString();
    }

    private static String annsList() throws Exception {
        // A whole list: the sending phone's address under IPadress and its songs under json.
        return "{\"IPadress\":\"" + ANN + "\",\"json\":[" + song(1, "Wave.mp3") + "," + song(2, "Tide.mp3") + "]}";
    }

    /** Ann sends her list of two songs in two fragments. */
    private void annSendsHerList() throws Exception {
        String list = annsList();
        // Split at character 40 so neither piece is valid JSON alone; the @@#@ mark on the second
        // piece ends the list and makes the app join the pieces.
        phones.answer(ANN, list.substring(0, 40));
        phones.answer(ANN, list.substring(40) + "@@#@");
        AppHost.idle();
    }

    private void tapDevice(int row) {
        shadowOf((ListView) activity.findViewById(R.id.list_Name)).performItemClick(row);
        AppHost.idle();
    }

    private void tapSong(int row) {
        shadowOf((ListView) activity.findViewById(R.id.list_Recently)).performItemClick(row);
        AppHost.idle();
    }

    private void command(String json) throws Exception {
        // The @#@ prefix marks the text as a command rather than a piece of a song list.
        phones.command("@#@" + json);
        AppHost.idle();
    }

    private static String paly(String command, String ip, String name, int index) throws Exception {
        // Builds a play command for song name on phone ip; the tests place a copy under that
        // phone's Temp folder with the same name when the command should play.
        return new JSONObject().put("EAGVIS", command).put("IP", ip).put("IPaddress", ip).put("MusicName", name)
                .put("index", index).put("propre", 0).put("url", "/storage/phone/" + name).toString();
    }

    private static String playing() {
        return DataSourcePath.of(shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
    }

    /** The path a data source was made from. */
    private static final class DataSourcePath {
        static String of(DataSource source) {
            // Only the three phone copies these tests create map back to paths; any other source
            // reads as its own string, which fails the path comparisons.
            for (File file : new File[] {Songs.file(ANN, "Wave.mp3"), Songs.file(BOB, "Wave.mp3"), Songs.file(ANN, "Tide.mp3")}) {
                if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) {
                    return file.getAbsolutePath();
                }
            }
            return String.valueOf(source);
        }
    }

    /** STOP pauses, PALYS resumes, FASTFORWARD seeks. */
    private void stopResumeSeek() throws Exception {
        command("{\"EAGVIS\":\"STOP\"}");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MusicPlayerService.mediaPlayer).getState());
        command("{\"EAGVIS\":\"PALYS\"}");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MusicPlayerService.mediaPlayer).getState());
        command("{\"EAGVIS\":\"FASTFORWARD\",\"progress\":30000}");
        assertEquals(30000, MusicPlayerService.mediaPlayer.getCurrentPosition());
    }

    /** The tasks of the app's music screen still queued on the main looper. */
    private static List<String> queuedByTheScreen() {
        List<String> queued = new ArrayList<>();
        Object queue = Looper.getMainLooper().getQueue();
        // Walks the main looper's pending messages through the queue's private mMessages field and
        // each message's next link.
        for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // A posted Runnable is the message's callback; a sent message has only its Handler
            // target.
            Object task = m.getCallback() != null ? m.getCallback() : m.getTarget();
            // Only classes from MusicActivity's package count, so framework messages left in the
            // queue are ignored.
            if (task != null && task.getClass().getName().startsWith(MusicActivity.class.getPackage().getName())) {
                queued.add(task.getClass().getName());
            }
        }
        return queued;
    }

    private List<String> deviceRows() {
        return AppHost.texts(activity.findViewById(R.id.list_Name));
    }

    private List<String> songRows() {
        return AppHost.texts(activity.findViewById(R.id.list_Recently));
    }

    @Test
    public void phonesOnlineBecomeRowsAndTheirListsShowWhenTapped() throws Exception {
        assertEquals(Arrays.asList("车机音乐", "Ann"), deviceRows());
        assertEquals(Arrays.asList(GET_ALL), phones.sent(ANN));

        annSendsHerList();
        tapDevice(1);
        // Each song row gives its title and artist text, so two songs give four texts.
        assertEquals(Arrays.asList("Wave.mp3", "Sea", "Tide.mp3", "Sea"), songRows());
        tapDevice(0);
        assertEquals(Arrays.asList("Adele-Hello.mp3", "Adele"), songRows());
    }

    @Test
    public void aCommandTextIsNotTakenForAListFragment() throws Exception {
        // Starts with the command mark yet ends with the list mark: it is taken as a command, so
        // ANN still has no list.
        phones.answer(ANN, "@#@{\"IPadress\":\"" + ANN + "\",\"json\":[]}@@#@");
        AppHost.idle();
        tapDevice(1);
        assertTrue(songRows().isEmpty());
        // a last fragment shorter than the command mark
        phones.answer(ANN, annsList() + "@@#");
        phones.answer(ANN, "@");
        AppHost.idle();
        tapDevice(1);
        assertEquals(4, songRows().size());
    }

    @Test
    public void tappingAPhoneSongFetchesItOrPlaysTheCopy() throws Exception {
        annSendsHerList();
        tapDevice(1);
        // Row 1 is Tide.mp3, which has no copy on the head unit, so the app asks ANN for the file
        // with its phone path and list index and shows the loading dialog.
        tapSong(1);
        assertTrue(activity.loadingDialog.isShowing());
        JSONObject request = new JSONObject(phones.sent(ANN).get(1));
        assertEquals("ONE FILE", request.getString("EAGVIS"));
        assertEquals("/storage/phone/Tide.mp3", request.getString("url"));
        assertEquals(1, request.getInt("index"));

        // With a copy of Wave.mp3 under ANN's Temp folder, tapping it plays the copy and sends no
        // further request.
        Songs.put(Songs.path(ANN, "Wave.mp3"), 1_600_000);
        tapSong(0);
        assertEquals(Songs.file(ANN, "Wave.mp3").getAbsolutePath(), playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MusicPlayerService.mediaPlayer).getState());
        assertEquals(2, phones.sent(ANN).size());
    }

    @Test
    public void commandsFromPhonesDriveThePlayer() throws Exception {
        annSendsHerList();
        Songs.put(Songs.path(ANN, "Wave.mp3"), 1_600_000);
        command(paly("PALY", ANN, "Wave.mp3", 0));
        assertEquals(Songs.file(ANN, "Wave.mp3").getAbsolutePath(), playing());
        assertTrue(activity.findViewById(R.id.image_play).isShown());

        stopResumeSeek();
        command("{\"EAGVIS\":\"SWITCHMODE\"}");
        assertEquals(R.drawable.assistor_1, shadowOf(activity.findViewById(R.id.image_switch).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aSongFromAnotherPhoneStopsThePlayingOneAndIsFetched() throws Exception {
        Songs.put(Songs.path(ANN, "Wave.mp3"), 1_600_000);
        command(paly("PALY", ANN, "Wave.mp3", 0));
        // ANN's song is playing, so BOB's song makes the app send ANN NOPLAY; BOB has no copy yet,
        // so he is asked for the file with index 3. BOB is never online in this test.
        command(paly("PALYSONG", BOB, "Wave.mp3", 3));
        assertEquals("{\"EAGVIS\":\"NOPLAY\"}", phones.sent(ANN).get(1));
        JSONObject request = new JSONObject(phones.sent(BOB).get(0));
        assertEquals("ONE FILE", request.getString("EAGVIS"));
        assertEquals(3, request.getInt("index"));
        assertTrue(activity.loadingDialog.isShowing());

        Songs.put(Songs.path(BOB, "Wave.mp3"), 1_600_000);
        // Repeated once BOB's copy exists, the same command plays it.
        command(paly("PALYSONG", BOB, "Wave.mp3", 3));
        assertEquals(Songs.file(BOB, "Wave.mp3").getAbsolutePath(), playing());
    }

    @Test
    public void aMusicNameOutsideTheTempFolderIsRefused() throws Exception {
        Songs.put("Eagvis/Secret.mp3", 1_600_000);
        // From ANN's Temp folder, ../../Secret.mp3 resolves to Eagvis/Secret.mp3, which exists;
        // both commands must be refused, creating no player and sending no ONE FILE request.
        command(paly("PALY", ANN, "../../Secret.mp3", 0));
        command(paly("PALYSONG", ANN, "../../Secret.mp3", 0));
        assertEquals(null, MusicPlayerService.mediaPlayer);
        assertEquals(Arrays.asList(GET_ALL), phones.sent(ANN));
    }

    @Test
    public void phonesComingAndGoing() throws Exception {
        phones.online(BOB, "Bob", "AA:BB:CC:DD:EE:02", 5000);
        AppHost.idle();
        assertEquals(3, deviceRows().size());
        assertTrue(deviceRows().contains("Bob"));
        // A phone coming online after launch also gets its own GET_ALL.
        assertTrue(phones.sent(BOB).contains(GET_ALL));

        annSendsHerList();
        Songs.put(Songs.path(ANN, "Wave.mp3"), 1_600_000);
        command(paly("PALY", ANN, "Wave.mp3", 0));
        // ANN goes offline while her song plays, so the screen must drop her row and fall back to
        // the local list with nothing selected.
        phones.offline(ANN);
        AppHost.idle();
        assertEquals(Arrays.asList("车机音乐", "Bob"), deviceRows());
        assertEquals(MusicActivity.localIp, MusicActivity.currentIp);
        assertEquals(-1, MusicActivity.playingIndex);
        assertEquals(1, MusicActivity.currentMusicList.size());
        assertEquals("Adele-Hello.mp3", MusicActivity.currentMusicList.get(0).getTitle());
    }

    @Test
    public void theSelectedPhoneGoingOfflineWithNothingPlayedBringsBackTheLocalList() throws Exception {
        tapDevice(1);
        phones.offline(ANN);
        AppHost.idle();
        assertEquals(Arrays.asList("Adele-Hello.mp3", "Adele"), songRows());
        tapSong(0);
        // The local song plays from storage after ANN's row disappeared while it was selected.
        File hello = new File(Environment.getExternalStorageDirectory(), "Adele-Hello.mp3");
        assertEquals(DataSource.toDataSource(hello.getAbsolutePath()), shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void aPullOnAPhoneRowAsksThePhonesForTheirLists() throws Exception {
        tapDevice(1);
        // A 300 px pull while ANN's row is selected sends her a second GET_ALL.
        PullRefreshTest.pull(activity, 300);
        assertEquals(Arrays.asList(GET_ALL, GET_ALL), phones.sent(ANN));
        annSendsHerList();
        // Five seconds after the new list arrives it shows as four texts.
        AppHost.advance(5000);
        assertEquals(4, songRows().size());
    }

    @Test
    public void serviceCommandsReachThePhone() throws Exception {
        // Each array is an MCA code followed by optional extra name and value pairs; every intent
        // also carries ANN's address, a progress of 42000 and index 1.
        String[][] commands = {{"2"}, {"3"}, {"5", "comm", "PRESTORE", "url", "/storage/phone/Tide.mp3"}, {"6"}, {"7"}, {"8"}};
        for (String[] command : commands) {
            Intent intent = new Intent(activity, ServiceData.class).putExtra("MCA", command[0]).putExtra("IPaddress", ANN)
                    .putExtra("progre", 42000).putExtra("index", 1);
            for (int i = 1; i < command.length; i += 2) {
                intent.putExtra(command[i], command[i + 1]);
            }
            activity.startService(intent);
            AppHost.idle();
        }
        // After the first GET_ALL, the six codes give seven messages to ANN in this order; the
        // slashes in the url are escaped by JSONObject.
        assertEquals(Arrays.asList(GET_ALL, "{\"EAGVIS\":\"STOP\"}", "{\"EAGVIS\":\"PALYS\"}", "{\"EAGVIS\":\"PALYS\"}",
                "{\"EAGVIS\":\"PRESTORE\",\"url\":\"\\/storage\\/phone\\/Tide.mp3\"}",
                "{\"EAGVIS\":\"FASTFORWARD\",\"progress\":42000}", "{\"EAGVIS\":\"SWITCHMODE\"}",
                "{\"EAGVIS\":\"READTPLAY\",\"index\":1}"), phones.sent(ANN));
    }

    @Test
    public void withTheScreenClosedPhoneCommandsDriveThePlayerService() throws Exception {
        annSendsHerList();
        // the third of three local songs plays when the screen closes
        Songs.put("Beyond-Sea.mp3", 1_600_000);
        Songs.put("Clouds.mp3", 1_600_000);
        // The pull brings the two songs added after launch into the local list, so row 2 exists to
        // tap.
        PullRefreshTest.pull(activity, 300);
        AppHost.advance(5000);
        tapSong(2);
        screen.pause().stop().destroy();
        AppHost.idle();
        // Destroying the screen must leave none of its tasks queued on the main looper.
        assertEquals(Collections.emptyList(), queuedByTheScreen());
        Songs.put(Songs.path(ANN, "Tide.mp3"), 1_600_000);
        command(paly("PALY", ANN, "Tide.mp3", 1));
        // With no screen, the player service alone plays ANN's copy and obeys STOP, PALYS and
        // FASTFORWARD.
        assertEquals(Songs.file(ANN, "Tide.mp3").getAbsolutePath(), playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MusicPlayerService.mediaPlayer).getState());
        stopResumeSeek();
    }

    @Test
    public void reopenedWhileThePlayerServicePlaysTheScreenTakesItOver() throws Exception {
        annSendsHerList();
        // No phone row is selected, so row 0 is the local song.
        tapSong(0);
        screen.pause().stop().destroy();
        AppHost.idle();
        Songs.put(Songs.path(ANN, "Wave.mp3"), 1_600_000);
        command(paly("PALY", ANN, "Wave.mp3", 0));
        MediaPlayer player = MusicPlayerService.mediaPlayer;

        activity = AppHost.launch(null).get();
        assertTrue(activity.findViewById(R.id.image_play).isShown());
        ListView rows = activity.findViewById(R.id.list_Name);
        // The reopened screen shows the player and marks ANN's row with dise_1, since the service
        // is playing her song.
        assertEquals(R.drawable.dise_1, shadowOf(rows.getChildAt(1).findViewById(R.id.lin_bg).getBackground()).getCreatedFromResId());
        command("{\"EAGVIS\":\"STOP\"}");
        // STOP after the reopening pauses the service's existing MediaPlayer instead of replacing
        // it.
        assertSame(player, MusicPlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }

    @Test
    public void reopenedOnAPhoneWithoutAListTheScreenShowsAnEmptyList() throws Exception {
        tapDevice(1);
        screen.pause().stop().destroy();
        AppHost.idle();
        activity = AppHost.launch(null).get();
        assertTrue(activity.findViewById(R.id.list_Recently).isShown());
        // ANN was selected before she sent a list, so the reopened screen shows an empty song
        // list.
        assertTrue(songRows().isEmpty());
    }

    @Test
    public void unboundTheClientReadsTheOnlinePhonesThatTheServiceKept() throws Exception {
        // The listener does nothing: the test reads the online clients without waiting for a
        // connection.
        RemoteClient client = new RemoteClient(new ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        });
        JSONObject online = client.loadOnlineClients();
        // Each online phone is a JSON string under its address holding Nick; BOB was never online.
        assertEquals("Ann", new JSONObject(online.getString(ANN)).getString("Nick"));
        assertFalse(online.has(BOB));
    }
}
