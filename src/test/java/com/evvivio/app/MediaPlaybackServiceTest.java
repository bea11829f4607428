/*
 * Robolectric tests that drive MediaPlaybackService with ACTION_UPDATE and ACTION_STOP intents,
 * press its media controls the way the system does, and check the notification, session, wake lock
 * and the ACTION_CMD broadcasts it sends back. setUp registers a receiver that collects every
 * broadcast command into cmds. It then creates the service and swaps the session's mBinder for a
 * proxy that records each ISession call into sessionCalls. Calls made during onCreate reach the
 * original binder and are not recorded. The static helpers read private fields by reflection, and
 * PlaybackExample reuses them.
 */
package com.evvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> cmds = new ArrayList<>();
    /**
     * put overwrites, so each method name keeps only the arguments of its latest call; metadata()
     * therefore sees the most recent setMetadata.
     */
    private final Map<String, Object[]> sessionCalls = new HashMap<>();
    private ServiceController<MediaPlaybackService> controller;

    @Before
    public void setUp() throws Exception {
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from inside the app reach this
        // receiver.
        listen(app, cmds);
        // create() runs onCreate only; each test starts the service itself through send or a
        // direct onStartCommand.
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        // The system side of the session: a binder that records what the session sends it.
        field(MediaSession.class, "mBinder").set(session(controller.get()),
                Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
                        (p, m, args) -> { sessionCalls.put(m.getName(), args); return null; }));
    }

    /** Collects the cmd of each ACTION_CMD that the app receives. */
    static void listen(Context context, List<String> into) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // If a broadcast lacks EXTRA_CMD, null is added to the list.
                into.add(i.getStringExtra(MediaPlaybackService.EXTRA_CMD));
            }
        }, new IntentFilter(MediaPlaybackService.ACTION_CMD), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * title and artist may be null, as PlaybackExample passes unset system properties straight
     * through.
     */
    static Intent update(String title, String artist, boolean playing) {
        return new Intent(MediaPlaybackService.ACTION_UPDATE)
                .putExtra(MediaPlaybackService.EXTRA_TITLE, title)
                .putExtra(MediaPlaybackService.EXTRA_ARTIST, artist)
                .putExtra(MediaPlaybackService.EXTRA_PLAYING, playing);
    }

    private Notification send(Intent intent) {
        // Delivers the intent to onStartCommand with flags 0 and startId 1, then returns the last
        // notification passed to startForeground, or null if there was none.
        controller.withIntent(intent).startCommand(0, 1);
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not on its superclasses, and
        // setAccessible allows private fields to be read and written.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static MediaSession session(MediaPlaybackService service) throws Exception {
        return (MediaSession) field(MediaPlaybackService.class, "session").get(service);
    }

    /** Presses a control as the system does, through the session's callback binder (onPlay, onStop…). */
    static void press(MediaSession session, String method) throws Exception {
        Object stub = field(MediaSession.class, "mCbStub").get(session);
        // The callback is looked up on the stub's runtime class by name with a (String, int, int)
        // signature, and every press uses the same fixed caller arguments.
        Method m = stub.getClass().getMethod(method, String.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(stub, "com.android.systemui", 0, 1000);
        // Idling the main looper runs the queued callback and any broadcast it sends, so cmds and
        // the session state are current when press returns.
        ShadowLooper.idleMainLooper();
    }

    static int state(MediaSession session) throws Exception {
        // This throws NullPointerException if the session has no playback state yet.
        return ((PlaybackState) field(MediaSession.class, "mPlaybackState").get(session)).getState();
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing value into the string "null", so an absent key compares
        // unequal rather than throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static List<String> buttons(Notification n) {
        List<String> out = new ArrayList<>();
        // Action titles are collected in notification order, so index 1 is the middle button.
        for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }

    private MediaMetadata metadata() {
        // This fails with NullPointerException if setMetadata has not been sent since the binder
        // was swapped.
        return (MediaMetadata) sessionCalls.get("setMetadata")[0];
    }

    @Test
    public void updateShowsNowPlayingInNotificationAndSession() throws Exception {
        // A playing update should give "正在播放", a middle "暂停" button and an ongoing flag, and the
        // session should hold the same title, artist and STATE_PLAYING.
        Notification n = send(update("晴天", "周杰伦", true));

        assertEquals("miaose_playback", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("miaose_playback"));
        assertEquals("晴天", text(n, Notification.EXTRA_TITLE));
        assertEquals("正在播放", text(n, Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("上一首", "暂停", "下一首"), buttons(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("晴天", metadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("周杰伦", metadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(PlaybackState.STATE_PLAYING, state(session(controller.get())));

        // The second update goes to the same running service and must flip the text, clear the
        // ongoing flag and set STATE_PAUSED.
        n = send(update("晴天", "周杰伦", false));
        assertEquals("已暂停", text(n, Notification.EXTRA_TEXT));
        assertFalse((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(PlaybackState.STATE_PAUSED, state(session(controller.get())));
    }

    @Test
    public void wakeLockIsHeldWhilePlayingAndReleasedOnPauseAndDestroy() {
        send(update("晴天", "周杰伦", true));
        // After two playing updates, a single pause still has to release the lock, so repeated
        // play updates must not stack acquisitions.
        send(update("晴天", "周杰伦", true));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        send(update("晴天", "周杰伦", false));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        send(update("晴天", "周杰伦", true));
        // Destroying the service while it is playing must release the lock as well.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void systemControlsSendTheirCommandsAndStopSendsPause() throws Exception {
        // Starting paused makes onPlay a real change of state.
        send(update("晴天", "周杰伦", false));
        MediaSession session = session(controller.get());
        for (String control : new String[] {"onPlay", "onNext", "onPrevious", "onPause", "onStop"}) {
            press(session, control);
        }
        // onStop produces "pause", not a stop command, and the commands arrive in the same order
        // as the presses.
        assertEquals(Arrays.asList("play", "next", "prev", "pause", "pause"), cmds);
    }

    @Test
    public void systemPlayAndPauseSetTheSessionStateAtOnce() throws Exception {
        send(update("晴天", "周杰伦", false));
        MediaSession session = session(controller.get());
        press(session, "onPlay");
        // The state changes on the press itself, without waiting for the page to send a new
        // ACTION_UPDATE.
        assertEquals(PlaybackState.STATE_PLAYING, state(session));
        press(session, "onPause");
        assertEquals(PlaybackState.STATE_PAUSED, state(session));
    }

    @Test
    public void notificationButtonsSendTheirOwnCommands() throws Exception {
        Notification n = send(update("晴天", "周杰伦", true));
        // A playing notification has its middle button set to pause, so the expected order is
        // prev, pause, next.
        for (Notification.Action a : n.actions) a.actionIntent.send();
        // Broadcasts from the PendingIntents reach the receiver only once the main looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("prev", "pause", "next"), cmds);
    }

    @Test
    public void middleButtonFollowsTheState() throws Exception {
        Notification n = send(update("晴天", "周杰伦", false));
        // When paused, the middle button reads "播放" and sends "play".
        assertEquals("播放", n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("play"), cmds);
    }

    @Test
    public void tappingTheNotificationOpensTheLauncherScreen() throws Exception {
        // The content intent starts an activity, which the application shadow records instead of
        // running.
        send(update("晴天", "周杰伦", true)).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setup() runs the activity through its resume, so the first child of content is the root
        // of activity_main.
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void stopEndsTheServiceForGoodAndReleasesItsWakeLockAndSession() throws Exception {
        send(update("晴天", "周杰伦", true));
        MediaPlaybackService service = controller.get();
        MediaSession session = session(service);

        Intent stop = new Intent(MediaPlaybackService.ACTION_STOP);
        // onStartCommand is called directly so its return value can be checked: START_NOT_STICKY
        // means the system will not restart the service after a stop.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The shadow only records stopSelf, so destroy() is needed to run onDestroy.
        controller.destroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(sessionCalls.containsKey("destroySession"));
        // A press after destroySession must not reach the app as a command.
        press(session, "onPlay");
        assertTrue(cmds.isEmpty());
    }

    @Test
    public void systemRestartKeepsDefaultsAndShowsNothing() throws Exception {
        MediaPlaybackService service = controller.get();
        // A null intent is what the system passes when it restarts a sticky service; no
        // notification is posted and no wake lock is ever created.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void missingEmptyOrNullTitleAndArtistFallBackToTheAppName() throws Exception {
        for (Intent intent : new Intent[] {
                new Intent(MediaPlaybackService.ACTION_UPDATE), update("", "", true), update("null", "null", true)}) {
            assertEquals("妙识", text(send(intent), Notification.EXTRA_TITLE));
            // metadata() returns the latest setMetadata, so each iteration checks its own update's
            // title and artist.
            assertEquals("妙识", metadata().getString(MediaMetadata.METADATA_KEY_TITLE));
            assertEquals("妙识", metadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
        }
    }
}
