/*
 * Tests pull-to-refresh on MusicActivity's song list in a freshly started app. setUp puts
 * Beyond-Sea.mp3 only after launch, so that title can be listed only through a rescan. Each test
 * drags the list with touch events and runs the clock with AppHost.advance so that a five-second
 * refresh can end. It then reads the visible list titles and the toasts Robolectric has recorded.
 */
package com.lannoro.vis.eagvisentertainment.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lannoro.vis.Songs;
import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PullRefreshTest {

    private ActivityController<MusicActivity> screen;
    private MusicActivity activity;

    /** Drags the song list's pull-to-refresh view down by distance pixels and lets go. */
    static void pull(MusicActivity activity, int distance) {
        View view = activity.findViewById(R.id.refresh_root);
        long time = SystemClock.uptimeMillis();
        // These are the y positions of one drag: 10, 30, 160, 310 for distance 300, or 10, 30, 30,
        // 50 for 40. The finger always ends distance pixels below where it went down.
        int[] path = {10, 30, 10 + distance / 2, 10 + distance};
        for (int i = 0; i < path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share the down time, so they form one gesture: a down, then moves 20 ms
            // apart at a fixed x of 50.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 50, path[i], 0));
        }
        // The release comes at 100 ms, where the last move left the finger. idle then runs
        // whatever the release posted on the main looper.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50, path[3], 0));
        AppHost.idle();
    }

    private boolean listed(String title) {
        return AppHost.texts(activity.findViewById(R.id.list_Recently)).contains(title);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Songs.put("Adele-Hello.mp3", 3_200_000);
        screen = AppHost.launch(null);
        activity = screen.get();
        Songs.put("Beyond-Sea.mp3", 1_600_000);
    }

    @Test
    public void aLongPullRescansAndReloadsAfterFiveSeconds() {
        pull(activity, 300);
        AppHost.advance(5000);
        assertTrue(listed("Beyond-Sea.mp3"));
        assertTrue(listed("Adele-Hello.mp3"));
        assertEquals("刷新完成", AppHost.texts(ShadowToast.getLatestToast().getView()).get(0));
    }

    @Test
    public void leavingTheScreenWithinFiveSecondsEndsTheRefreshUnseen() {
        pull(activity, 300);
        screen.pause().stop().destroy();
        AppHost.advance(5000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aShortPullSpringsBack() {
        pull(activity, 40);
        AppHost.advance(5000);
        assertFalse(listed("Beyond-Sea.mp3"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void onlyAFinishedRefreshLetsAPullRefreshAgain() {
        pull(activity, 300);
        // The second pull comes while the first refresh still runs, so it must start nothing and
        // only one toast appears. A pull made after that refresh has ended gives the second toast.
        pull(activity, 300);
        AppHost.advance(5000);
        assertEquals(1, ShadowToast.shownToastCount());
        pull(activity, 300);
        AppHost.advance(5000);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
