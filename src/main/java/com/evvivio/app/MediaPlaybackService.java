/*
 * Runs a foreground service that mirrors a web player's state into a system MediaSession and a
 * media-style notification, without playing any audio itself. Callers send ACTION_UPDATE intents
 * carrying title, artist and a playing flag. onStartCommand stores these in the shared fields and
 * promotes the service to foreground, then updateSession pushes metadata and playback state and
 * reposts the notification. Transport buttons from either the session callback or the notification
 * become ACTION_CMD broadcasts limited to this package, and a partial wake lock is held only while
 * playing.
 */
package com.evvivio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * 前台媒体播放服务：常驻通知栏/锁屏，把网页播放器的状态映射到系统媒体会话（MediaSession），
 * 系统控制栏只负责展示与播放控制。
 *
 * 该服务本身不解码音频；播放状态通过 ACTION_UPDATE 传入，按钮命令通过 ACTION_CMD 广播回传给本应用。
 */
public class MediaPlaybackService extends Service {
    private static final String TAG = "MiaoseMedia";

    public static final String ACTION_UPDATE = "com.evvivio.app.MEDIA_UPDATE";
    public static final String ACTION_STOP = "com.evvivio.app.MEDIA_STOP";
    /**
     * Broadcast action used for every outgoing transport command, whether it comes from the
     * session callback or from a notification button; the command word travels in EXTRA_CMD.
     */
    public static final String ACTION_CMD = "com.evvivio.app.MEDIA_CMD";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_CMD = "cmd"; // play | pause | prev | next

    private static final String CHANNEL_ID = "miaose_playback";
    /**
     * The same id is used by startForeground and by refreshNotification, so each refresh replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 20261024;

    /**
     * Stays null if onCreate's initialization throws; updateSession, buildNotification and
     * onDestroy each check for null before using it.
     */
    private MediaSession session;
    /**
     * Defaults shown before the first update, and reused as fallbacks when an update carries a
     * missing or empty title or artist.
     */
    private String title = "妙识";
    private String artist = "妙识";
    private boolean playing = false;
    // 后台播放时保持 CPU 唤醒，避免省电策略冻结 WebView 计时器而“断歌”。
    private PowerManager.WakeLock wakeLock;

