/*
 * Runs a floating window that lists device videos in a grid, opens one in a swipeable pager, and
 * plays it on a surface with a seek bar, subtitle choice, repeat modes and media-session metadata.
 * onCreate builds the views and wires this class as their listener; onStart registers broadcast
 * receivers and, once storage permission is granted, restores repeat mode and sort order and
 * reloads the grid. A grid tap hands the grid's cursor to the pager, and playMedia fades in a
 * curtain whose end task builds the player, whose onPrepared callback sets up seeking, subtitles,
 * audio focus and the display. mediaPlayer is the shared state that most branches test, read and
 * swapped under synchronized(this) in several places; resetViewer tears it down, and onStop saves
 * the resume point before doing so.
 */
package com.dalrolia.smallapp.viewer.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.anim.SharedElementAnimator;
import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.player.PlayerCompletionListener;
import com.dalrolia.player.PlayerErrorListener;
import com.dalrolia.player.PlayerInfoListener;
import com.dalrolia.player.PlayerPreparedListener;
import com.dalrolia.player.VideoPlayer;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.ViewerBaseService;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.adapter.loader.FolderLoader;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.smallapp.viewer.task.ViewerLauncher;
import com.dalrolia.smallapp.viewer.listener.CompletionListener;
import com.dalrolia.smallapp.viewer.listener.ItemsChangedListener;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.setting.ViewerSettingActivity;
import com.dalrolia.smallapp.viewer.video.loader.SearchLoader;
import com.dalrolia.smallapp.viewer.video.media.SmallVideoSurfaceView;
import com.dalrolia.transform.ZoomPageTransformer;
import com.dalrolia.util.CacheHelper;
import com.dalrolia.util.ColorHelper;
import com.dalrolia.util.DialogHelper;
import com.dalrolia.util.FileSizeFormatter;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;
import com.dalrolia.view.ResizableGridView;
import com.dalrolia.view.spinner.adapter.FolderItem;
import com.dalrolia.view.spinner.adapter.FolderListAdapter;
import com.sony.smallapp.SmallAppWindow;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the click, long-click, touch, item, page, seek bar, popup menu and player
 * listener for the widgets built in onCreate, so most callbacks below first branch on which view
 * or which state fired them.
 */
