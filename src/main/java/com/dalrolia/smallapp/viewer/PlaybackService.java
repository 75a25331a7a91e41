/*
 * Base for media-playing small apps that ties playback to the system through an Android media
 * session, audio focus, a media-style notification, a shared wake lock and delayed auto-minimize.
 * requestAudioFocus starts an asynchronous metadata load and recreates the session, which marks
 * the subclass as activeClass and posts the notification. The loaded metadata later reaches
 * updateMetadata, and updatePlaybackState republishes the playback state. releaseAudioFocus tears
 * the session down and abandons focus. activeClass and wakeLock are static, so the instance whose
 * class last created a session owns the notification and the wake lock. Subclasses supply
 * playback, controls and metadata through the abstract methods.
 */
package com.dalrolia.smallapp.viewer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dalrolia.smallapp.SmallAppBase;
import com.dalrolia.smallapp.viewer.receiver.MediaButtonReceiver;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.task.BillingManager;
import com.dalrolia.util.ColorHelper;
import com.dalrolia.util.ContextAsyncTask;
import com.dalrolia.util.Logger;
import com.dalrolia.util.WakeLockHelper;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallAppWindow;

import java.util.ArrayList;

public abstract class PlaybackService extends SmallAppBase {
    /**
     * Class of the instance that most recently created a media session; compared with getClass()
     * to decide who may cancel the notification or hold the wake lock. Nothing here resets it to
     * null once set.
     */
    private static Class activeClass = null;
    /**
     * Shared by all instances; created lazily in updateWakeLock and dropped when it is disabled.
     */
    private static WakeLockHelper wakeLock = null;
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
    /**
     * Last metadata delivered by updateMetadata; applied to a newly created session and cleared
     * when the session is released.
     */
    private MediaMetadataCompat metadata = null;
    private ContextAsyncTask metadataTask = null;
    private Runnable autoMinimizeTask = new AutoMinimizeTask(this);
    /**
     * Package-private so AudioFocusListener can check whether a session exists before pausing.
     */
    MediaSessionCompat mediaSession = null;
    /**
     * When set, losing focus schedules autoMinimizeTask and adjustWakeLock never asks for the wake
     * lock.
     */
    private boolean autoMinimizeEnabled = false;
    private boolean streamExtraPresent = false;