    /**
     * Creates the lock lazily on first use and reuses it afterwards. Because it is not reference
     * counted, repeated updates while playing do not stack acquisitions, and a single release
     * frees it.
     */
    private void acquireWake() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "miaose:playback");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "唤醒锁获取失败", e);
        }
    }

    /**
     * Does nothing when the lock was never created or is not held, so pause updates and onDestroy
     * can call it unconditionally.
     */
    private void releaseWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Log.w(TAG, "唤醒锁释放失败", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            createChannel();
            // The session is created before any update arrives, so buildNotification can attach
            // its token to the MediaStyle.
            session = new MediaSession(this, "MiaosePlayback");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { sendCmd("play"); }
                @Override public void onPause() { sendCmd("pause"); }
                @Override public void onSkipToNext() { sendCmd("next"); }
                @Override public void onSkipToPrevious() { sendCmd("prev"); }
                // A system stop request is forwarded as a pause command rather than ending the
                // service.
                @Override public void onStop() { sendCmd("pause"); }
            });
            session.setActive(true);
        } catch (Exception e) {
            Log.e(TAG, "MediaSession 初始化失败", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent; it stays sticky and
        // keeps its current state untouched.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_UPDATE.equals(action)) {
            // String.valueOf turns a missing extra into the text "null", which the checks below
            // replace with the default. For example, an update without EXTRA_TITLE gives "null",
            // which then becomes "妙识".
            title = String.valueOf(intent.getStringExtra(EXTRA_TITLE));
            artist = String.valueOf(intent.getStringExtra(EXTRA_ARTIST));
            playing = intent.getBooleanExtra(EXTRA_PLAYING, false);
            if (title == null || title.length() == 0 || "null".equals(title)) title = "妙识";
            if (artist == null || artist.length() == 0 || "null".equals(artist)) artist = "妙识";
            try {
                // startForeground runs on every update, not only the first. On Q and above it also
                // declares the media playback foreground service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, buildNotification(),
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIF_ID, buildNotification());
                }
                updateSession();
                // 播放中保持 CPU 唤醒（后台继续播放不被冻结）；暂停时释放以省电。
                if (playing) acquireWake(); else releaseWake();
            } catch (Exception e) {
                Log.e(TAG, "前台服务启动失败", e);
            }
        }
        return START_STICKY;
    }

    /**
     * Called from the session callback. Only play and pause change the local playing flag; prev
     * and next leave it as is and rely on a later ACTION_UPDATE to bring the new title.
     */
    private void sendCmd(String cmd) {
        Intent i = new Intent(ACTION_CMD);
        // 限定只有本包可接收。
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_CMD, cmd);
        try { sendBroadcast(i); } catch (Exception e) { Log.e(TAG, "命令广播失败", e); }
        // 立即把状态推进 MediaSession，保证控制栏即时响应。
        if ("play".equals(cmd) || "pause".equals(cmd)) {
            playing = "play".equals(cmd);
            try { updateSession(); } catch (Exception ignored) {}
        }
    }

    /**
     * Rebuilds metadata and playback state entirely from the title, artist and playing fields. The
     * album slot reuses the artist.
     */
    private void updateSession() {
        if (session == null) return;
        try {
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, artist);
            // 时长未知，显式置 -1；不设置封面。
            mb.putLong(MediaMetadata.METADATA_KEY_DURATION, -1);
            session.setMetadata(mb.build());
            // All six transport actions are always advertised, so system controls show every
            // button whatever the current state.
            PlaybackState.Builder pb = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP);
            // Position is reported as unknown at normal speed 1.0, because the service never
            // receives a playback position.
            pb.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
            session.setPlaybackState(pb.build());
            // 显式重发一次通知，让「播放/暂停」按钮与当前状态一致。
            refreshNotification();
        } catch (Exception e) {
            Log.e(TAG, "MediaSession 更新失败", e);
        }
    }

    // 仅刷新通知内容（不改变前台状态），保证控制按钮与真实播放态同步。
    private void refreshNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {}
    }

    /**
     * Channels exist only from O onward. Low importance and a null sound keep frequent
     * notification reposts silent.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "妙识播放",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("妙识正在播放歌曲");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        } catch (Exception e) {
            Log.e(TAG, "通知渠道创建失败", e);
        }
    }

    private PendingIntent cmdIntent(String cmd) {
        Intent i = new Intent(ACTION_CMD);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_CMD, cmd);
        // requestCode 按 cmd 区分：Extras 不参与 PendingIntent 相等性判断，
        // 共用同一个 requestCode 会让各按钮复用同一个 PendingIntent、发出同一个命令。
        return PendingIntent.getBroadcast(this, cmd.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent contentIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // If the package has no launch intent, an empty intent with the launcher category is used
        // instead.
        if (launch == null) launch = new Intent();
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // A fixed request code means every rebuild reuses the same content PendingIntent.
        return PendingIntent.getActivity(this, 7, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads title, playing and session, so callers must update those fields before building.
     */
    private Notification buildNotification() {
        Notification.Builder n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        n.setContentTitle(title)
                .setContentText(playing ? "正在播放" : "已暂停")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent())
                .setOngoing(playing)
                .setOnlyAlertOnce(true);

        // 顺序：上一首 / 播放-暂停 / 下一首，对应 MediaStyle 的 compact 索引 0,1,2。
        // 播放/暂停按钮的图标与动作随当前状态切换。
        n.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "上一首", cmdIntent("prev")).build());
        // The middle button always sends the opposite of the current state; for example, while
        // playing it shows the pause icon and sends "pause".
        int icon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String pLabel = playing ? "暂停" : "播放";
        n.addAction(new Notification.Action.Builder(icon, pLabel,
                cmdIntent(playing ? "pause" : "play")).build());
        n.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_next, "下一首", cmdIntent("next")).build());

        try {
            Notification.MediaStyle style = new Notification.MediaStyle();
            // Without a session the style is still applied, but the notification is not linked to
            // a media session.
            if (session != null) style.setMediaSession(session.getSessionToken());
            style.setShowActionsInCompactView(0, 1, 2);
            n.setStyle(style);
        } catch (Exception e) {
            // MediaStyle 不可用时退回普通通知（按钮仍可用）。
            Log.w(TAG, "MediaStyle 不可用，退回普通通知", e);
        }
        return n.build();
    }

    @Override
    public void onDestroy() {
        // The wake lock is released first, and the session is then deactivated, released and
        // nulled, so any late call finds no session.
        releaseWake();
        try {
            if (session != null) { session.setActive(false); session.release(); }
        } catch (Exception ignored) {}
        session = null;
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