public class VideoViewer extends ViewerBaseService implements OnPageChangeListener,
        OnRefreshListener, OnClickListener, OnCreateContextMenuListener, OnLayoutChangeListener,
        OnLongClickListener, OnTouchListener, OnItemClickListener, OnItemLongClickListener, OnItemSelectedListener,
        PopupMenu.OnMenuItemClickListener, OnSeekBarChangeListener, PlayerPreparedListener, PlayerErrorListener,
        PlayerCompletionListener, CompletionListener, ItemsChangedListener {
    public static int DEFAULT_FLAGS = 7;
    /** The id under which the search loader reports the pager position of a resumed video. */
    static final int LOADER_ID = 3;
    /**
     * Column names for video rows; onCreateContextMenu later looks several of them up by name and
     * checks each index for -1 before reading, so a cursor lacking one simply leaves that line out
     * of the menu.
     */
    @SuppressLint("InlinedApi")
    static final String[] MEDIA_PROJECTION = {
            "_id",
            "date_modified",
            "_size",
            "duration",
            "_data",
            "width",
            "height"
    };
    ResizableGridView gridView;
    TextView descriptionText;
    ImageButton secondWinButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton infoButton;
    ImageButton favButton;
    ImageButton sortButton;
    private ImageButton moreButton;
    private ImageButton toggleViewButton;
    private ImageButton autoReplayButton;
    SmallVideoSurfaceView videoSurface;
    ImageButton playButton;
    ImageButton previousButton, nextButton;
    Spinner folderSpinner;
    SwipeRefreshLayout swipeRefresh;
    ViewPager pager;
    ImageButton pinButton;
    ImageButton returnButton;
    LinearLayout bottomBar;
    LinearLayout playerBar;
    View topBar, locationBar;

    /**
     * Surface holder waiting to receive video; attachDisplay consumes it only once the player is
     * ready or playing and then clears it, so a holder that arrives before preparation is applied
     * later from onPrepared or onRestored.
     */
    SurfaceHolder pendingHolder;
    Runnable clearSubtitleRunnable = new ClearTextTask(this);
    /**
     * Null means no video is open; many branches use this test to choose between player behaviour
     * and browsing behaviour, and resetViewer sets it to null under the lock before releasing the
     * old player.
     */
    VideoPlayer mediaPlayer = null;
    ViewMode viewMode = ViewMode.GRID_MODE;
    ContentObserver contentObserver;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch while a player exists.
     */
    boolean seeking = false;
    /**
     * Set only when the folder spinner picks the "fav" entry; it decides whether
     * saveFavouriteOrder runs and how the favourite button looks in select mode.
     */
    boolean favouritesOnly = false;
    SeekBar seekBar;
    private TextView durationText;
    Spinner subtitleSpinner;
    TextView subtitleText;
    private View curtainView;
    View subPanel;
    View playerBigButtons;
    CursorLoadListener loaderCallbacks = new CursorLoadListener(this);
    AsyncTaskLoader cursorLoader = null;
    MediaLoadListener mediaLoaderListener = new MediaLoadListener(this);
    FolderLoader activeLoader = null;
    PagerSelectListener searchListener = new PagerSelectListener(this);
    SearchLoader searchLoader = null;
    /**
     * Position in the subtitle spinner of the chosen subtitle, -1 for none; onStop saves it as
     * "vwls" and onPrepared reapplies it only if it is still within the adapter's count.
     */
    int selectedSubtitleIndex = -1;
    /**
     * 0 off, 1 repeat one, 2 repeat all, as applied by setRepeatMode and persisted as "vrepm".
     */
    int repeatMode = 0;
    /**
     * When false, a pause runs at once instead of after a volume ramp; pausePlayback clears it
     * only for the length of its own dispatch.
     */
    private boolean easingEnabled = true;
    private TextView slideTitleText;
    ImageView miniThumb;
    private SimpleDateFormat timeFormat;
    /**
     * Player track index of the active subtitle, -1 for none; unlike selectedSubtitleIndex it is a
     * track number, not a spinner position, and it is what deselectTrack needs.
     */
    private int subtitleTrack = -1;
    final Runnable hideBarsTask = new ShowControlsTask(this);
    final Runnable hideBottomBarRunnable = new ShowProgressTask(this);
    private Runnable relayoutRunnable = new RelayoutTask(this);
    private Runnable hideTitleRunnable = new FadeInTask(this);
    final Runnable timeTicker = new ProgressUpdateTask(this);
    Runnable hideLocationRunnable = new HideViewTask(this);
    private boolean wasPaused = false;
    private PlayerInfoListener subtitleListener = new MessageListener(this);
    /**
     * Filter built by the folder spinner: both stay null for "allf", and the default branch fills
     * them with a LIKE pattern and a slash-count test.
     */
    String[] selectionArgs = null;
    String selection = null;
    private final BroadcastReceiver intentReceiver = new ViewerReceiver(this);

    /**
     * Count of live instances shared by all of them; onCreate raises it, onDestroy lowers it and
     * clears the "video_" cache only when it reaches zero, clamping it there.
     */
    public static int activeViewers = 0;

    @SuppressLint("NewApi")
    final void updateAutoRotation() {
        boolean overlayEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext());
        boolean autoRotEnabled = AppSettings.getPreferences(getApplicationContext()).getBoolean("auviarot", false);
        boolean autoRotationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        boolean videoActive = !isMinimized() && mediaPlayer != null &&
                (mediaPlayer.isReady() || mediaPlayer.isPlaying());
        updateWakeLock(autoRotationEnabled && overlayEnabled && autoRotEnabled && videoActive);
    }

    @Override
    @SuppressLint("NewApi")
    public void refreshControls() {
        // Returns early when no window exists yet, since the background is applied to the window
        // itself.
        SmallAppWindow window = getWindow();
        if (window == null) {
            return;
        }
        Drawable bgDrawable = getResources().getDrawable(
                window.getWindowState() == SmallAppWindow.WindowState.FITTED ? R.drawable.background_fit : R.drawable.background);
        // Alpha comes from the "trprt" setting, default 0xBF (191); the bottom bar uses 80 percent
        // of it, so 191 gives (int) 152.8 = 152 and the bottom bar stays slightly more transparent
        // than the top.
        int alpha = AppSettings.getPreferences(getApplicationContext()).getInt("trprt", 0xBF);
        // Assumes the chosen background is a LayerDrawable whose background_base layer is a
        // GradientDrawable; recolouring that layer tints the whole window background.
        GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) bgDrawable).findDrawableByLayerId(R.id.background_base);
        int mainColor = ColorHelper.applyAlpha(alpha, getAccentColor());
        int secondColor = ColorHelper.applyAlpha((int) (alpha * 0.8), getAccentColor());
        drawable.setColor(mainColor);
        topBar.setBackgroundColor(mainColor);
        drawable = (GradientDrawable) getResources().getDrawable(R.drawable.bottom_bar_bg);
        drawable.setColor(secondColor);
        // setBackground exists only from API 16, so older devices take the deprecated
        // setBackgroundDrawable path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bottomBar.setBackground(drawable);
        } else {
            bottomBar.setBackgroundDrawable(drawable);
        }
        window.setBackgroundDrawable(bgDrawable);
        int panelColor;
        // The panel behind the video is opaque black only while the window is focused in pager
        // mode; otherwise it uses the same alpha as the bars.
        if (isWindowFocused() && (viewMode == ViewMode.PAGER_MODE)) {
            panelColor = Color.BLACK;
        } else {
            panelColor = ColorHelper.applyAlpha(alpha, Color.BLACK);
        }
        subPanel.setBackgroundColor(panelColor);
        curtainView.setVisibility(isWindowFocused() && mediaPlayer != null ? View.VISIBLE : View.GONE);
    }

    final void refreshMinimizedView() {
        // Resets to the generic video icon first, so the thumbnail task below replaces it only
        // when an item is found.
        miniThumb.setImageDrawable(getResources().getDrawable(R.drawable.ic_video));
        descriptionText.setVisibility(View.VISIBLE);
        removeUiCallbacks(hideTitleRunnable);
        // Only pager mode has a current item to show; grid modes hide the description text
        // entirely.
        if (viewMode == ViewMode.PAGER_MODE) {
            ContentUriRef image;
            Uri path;
            CursorPagerAdapter pagerAdapter = (CursorPagerAdapter) pager.getAdapter();
            if (pagerAdapter != null) {
                image = (ContentUriRef) pagerAdapter.getItem(pager.getCurrentItem());
                if (image != null) {
                    ThumbnailLoadTask loadTask = new ThumbnailLoadTask(this, this, miniThumb, image);
                    loadTask.execute();
                    String fileName = UriUtils.getPath(this, image.buildUri());
                    // The file name is shown only while no player exists; with a player,
                    // onProgressChanged writes the playback time into this same text view.
                    if (fileName != null && mediaPlayer == null) {
                        path = Uri.parse(fileName);
                        descriptionText.setText(path.getLastPathSegment());
                    } else {
                        descriptionText.setText("");
                    }
                }
            }
            if (mediaPlayer == null) {
                // While idle in pager mode, the file name fades out of the minimized view after
                // 15000 ms unless the window is restored first.
                postToUiDelayed(hideTitleRunnable, 15000);
            }
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    private synchronized void updatePinButton() {
        // The content description names the opposite action of the icon: pinned shows pin_down as
        // the action, unpinned shows pin_up.
        boolean isPinned = isAutoMinimizeEnabled();
        pinButton.setImageDrawable(getResources().getDrawable(
                isPinned ? R.drawable.ic_pin_up : R.drawable.ic_pin_down));
        pinButton.setContentDescription(getResources().getString(
                isPinned ? R.string.pin_down : R.string.pin_up));
    }

    final synchronized void attachDisplay() {
        // A holder is attached only when one is pending and the player has been prepared; clearing
        // it afterwards makes repeated calls from onPrepared and onRestored do nothing.
        if (pendingHolder != null && mediaPlayer != null &&
                (mediaPlayer.isReady() || mediaPlayer.isPlaying())) {
            mediaPlayer.setDisplay(pendingHolder);
            // The surface is told the video's size so it can lay itself out to the stream's
            // dimensions.
            videoSurface.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            pendingHolder = null;
        }
    }

    private void clearCursors() {
        // Both adapters can hold the same cursor, because openPager swaps the grid's cursor into
        // the pager adapter; the isClosed check keeps the second branch from closing it twice.
        ThumbnailCursorAdapter adapter = ((ThumbnailCursorAdapter) gridView.getAdapter());
        CursorPagerAdapter pagerAdapter = ((CursorPagerAdapter) pager.getAdapter());
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null && !oldCursor.isClosed()) {
                // The observer is unregistered before close while the cursor is still open, and
                // the field is nulled at the end so later cursors start without a stale observer.
                if (contentObserver != null) {
                    oldCursor.unregisterContentObserver(contentObserver);
                }
                oldCursor.close();
            }
        }
        if (pagerAdapter != null) {
            Cursor oldCursor = pagerAdapter.swapCursor(null);
            if (oldCursor != null && !oldCursor.isClosed()) {
                if (contentObserver != null) {
                    oldCursor.unregisterContentObserver(contentObserver);
                }
                oldCursor.close();
            }
        }
        contentObserver = null;
    }

    @Override
    public void onDucked() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0.4f, 0.4f);
        }
    }

    @Override
    public MediaMetadataCompat loadMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        Uri dataSource = null;
        long totalTime = 0;
        // Data source and duration are read together under the lock so they describe the same
        // player, since resetViewer nulls the field under the same lock.
        synchronized (this) {
            if (mediaPlayer != null) {
                dataSource = mediaPlayer.getDataSource();
                totalTime = mediaPlayer.getDuration();
            }
        }
        // Without a player, the metadata carries only the app's generic video icon as art, with no
        // title or duration.
        if (dataSource != null) {
            ViewerApp viewerApp = (ViewerApp) getApplicationContext();
            String title = getResources().getString(R.string.app_name);

            if (dataSource != null) {
                // The artwork bitmap is taken from the application's cache for this data source,
                // with the favourite file cache table passed along.
                Bitmap cachedSavedBitmap = viewerApp.getBitmap(dataSource, "video/*", true,
                        FileCacheTable.getInstance(getApplicationContext()));
                // Only local sources are mapped to a file path for the title, which keeps the app's
                // name when no path resolves. HTTP(S) sources use the full URI as the title.
                if (!"http".equals(dataSource.getScheme()) && !"https".equals(dataSource.getScheme())) {
                    String path = UriUtils.getPath(this, dataSource);
                    // For example a local path "/sdcard/Movies/a.mp4" gives the title "a.mp4"; an
                    // unresolvable path keeps the app name.
                    title = path != null ? new File(path).getName() : title;
                } else {
                    title = dataSource.toString();
                }
                // The three URI fields all carry the data source's own URI string, whether or not
                // a cached bitmap was found.
                builder.putString("android.media.metadata.ART_URI", dataSource.toString())
                        .putString("android.media.metadata.ALBUM_ART_URI", dataSource.toString())
                        .putString("android.media.metadata.DISPLAY_ICON_URI", dataSource.toString());
                if (cachedSavedBitmap != null) {
                    builder.putBitmap("android.media.metadata.ALBUM_ART", cachedSavedBitmap)
                            .putBitmap("android.media.metadata.ART", cachedSavedBitmap)
                            .putBitmap("android.media.metadata.DISPLAY_ICON", cachedSavedBitmap);
                }
            }
            builder.putLong("android.media.metadata.DURATION", totalTime)
                    .putString("android.media.metadata.TITLE", title);
        } else {
            Bitmap plainArt = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_video)).getBitmap();
            builder.putBitmap("android.media.metadata.ALBUM_ART", plainArt)
                    .putBitmap("android.media.metadata.ART", plainArt)
                    .putBitmap("android.media.metadata.DISPLAY_ICON", plainArt);
        }
        return builder.build();
    }

    @Override
    public int getAccentColor() {
        return ColorHelper.getColor(getResources(), R.color.video_background_color);
    }

    @Override
    public ViewMode getViewMode() {
        return viewMode;
    }

    @Override
    public String getMimeType() {
        return "video/*";
    }

    @Override
    public ContentUriRef[] getItems() {
        // In select mode the result holds every checked grid row; otherwise it holds only the
        // pager's current item.
        if (viewMode == ViewMode.GRID_SELECT_MODE) {
            int count = 0;
            int selected = gridView.getCheckedItemIds().length;
            ContentUriRef[] items = null;
            ThumbnailCursorAdapter adapter = (ThumbnailCursorAdapter) gridView.getAdapter();
            SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
            if (checkedItems != null) {
                final int size = checkedItems.size();
                for (int idx = 0; idx < size; idx++) {
                    if (checkedItems.valueAt(idx)) {
                        if (items == null) {
                            // The array is created lazily on the first checked position and sized
                            // by the number of checked ids, so an empty selection returns null
                            // rather than an empty array.
                            items = new ContentUriRef[selected];
                        }
                        // keyAt gives the grid position, which the adapter turns into a record for
                        // that row.
                        items[count] = adapter.getRecord(checkedItems.keyAt(idx));
                        count++;
                    }
                }
            }
            return items;
        } else {
            CursorPagerAdapter adapter = (CursorPagerAdapter) pager.getAdapter();
            ContentUriRef item = (ContentUriRef) adapter.getItem(pager.getCurrentItem());
            ContentUriRef[] items = null;
            if (item != null) {
                items = new ContentUriRef[1];
                items[0] = item;
            }
            return items;
        }
    }

    final void resetViewer() {
        // The default form also restores the pager, curtain and audio focus; only skipItems passes
        // false.
        resetViewer(true);
    }

    /**
     * Clears subtitle and timer state, detaches and releases the player, hides the player bar and
     * resets every playback control to its idle look. restorePager false is used when the next
     * video starts immediately afterwards, so the pager, curtain and audio focus are left alone.
     */
    final void resetViewer(boolean restorePager) {
        Resources resources = getResources();
        selectedSubtitleIndex = -1;
        subtitleTrack = -1;
        subtitleText.setVisibility(View.INVISIBLE);
        subtitleText.setText("");
        // Removing the ticker and the subtitle clear task stops them firing against a player that
        // is about to be released.
        removeUiCallbacks(timeTicker);
        removeUiCallbacks(clearSubtitleRunnable);
        // "ansp" is the animation duration in milliseconds, default 300, used for the volume ramp
        // and the slide and fade animations below.
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        // stop video if necessary
        synchronized (this) {
            if (mediaPlayer != null) {
                // The display is detached first, then the field is nulled under the lock so other
                // callbacks see no player while the old one is still fading out.
                mediaPlayer.setDisplay(null);
                VideoPlayer old = mediaPlayer;
                mediaPlayer = null;
                // Volume ramps down over the animation duration, and ReleasePlayerTask is given
                // the old player as the ramp's end callback.
                ViewAnimUtils.rampVolume(old, false, duration, new ReleasePlayerTask(this, old));
                showControls();
            }
        }
        videoSurface.setVisibility(View.INVISIBLE);
        ViewAnimUtils.slide(playerBar, 2, false, duration, null);
        nextButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        seekBar.setProgress(0);

        // The subtitle list is emptied and its listener removed so no stale track selection
        // reaches the next player.
        FolderListAdapter subAdapter = (FolderListAdapter) subtitleSpinner.getAdapter();
        subAdapter.clear();
        subAdapter.notifyDataSetChanged();
        subtitleSpinner.setOnItemSelectedListener(null);
        durationText.setText("");

        playButton.setImageDrawable(resources.getDrawable(R.drawable.ic_action_play_over_video));
        playButton.setContentDescription(resources.getText(R.string.play));

        new ImageTransition(this, returnButton, 0L, getResources().getDrawable(R.drawable.ic_view_module_white))
                .start();
        returnButton.setContentDescription(resources.getText(R.string.back_to_grid));
        refreshControls();
        // With restorePager the curtain is shown and faded out over the pager, and audio focus is
        // given up since nothing will play.
        if (restorePager) {
            curtainView.setVisibility(View.VISIBLE);
            ViewAnimUtils.fadeOut(curtainView, duration, null);
            pager.setVisibility(View.VISIBLE);
            videoSurface.setVisibility(View.INVISIBLE);
            miniThumb.setVisibility(View.VISIBLE);
            videoSurface.destroyDrawingCache();
            releaseAudioFocus();
        }
        setTitle(R.string.viewer_video_name);
    }

    @Override
    public boolean isPlaying() {
        // False whenever no player exists.
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    public boolean isSecondWinEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every click first shows the controls and cancels their pending hide.
        showControls();
        // Flip animations here run at half the animation setting, so the default 300 gives 150 ms.
        int relayoutSpeed = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300) / 2;
        if (view == autoReplayButton) {
            int newMode = 0;
            // Cycles the repeat setting off to all, all to one, one to off; setRepeatMode applies
            // and saves the new value.
            switch (repeatMode) {
                case 0:
                    newMode = 2;
                    break;
                case 1:
                    newMode = 0;
                    break;
                case 2:
                    newMode = 1;
                    break;
            }
            setRepeatMode(newMode);
        } else if (view == secondWinButton) {
            // The second window opens only when the "donate" setting is true; the third argument
            // is always false here, since isSecondWinEnabled returns true.
            boolean donated = AppSettings.getPreferences(getApplicationContext()).getBoolean("donate", false);
            if (donated) {
                ViewerLauncher.startVideoViewer(getApplicationContext(), null, !isSecondWinEnabled());
            } else {
                ToastUtils.showToast(getApplicationContext(), R.string.load_second_win_fail, Toast.LENGTH_LONG);
            }
        } else if (view == returnButton) {
            // The return button's meaning depends on state: with a player it closes the video, in
            // select mode it clears the selection, in pager mode it animates back to the grid, and
            // in plain grid mode it toggles the location bar.
            if (mediaPlayer != null) {
                resetViewer();
                updateAutoRotation();
            } else if (viewMode == ViewMode.GRID_SELECT_MODE) {
                gridView.clearChoices();
                setSelectMode(false);
                ((ThumbnailCursorAdapter) gridView.getAdapter()).notifyDataSetChanged();
            } else if (viewMode == ViewMode.PAGER_MODE) {
                int position = pager.getCurrentItem();
                int visiblePosition = gridView.getFirstVisiblePosition();
                // The grid child index is the pager position minus the first visible position; it
                // is null when that cell is scrolled off, and returnToGrid then fades instead of
                // animating a shared element.
                View child = gridView.getChildAt(position - visiblePosition);
                View icon;
                if (child != null && (icon = child.findViewById(R.id.pic_icon)) != null) {
                    child = icon;
                }
                returnToGrid(child, position);
            } else {
                if (locationBar.isShown()) {
                    postToUi(hideLocationRunnable);
                } else {
                    showLocationBar(true);
                }
            }
        } else if (view == moreButton) {
            setRestoreRequested(true);
            showControls();
            // The view and edit items appear only in pager mode, where a single current item
            // exists.
            PopupMenu popup = new PopupMenu(this, view);
            popup.inflate(R.menu.share_menu_vid);
            popup.setOnMenuItemClickListener(this);
            popup.getMenu().findItem(R.id.menu_view).setVisible(viewMode == ViewMode.PAGER_MODE);
            popup.getMenu().findItem(R.id.menu_edit).setVisible(viewMode == ViewMode.PAGER_MODE);
            popup.show();
        } else if (view == shareButton) {
            shareItem();
        } else if (view == favButton) {
            toggleFavourite();
        } else if (view == sortButton) {
            setRestoreRequested(true);
            PopupMenu popup = new PopupMenu(this, view);
            popup.inflate(R.menu.sort_menu);
            popup.setOnMenuItemClickListener(this);
            String sort = getSortOrder();
            // The check marks compare against the exact sort strings that setSortOrder and
            // onMenuItemClick use, so any other string leaves both unchecked.
            popup.getMenu().findItem(R.id.sort_last_mod).setChecked("date_modified DESC".equals(sort));
            popup.getMenu().findItem(R.id.sort_name).setChecked("_display_name ASC".equals(sort));
            popup.show();
        } else if (view == deleteButton) {
            ContentUriRef[] items = getItems();
            // Nothing happens without a selection; otherwise the window minimizes and a
            // confirmation dialog opens, whose result action is among those registered in onStart.
            if (items != null && items.length > 0) {
                minimize();
                DialogHelper.launchDialog(this, R.string.delete, R.string.are_you_sure, R.string.yes, R.string.no);
            }
        } else if (view == playButton) {
            // The play button's flip animation is given a completion task; previous and next also
            // dispatch their media key immediately when a player exists.
            ViewAnimUtils.flip(view, false, relayoutSpeed,
                    new ControlsVisibilityTask(this, view, relayoutSpeed));
        } else if (view == previousButton) {
            ViewAnimUtils.flip(view, false, relayoutSpeed, new FlipInTask(this, view, relayoutSpeed));
            if (mediaPlayer != null) {
                dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        } else if (view == nextButton) {
            ViewAnimUtils.flip(view, false, relayoutSpeed, new FadeOutTask(this, view, relayoutSpeed));
            if (mediaPlayer != null) {
                dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        } else if (view == pinButton) {
            SharedPreferences prefs = AppSettings.getPreferences(getApplicationContext());
            // The toggled value is saved as "pin_vid", which onCreate reads back, and a local
            // "ref_pin_vid" broadcast is sent before the wake lock is adjusted.
            setAutoMinimizeEnabled(!isAutoMinimizeEnabled());
            prefs.edit().putBoolean("pin_vid", isAutoMinimizeEnabled()).apply();
            updatePinButton();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ref_pin_vid"));
            adjustWakeLock();
        } else if (view == infoButton) {
            if (viewMode == ViewMode.PAGER_MODE) {
                pager.showContextMenu();
            } else if (viewMode == ViewMode.GRID_SELECT_MODE) {
                gridView.showContextMenu();
            }
        } else if (view == toggleViewButton) {
            // The grid flips to the opposite scale state, and the button's icon shows which layout
            // is now active.
            boolean scaleEnabled = !gridView.getScaleEnabled();
            toggleViewButton.setImageResource(scaleEnabled ?
                    R.drawable.ic_view_module_white : R.drawable.ic_list_white);
            ViewAnimUtils.flip(gridView, false, relayoutSpeed,
                    new GridModeSwitchTask(this, scaleEnabled, relayoutSpeed));
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    @Override
    public void onCompletion(VideoPlayer mp) {
        // Repeat off closes the player; repeat one restarts the same item through skipItems(0)
        // only if the player is not already looping; repeat all moves to the next item, wrapping
        // to the first.
        switch (repeatMode) {
            case 0:
                resetViewer();
                updateAutoRotation();
                break;
            case 1:
                if (!mediaPlayer.isLooping()) {
                    skipItems(0);
                }
                break;
            case 2:
                skipItems(1);
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        // The counter is raised here and lowered in onDestroy, so the shared cache is cleared only
        // when the last viewer closes.
        super.onCreate();
        activeViewers++;
        setAutoMinimizeEnabled(
                AppSettings.getPreferences(getApplicationContext()).getBoolean("pin_vid", false));
        // UTC makes a millisecond count format as elapsed time: onProgressChanged turns progress
        // 3725000 into "1:02:05".
        timeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SmallAppWindow window = getWindow();
        if (window != null) {
            // The minimum window size comes from dimension resources, so the floating window
            // cannot be shrunk below the layout's needs.
            SmallAppWindow.Attributes attrs = window.getAttributes();
            attrs.minWidth = getResources().getDimensionPixelSize(R.dimen.minimal_app_width);
            attrs.minHeight = getResources().getDimensionPixelSize(R.dimen.minimal_app_height);
            attrs.flags |= 4;
            window.setAttributes(attrs);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        setContentView(R.layout.vid_base_layout);
        curtainView = findViewById(R.id.curtain);
        playerBigButtons = findViewById(R.id.player_big_buttons);
        playerBigButtons.setVisibility(View.INVISIBLE);
        gridView = (ResizableGridView) findViewById(R.id.pic_selector);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setFastScrollEnabled(true);
        gridView.setFastScrollAlwaysVisible(false);
        gridView.setOnCreateContextMenuListener(this);

        gridView.setOnCreateContextMenuListener(this);
        // The grid reports zoom, gestures, drops and scroll state to helper listeners that each
        // receive this viewer.
        gridView.setOnSingleColumnZoomListener(new GridScrollCallbackImpl(this));
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        // The grid's animation speed follows the "ansp" setting here and again in onFocusGained,
        // so a changed setting takes effect after refocus.
        gridView.setAnimationSpeed(duration);
        gridView.setOnGestureListener(new SwipeGestureListener(this));
        gridView.setOnDropListener(new TransitionEndListener(this));
        gridView.setOnScrollListener(new GridScrollStateListener(this));

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        playerBar = (LinearLayout) findViewById(R.id.player_bar);
        topBar = findViewById(R.id.top_bar);
        slideTitleText = (TextView) findViewById(R.id.slide_title_text);
        locationBar = findViewById(R.id.location_bar);

        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        infoButton = (ImageButton) findViewById(R.id.btn_info);
        infoButton.setOnClickListener(this);
        infoButton.setOnLongClickListener(this);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        shareButton.setOnLongClickListener(this);
        toggleViewButton = (ImageButton) findViewById(R.id.btn_toggle_view);
        toggleViewButton.setOnClickListener(this);
        toggleViewButton.setOnLongClickListener(this);
        favButton = (ImageButton) findViewById(R.id.btn_fav);
        favButton.setOnClickListener(this);
        favButton.setOnLongClickListener(this);
        sortButton = (ImageButton) findViewById(R.id.btn_sort_view);
        sortButton.setOnClickListener(this);
        sortButton.setOnLongClickListener(this);
        moreButton = (ImageButton) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        moreButton.setOnLongClickListener(this);


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getAccentColor());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnCreateContextMenuListener(this);
        pager.setPageTransformer(false, new ZoomPageTransformer());
        pager.addOnPageChangeListener(this);

        playButton = (ImageButton) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        previousButton = (ImageButton) findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(this);

        nextButton = (ImageButton) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        folderSpinner = (Spinner) findViewById(R.id.spinner_folder);
        // The folder spinner starts with a single entry whose key is null.
        List<FolderItem> folders = new ArrayList<>();
        folders.add(new FolderItem(null, getResources().getString(R.string.folder_all)));
        folderSpinner.setAdapter(
                new FolderListAdapter(this, folders, R.layout.spinner_dropdown_item));
        folderSpinner.setOnTouchListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            folderSpinner.setDropDownWidth(AbsListView.LayoutParams.MATCH_PARENT);
        }

        durationText = (TextView) findViewById(R.id.time_duration);
        subtitleSpinner = (Spinner) findViewById(R.id.subtitle_chooser);
        subtitleSpinner.setOnTouchListener(this);
        folders = new ArrayList<>();
        // The subtitle spinner starts with one entry keyed "0", which onItemSelected treats as
        // subtitles off.
        folders.add(new FolderItem("0", getResources().getString(R.string.no_sub)));
        subtitleSpinner.setAdapter(new FolderListAdapter(this, folders, android.R.layout.simple_spinner_dropdown_item));

        autoReplayButton = (ImageButton) findViewById(R.id.btn_auto_replay);
        autoReplayButton.setOnClickListener(this);
        autoReplayButton.setOnLongClickListener(this);

        subtitleText = (TextView) findViewById(R.id.subtitle);
        subPanel = findViewById(R.id.background_sub_panel);
        subPanel.addOnLayoutChangeListener(this);
        // The sub panel receives key events, so media keys work while it holds focus.
        enableKeyListening(new View[]{subPanel});
        videoSurface = (SmallVideoSurfaceView) findViewById(R.id.vidplayer);
        videoSurface.setFocusable(true);
        videoSurface.setOnGestureListener(new ViewerGestureListener(this));
        // Surface lifecycle events go to a separate callback that receives this viewer.
        videoSurface.getHolder().addCallback(new ViewerSurfaceCallback(this));

        LayoutInflater inflater = LayoutInflater.from(this);
        // The header buttons and the minimized view are created only when an inflater is
        // available; the header is attached to the window only if one exists.
        if (inflater != null) {
            View headerView = inflater
                    .inflate(R.layout.base_header_layout, new LinearLayout(this), false);
            if (window != null) {
                window.setHeaderView(headerView);
            }
            returnButton = (ImageButton) headerView.findViewById(R.id.btn_return);
            returnButton.setOnClickListener(this);
            returnButton.setOnLongClickListener(this);

            pinButton = (ImageButton) headerView.findViewById(R.id.btn_pin);
            pinButton.setOnClickListener(this);
            pinButton.setOnLongClickListener(this);

            secondWinButton = (ImageButton) headerView.findViewById(R.id.btn_second_win);
            secondWinButton.setOnClickListener(this);
            secondWinButton.setOnLongClickListener(this);

            // updatePinButton needs pinButton, so it must run after the header is inflated.
            updatePinButton();
            View minimizedView = inflater.inflate(R.layout.minimized_layout, new RelativeLayout(this), false);
            miniThumb = (ImageView) minimizedView.findViewById(R.id.mini_thumb_vid);
            descriptionText = (TextView) minimizedView.findViewById(R.id.text_description);
            setMinimizedView(minimizedView);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // For the grid, the menu lists how many items are checked and their total size.
        if (view == gridView) {
            ThumbnailCursorAdapter adapter = ((ThumbnailCursorAdapter) gridView.getAdapter());
            long[] selected = gridView.getCheckedItemIds();
            long totalSize = 0;
            Cursor item;
            SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
            menu.setHeaderTitle(R.string.select_grid_title);
            menu.setHeaderIcon(android.R.drawable.ic_menu_info_details);
            // The count comes from checked item ids, while the size loop walks checked positions.
            menu.add(getResources().getString(R.string.total_count, selected.length));
            if (checkedItems != null) {
                final int size = checkedItems.size();
                for (int idx = 0; idx < size; idx++) {
                    int pos = checkedItems.keyAt(idx);
                    item = (Cursor) adapter.getItem(pos);
                    if (item != null) {
                        // The cursor is locked while it is moved, so no other code holding the
                        // same cursor moves it between the move and the reads.
                        synchronized (item) {
                            if (item.moveToPosition(pos) && !item.isAfterLast() && !item.isBeforeFirst()) {
                                long id = item.getLong(item.getColumnIndex("_id"));
                                boolean match = false;
                                for(long select : selected) {
                                    if (select == id) {
                                        match = true;
                                        break;
                                    }
                                }
                                // A row's size counts only if its "_id" is among the checked ids,
                                // so positions whose value is false in the array add nothing.
                                if (match) {
                                    totalSize += item.getLong(item.getColumnIndex("_size"));
                                }
                            }
                        }
                    }
                }
                menu.add(getResources().getString(R.string.total_size, FileSizeFormatter.formatSize(totalSize)));
            }
        } else if (view == pager) {
            CursorPagerAdapter adapter = ((CursorPagerAdapter) ((ViewPager) view).getAdapter());
            Cursor cursor = adapter.getCursor();
            long lastChange = 0;
            long fileSizeBytes = 0;
            long duration = 0;
            int width = 0;
            int height = 0;
            int index = -1;
            if (cursor != null) {
                synchronized (cursor) {
                    if (cursor.moveToPosition(pager.getCurrentItem()) && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                        index = cursor.getColumnIndex("width");
                        if (index != -1) {
                            width = cursor.getInt(index);
                        }
                        index = cursor.getColumnIndex("height");
                        if (index != -1) {
                            height = cursor.getInt(index);
                        }
                        index = cursor.getColumnIndex("date_modified");
                        if (index != -1) {
                            lastChange = cursor.getLong(index);
                        }
                        index = cursor.getColumnIndex("_size");
                        if (index != -1) {
                            fileSizeBytes = cursor.getLong(index);
                        }
                        index = cursor.getColumnIndex("duration");
                        if (index != -1) {
                            duration = cursor.getLong(index);
                        }
                    }
                }
            }
            ContentUriRef uriRef = (ContentUriRef) adapter.getItem(pager.getCurrentItem());
            if (uriRef != null) {
                String pathFallback = UriUtils.getPath(this, uriRef.buildUri());
                // The header shows the file path, or the content URI when no path resolves.
                menu.setHeaderTitle(pathFallback != null ? pathFallback : uriRef.buildUri().toString());
            }
            menu.setHeaderIcon(android.R.drawable.ic_menu_info_details);
            if (width > 0 || height > 0) {
                menu.add(getResources().getString(R.string.resolution, new StringBuilder().append(width).append("x").append(height).toString()));
            }
            if (fileSizeBytes > 0) {
                menu.add(getResources().getString(R.string.file_size, FileSizeFormatter.formatSize(fileSizeBytes)));
            }
            if (lastChange > 0) {
                // "date_modified" is in seconds, so it is multiplied by 1000 for Date.
                Date raw = new Date(lastChange * 1000);
                DateFormat sdf = android.text.format.DateFormat.getDateFormat(this);
                menu.add(getResources().getString(R.string.last_modified, sdf.format(raw)));
            }
            if (duration > 0) {
                // For example 3725000 ms gives 01:02:05; hours wrap at 24, so a 25-hour video
                // shows 01.
                long seconds = (duration / 1000) % 60;
                long minutes = (duration / 60000) % 60;
                long hours = (duration / 3600000) % 24;
                menu.add(getResources().getString(R.string.duration,
                        String.format("%02d:%02d:%02d", hours, minutes, seconds)));
            }
            // When none of the detail lines applied, the item's URI is added so the menu is never
            // empty for an existing item.
            if (menu.size() == 0 && uriRef != null) {
                menu.add(uriRef.buildUri().toString());
            }
        }
        // Marks a restore request so opening the menu does not lead the window to minimize.
        setRestoreRequested(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each loader is detached the same way: its listener is removed first so no late result
        // reaches this destroyed viewer, then it is stopped, abandoned and reset.
        if (activeLoader != null) {
            activeLoader.unregisterListener(mediaLoaderListener);
            activeLoader.stopLoading();
            activeLoader.abandon();
            activeLoader.reset();
            activeLoader = null;
        }
        if (cursorLoader != null) {
            cursorLoader.unregisterListener(loaderCallbacks);
            cursorLoader.stopLoading();
            cursorLoader.abandon();
            cursorLoader.reset();
            cursorLoader = null;
        }
        if (searchLoader != null) {
            searchLoader.unregisterListener(searchListener);
            searchLoader.stopLoading();
            searchLoader.abandon();
            searchLoader.reset();
            searchLoader = null;
        }
        // Page listeners are removed and cursors closed before the shared counter is lowered.
        pager.clearOnPageChangeListeners();
        videoSurface.setVisibility(View.GONE);
        clearCursors();
        ((ViewerApp) getApplicationContext()).clearCache();
        activeViewers--;
        // Only the last live viewer clears the "video_" cache; the count is clamped at 0.
        if (activeViewers <= 0) {
            activeViewers = 0;
            CacheHelper.clearCache(getApplicationContext(), "video_", null);
        }
    }

    @Override
    public boolean onError(VideoPlayer mp, int what, int extra) {
        // The toast shows the player's two error codes as "what:extra", then the player is closed
        // as on completion with repeat off.
        ToastUtils.showToast(this, getResources().getString(R.string.error_loading_video, "" + what + ":" + extra), Toast.LENGTH_SHORT);
        resetViewer();
        updateAutoRotation();
        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // In grid mode a tap opens the pager, using the cell's icon view as the shared element
        // when it has one.
        view.playSoundEffect(SoundEffectConstants.CLICK);
        if (viewMode != ViewMode.GRID_SELECT_MODE) {
            View transitionView = view.findViewById(R.id.pic_icon);
            openPager(transitionView != null ? transitionView : view, position, null);
        } else if (((GridView) parent).getCheckedItemCount() < 1) {
            setSelectMode(false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // A long press on the grid starts multi-select unless a multi-touch gesture is in
        // progress.
        if (parent == gridView) {
            ResizableGridView gridView = ((ResizableGridView) parent);
            if (!gridView.isMultiTouch()) {
                gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                setSelectMode(true);
                // GridSelectRunnable is posted 100 ms later with the pressed position, and
                // performItemClick checks the pressed item now through onItemClick.
                postToUiDelayed(new GridSelectRunnable(this, position), 100);
                return gridView.performItemClick(view, position, id);
            }
        }
        // Long presses are always consumed, so no context menu opens from them.
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent == folderSpinner) {
            Adapter adapter = parent.getAdapter();
            FolderItem folderItem = (FolderItem) adapter.getItem(position);
            // Cleared before the switch, so only the "fav" entry leaves it true; "fav" keeps the
            // previous selection and selectionArgs.
            favouritesOnly = false;
            switch (folderItem.key) {
                case "fav":
                    favouritesOnly = true;
                    break;
                case "allf":
                    selection = null;
                    selectionArgs = null;
                    break;
                default:
                    // Builds a filter for files directly inside the chosen folder, not in its
                    // subfolders. The path must start with the key and "/", and its slash count
                    // must equal the number of parts the key splits into. Example: key
                    // "/sdcard/Movies" splits into 3 parts, so "/sdcard/Movies/a.mp4" (3 slashes)
                    // matches and "/sdcard/Movies/x/b.mp4" (4 slashes) does not.
                    selection = "_data LIKE ? AND length(_data) - length(replace(_data, '/', '')) = "
                            + folderItem.key.split("/").length;
                    selectionArgs = new String[]{folderItem.key + "/%"};
                    break;
            }
            // Every folder choice reloads the grid and schedules the location bar to hide 5000 ms
            // later.
            reloadGrid();
            postToUiDelayed(hideLocationRunnable, 5000);
        } else if (parent == subtitleSpinner) {
            // only works for api 16
            if (mediaPlayer != null) {
                removeUiCallbacks(clearSubtitleRunnable);
                // The entry's key is parsed as a player track index; "0" means subtitles off.
                FolderListAdapter subAdapter = (FolderListAdapter) parent.getAdapter();
                FolderItem item = (FolderItem) subAdapter.getItem(position);
                if (item != null) {
                    int track = Integer.parseInt(item.key);
                    if (track == 0) {
                        // Turning subtitles off removes the info listener, clears the text after
                        // 2000 ms, and deselects a track only if one was selected and the player
                        // is prepared.
                        mediaPlayer.setOnInfoListener((PlayerInfoListener) null);
                        postToUiDelayed(clearSubtitleRunnable, 2000);
                        if (subtitleTrack != -1 && (mediaPlayer.isPlaying() || mediaPlayer.isReady())) {
                            mediaPlayer.deselectTrack(subtitleTrack);
                        }
                        subtitleTrack = -1;
                        selectedSubtitleIndex = -1;
                    } else if (mediaPlayer.isPlaying() || mediaPlayer.isReady()) {
                        try {
                            mediaPlayer.selectTrack(track);
                            Logger.debug("SUB: selected Track " + track);
                            selectedSubtitleIndex = position;
                            subtitleTrack = track;
                            mediaPlayer.setOnInfoListener(subtitleListener);
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            mediaPlayer.setOnInfoListener((PlayerInfoListener) null);
                            postToUiDelayed(clearSubtitleRunnable, 2000);
                            selectedSubtitleIndex = -1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        SmallAppWindow window = getWindow();
        if (window != null) {
            SmallAppWindow.Attributes attrs = window.getAttributes();
            boolean isNarrow = isNarrowWindow();
            // The second-window button is re-evaluated only when the width changed, and shown only
            // in a wide window whose pin button is visible.
            if (right - left != oldRight - oldLeft) {
                secondWinButton.setVisibility(!isNarrow && pinButton.isShown() ? View.VISIBLE : View.GONE);
            }
            // With a player, subtitles hide in narrow windows, the player bar shows only when
            // focused and the window is neither narrow nor short, and a relayout is posted 700 ms
            // later.
            if (mediaPlayer != null) {
                subtitleText.setVisibility(isNarrow ? View.GONE : View.VISIBLE);
                if (isWindowFocused()) {
                    playerBar.setVisibility(isNarrow || isShortWindow() ? View.GONE : View.VISIBLE);
                }
                postToUiDelayed(relayoutRunnable, 700);
            } else if (viewMode != ViewMode.PAGER_MODE) {
                // Small windows leave immersive mode; a locked larger window fades out the top bar
                // and then runs ImmersiveRunnable.
                if (isNarrow || isShortWindow()) {
                    setImmersive(false);
                } else if (isWindowLocked()) {
                    int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
                    ViewAnimUtils.fadeOut(topBar, duration, new ImmersiveRunnable(this));
                }
                // margins on both sides of the grid
                int sideMargins = getResources().getDimensionPixelSize(R.dimen.grid_item_margin) * 2;
                // The widest column is the window width minus both side margins; for example width
                // 600 and margin 8 give 584.
                int maxColumnWidth = attrs.width - sideMargins;
                gridView.setColumnWidthRange(maxColumnWidth, getResources().
                        getDimensionPixelSize(R.dimen.min_grid_column_size));
                // A resize is scheduled only when the right edge moved.
                if (right != oldRight) {
                    gridView.scheduleResize(true);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press always shows the view's content description as a toast; the pin button also
        // opens settings.
        ToastUtils.showToast(getApplicationContext(), view.getContentDescription(), Toast.LENGTH_SHORT);
        if (view == pinButton) {
            Intent settingsIntent = new Intent(getApplicationContext(), ViewerSettingActivity.class);
            // The activity is started from a service, which needs a new task to host it.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_view:
                // The view-in-other-app confirmation opens only in pager mode; the window
                // minimizes first so the dialog is not hidden.
                if (viewMode == ViewMode.PAGER_MODE) {
                    minimize();
                    DialogHelper
                            .launchDialog(this, R.string.view_in_other_app, R.string.are_you_sure,
                                    R.string.yes, R.string.no);
                }
                break;
            case R.id.menu_edit:
                openEditor();
                break;
            case R.id.menu_copy:
                copyToClipboard();
                break;
            case R.id.sort_name:
                // Both sort choices store the order through setSortOrder, which also updates the
                // sort button, and then reload the grid.
                setSortOrder("_display_name ASC");
                reloadGrid();
                break;
            case R.id.sort_last_mod:
                setSortOrder("date_modified DESC");
                reloadGrid();
                break;
        }
        return true;
    }

    @Override
    public void setSortOrder(String sortOrder) {
        super.setSortOrder(sortOrder);
        // Any order string other than the name sort gets the last-modified icon and description.
        switch (sortOrder) {
            case "_display_name ASC":
                sortButton.setImageResource(R.drawable.ic_sort_alphabetical);
                sortButton.setContentDescription(getString(R.string.sort_name));
                break;
            case "date_modified DESC":
            default:
                sortButton.setImageResource(R.drawable.ic_sort_variant);
                sortButton.setContentDescription(getString(R.string.sort_last_modified));
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        if (parent == folderSpinner) {
            // Dismissing the folder spinner without a choice still hides the location bar 5000 ms
            // later.
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        // SetSelectionRunnable runs after one animation duration with the new position.
        postToUiDelayed(new SetSelectionRunnable(this, position), duration);
        // In a locked window the controls or immersive mode are refreshed only while the top bar
        // is shown.
        if (!isWindowLocked() || topBar.isShown()) {
            onComplete();
        }
        final CursorPagerAdapter adapter = (CursorPagerAdapter) pager.getAdapter();
        // Title and favourite state update only when the pager has items.
        if (adapter != null && adapter.getCount() > 0) {
            ContentUriRef uri = (ContentUriRef) adapter.getItem(position);
            if (uri != null) {
                String fileName = UriUtils.getPath(this, uri.buildUri());
                if (fileName != null) {
                    Uri path = Uri.parse(fileName);
                    // The title is the last path segment, falling back to the whole path when
                    // Uri.parse yields no segment.
                    if (path.getLastPathSegment() != null) {
                        setTitle(path.getLastPathSegment());
                    } else {
                        setTitle(fileName);
                    }
                    slideTitleText.setText(path.getLastPathSegment());
                } else {
                    setTitle(R.string.viewer_video_name);
                    slideTitleText.setText("");
                }
                // The favourite check runs off the UI thread for the selected item.
                postToBackground(new FavouriteCheckRunnable(this, uri));
            } else {
                setTitle(R.string.viewer_video_name);
                slideTitleText.setText("");
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPrepared(VideoPlayer mp) {
        seekBar.setVisibility(View.VISIBLE);
        // The seek bar's maximum is the duration cast to int, which covers durations up to about
        // 24.8 days.
        long duration = mp.getDuration();
        seekBar.setMax((int) duration);
        // The player seeks to its stored start position, and the seek bar is set to match, so a
        // resumed video continues where it stopped.
        mp.seekTo(mp.getStartPosition());
        seekBar.setProgress(mp.getStartPosition());
        String path = UriUtils.getPath(this, mp.getDataSource());
        String name = null;
        boolean hasSub = false;
        subtitleText.setVisibility(View.VISIBLE);
        if (path != null) {
            name = Uri.fromFile(new File(path)).getLastPathSegment();
            if (name != null) {
                setTitle(name);
                subtitleText.setText(name);
            } else {
                setTitle(path);
                subtitleText.setText(path);
            }
            // The file name shows in the subtitle line and is cleared 2000 ms later.
            postToUiDelayed(clearSubtitleRunnable, 2000);
        }

        // Timed text needs API 16; a player without timed text support gets the subtitle info
        // listener instead of a track list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mp.supportsTimedText()) {
                FolderListAdapter subAdapter = (FolderListAdapter) subtitleSpinner.getAdapter();
                subAdapter.clear();
                List<FolderItem> subList = new ArrayList<>();
                subList.add(new FolderItem("0", getResources().getString(R.string.no_sub)));

                if (path != null) {
                    // The subtitle file shares the video's name with ".srt":
                    // "/sdcard/Movies/a.mp4" becomes "/sdcard/Movies/a.srt", and a path without a
                    // dot gets ".srt" appended.
                    int endIndex = path.lastIndexOf(".");
                    if (endIndex == -1) {
                        endIndex = path.length();
                    }
                    path = path.substring(0, endIndex) + ".srt";
                    Logger.debug("Subtitle File target " + path);
                    File file = new File(path);
                    if (file.exists()) {
                        Logger.debug("Subtitle File Exist..");
                        // VideoPlayer is passed where a MediaPlayer is expected, so it is a
                        // MediaPlayer subtype here.
                        List tracks = loadSubtitleTracks(mp, path);
                        // The spinner is shown and listened to only when the file yielded at least
                        // one timed text track.
                        if (tracks.size() > 0) {
                            Logger.debug("Subtitle File Ready..");
                            subList.addAll(tracks);
                            subtitleSpinner.setVisibility(View.VISIBLE);
                            subtitleSpinner.setOnItemSelectedListener(this);
                            hasSub = true;
                        }
                    }
                }

                subAdapter.addAll(subList);
                subAdapter.notifyDataSetChanged();
            } else {
                mp.setOnInfoListener(subtitleListener);
            }
        }

        // Autoplay starts playback and shows the pause icon; otherwise the player is paused and
        // shows the play icon.
        if (mp.isAutoPlay()) {
            mp.play();
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_over_video));
            playButton.setContentDescription(getResources().getText(R.string.pause));
        } else {
            mp.pause();
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_over_video));
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
        // Audio focus is asked for only for a video that plays now: a granted request resumes
        // playback. A paused one asks when its play key is pressed.
        requestAudioFocus(mp.isAutoPlay());
        updatePlaybackState(mp.isAutoPlay() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                mp.getCurrentPosition());
        // autorotate (if enabled in settings and device allows it)
        updateAutoRotation();
        // Small windows show the controls; larger ones go immersive.
        if (isNarrowWindow() || isShortWindow()) {
            showControls();
        } else {
            setImmersive(true);
        }
        if (hasSub) {
            FolderListAdapter subAdapter = (FolderListAdapter) subtitleSpinner.getAdapter();
            int savedSelection = selectedSubtitleIndex;
            int selectedPosition = 0;
            // A saved index that is -1 or beyond the new list falls back to position 0, the
            // no-subtitle entry.
            if (savedSelection == -1 || savedSelection >= subAdapter.getCount()) {
                subtitleSpinner.setSelection(0);
            } else {
                subtitleSpinner.setSelection(savedSelection);
                selectedPosition = savedSelection;
            }
            OnItemSelectedListener listener = subtitleSpinner.getOnItemSelectedListener();
            if (listener != null) {
                // The listener is called directly with the restored position, so the track is
                // applied during this call.
                listener.onItemSelected(subtitleSpinner, subtitleSpinner.getSelectedView(), selectedPosition, subAdapter.getItemId(selectedPosition));
            }
        }
        // The ticker starts now and the bars hide 4000 ms later; the display is attached only
        // while the window is not minimized.
        postToUi(timeTicker);
        postToUiDelayed(hideBarsTask, 4000);
        if (!isMinimized()) {
            attachDisplay();
        }
        refreshControls();
        adjustWakeLock();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the player, and only a prepared player; progress set by code just
        // updates the texts.
        if (fromUser && mediaPlayer != null && (mediaPlayer.isReady() || mediaPlayer.isPlaying())) {
            mediaPlayer.seekTo(progress);
        }
        Date raw = new Date(progress);
        String formatted = timeFormat.format(raw);
        // The same elapsed time is written to the duration text and the minimized description.
        durationText.setText(formatted);
        descriptionText.setText(formatted);
    }

    @Override
    public void onRefresh() {
        postToUiDelayed(new OverlayTask(this), 700);
    }

    @Override
    public void onStart() {
        super.onStart();
        // App-internal actions go through the local broadcast manager, while screen and headset
        // broadcasts come from the system and need a normal registration; onStop removes both.
        IntentFilter filters = new IntentFilter("com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND");
        filters.addAction("com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK");
        filters.addAction("com.dalrolia.smallapp.viewer.RESTORE_WINDOW");
        filters.addAction("com.dalrolia.smallapp.DIALOG_RESULT");
        filters.addAction("com.dalrolia.smallapp.viewer.AUTO_ROTATE");
        filters.addAction(Intent.ACTION_MEDIA_BUTTON);
        IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        offFilter.addAction(Intent.ACTION_SCREEN_OFF);
        offFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(intentReceiver, filters);
        registerReceiver(intentReceiver, offFilter);
        // Below API 16 the permission is treated as granted.
        int result = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = AppSettings.getPreferences(getApplicationContext());
            // Repeat mode and sort order are restored from "vrepm" and "lastsv", the latter
            // written in onStop.
            setRepeatMode(prefs.getInt("vrepm", 0));
            setSortOrder(prefs.getString("lastsv", "date_modified DESC"));
            refreshControls();
            reloadGrid();
            showLocationBar(false);
            // The first-run tip shows 2000 ms after start while "video_first" is true; otherwise
            // the location bar hides after 5000 ms.
            if (prefs.getBoolean("video_first", true)) {
                postToUiDelayed(new FirstRunTipTask(this, prefs), 2000);
            } else {
                postToUiDelayed(hideLocationRunnable, 5000);
            }
        } else {
            // Without permission, nothing is loaded and a permission request is posted 500 ms
            // later.
            postToUiDelayed(new PermissionRequestTask(this), 500);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer != null) {
            seeking = true;
            // wasPaused records isReady() at drag start, which is the paused state in this class.
            // Playback resumes on release only when it was not paused.
            wasPaused = mediaPlayer.isReady();
            // Playback pauses during the drag; timeTicker and hideBarsTask are removed, and
            // onStopTrackingTouch reposts the ticker after 1000 ms.
            mediaPlayer.pause();
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_over_video));
            playButton.setContentDescription(getResources().getText(R.string.play));
            removeUiCallbacks(timeTicker);
            removeUiCallbacks(hideBarsTask);
            showControls();
            // Seek bar and big buttons are set fully opaque for the drag.
            seekBar.setAlpha(1f);
            playerBigButtons.setAlpha(1f);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = AppSettings.getPreferences(getApplicationContext()).edit();
        if (mediaPlayer != null) {
            // Only a prepared player's position is saved: "vwl" holds the source URI, "vwlt" the
            // position in ms, "vwls" the subtitle spinner index; nothing is saved when a stream
            // extra is present.
            if (mediaPlayer.isPlaying() || mediaPlayer.isReady()) {
                mediaPlayer.pause();
                Uri dataSource = mediaPlayer.getDataSource();
                if (dataSource != null && !isStreamExtraPresent()) {
                    editor
                            .putString("vwl", dataSource.toString())
                            .putInt("vwlt", mediaPlayer.getCurrentPosition())
                            .putInt("vwls", selectedSubtitleIndex);
                }
            }
            resetViewer();
        }
        // Folder and sort are saved as "lastfv" and "lastsv" unless the viewer was opened with a
        // stream extra.
        if (!isStreamExtraPresent()) {
            FolderItem item = (FolderItem) folderSpinner.getSelectedItem();
            if (item != null) {
                editor.putString("lastfv", item.key);
            }
            editor.putString("lastsv", getSortOrder());
        }
        editor.apply();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(intentReceiver);
        unregisterReceiver(intentReceiver);
        // The wake lock is released whatever the state.
        updateWakeLock(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer != null) {
            seeking = false;
            // Playback resumes on release only when it was playing when the drag began.
            if (!wasPaused) {
                mediaPlayer.play();
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_over_video));
                playButton.setContentDescription(getResources().getText(R.string.pause));
            }
            // The reported state follows the stored flag, as the resume rule above does.
            updatePlaybackState(wasPaused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING,
                    mediaPlayer.getCurrentPosition());
            postToUiDelayed(timeTicker, 1000);
            showControls();
            // The flag is reset so the next drag starts clean.
            wasPaused = false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on either spinner marks a restore request so opening its dropdown does
                // not minimize the window; the folder spinner also cancels the pending location
                // bar hide.
                if (view == folderSpinner) {
                    removeUiCallbacks(hideLocationRunnable);
                    setRestoreRequested(true);
                } else if (view == subtitleSpinner) {
                    setRestoreRequested(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release performs the click and consumes the event; other actions are not
                // consumed.
                view.performClick();
                return true;
        }
        return false;
    }

    @Override
    public void setWakeLockEnabled(boolean locked) {
        pager.setKeepScreenOn(locked);
        gridView.setKeepScreenOn(locked);
        // With a player, the player keeps the screen on while playing; without one the surface
        // does.
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(locked);
        } else {
            videoSurface.setKeepScreenOn(locked);
        }
    }

    @Override
    public void onFocusLost() {
        super.onFocusLost();
        // Only a focus loss without minimizing hides the big buttons and slides away the player
        // bar, and only when the bar is shown.
        if (!isMinimized()) {
            Logger.debug("SMAPP: Blurred");
            if (mediaPlayer != null && playerBar.isShown()) {
                int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
                ViewAnimUtils.fadeOut(playerBigButtons, duration, null);
                ViewAnimUtils.slide(playerBar, 2, false, duration, null);
            }
        }
    }

    @Override
    public void onFocusGained() {
        super.onFocusGained();
        int anspSpeed = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        gridView.setAnimationSpeed(anspSpeed);
    }

    @Override
    public void onFitModeChanged(boolean isFitted) {
        super.onFitModeChanged(isFitted);
        refreshControls();
    }

    @Override
    public void onMinimized() {
        super.onMinimized();
        refreshMinimizedView();
        // The display is detached and the surface hidden, but the player itself is not paused.
        if (mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isReady())) {
            mediaPlayer.setDisplay(null);
            videoSurface.setVisibility(View.INVISIBLE);
        }
        updateAutoRotation();
    }

    @Override
    public void onRestored() {
        Logger.debug("SMAPP: Restored");
        descriptionText.setVisibility(View.VISIBLE);
        // Restoring cancels the pending fade of the file name in the minimized view.
        removeUiCallbacks(hideTitleRunnable);
        // The surface is shown again; attachDisplay then acts only if a holder is pending.
        if (mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isReady())) {
            videoSurface.setVisibility(View.VISIBLE);
            attachDisplay();
        }
        updateAutoRotation();
    }

    public void showLocationBar(boolean immediate) {
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        locationBar.setVisibility(View.VISIBLE);
        ViewAnimUtils.translate(locationBar, 0f, 0f, duration, null);
        // An immediate call, or a pending restore request, leaves the bar up without a hide timer.
        if (!immediate && !isRestoreRequested()) {
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    /**
     * After the first-run tip, the bars hide as they do on every other start.
     */
    final void finishFirstRun() {
        postToUiDelayed(hideLocationRunnable, 5000);
    }

    /**
     * A paused video shows its controls.
     */
    final void onPaused() {
        showControls();
    }

    /**
     * The curtain that playMedia faded in lifts off the surface of the video being prepared.
     */
    final void liftCurtain() {
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        ViewAnimUtils.fadeOut(curtainView, duration, null);
    }

    @Override
    public void pausePlayback() {
        // Pauses at once by turning the volume ramp off for this one dispatch, then turns it back
        // on.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            easingEnabled = false;
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            easingEnabled = true;
        }
    }

    public void playMedia(final Uri uri, final int seekTo, final boolean auto) {
        // The session reports buffering at position 0 while the curtain fades in;
        // PreparePlayerTask runs at the end of the fade with the URI, seek target and autoplay
        // flag.
        updatePlaybackState(PlaybackState.STATE_BUFFERING, 0);
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        ViewAnimUtils.fadeIn(curtainView, duration, new PreparePlayerTask(this, uri, seekTo, auto));
    }

    @Override
    public void resumePlayback() {
        // Only a ready, that is paused, player is resumed.
        if (mediaPlayer != null && mediaPlayer.isReady()) {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        }
    }

    @Override
    public void showControls() {
        // Cancels any pending hide before building the list of views to show.
        removeUiCallbacks(hideBarsTask);
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        final ArrayList<View> showActions = new ArrayList<View>();
        boolean locked = isWindowLocked();
        showActions.add(pinButton);
        showActions.add(returnButton);
        // The second-window button is shown only in wide windows.
        if (!isNarrowWindow()) {
            showActions.add(secondWinButton);
        }
        Runnable runnable = new HideControlsDelayTask(this);
        // With a player, small windows slide in the bottom bar and run the hide task as its end
        // callback; larger windows show the player bar instead and run the hide task at once.
        if (mediaPlayer != null) {
            showActions.add(playerBigButtons);
            if (isNarrowWindow() || isShortWindow()) {
                ViewAnimUtils.slide(bottomBar, 1, true, duration, runnable);
                if (locked) {
                    ViewAnimUtils.fadeIn(topBar, duration, null);
                }
            } else {
                showActions.add(playerBar);
                runnable.run();
            }
        } else if (viewMode == ViewMode.PAGER_MODE || viewMode == ViewMode.GRID_SELECT_MODE) {
            if (viewMode == ViewMode.PAGER_MODE) {
                showActions.add(playerBigButtons);
            }
            ViewAnimUtils.slide(bottomBar, 1, true, duration,
                    viewMode == ViewMode.GRID_SELECT_MODE ? null : runnable);
            if ((isNarrowWindow() || isShortWindow()) && locked) {
                ViewAnimUtils.fadeIn(topBar, duration, null);
            }
        }
        // A locked window without a player fades the top bar in.
        if (locked && mediaPlayer == null) {
            ViewAnimUtils.fadeIn(topBar, duration, null);
        }
        for (View view : showActions) {
            // The player bar slides in; every other collected view fades in.
            if (view == playerBar) {
                ViewAnimUtils.slide(view, 1, true, duration, null);
            } else {
                ViewAnimUtils.fadeIn(view, duration, null);
            }
        }
    }

    @Override
    public void onComplete() {
        // Small windows show the controls; larger ones go immersive.
        if (isNarrowWindow() || isShortWindow()) {
            showControls();
        } else {
            setImmersive(true);
        }
    }

    final void saveFavouriteOrder() {
        ThumbnailCursorAdapter adapter = (ThumbnailCursorAdapter) gridView.getAdapter();
        // Order is saved only in the favourites view and only when the grid holds a MediaCursor,
        // in a background task.
        if (favouritesOnly && adapter != null && adapter.getCursor() instanceof MediaCursor) {
            postToBackground(new SaveItemsTask(this, adapter));
        }
    }

    @SuppressLint("NewApi")
    final void dispatchMediaKey(int keyCode) {
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        // The whole key handling runs under the lock, so resetViewer cannot null the player in the
        // middle.
        synchronized (this) {
            if (mediaPlayer != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Play works only from the ready state: volume ramps up, audio focus is
                        // requested, and the ticker restarts after 1000 ms; a play key on a player
                        // that is not ready does nothing.
                        if (mediaPlayer.isReady()) {
                            mediaPlayer.play();
                            ViewAnimUtils.rampVolume(mediaPlayer, true, duration, null);
                            requestAudioFocus(true);
                            updatePlaybackState(PlaybackState.STATE_PLAYING, mediaPlayer.getCurrentPosition());
                            Resources resources = getResources();
                            playButton.setImageDrawable(resources.getDrawable(
                                    R.drawable.ic_action_pause_over_video));
                            playButton.setContentDescription(resources.getText(R.string.pause));
                            postToUiDelayed(timeTicker, 1000);
                            break;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            return;
                        }
                        // play/pause on a player that is not paused goes on to pause it
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Pause needs a playing player; with easing the volume ramps down and
                        // PauseTask runs at the end, otherwise PauseTask runs at once.
                        if (mediaPlayer.isPlaying()) {
                            Runnable runnable = new PauseTask(this);
                            if (easingEnabled) {
                                Logger.debug("Easing");
                                ViewAnimUtils.rampVolume(mediaPlayer, false, duration, runnable);
                            } else {
                                runnable.run();
                                Logger.debug("Easing:Not");
                            }
                            break;
                        } else {
                            return;
                        }
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // Next works only on a prepared player and advances one item, wrapping to
                        // the first.
                        if (mediaPlayer.isPlaying() || mediaPlayer.isReady()) {
                            skipItems(1);
                            break;
                        } else {
                            return;
                        }
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (mediaPlayer.isPlaying() || mediaPlayer.isReady()) {
                            // Previous within the first 5000 ms goes back one item; later it
                            // restarts the current video, so at 3200 ms it moves back and at 12000
                            // ms it seeks to 0 and plays.
                            if (mediaPlayer.getCurrentPosition() < 5000) {
                                skipItems(-1);
                            } else {
                                mediaPlayer.seekTo(0);
                                mediaPlayer.play();
                                updatePlaybackState(PlaybackState.STATE_PLAYING, mediaPlayer.getCurrentPosition());
                            }
                            break;
                        } else {
                            return;
                        }
                }
            }
        }
    }

    private void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        switch (repeatMode) {
            case 0: // off
                autoReplayButton.setSelected(false);
                // Off dims the button to 0.6 alpha; the one and all modes keep it fully opaque and
                // selected.
                autoReplayButton.setAlpha(0.6f);
                autoReplayButton.setImageResource(R.drawable.ic_repeat_white);
                if (mediaPlayer != null)
                    mediaPlayer.setLooping(false);
                break;
            case 1: // one
                autoReplayButton.setAlpha(1f);
                autoReplayButton.setSelected(true);
                autoReplayButton.setImageResource(R.drawable.ic_repeat_one_white);
                // Only repeat one loops inside the player; repeat all advances through
                // onCompletion.
                if (mediaPlayer != null)
                    mediaPlayer.setLooping(true);
                break;
            case 2: // all
                autoReplayButton.setAlpha(1f);
                autoReplayButton.setSelected(true);
                autoReplayButton.setImageResource(R.drawable.ic_repeat_white);
                if (mediaPlayer != null)
                    mediaPlayer.setLooping(false);
                break;
        }
        // Each call saves the mode, including the one restored in onStart.
        AppSettings.getPreferences(getApplicationContext()).edit().putInt("vrepm", this.repeatMode).apply();
    }

    final void skipItems(int amount) {
        CursorPagerAdapter pagerAdapter = (CursorPagerAdapter) pager.getAdapter();
        if (pagerAdapter != null) {
            int current = pager.getCurrentItem();
            // Targets wrap around the list: with 5 items, +1 from 4 gives 0 and -1 from 0 gives 4;
            // amount 0 replays the current item.
            int target = current + amount;
            int max = pagerAdapter.getCount();
            if (max > 0) {
                if (amount < 0 && target < 0) {
                    target = max - 1;
                } else if (amount > 0 && target >= max) {
                    target = 0;
                }
                if (target >= 0 && target < max) {
                    // resetViewer(false) keeps the pager and audio focus; the pager jumps without
                    // smooth scrolling, and the new item plays from 0 with autoplay.
                    resetViewer(false);
                    pager.setCurrentItem(target, false);
                    ContentUriRef uri = (ContentUriRef) pagerAdapter.getItem(pager.getCurrentItem());
                    if (uri != null) {
                        refreshMinimizedView();
                        playMedia(uri.buildUri(), 0, true);
                    }
                }
            }
        }
    }

    private void toggleFavourite() {
        ContentUriRef[] uris = getItems();
        // The direction comes from the favourite button's description: it adds when the
        // description reads add_favourite and removes otherwise.
        boolean addFavourite = favButton.getContentDescription()
                .equals(getResources().getText(R.string.add_favourite));
        if (uris != null && uris.length >= 1) {
            postToBackground(new UpdateFavouritesTask(this, uris, addFavourite));
        }
    }

    @SuppressLint("NewApi")
    private List loadSubtitleTracks(MediaPlayer mp, String path) {
        List<FolderItem> subList = new ArrayList<>();
        try {
            // The subtitle file is added as a timed text source, then every timed text track is
            // listed with its index as key and its language as label.
            mp.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subList.add(new FolderItem(String.valueOf(i), trackInfo[i].getLanguage()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return subList;
    }

    @SuppressLint("InlinedApi")
    public void reloadGrid() {
        // The refresh indicator shows at once; the grid slides out and LoadMediaTask runs at the
        // end of the slide.
        swipeRefresh.setRefreshing(true);
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        ViewAnimUtils.slide(gridView, 2, false, duration, new LoadMediaTask(this));
    }

    final void setSelectMode(boolean selectMode) {
        // Select mode pairs with multiple choice; leaving it turns choice off, runs the hide task,
        // resets the grid and saves the favourites order when in that view.
        viewMode = selectMode ? ViewMode.GRID_SELECT_MODE : ViewMode.GRID_MODE;
        gridView.setChoiceMode(
                selectMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        if (selectMode) {
            new ImageTransition(this, returnButton, 0L,
                    getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha)).start();
            returnButton.setContentDescription(getResources().getString(R.string.back_to_grid));
            showControls();
            postToUi(hideLocationRunnable);
            // In select mode the favourite button offers removal inside the favourites view and
            // addition elsewhere, tinted to match.
            favButton.setContentDescription(getResources()
                    .getText(favouritesOnly ? R.string.rem_favourite : R.string.add_favourite));
            favButton.setColorFilter(getResources().getColor(
                    favouritesOnly ? R.color.video_background_color : android.R.color.transparent));
        } else {
            new ImageTransition(this, returnButton, 0L,
                    getResources().getDrawable(R.drawable.ic_action_collection)).start();
            returnButton.setContentDescription(getResources().getString(R.string.filter_folder));
            hideBarsTask.run();
            gridView.reset();
            if (favouritesOnly) {
                saveFavouriteOrder();
            }
        }
        // Pull-to-refresh is disabled while selecting.
        swipeRefresh.setEnabled(!selectMode);
    }

    @Override
    public void onImmersiveChanged(boolean used) {
        // A running top bar animation is cancelled so it cannot overwrite the visibility set here.
        topBar.animate().cancel();
        topBar.setVisibility(used ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onFocusRestored() {
        if (mediaPlayer != null) {
            // Volume returns to full once audio focus comes back after onDucked.
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    final void openPager(View transitionView, int position, Runnable doAfter) {
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        ShowPagerTask task = new ShowPagerTask(this, doAfter);
        ViewAnimUtils.fadeOut(swipeRefresh, duration, null);
        postToUi(hideLocationRunnable);
        SharedElementAnimator.cancelActive();
        ThumbnailCursorAdapter adapter = (ThumbnailCursorAdapter) gridView.getAdapter();
        CursorPagerAdapter pagerAdapter = (CursorPagerAdapter) pager.getAdapter();
        Cursor cursor = null;
        // The pager adapter receives the grid's own cursor, so both show the same rows in the same
        // order.
        if (adapter != null && pagerAdapter != null) {
            cursor = adapter.getCursor();
            pagerAdapter.swapCursor(cursor);
        }
        // With an empty or missing cursor the pager stays hidden and only doAfter runs.
        if (cursor != null && cursor.getCount() > 0) {
            pager.setCurrentItem(position, false);
            // onPageSelected is called directly because the pager reports no selection when the
            // item is already current, and the title must still update.
            onPageSelected(position);
            // A transition view is expanded into the pager as a shared element; without one the
            // pager fades in, and either way ShowPagerTask runs at the end.
            if (transitionView != null) {
                SharedElementAnimator anim = new SharedElementAnimator(transitionView, pager, gridView);
                anim.expand(duration, new RunOnEndListener(this, task));
            } else {
                ViewAnimUtils.fadeIn(pager, duration, task);
            }
            ViewAnimUtils.fadeOut(gridView, duration, null);
        } else {
            if (doAfter != null) {
                doAfter.run();
            }
        }
    }

    final void returnToGrid(View transitionView, int position) {
        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("ansp", 300);
        ViewAnimUtils.fadeIn(swipeRefresh, duration, null);
        // Grid mode is set before the animation, and the return button goes back to its
        // folder-filter meaning.
        viewMode = ViewMode.GRID_MODE;
        new ImageTransition(this, returnButton, 0L,
                getResources().getDrawable(R.drawable.ic_action_collection)).start();
        returnButton.setContentDescription(getResources().getString(R.string.filter_folder));
        ResetPagerTask task = new ResetPagerTask(this);
        slideTitleText.setText("");
        SharedElementAnimator.cancelActive();
        // A visible grid cell collapses the pager into it; without one, controls refresh,
        // immersive mode starts and the pager fades out, with ResetPagerTask at the end in both
        // cases.
        if (transitionView != null) {
            SharedElementAnimator anim = new SharedElementAnimator(transitionView, pager, gridView);
            anim.collapse(duration, new StartAnimationListener(this, task));
        } else {
            refreshControls();
            setImmersive(true);
            hideBarsTask.run();
            ViewAnimUtils.fadeOut(pager, duration, task);
        }
        ViewAnimUtils.fadeIn(gridView, duration, null);
    }

    @Override
    public void onItemsChanged() {
        // A change in the item list while paging leaves the pager and returns to the grid, using
        // the matching cell's icon when visible.
        if (viewMode == ViewMode.PAGER_MODE) {
            int position = pager.getCurrentItem();
            int visiblePosition = gridView.getFirstVisiblePosition();
            View child = gridView.getChildAt(position - visiblePosition);
            View icon;
            // A cell without an icon is used itself, and a cell scrolled off gives null, which
            // makes returnToGrid fade instead.
            if (child == null || (icon = child.findViewById(R.id.pic_icon)) == null) {
                icon = child;
            }
            returnToGrid(icon, position);
        }
    }

    @Override
    public boolean onBackKey(View view) {
        // Back minimizes from the plain grid; in every other mode it acts like the return button,
        // and the key is always consumed.
        if (viewMode == ViewMode.GRID_MODE) {
            minimize();
        } else {
            onClick(returnButton);
        }
        return true;
    }
}