    /**
     * Removes the media notification.
     */
    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 48 is the same id updateMediaNotification posts under.
        nm.cancel(48);
    }

    /**
     * Builds a notification action that sends the given media key to the media button receiver.
     */
    @SuppressLint("NewApi")
    private static Notification.Action createAction(Context context, int icon, String title, int keyCode) {
        // The key code doubles as the PendingIntent request code. Previous, play, pause and next
        // therefore each get a distinct broadcast instead of sharing one whose extras
        // FLAG_UPDATE_CURRENT would overwrite. Before Marshmallow the int-icon builder is used,
        // otherwise the Icon-based one.
        Notification.Action ret = null;

        Intent intent = new Intent(context, MediaButtonReceiver.class);
        intent.setAction(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        intent.putExtra("DO_BYPASS", 69);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Notification.Action.Builder builder = new Notification.Action.Builder(icon, title, pendingIntent);
            ret = builder.build();
        } else {
            Notification.Action.Builder builder = new Notification.Action.Builder(Icon.createWithResource(context, icon), title, pendingIntent);
            ret = builder.build();
        }

        return ret;
    }

    /**
     * Load metadata
     *
     * @return
     */
    public abstract MediaMetadataCompat loadMetadata();

    public static Class getActiveClass() {
        return activeClass;
    }

    public abstract int getAccentColor();

    /**
     * Returns if media is already playing
     *
     * @return
     */
    public abstract boolean isPlaying();

    public abstract void pausePlayback();

    public abstract void resumePlayback();

    public abstract void refreshControls();

    public abstract void setWakeLockEnabled(boolean willKeep);

    public abstract void showControls();

    public void updateWakeLock(boolean need) {
        // Only an instance of the active class may take or drop the lock. Before any session
        // exists (activeClass null) any instance just releases it, and an instance of another
        // class does nothing; for example, with class A active, B calling with need true has no
        // effect.
        if (activeClass == this.getClass()) {
            if (need) {
                if (wakeLock == null)
                    wakeLock = new WakeLockHelper(getApplicationContext());
                wakeLock.enable();
            } else {
                if (wakeLock != null) {
                    wakeLock.disable();
                    wakeLock = null;
                }
            }
        } else if (activeClass == null) {

            if (wakeLock != null) {
                wakeLock.disable();
                wakeLock = null;
            }
        }
    }

    /**
     * Every call reloads metadata and recreates the media session, which makes this class active.
     * Focus is requested only when requestFocus is true. Playback resumes only if focus is granted
     * immediately.
     */
    public void requestAudioFocus(boolean requestFocus) {
        // The load starts first. Its result goes through updateMetadata, which pushes it only to
        // an active session and otherwise keeps it for the next session.
        startMetadataLoad();
        toggleMediaSession(true);
        if (requestFocus) {
            // The same listener object is kept so releaseAudioFocus can abandon focus with it.
            if (focusListener == null) {
                focusListener = new AudioFocusListener(this);
            }

            if (((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                resumePlayback();
            }
        }
    }

    public void adjustWakeLock() {
        Logger.debug("Wakelock Adjusted");
        // The lock is wanted only while auto-minimize is off, the window is not minimized and the
        // "wsopd" preference (default false) is true; in every other case false goes to
        // setWakeLockEnabled.
        boolean w = false;
        if (!autoMinimizeEnabled && !isMinimized())
            w = AppSettings.getPreferences(getApplicationContext()).getBoolean("wsopd", false);
        setWakeLockEnabled(w);
    }

    public void releaseAudioFocus() {
        // The session is released, and the notification cancelled if this class is active, before
        // focus is abandoned. Clearing the listener makes the next request register a new one.
        toggleMediaSession(false);
        if (focusListener != null) {
            ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            focusListener = null;
        }
    }

    /**
     * Handle Ducking
     */
    public void onDucked() {

    }

    /**
     * Launched with stream extra present
     *
     * @return
     */
    public boolean isStreamExtraPresent() {
        return this.streamExtraPresent;
    }

    /**
     * Computes the height left after subtracting the control areas from the window height.
     *
     * @return
     */
    public int computeFreeHeight() {
        // h is the platform app icon size, used as the height of each control strip. Example: h 48
        // and window height 800 give 800 - 48 - 48 = 704 when unlocked and 800 - 48 = 752 when
        // locked. The result is 0 when there is no window.
        int h = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        int free = 0;
        SmallAppWindow window = getWindow();
        if (window != null) {
            int height = 0;
            // A fitted window is measured by the full display height instead of its attribute
            // height.
            if (window.getWindowState() == SmallAppWindow.WindowState.FITTED) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wMgr.getDefaultDisplay();
                display.getMetrics(metrics);
                height = metrics.heightPixels;
            } else {
                height = window.getAttributes().height;
            }

            // Extract Controls and Accounted area from Height measure
            free = height - (isWindowLocked() ? 0 : h) - h;
        }

        return free;
    }

    public boolean isAutoMinimizeEnabled() {
        return autoMinimizeEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BillingManager.setup(getApplicationContext());
        AppSettings.init(getApplicationContext());
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        // releaseAudioFocus already cancels the notification when a session existed; the check
        // below also covers an active-class instance destroyed with no session.
        releaseAudioFocus();

        /* remove notification */
        if (activeClass == this.getClass()) {
            cancelNotification(this);
        }

    }

    @Override
    @SuppressLint("InlinedApi")
    public void onStart() {
        super.onStart();
        adjustWakeLock();

        // Detect if launched with stream extra
        ArrayList<Uri> streams = null;
        // Extras are read only above SDK API level 1. Otherwise, or with no intent or no
        // EXTRA_STREAM list, streamExtraPresent becomes false.
        if (SdkInfo.VERSION.API_LEVEL > 1) {
            Intent intent = getIntent();
            if (intent != null) {
                streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
        }
        streamExtraPresent = (streams != null);
    }

    @Override
    public void onStop() {
        Logger.debug("Stop!");
        super.onStop();
        // The wake lock is turned off directly, whatever the settings adjustWakeLock consults.
        setWakeLockEnabled(false);

    }

    @Override
    public void onFocusLost() {
        super.onFocusLost();
        // Any pending auto-minimize is removed first so at most one is queued. The delay
        // preference is in seconds, so the default 3 gives 3000 ms.
        removeUiCallbacks(autoMinimizeTask);
        if (autoMinimizeEnabled) {
            int delay = AppSettings.getPreferences(getApplicationContext()).getInt("auto_min_delay", 3) * 1000;
            Logger.debug("Lose Focus and Auto is On, Starting Auto Minimize after " + delay);
            postToUiDelayed(autoMinimizeTask, delay);
        }
        refreshControls();
        adjustWakeLock();
    }

    @Override
    public void onFocusGained() {
        super.onFocusGained();
        Logger.debug("SMAPP: Focused");
        // Regaining focus cancels a pending auto-minimize that onFocusLost scheduled.
        removeUiCallbacks(autoMinimizeTask);
        showControls();
        refreshControls();
        adjustWakeLock();
    }

    @Override
    public void onMinimized() {
        super.onMinimized();
        // The alpha read from "trprt" (default 191) is combined with the subclass accent color to
        // tint the minimized window.
        int c = ColorHelper.applyAlpha(AppSettings.getPreferences(getApplicationContext()).getInt("trprt", 191), this.getAccentColor());
        setMinimizedBackgroundColor(c);
    }

    public void setAutoMinimizeEnabled(boolean autoMinimizeEnabled) {
        this.autoMinimizeEnabled = autoMinimizeEnabled;
    }

    /**
     * Creates or releases the media session
     *
     * @param enabled
     */
    private void toggleMediaSession(boolean enabled) {
        // Enabling always builds a new session and releases any existing one first, so repeated
        // requestAudioFocus calls leave a single session. Disabling does nothing when no session
        // exists.
        Logger.debug("TOGGLERMC: Toggle is " + enabled);
        ComponentName mediaButtonReceiverCN = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        if (enabled) {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }

            Logger.debug("TOGGLERMC: New Session Created");

            // The media-button receiver component is passed to the session, and session callbacks
            // are delivered on the UI handler.
            mediaSession = new MediaSessionCompat(this, this.getClass().getName(), mediaButtonReceiverCN, null);
            // Handles media buttons and transport controls
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSessionCallback(this), getUiHandler());
            // Creating a session is what makes this class the active one for notification and wake
            // lock ownership.
            activeClass = this.getClass();

            if (metadata != null)
                mediaSession.setMetadata(metadata);
            mediaSession.setActive(true);
            // Posted as ongoing whether or not playback runs; later updates pass isPlaying as the
            // ongoing flag.
            updateMediaNotification(true);
        } else {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
                // Metadata is cleared so the next session does not show this one's data before a
                // new load finishes.
                metadata = null;
                if (activeClass == this.getClass()) {
                    cancelNotification(this);
                }
            }
        }
    }

    /**
     * Window attributes change only when the requested state differs from the current locked
     * state. Going immersive from locked clears bit 1 of the flags, and leaving immersive while
     * unlocked sets it; each change is followed by onImmersiveChanged. Whenever immersive is
     * requested, ResumeTask calls showControls 50 ms later, even if nothing changed.
     */
    public void setImmersive(boolean immersive) {
        SmallAppWindow window = getWindow();
        if (window != null) {
            SmallAppWindow.Attributes params = window.getAttributes();
            // Previous state
            boolean locked = isWindowLocked();

            // Toggle
            if (locked && immersive) {
                params.flags &= ~1;
                window.setAttributes(params);
                onImmersiveChanged(true);
            } else if (!locked && !immersive) {
                params.flags |= 1;
                window.setAttributes(params);
                onImmersiveChanged(false);
            }
        }

        // Re-run the focus handling shortly afterwards
        if (immersive) {
            postToUiDelayed(new ResumeTask(this), 50);
        }
    }

    /**
     * Hook called after setImmersive changes the window flags; empty here.
     */
    public void onImmersiveChanged(boolean newValue) {

    }

    /**
     * Hook called by AudioFocusListener after playback resumes on a focus gain; empty here.
     */
    public void onFocusRestored() {

    }

    /**
     * Shows the media notification; it is always shown when flagOngoing is set
     */
    @SuppressLint("NewApi")
    private void updateMediaNotification(boolean flagOngoing) {
        // Acts only on Lollipop and later and only while a session exists, posting under id 48 so
        // each call replaces the previous notification.
        Logger.debug("META: UpdateMNCN " + this.getClass() + " = " + getActiveClass() + " flagOngoing = " + flagOngoing);
        if (flagOngoing || getActiveClass() == this.getClass()) {
            if (mediaSession != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Notification.MediaStyle style = new Notification.MediaStyle();
                    // Indices 0, 1 and 2 are the previous, play/pause and next actions added
                    // below, in that order.
                    style.setShowActionsInCompactView(0, 1, 2);
                    style.setMediaSession(((MediaSession) mediaSession.getMediaSession()).getSessionToken());

                    // Swiping the notification away sends this close key event to
                    // MediaButtonReceiver through the delete intent.
                    Intent clearIntent = new Intent(getApplicationContext(), MediaButtonReceiver.class);
                    clearIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
                    clearIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_CLOSE));
                    clearIntent.putExtra("DO_BYPASS", 69);

                    Context context = getApplicationContext();
                    Notification.Builder builder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_action_play_over_video);

                    if (metadata != null) {
                        builder.setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
                        builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                    }

                    builder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_CLOSE, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setColor(this.getAccentColor())
                            .setPriority(Notification.PRIORITY_MAX)
                            .setOngoing(flagOngoing)
                            .setStyle(style)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);

                            builder.addAction(createAction(context, R.drawable.ic_action_previous, getResources().getString(R.string.previous), KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                            // Icon and key code follow isPlaying, so while playing the button
                            // sends pause and otherwise play; the label is the play string either
                            // way.
                            builder.addAction(createAction(context, isPlaying() ? R.drawable.ic_action_pause_over_video : R.drawable.ic_action_play_over_video, getResources().getString(R.string.play), isPlaying() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY));
                            builder.addAction(createAction(context, R.drawable.ic_action_next, getResources().getString(R.string.next), KeyEvent.KEYCODE_MEDIA_NEXT));

                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(48, builder.build());
                }
            }
        }
    }

    public void startMetadataLoad() {
        // Any load still running is cancelled and replaced, so only the newest task is kept.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        metadataTask = new MetadataLoadTask(this, this);
        metadataTask.execute(new Integer[0]);
    }

    /**
     * Update metadata
     *
     * @param pMetadata
     */
    void updateMetadata(MediaMetadataCompat pMetadata) {
        // Metadata is stored even without an active session, so toggleMediaSession can apply it
        // when it creates one. The notification stays ongoing only while playing.
        metadata = pMetadata;
        if (mediaSession != null && mediaSession.isActive()) {
            Logger.debug("META: Internal Metadata Updated " + this.getClass());
            mediaSession.setMetadata(pMetadata);
            updateMediaNotification(this.isPlaying());
        }
    }

    /**
     * Update the playback state
     *
     * @param state
     * @param pos
     */
    public void updatePlaybackState(int state, long pos) {
        // Ignored without an active session. Playback speed is fixed at 1.0, and the advertised
        // actions are play/pause, next and previous. The notification is then rebuilt to match
        // isPlaying.
        if (mediaSession != null && mediaSession.isActive()) {
            Logger.debug("META: Meta Data Playback State is updated " + this.getClass());

            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
            // Play/pause, skip to next and skip to previous actions
            playbackStateBuilder.setState(state, pos, 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            mediaSession.setPlaybackState(playbackStateBuilder.build());
            updateMediaNotification(this.isPlaying());
        }
    }

}
