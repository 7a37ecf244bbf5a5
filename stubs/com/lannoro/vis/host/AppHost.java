package com.lannoro.vis.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoro.vis.eagvisentertainment.music.MusicActivity;
import com.lannoro.vis.eagvisentertainment.music.MusicPlayerService;
import com.lannoro.vis.services.ServiceData;
import com.lannoro.vis.services.communicationservice.CommunicationService;
import com.lannoro.vis.update.UpdateServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric does not do itself, used by Start and by the tests: a new process (the app's
 * process-wide statics cleared), the update address and the communication bind pointed at the stand-ins under
 * stubs/, startService intents (and only those) delivered through HostContext to the app's own services (one
 * instance each, onCreate once, then onStartCommand), bindService for MusicPlayerService answered with its own
 * binder, unbindService without onServiceDisconnected, and a plain stand-in for the media decoder (with
 * HostPlayer): a file plays for as long as its size takes at 128 kbit/s. Run the test class with
 * {@code @LazyApplication(ON)} so that start() runs before EagvisApplication.onCreate.
 */
public final class AppHost {

    public static UpdateServer updates;
    public static CommunicationService phones;
    public static Application app;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<String> created = new ArrayList<>();
    private static int startId = 0;

    private AppHost() {
    }

    /** Starts the app's process, with an update server that holds no versions. */
    public static Application start() throws Exception {
        return start(new UpdateServer());
    }

    /** Starts the app's process, with the update address pointed at server. */
    public static Application start(UpdateServer server) throws Exception {
        newProcess();
        if (updates != null) {
            updates.stop();
        }
        updates = server;
        System.setProperty("eagvis.updateUrl", updates.url());
        app = RuntimeEnvironment.getApplication();

        PackageInfo other = new PackageInfo();
        other.packageName = CommunicationService.PACKAGE;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), other.packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(other);
        phones = new CommunicationService(app);
        ComponentName link = new ComponentName(CommunicationService.PACKAGE, CommunicationService.PACKAGE + ".CommunicationService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(link), link, phones);

        services.clear();
        created.clear();
        services.put(ServiceData.class.getName(), Robolectric.buildService(ServiceData.class));
        ServiceController<MusicPlayerService> player = Robolectric.buildService(MusicPlayerService.class);
        services.put(MusicPlayerService.class.getName(), player);
        Intent playerIntent = new Intent(app, MusicPlayerService.class);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerIntent, playerIntent.getComponent(), player.get().onBind(playerIntent));

        Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        // Unlike Android, which reads a file's duration from its audio data, every file here lasts
        // its byte length divided by 16 in milliseconds, with no preparation delay. For example, a
        // 3,200,000-byte file lasts 200,000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            try {
                return new ShadowMediaPlayer.MediaInfo((int) (new File((String) source.get(dataSource)).length() / 16), 0);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return app;
    }

    /** Launches MusicActivity with the launcher's intent, or with the given one. */
    public static ActivityController<MusicActivity> launch(Intent intent) {
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main looper until it and the app's own threads are done. */
    public static void idle() {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!appThreadsBusy()) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app's threads are still busy after 10 s");
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Lets the app's clock run for ms milliseconds, in steps of 100 ms. */
    public static void advance(long ms) {
        // Unlike the looper's idleFor alone, each 100 ms step also waits through idle for the
        // app's own threads, so advance(5000) takes 50 steps.
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /** The texts of the visible TextViews under view, top to bottom. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Delivers one startService intent to the app's own service (HostContext posts this on each startService). */
    static void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            return; // another app's service: its stand-in answers binds only
        }
        // the service's own calls, without the controller's idling of the main looper between them
        if (!created.contains(name)) {
            created.add(name);
            ReflectionHelpers.callInstanceMethod(service, "attach");
            service.get().onCreate();
        }
        // One counter serves every service, so a service's start ids rise but may skip numbers,
        // whereas Android counts them per service.
        service.get().onStartCommand(intent, 0, ++startId);
    }

    /**
     * Whether a thread other than this one runs the app's code (MusicPlayerService's polling thread aside), or is one
     * of this thread's group (where the app's threads are) that has started and not yet reached code of its own.
     */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            boolean begun = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.lannoro.vis.")
                        && !frame.getClassName().startsWith(MusicPlayerService.class.getName())) {
                    return true;
                }
                begun |= !frame.getClassName().equals(Thread.class.getName());
            }
            if (!begun && thread.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup()) {
                return true;
            }
        }
        return false;
    }

    /** Clears what a new process would not hold: the app's process-wide statics. */
    private static void newProcess() throws Exception {
        // Android's own last handler, which the app's CrashHandler hands on to: it logs the crash
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.err.println("FATAL EXCEPTION: " + thread.getName() + ": " + e));
        set(MusicActivity.class, "playingIndex", -1);
        set(MusicActivity.class, "isPlaying", false);
        set(MusicActivity.class, "serverMusicList", new ArrayList<>());
        set(MusicActivity.class, "currentMusicList", new ArrayList<>());
        set(MusicActivity.class, "currentIp", null);
        set(MusicActivity.class, "selectedIp", MusicActivity.localIp);
        set(MusicActivity.class, "serviceHandler", null);
        set(MusicActivity.class, "isRemotePlayback", false);
        set(MusicActivity.class, "isRemoteSelected", false);
        set(MusicActivity.class, "duration", 0);
        set(MusicActivity.class, "position", 0);
        set(MusicActivity.class, "fragments", new ArrayList<>());
        set(MusicPlayerService.class, "mediaPlayer", null);
        set(MusicPlayerService.class, "playerHandler", null);
        set(MusicPlayerService.class, "playIndex", 0);
        set(com.lannoro.vis.eagvisentertainment.music.MusicPlayerFragment.class, "seekBar", null);
        set(com.lannoro.vis.eagvisentertainment.prefs.PrefsUtil.class, "prefs", null);
        set(com.lannoro.vis.eagvisentertainment.tools.LoadingDialog.class, "current", null);
        set(com.lannoro.vis.global.crash.CrashHandler.class, "instance", null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
