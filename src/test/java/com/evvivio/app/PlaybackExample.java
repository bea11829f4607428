/*
 * Runs MediaPlaybackService once, with title, artist and playing state taken from system
 * properties, and prints what each step yields. The steps are the notification and wake lock, the
 * command sent by each system control and each notification button, the screen a tap opens, and
 * the result of ACTION_STOP. It reuses MediaPlaybackServiceTest's helpers, so their receiver and
 * reflection rules hold here too.
 */
package com.evvivio.app;

import static com.evvivio.app.MediaPlaybackServiceTest.buttons;
import static com.evvivio.app.MediaPlaybackServiceTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The README's start. It plays Android and the app's web page player, which are not part of this
 * code: mvn -q test -Dtest=PlaybackExample -Dtitle="晴天" -Dartist="周杰伦" -Dplaying=true
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    private static boolean wakeLockHeld() {
        // getLatestWakeLock is null when no lock was ever created, for example when the service
        // starts paused, so it is checked before isHeld.
        return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> cmds = new ArrayList<>();
        MediaPlaybackServiceTest.listen(app, cmds);

        // Unset title or artist properties arrive as null and fall back to the app name;
        // Boolean.getBoolean is true only when "playing" equals "true", ignoring case.
        ServiceController<MediaPlaybackService> controller = Robolectric.buildService(MediaPlaybackService.class,
                MediaPlaybackServiceTest.update(System.getProperty("title"), System.getProperty("artist"),
                        Boolean.getBoolean("playing"))).create().startCommand(0, 1);
        MediaPlaybackService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + text(n, Notification.EXTRA_TITLE) + " | "
                + text(n, Notification.EXTRA_TEXT) + " | buttons " + buttons(n)
                + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " | ongoing" : ""));
        System.out.println("wake lock held: " + wakeLockHeld());

        MediaSession session = MediaPlaybackServiceTest.session(service);
        for (String control : new String[] {"onPlay", "onNext", "onPrevious", "onPause", "onStop"}) {
            MediaPlaybackServiceTest.press(session, control);
            // This prints the newest command and throws if a press sent none.
            System.out.println("system " + control + " -> ACTION_CMD " + cmds.get(cmds.size() - 1));
        }
        // n is the notification from the first start, so the middle button's title and command
        // follow the initial playing state, not the presses above.
        for (Notification.Action a : n.actions) {
            a.actionIntent.send();
            ShadowLooper.idleMainLooper();
            System.out.println("button " + a.title + " -> ACTION_CMD " + cmds.get(cmds.size() - 1));
        }

        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        System.out.println("tap -> opens " + started.getComponent().getShortClassName() + " (" + screen.getTitle() + ")");

        // This goes through the controller with startId 2, as a second start of the same service.
        controller.withIntent(new Intent(MediaPlaybackService.ACTION_STOP)).startCommand(0, 2);
        boolean stopped = shadowOf(service).isStoppedBySelf();
        // destroy() runs onDestroy, which must release the wake lock before it is printed.
        controller.destroy();
        System.out.println("ACTION_STOP -> service stopped: " + stopped
                + ", wake lock held: " + wakeLockHeld());
    }
}
