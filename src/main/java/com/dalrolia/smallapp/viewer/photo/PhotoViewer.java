/*
 * Runs a floating photo viewer window that lists MediaStore images in a resizable thumbnail grid
 * and opens a chosen image in a swipeable pager. A folder choice (selection and selectionArgs) and
 * a sort order feed reloadCursor, which animates the grid and hands off to LoaderRefreshTask; when
 * a photo is opened, the grid adapter's cursor is handed to the pager adapter, and clearCursors
 * later detaches and closes both. viewMode is the shared state that steers most handlers:
 * GRID_MODE, GRID_SELECT_MODE and PAGER_MODE decide what the buttons, menus, back key and getItems
 * act on. onCreate builds views and listeners, onStart registers the local receiver and loads data
 * once storage permission is granted, onStop saves folder and sort, and onDestroy tears down
 * loaders, cursors and caches.
 */
package com.dalrolia.smallapp.viewer.photo;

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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.anim.SharedElementAnimator;
import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.ViewerBaseService;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.adapter.loader.FolderLoader;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.task.ViewerLauncher;
import com.dalrolia.smallapp.viewer.listener.CompletionListener;
import com.dalrolia.smallapp.viewer.listener.ItemsChangedListener;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.setting.ViewerSettingActivity;
import com.dalrolia.transform.ZoomPageTransformer;
import com.dalrolia.util.CacheHelper;
import com.dalrolia.util.ColorHelper;
import com.dalrolia.util.DialogHelper;
import com.dalrolia.util.FileSizeFormatter;
import com.dalrolia.util.Logger;
import com.dalrolia.util.StorageUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;
import com.dalrolia.view.ResizableGridView;
import com.dalrolia.view.spinner.adapter.FolderItem;
import com.dalrolia.view.spinner.adapter.FolderListAdapter;
import com.sony.smallapp.SmallAppWindow;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance is the listener for every click, long click, touch, page change, grid and spinner
 * event, popup-menu pick, layout change, refresh, item change and completion it registers for;
 * each handler tells its sources apart by comparing the event's view with the stored view fields.
 */
public class PhotoViewer extends ViewerBaseService implements
        OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnLayoutChangeListener, View.OnLongClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
        PopupMenu.OnMenuItemClickListener, ItemsChangedListener, CompletionListener {

    /**
     * Counts live viewers: onCreate adds one and onDestroy removes one. When it falls to zero or
     * below, onDestroy clamps it to 0 and clears cache entries with the "image_" prefix, so the
     * shared image cache is kept while any other viewer still runs.
     */
    public static int instanceCount = 0;

    private @Nullable View backgroundSubPanel;

    @Nullable LinearLayout bottomBar;

    @Nullable View locationBar;
    /**
     * Set by setSelectMode and returnToGrid here, and read by refreshControls, getItems, onClick,
     * the menus and onBackKey to decide what each action means.
     */
    @NonNull
    ViewMode viewMode = ViewMode.GRID_MODE;
    @Nullable ResizableGridView gridView;
    @Nullable private ImageButton infoButton;
    @Nullable ImageButton secondWinButton;
    @Nullable Spinner folderSpinner;
    /**
     * Read only when the "more" menu is built: true shows the save entry and hides use-as and
     * edit.
     */
    boolean hasWebItems;
    /**
     * Torn down in onDestroy after loaderListener is unregistered from it.
     */
    AsyncTaskLoader asyncLoader = null;
    private TextView slideTitleText;
    @Nullable ImageButton pinButton;

    private @Nullable ImageButton toggleViewButton;

    @Nullable TextView descriptionText;
    @Nullable ImageButton returnButton;
    @Nullable ImageButton favButton;

    @Nullable ContentObserver contentObserver;
    @Nullable private ImageView miniThumb;
    @Nullable SwipeRefreshLayout swipeRefresh;

    @Nullable ViewPager pager;
    @Nullable View topBar;
    @Nullable private ImageButton shareButton;

    @Nullable ImageButton sortButton;
    @Nullable private ImageButton deleteButton;
    @Nullable private ImageButton moreButton;

    /**
     * Paired with asyncLoader: onDestroy unregisters this listener from that loader before
     * stopping it.
     */
    FolderLoadListener loaderListener = new FolderLoadListener(this);

    /**
     * Paired with mediaLoader: onDestroy unregisters this listener from that loader before
     * stopping it.
     */
    MediaLoadListener mediaLoaderListener = new MediaLoadListener(this);

    FolderLoader mediaLoader = null;

    /**
     * showControls removes any pending post of this task so a queued hide cannot undo a fresh
     * show; setSelectMode and returnToGrid also run it directly instead of posting it.
     */
    final Runnable hideBarsTask = new HideBarsTask(this);

    private final BroadcastReceiver actionReceiver = new ViewerReceiver(this);

    /**
     * updateTitle posts this 15000 ms after showing a title in pager mode; onRestored and every
     * updateTitle call remove the pending post first.
     */
    @NonNull
    private Runnable hideTitleRunnable = new ControlsFadeInTask(this);



    /**
     * Usually posted with a 5000 ms delay after a folder, view or sort change; a touch down on the
     * folder spinner removes the pending post so the bar stays up while the user picks.
     */
    Runnable hideLocationRunnable = new SlideOutTask(this);

    /**
     * Null means no folder filter, which is what the "allf" entry sets. For a folder key this
     * holds a LIKE clause on the DATA column plus a slash-count test; the "fav" entry leaves the
     * previous value in place.
     */
    String selection = null;

    /**
     * Holds the single LIKE argument for the clause in selection, or null together with it.
     */
    String[] selectionArgs = null;

    boolean favouritesOnly;

    /**
     * The context menu reads SIZE, WIDTH, HEIGHT, DATE_MODIFIED and _ID by column name and copes
     * with a missing column, and the folder filter tests DATA.
     */
    @SuppressLint("InlinedApi")
    @NonNull static String[] PROJECTION = {
            BaseColumns._ID,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT
    };

    /**
     * Recolours the window background, top bar, bottom bar and sub panel from the accent colour
     * and a saved alpha; nothing changes while no window is attached. onStart, onFitModeChanged
     * and returnToGrid call it, the latter because the sub panel colour depends on viewMode.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings({"deprecation"})
    @Override
    public void refreshControls() {
        SmallAppWindow window = getWindow();
        if (window != null) {
            Resources r = getResources();
            Drawable background;

            // A FITTED window uses its own background drawable; both drawables are recoloured the
            // same way below.
            if (window.getWindowState() == SmallAppWindow.WindowState.FITTED) {
                background = r.getDrawable(R.drawable.background_fit);
            } else {
                background = r.getDrawable(R.drawable.background);
            }


            // The pref value is used as the alpha channel (0 to 255). With the default 191 the top
            // bar and window base get alpha 191, while the bottom bar gets (int) (191 * 0.8) =
            // 152, so it is a little more see-through.
            int alpha = AppSettings.getPreferences(getApplicationContext())
                                   .getInt("trprt", 191);
            // The cast needs the background resource to be a LayerDrawable holding a
            // GradientDrawable layer with id background_base; any other resource type throws a
            // ClassCastException here.
            GradientDrawable shape = (GradientDrawable) ((LayerDrawable) background)
                    .findDrawableByLayerId(R.id.background_base);

            int fgColor = ColorHelper.applyAlpha(alpha, getAccentColor());
            int panelColor = ColorHelper.applyAlpha((int) (alpha * 0.8), getAccentColor());

            shape.setColor(fgColor);

            topBar.setBackgroundColor(fgColor);

            GradientDrawable barShape = (GradientDrawable) r.getDrawable(R.drawable.bottom_bar_bg);
            barShape.setColor(panelColor);

            // View.setBackground exists from API 16 on; older devices fall back to the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bottomBar.setBackground(barShape);
            } else {
                bottomBar.setBackgroundDrawable(barShape);
            }
            window.setBackgroundDrawable(background);

            // Opaque black only while the window is focused and a photo fills the pager; otherwise
            // black at the saved alpha, so the grid stays as translucent as the rest of the
            // window.
            int subPanelColor = (isWindowFocused() && viewMode == ViewMode.PAGER_MODE)
                        ? Color.BLACK : ColorHelper.applyAlpha(alpha, Color.BLACK);

            backgroundSubPanel.setBackgroundColor(subPanelColor);
        }
    }

    /**
     * Fills the minimized view. In pager mode it shows the current photo's thumbnail and file name
     * and hides them again after 15 s; in the grid modes the description text is hidden. The
     * placeholder icon is set first so an old thumbnail does not linger while ThumbnailLoadTask
     * loads the new one.
     */
    final void updateTitle() {
        miniThumb.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo));
        descriptionText.setVisibility(View.VISIBLE);

        // Removing the pending post before posting again means that repeated minimizes restart the
        // 15 s timer instead of stacking several posts.
        removeUiCallbacks(hideTitleRunnable);
        if (viewMode == ViewMode.PAGER_MODE) {
            CursorPagerAdapter mPagerAdapter = (CursorPagerAdapter) pager.getAdapter();
            if (mPagerAdapter != null) {
                ContentUriRef cr = (ContentUriRef) mPagerAdapter.getItem(pager.getCurrentItem());
                if (cr != null) {
                    (new ThumbnailLoadTask(this, this, miniThumb, cr)).execute(new Long[0]);

                    // A null path clears the text. Otherwise only the last segment is shown, for
                    // example "a.jpg" for "/storage/emulated/0/DCIM/a.jpg".
                    String path = UriUtils.getPath(this, cr.buildUri());
                    if (path != null) {
                        Uri parsed = Uri.fromFile(new File(path));
                        descriptionText.setText(parsed.getLastPathSegment());
                    } else {
                        descriptionText.setText("");
                    }
                }
            }
            postToUiDelayed(hideTitleRunnable, 15000);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * The icon reflects the current auto-minimize state, and the content description, which
     * onLongClick shows as a toast, takes the opposite-named string (pinned gives pin_down).
     */
    private synchronized void updatePinButton() {
        boolean pinned = isAutoMinimizeEnabled();
        pinButton.setImageDrawable(getResources()
                .getDrawable(pinned ? R.drawable.ic_pin_up : R.drawable.ic_pin_down));
        pinButton.setContentDescription(getResources().getString(pinned ?
                R.string.pin_down : R.string.pin_up));
    }

    /**
     * Detaches and closes the cursors of both adapters. openPhoto hands the grid's cursor to the
     * pager, so both swapCursor calls may return the same object; the isClosed test keeps the
     * second pass from closing it twice. The observer is unregistered before each close and
     * dropped at the end.
     */
    private void clearCursors() {
        Logger.debug("clearCursorFromAdapter called");
        ThumbnailCursorAdapter mAdapter = (ThumbnailCursorAdapter) gridView.getAdapter();
        CursorPagerAdapter mPagerAdapter = (CursorPagerAdapter) pager.getAdapter();

        if (mAdapter != null) {
            Cursor mCursor = mAdapter.swapCursor(null);
            if (mCursor != null && !mCursor.isClosed()) {
                if (contentObserver != null) {
                    mCursor.unregisterContentObserver(contentObserver);
                }

                mCursor.close();
            }
        }

        if (mPagerAdapter != null) {
            Cursor pagerCursor = mPagerAdapter.swapCursor(null);
            if (pagerCursor != null && !pagerCursor.isClosed()) {
                if (contentObserver != null) {
                    pagerCursor.unregisterContentObserver(contentObserver);
                }

                pagerCursor.close();
            }
        }
        contentObserver = null;
    }

    /**
     * Only the title key is filled, with the app name; no image data goes into the metadata.
     */
    @Override
    public MediaMetadataCompat loadMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                getResources().getString(R.string.app_name));
        return metadataBuilder.build();
    }

    @Override
    public int getAccentColor() {
        return ColorHelper.getColor(getResources(), R.color.photo_background_color);
    }

    @Override
    public @NonNull ViewMode getViewMode() {
        return viewMode;
    }

    @NonNull
    @Override
    public String getMimeType() {
        return "image/*";
    }

    /**
     * Returns the items the action buttons work on: in select mode every checked grid position,
     * otherwise the pager's current item. It returns null when nothing is checked or no current
     * item exists, so callers test for null and length.
     */
    @Nullable
    @Override
    public ContentUriRef[] getItems() {
        ContentUriRef[] items = null;
        if (viewMode == ViewMode.GRID_SELECT_MODE) {
            int length = gridView.getCheckedItemIds().length;

            ThumbnailCursorAdapter mAdapter = (ThumbnailCursorAdapter) gridView.getAdapter();
            int count = 0;
            // The array can also hold false entries for positions that were unchecked, hence the
            // valueAt test. Example: {2:true, 5:false, 7:true} yields the records at positions 2
            // and 7.
            SparseBooleanArray checked = gridView.getCheckedItemPositions();

            if (checked != null) {
                int j = checked.size();
                for (int i = 0; i < j; i++) {
                    if (checked.valueAt(i)) {
                        // The array is created only on the first checked entry, so an all-false
                        // map still returns null; its size is the count of checked ids.
                        if (items == null) {
                            items = new ContentUriRef[length];
                        }

                        items[count] = mAdapter.getRecord(checked.keyAt(i));
                        count++;
                    }
                }
            }
        } else {
            // The pager must have an adapter here; outside select mode this is read as the single
            // current item.
            ContentUriRef currRef = (ContentUriRef) ((CursorPagerAdapter) pager.getAdapter())
                    .getItem(pager.getCurrentItem());
            if (currRef != null) {
                items = new ContentUriRef[]{currRef};
            }
        }
        return items;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * Always true, so the second-window click below passes false to startPhotoViewer.
     */
    public boolean canShowSecondWindow() {
        return true;
    }

    /**
     * Dispatches on which view was clicked. Every click calls showControls first so the bars stay
     * visible while the user works.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings({"deprecation"})
    @Override
    public void onClick(@NonNull final View v) {
        Logger.debug("onClick called");
        showControls();

        SharedPreferences prefs = AppSettings.getPreferences(getApplicationContext());

        // Half the saved animation speed: with the default 300 the grid flip runs for 150 ms.
        int animSpeed = prefs.getInt("ansp", 300) / 2;

        if (v == secondWinButton) {
            // A second window opens only when the "donate" pref is true; otherwise a long toast
            // explains the failure.
            if (AppSettings.getPreferences(getApplicationContext()).getBoolean("donate", false)) {
                ViewerLauncher.startPhotoViewer(getApplicationContext(), null, !canShowSecondWindow());
            } else {
                ToastUtils.showToast(getApplicationContext(), R.string.load_second_win_fail, Toast.LENGTH_LONG);
            }
        } else if (v == returnButton) {
            // The return button depends on the mode: in select mode it clears choices and leaves
            // selection, in pager mode it animates back into the grid cell, and in grid mode it
            // toggles the location bar.
            if (viewMode == ViewMode.GRID_SELECT_MODE) {
                gridView.clearChoices();
                setSelectMode(false);
                ((ThumbnailCursorAdapter) gridView.getAdapter()).notifyDataSetChanged();
            } else if (viewMode == ViewMode.PAGER_MODE) {
                // Grid children exist only for visible rows, so the child index is the position
                // minus the first visible one. Example: position 40 with 12 first gives child 28;
                // if that cell is scrolled off, the child is null and returnToGrid fades instead
                // of zooming. The pic_icon sub-view is preferred as zoom target, else the whole
                // cell.
                int position = pager.getCurrentItem();
                int first = gridView.getFirstVisiblePosition();
                View zoomPos = gridView.getChildAt(position - first);
                if (zoomPos != null) {
                    zoomPos = zoomPos.findViewById(R.id.pic_icon);
                    if (zoomPos == null) {
                        zoomPos = gridView.getChildAt(position - first);
                    }
                }
                returnToGrid(zoomPos, position);
            } else if (locationBar.isShown()) {
                postToUi(hideLocationRunnable);
            } else {
                showLocationBar(true);
            }
        } else if (v == moreButton) {
            setRestoreRequested(true);
            showControls();
            PopupMenu menu = new PopupMenu(this, v);
            menu.inflate(R.menu.share_menu_img);
            menu.setOnMenuItemClickListener(this);
            // Viewing is offered only in pager mode; use-as and edit need pager mode and no web
            // items, and save appears only with web items.
            menu.getMenu().findItem(R.id.menu_view).setVisible(viewMode == ViewMode.PAGER_MODE);
            menu.getMenu().findItem(R.id.menu_use_as).setVisible(!hasWebItems && viewMode == ViewMode.PAGER_MODE);
            menu.getMenu().findItem(R.id.menu_edit).setVisible(!hasWebItems && viewMode == ViewMode.PAGER_MODE);
            menu.getMenu().findItem(R.id.menu_save).setVisible(hasWebItems);

            menu.show();
        } else if (v == shareButton) {
            shareItem();
        } else if (v == favButton) {
            toggleFavourite();
          } else if (v == sortButton) {
            setRestoreRequested(true);
            PopupMenu menu = new PopupMenu(this, v);
            menu.inflate(R.menu.sort_menu);
            menu.setOnMenuItemClickListener(this);

            // The check marks compare against the exact strings setSortOrder stores, so a saved
            // order that is neither leaves both unchecked.
            final String sortOrder = getSortOrder();
            menu.getMenu().findItem(R.id.sort_last_mod).setChecked("date_modified DESC".equals(sortOrder));
            menu.getMenu().findItem(R.id.sort_name).setChecked("_display_name ASC".equals(sortOrder));
            menu.show();
        } else if (v == deleteButton) {
            // Deletion needs at least one item. The window is minimized before the confirm dialog;
            // this method does not handle the answer itself, and onStart registers the receiver
            // for a DIALOG_RESULT action.
            ContentUriRef[] items = getItems();
            if (items != null && items.length > 0) {
                minimize();
                DialogHelper.launchDialog(this, R.string.delete, R.string.are_you_sure,
                        R.string.yes, R.string.no);
            }
        } else if (v == pinButton) {
            // Flips auto-minimize, stores the new state under "pin_img" (which onCreate reads
            // back), updates the icon, tells other listeners through the local "ref_pin_img"
            // broadcast and then adjusts the wake lock.
            SharedPreferences preferences = AppSettings.getPreferences(getApplicationContext());
            setAutoMinimizeEnabled(!isAutoMinimizeEnabled());
            preferences.edit().putBoolean("pin_img", isAutoMinimizeEnabled()).apply();

            updatePinButton();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent("ref_pin_img"));
            adjustWakeLock();
        } else if (v == infoButton) {

            // The info button opens the context menu of the pager or the grid; in plain GRID_MODE
            // it does nothing.
            if (viewMode == ViewMode.PAGER_MODE) {
                pager.showContextMenu();
            } else if (viewMode == ViewMode.GRID_SELECT_MODE) {
                gridView.showContextMenu();
            }
        } else if (v == toggleViewButton) {
            // The icon is picked for the target state, and GridLayoutUpdater gets that state and
            // the half speed as the callback of the flip animation.
            final boolean toScaled = !gridView.getScaleEnabled();
            toggleViewButton.setImageResource(toScaled ? R.drawable.ic_view_module_white :
                    R.drawable.ic_list_white);

            ViewAnimUtils.flip(gridView, false, animSpeed, new GridLayoutUpdater(this, toScaled, animSpeed));
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    /**
     * Builds the window: restores the pin state, sets minimum window size, inflates the main
     * layout, wires every button, grid, pager and spinner listener, and installs the header and
     * minimized views. Data loading waits for onStart.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings({"deprecation"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Counted as soon as the viewer is created; onDestroy undoes this.
        ++instanceCount;

        // Restore the pin state.
        setAutoMinimizeEnabled(AppSettings.getPreferences(getApplicationContext()).getBoolean(
                "pin_img", false));

        SmallAppWindow mWindow = getWindow();
        if (mWindow != null) {
            // The minimum size comes from dimension resources so the window cannot shrink below
            // its layout's needs.
            SmallAppWindow.Attributes attrs = mWindow.getAttributes();

            attrs.minWidth = getResources().getDimensionPixelSize(R.dimen.minimal_app_width);
            attrs.minHeight = getResources().getDimensionPixelSize(R.dimen.minimal_app_height);
            attrs.flags |= 4;

            mWindow.setAttributes(attrs);
            mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        }

        // The content view must be set before the findViewById lookups below, which would
        // otherwise return null.
        setContentView(R.layout.pic_base_layout);

        gridView = (ResizableGridView) findViewById(R.id.pic_selector);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setFastScrollEnabled(true);
        gridView.setFastScrollAlwaysVisible(false);
        // The grid starts with no choices; a long press switches it to multiple choice through
        // setSelectMode.
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        gridView.setOnCreateContextMenuListener(this);
        gridView.setOnSingleColumnZoomListener(new ZoomInListener(this));

        // The full speed is used here, unlike onClick, which halves it.
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);

        gridView.setAnimationSpeed(animSpeed);
        gridView.setOnGestureListener(new GestureHandler(this));
        gridView.setOnDropListener(new ViewerCallback(this));
        gridView.setOnScrollListener(new ScrollCacheListener(this));

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        topBar = findViewById(R.id.top_bar);
        slideTitleText = (TextView) findViewById(R.id.slide_title_text);
        locationBar = findViewById(R.id.location_bar);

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

        infoButton = (ImageButton) findViewById(R.id.btn_info);
        infoButton.setOnClickListener(this);
        infoButton.setOnLongClickListener(this);

        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getAccentColor());

        backgroundSubPanel = findViewById(R.id.background_sub_panel);
        backgroundSubPanel.addOnLayoutChangeListener(this);
        // Key events are taken from the sub panel only.
        enableKeyListening(new View[]{backgroundSubPanel});

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnCreateContextMenuListener(this);
        pager.setPageTransformer(false, new ZoomPageTransformer());
        pager.addOnPageChangeListener(this);
        folderSpinner = (Spinner) findViewById(R.id.spinner_folder);

        // The spinner starts with a single entry labelled folder_all whose key is null.
        List<FolderItem> items = new ArrayList<>();
        items.add(new FolderItem(null, getResources().getString(R.string.folder_all)));

        FolderListAdapter adapter = new FolderListAdapter(this, items, R.layout.spinner_dropdown_item);
        folderSpinner.setAdapter(adapter);
        folderSpinner.setOnTouchListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            folderSpinner.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Header and minimized layouts are inflated against throwaway parents with attachToRoot
        // false, so their layout params resolve without adding them anywhere. The header buttons
        // and the minimized-view fields are set only inside this block.
        LayoutInflater inflater = LayoutInflater.from(this);

        if (inflater != null) {
            View header = inflater.inflate(R.layout.base_header_layout,
                    new LinearLayout(this), false);

            if (mWindow != null) {
                mWindow.setHeaderView(header);
            }

            returnButton = (ImageButton) header.findViewById(R.id.btn_return);
            returnButton.setOnClickListener(this);
            returnButton.setOnLongClickListener(this);

            pinButton = (ImageButton) header.findViewById(R.id.btn_pin);
            pinButton.setOnClickListener(this);
            pinButton.setOnLongClickListener(this);

            secondWinButton = (ImageButton) header.findViewById(R.id.btn_second_win);
            secondWinButton.setOnClickListener(this);
            secondWinButton.setOnLongClickListener(this);

            // Runs after the pin state is restored above and pinButton is found, so the icon
            // matches the stored state.
            updatePinButton();

            View minimizedLayout = inflater.inflate(R.layout.minimized_layout,
                    new RelativeLayout(this), false);

            miniThumb = (ImageView) minimizedLayout.findViewById(R.id.mini_thumb_vid);
            descriptionText = (TextView) minimizedLayout.findViewById(R.id.text_description);

            // The minimized view holds miniThumb and descriptionText, which updateTitle fills.
            setMinimizedView(minimizedLayout);
        }

    }

    /**
     * Builds the info menu. For the grid it shows the checked count and the summed file size of
     * the checked rows; for the pager it shows the current photo's path, resolution, size and
     * modification date. Either way it ends by requesting a restore.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (v == gridView) {
            ThumbnailCursorAdapter mAdapter = (ThumbnailCursorAdapter) gridView.getAdapter();

            long[] items = gridView.getCheckedItemIds();
            SparseBooleanArray checked = gridView.getCheckedItemPositions();
            menu.setHeaderTitle(R.string.select_grid_title);
            menu.setHeaderIcon(android.R.drawable.ic_menu_info_details);
            menu.add(getResources().getString(R.string.total_count, items.length));
            long totalSize = 0;
            if (checked != null) {
                int size = checked.size();

                for (int i = 0; i < size; ++i) {
                    Cursor tmp;
                    int pos = checked.keyAt(i);
                    if ((tmp = (Cursor) mAdapter.getItem(pos)) != null) {
                        // moveToPosition changes the shared cursor's position, so the move and the
                        // reads stay together under the cursor's lock for any other code that
                        // locks it too.
                        synchronized (tmp) {
                            if (tmp.moveToPosition(pos) && !tmp.isAfterLast()
                                    && !tmp.isBeforeFirst()) {
                                // Size is counted only when the row's id is among the checked ids.
                                // Example: checked ids {10, 12} and checked positions whose rows
                                // have ids 10 and 11 add only the size of row 10.
                                long key = tmp.getLong(tmp.getColumnIndex(BaseColumns._ID));

                                boolean isChecked = false;
                                int len = items.length;
                                for (int j = 0; j < len; ++j) {
                                    if (items[j] == key) {
                                        isChecked = true;
                                        break;
                                    }
                                }

                                if (isChecked) {
                                    totalSize += tmp.getLong(tmp
                                            .getColumnIndex(MediaStore.Images.Media.SIZE));
                                }
                            }
                        }
                    }
                }

                menu.add(getResources().getString(R.string.total_size,
                        FileSizeFormatter.formatSize(totalSize)));
            }
        } else if (v == pager) {
            CursorPagerAdapter adapter = (CursorPagerAdapter) pager.getAdapter();
            Cursor cursor = adapter.getCursor();
            int width = 0;
            int height = 0;

            long dateModified = 0;
            long size = 0;

            if (cursor != null) {
                synchronized (cursor) {
                    if (cursor.moveToPosition(pager.getCurrentItem()) && !cursor.isAfterLast()
                            && !cursor.isBeforeFirst()) {
                        // Each column is read only if the cursor has it; a missing column leaves
                        // its value at zero, and the menu then skips that line.
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
                        if (index != -1) {
                            width = cursor.getInt(index);
                        }

                        index = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
                        if (index != -1) {
                            height = cursor.getInt(index);
                        }

                        index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                        if (index != -1) {
                            dateModified = cursor.getLong(index);
                        }

                        index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                        if (index != -1) {
                            size = cursor.getLong(index);
                        }
                    }
                }
            }

            ContentUriRef currRef = (ContentUriRef) adapter.getItem(pager.getCurrentItem());

            if (currRef != null) {
                String path = UriUtils.getPath(this, currRef.buildUri());
                // Without a file path the title falls back to the full URI string.
                String title = (path == null ? currRef.buildUri().toString() : path);
                menu.setHeaderTitle(title);
            }
            menu.setHeaderIcon(android.R.drawable.ic_menu_info_details);

            // Shown when either side is known, so a row with width 4000 and height 0 reads
            // "4000x0".
            if (width > 0 || height > 0) {
                menu.add(getResources().getString(R.string.resolution, width + "x" + height));
            }
            if (size > 0) {
                menu.add(getResources().getString(R.string.file_size,
                        FileSizeFormatter.formatSize(size)));
            }
            if (dateModified > 0) {

                // DATE_MODIFIED holds seconds, while Date takes milliseconds, hence the factor
                // 1000L.
                Date netDate = new Date(dateModified * 1000L);
                Logger.debug("Date modified" + netDate.toString());

                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
                menu.add(getResources().getString(R.string.last_modified, dateFormat.format(netDate)));

            }

            // The URI string is added so the menu is not empty when no detail line was added.
            if (menu.size() == 0 && currRef != null) {
                menu.add(currRef.buildUri().toString());
            }
        }

        setRestoreRequested(true);
    }

    /**
     * Releases everything the viewer holds. Each loader listener is unregistered first so no
     * result arrives during stop, abandon and reset, and the loader field is then nulled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaLoader != null) {
            mediaLoader.unregisterListener(mediaLoaderListener);
            mediaLoader.stopLoading();
            mediaLoader.abandon();
            mediaLoader.reset();
            mediaLoader = null;
        }

        if (asyncLoader != null) {
            asyncLoader.unregisterListener(loaderListener);
            asyncLoader.stopLoading();
            asyncLoader.abandon();
            asyncLoader.reset();
            asyncLoader = null;
        }

        // The page listeners are removed before both cursors are closed and the app cache cleared.
        pager.clearOnPageChangeListeners();
        clearCursors();
        ((ViewerApp) getApplicationContext()).clearCache();
        // Clamping guards the count against going below zero; the "image_" cache is cleared only
        // when no viewer is left.
        --instanceCount;
        if (instanceCount <= 0) {
            instanceCount = 0;
            CacheHelper.clearCache(getApplicationContext(), "image_", null);
        }
    }

    /**
     * Outside select mode a tap opens the photo, zooming from the cell's pic_icon or the whole
     * cell. In select mode the grid has already toggled the check, so this only leaves select mode
     * once nothing is checked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        if (viewMode != ViewMode.GRID_SELECT_MODE) {
            View zoomTarget = view.findViewById(R.id.pic_icon);
            if (zoomTarget == null) {
                zoomTarget = view;
            }
            openPhoto(zoomTarget, position);
        } else {
            Logger.debug("Item clicked on Select Mode");
            if (((GridView) parent).getCheckedItemCount() < 1) {
                setSelectMode(false);
            }
        }
    }

    /**
     * A single-finger long press enters select mode, schedules GridScrollTask for the position 100
     * ms later and clicks the item so it becomes the first checked one; that click reaches
     * onItemClick in select mode with one check, so the mode stays. Multi-touch long presses and
     * other sources are consumed without effect.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == gridView) {

            final ResizableGridView grid = (ResizableGridView) parent;
            if (!grid.isMultiTouch()) {
                grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                setSelectMode(true);

                postToUiDelayed(new GridScrollTask(this, position), 100);

                return gridView.performItemClick(view, position, id);
            }
        }
        return true;
    }

    /**
     * Applies the spinner's folder choice, then reloads and schedules the location bar hide.
     * favouritesOnly is cleared first, so only the "fav" entry leaves it set.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        if (parent == folderSpinner) {
            FolderItem item = (FolderItem) parent.getAdapter().getItem(position);
            favouritesOnly = false;

            switch (item.key) {
                case "fav":
                    favouritesOnly = true;
                    break;
                case "allf":
                    selection = null;
                    selectionArgs = null;
                    break;
                default:
                    // Example: item.key "/storage/emulated/0/DCIM" splits into 5 parts (the
                    // leading "/" yields an empty first part), so depth is "5". A file
                    // "/storage/emulated/0/DCIM/a.jpg" has 5 slashes and matches, while
                    // "/storage/emulated/0/DCIM/x/a.jpg" has 6 and does not. The slash count
                    // limits the match to files directly in the folder, and the LIKE prefix, which
                    // ends in "/", picks the folder and not a sibling whose name starts the same.
                    String depth = String.valueOf(item.key.split("/").length);
                    // The folder path goes in only as a bound argument; just the depth, a number,
                    // is joined into the SQL text.
                    selection = MediaStore.Images.Media.DATA + " LIKE ? AND length("+ MediaStore.Images.Media.DATA +") - " +
                                "length(replace("+ MediaStore.Images.Media.DATA +", '/', ''))" + " = " + depth;

                    selectionArgs = new String[] {item.key + "/%"};
                    break;
            }

            reloadCursor();
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    /**
     * Reacts to size changes of the sub panel. A width change updates the second-window button;
     * outside pager mode it also adjusts immersive state and the grid's column width range.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings({"deprecation"})
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        SmallAppWindow window = getWindow();
        if (window != null) {
            SmallAppWindow.Attributes attrs = window.getAttributes();
            boolean isSmall = isNarrowWindow();

            if ((right - left) != (oldRight - oldLeft)) {
                // The second-window button shows only in a window that is not narrow and while the
                // pin button is shown.
                secondWinButton.setVisibility((!isSmall && pinButton.isShown()) ? View.VISIBLE : View.GONE);
            }

            if (viewMode != ViewMode.PAGER_MODE) {
                // Small or short windows leave immersive mode; a large locked window fades the top
                // bar out and then runs ShowControlsTask.
                if (isSmall || isShortWindow()) {
                    setImmersive(false);
                } else if (isWindowLocked()) {
                    int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                            "ansp", 300);

                    ViewAnimUtils.fadeOut(topBar, animSpeed, new ShowControlsTask(this));
                }

                // The widest column is the window width minus a margin on each side: with width
                // 600 and a margin of 8 that is 584, and min_grid_column_size sets the narrowest.
                int padding = 2 * getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
                gridView.setColumnWidthRange(attrs.width - padding,
                        getResources().getDimensionPixelSize(R.dimen.min_grid_column_size));

                // The resize is scheduled only when the right edge moved.
                if (right != oldRight) {
                    gridView.scheduleResize(true);
                }
            } else {
                Logger.debug("Masuk untuk Zoom Position");
            }
        }
    }

    /**
     * Every button that registers here shows its content description as a short toast; a long
     * press on pin also opens the settings activity in a new task. Returning true consumes the
     * long press, so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        CharSequence title = v.getContentDescription();
        ToastUtils.showToast(getApplicationContext(), title, Toast.LENGTH_SHORT);

        if (v == pinButton) {
            Intent intent = new Intent(getApplicationContext(),
                    ViewerSettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Sort entries store the new order and reload the grid; the view entry acts only in pager
     * mode, minimizing before its confirm dialog. Every pick is reported as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_view:
                if (viewMode == ViewMode.PAGER_MODE) {
                    minimize();
                    DialogHelper.launchDialog(this, R.string.view_in_other_app,
                            R.string.are_you_sure, R.string.yes, R.string.no);
                }
                break;
            case R.id.menu_copy:
                copyToClipboard();
                break;
            case R.id.menu_save:
                saveSelectedImages();
                break;
            case R.id.menu_edit:
                openEditor();
                break;
            case R.id.menu_use_as:
                useItemAs();
                break;
            case R.id.sort_last_mod:
                setSortOrder("date_modified DESC");
                reloadCursor();
                break;
            case R.id.sort_name:
                setSortOrder("_display_name ASC");
                reloadCursor();
                break;
        }

        return true;
    }

    /**
     * After the base class stores the order, the sort button's icon and description mirror it; any
     * unknown string is shown like last-modified order.
     */
    @Override
    public void setSortOrder(@NonNull final String sortOrder) {
        super.setSortOrder(sortOrder);
        switch (sortOrder) {
            case "date_modified DESC":
                sortButton.setImageResource(R.drawable.ic_sort_variant);
                sortButton.setContentDescription(getString(R.string.sort_last_modified));
                break;
            case "_display_name ASC":
                sortButton.setImageResource(R.drawable.ic_sort_alphabetical);
                sortButton.setContentDescription(getString(R.string.sort_name));
                break;
            default:
                sortButton.setImageResource(R.drawable.ic_sort_variant);
                sortButton.setContentDescription(getString(R.string.sort_last_modified));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Logger.debug("On Nothing Run");
        if (parent == folderSpinner) {
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    @Override
    public void onPageScrolled(int pagePos, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Runs for swipes and also directly from openPhoto. SelectItemTask is posted after the
     * animation delay, controls are refreshed unless a locked window has its top bar hidden, the
     * title is set from the file name and the favourite state is checked in the background.
     */
    @Override
    public void onPageSelected(int position) {
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);
        postToUiDelayed(new SelectItemTask(this, position), animSpeed);

        if (!isWindowLocked() || topBar.isShown()) {
            onComplete();
        }

        CursorPagerAdapter mPagerAdapter = (CursorPagerAdapter) pager.getAdapter();
        // The count test keeps getItem away from an empty adapter.
        if (mPagerAdapter != null && mPagerAdapter.getCount() > 0) {
            ContentUriRef currRef = (ContentUriRef) mPagerAdapter.getItem(position);
            if (currRef != null) {
                final String path = UriUtils.getPath(this, currRef.buildUri());
                if (path != null) {
                    try{
                        Uri mUri = Uri.fromFile(new File(path));
                        setTitle(mUri.getLastPathSegment());
                        slideTitleText.setText(mUri.getLastPathSegment());
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }

                } else {
                    setTitle(R.string.viewer_picture_name);
                    slideTitleText.setText("");
                }

                postToBackground(new FavouriteCheckTask(this, currRef));
            } else {
                setTitle(R.string.viewer_picture_name);
                slideTitleText.setText("");
            }
        }
    }

    /**
     * The refresh work runs 700 ms later through ViewerRefreshTask.
     */
    @Override
    public void onRefresh() {
        postToUiDelayed(new ViewerRefreshTask(this), 700);
    }

    /**
     * Registers the local receiver for five actions, undone in onStop. Storage permission is
     * checked at run time only from API 16, where READ_EXTERNAL_STORAGE exists; older devices
     * count as granted. Without it, PermissionRequestLauncher runs after 500 ms and nothing loads
     * here.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND");

        filter.addAction("com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK");
        filter.addAction("com.dalrolia.smallapp.viewer.RESTORE_WINDOW");
        filter.addAction("com.dalrolia.smallapp.DIALOG_RESULT");
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(actionReceiver, filter);

        int permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                : PackageManager.PERMISSION_GRANTED;

        if (permission == PackageManager.PERMISSION_GRANTED) {

            SharedPreferences prefs = AppSettings.getPreferences(getApplicationContext());
            // The sort order saved by onStop under "lastsi" is restored before the first load,
            // defaulting to last-modified descending.
            setSortOrder(prefs.getString("lastsi", "date_modified DESC"));

            refreshControls();
            reloadCursor();
            // false lets showLocationBar post its own hide unless a restore was requested; the
            // next line posts one anyway.
            showLocationBar(false);
            postToUiDelayed(hideLocationRunnable, 5000);

        } else {
            postToUiDelayed(new PermissionRequestLauncher(this), 500);
        }
    }

    /**
     * Saves the folder key under "lastfi" and the sort order under "lastsi" only when no stream
     * extra is present, then unregisters the receiver that onStart registered.
     */
    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences.Editor editor = AppSettings.getPreferences(getApplicationContext()).edit();
        if (!isStreamExtraPresent()) {
            FolderItem item = (FolderItem) folderSpinner.getSelectedItem();
            if (item != null) {
                editor.putString("lastfi", item.key);
            }
            editor.putString("lastsi", getSortOrder());
        }
        editor.apply();

        LocalBroadcastManager.getInstance(getApplicationContext()).
                unregisterReceiver(actionReceiver);
    }

    /**
     * A touch down on the spinner cancels the pending location bar hide so the bar stays while
     * choosing. Every touch up is turned into performClick and consumed; other events return false
     * so the view's own handling goes on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v == folderSpinner) {
                    removeUiCallbacks(hideLocationRunnable);
                    setRestoreRequested(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                result = true;
                break;
        }

        return result;
    }

    /**
     * Both grid and pager get the flag, since either may be the visible view.
     */
    @Override
    public void setWakeLockEnabled(boolean keepScreenOn) {
        gridView.setKeepScreenOn(keepScreenOn);
        pager.setKeepScreenOn(keepScreenOn);
    }

    /**
     * The animation speed is read again so a changed setting reaches the grid when focus returns.
     */
    @Override
    public void onFocusGained() {
        super.onFocusGained();
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);

        gridView.setAnimationSpeed(animSpeed);
    }

    @Override
    public void onFitModeChanged(boolean fitScreen) {
        super.onFitModeChanged(fitScreen);
        // Recolours because fit mode uses a different window background.
        refreshControls();
    }

    @Override
    public void onMinimized() {
        super.onMinimized();
        updateTitle();
    }

    @Override
    public void onRestored() {
        super.onRestored();
        removeUiCallbacks(hideTitleRunnable);
    }

    /**
     * Shows the location bar with a translate to offset zero. An immediate show, or one while a
     * restore is requested, leaves out the 5 s auto-hide.
     */
    public void showLocationBar(boolean immediate) {
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);
        locationBar.setVisibility(View.VISIBLE);
        ViewAnimUtils.translate(locationBar, 0.0F, 0.0F, animSpeed, null);
        if (!immediate && !isRestoreRequested()) {
            postToUiDelayed(hideLocationRunnable, 5000);
        }
    }

    @Override
    public void pausePlayback() {
    }

    /**
     * Shows the refresh spinner and animates the grid with ViewAnimUtils.slide, handing
     * LoaderRefreshTask as the task to run once the animation ends.
     */
    @SuppressLint("InlinedApi")
    public void reloadCursor() {
        swipeRefresh.setRefreshing(true);
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);

        ViewAnimUtils.slide(gridView, 2, false, animSpeed, new LoaderRefreshTask(this));
    }

    @Override
    public void resumePlayback() {
    }

    public void saveSelectedImages() {
        ContentUriRef[] refs = getItems();
        // Saving needs mounted external storage and at least one item; otherwise it returns
        // without a message.
        if (!StorageUtils.isExternalStorageMounted() || refs == null || (refs.length < 1)) {
            return;
        } else {
            new SavePhotoTask(this, this, refs).execute(new Integer[0]);
        }
    }

    /**
     * Cancels a pending bar hide and fades in the header buttons, leaving out the second-window
     * button in a narrow window. The bottom bar slides in for pager and select modes, but only
     * pager mode gets DelayedHideTask, so in select mode the bar stays. The top bar fades in only
     * when the window is locked.
     */
    @Override
    public void showControls() {
        removeUiCallbacks(hideBarsTask);

        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);
        boolean mLocked = isWindowLocked();

        ArrayList<View> animViews = new ArrayList<>();
        animViews.add(pinButton);
        animViews.add(returnButton);

        if (!isNarrowWindow()) {
            animViews.add(secondWinButton);
        }

        DelayedHideTask bottomListener = new DelayedHideTask(this);

        if (viewMode == ViewMode.PAGER_MODE || viewMode == ViewMode.GRID_SELECT_MODE) {
            ViewAnimUtils.slide(bottomBar, 1, true, animSpeed,
                    viewMode == ViewMode.GRID_SELECT_MODE ? null : bottomListener);
        }

        if (mLocked) {
            ViewAnimUtils.fadeIn(topBar, animSpeed, null);
        }

        for (View v : animViews) {
            ViewAnimUtils.fadeIn(v, animSpeed, null);
        }
    }

    @Override
    public void onComplete() {
        // Large windows go immersive; narrow or short windows show the controls instead.
        if (!isNarrowWindow() && !isShortWindow()) {
            setImmersive(true);
        } else {
            showControls();
        }
    }

    final void saveFavouriteOrder() {
        ThumbnailCursorAdapter mAdapter = (ThumbnailCursorAdapter) gridView.getAdapter();
        // The order is saved only while favourites are filtered and the grid holds a MediaCursor.
        if (favouritesOnly && mAdapter != null
                && mAdapter.getCursor() instanceof MediaCursor) {
            postToBackground(new FavouriteSyncTask(this, mAdapter));
        }
    }

    private void toggleFavourite() {
        ContentUriRef[] refs = getItems();

        // The favourite button's content description doubles as its state: if it reads "add
        // favourite", the toggle adds, otherwise it removes. setSelectMode must keep the
        // two in step.
        boolean addFav = favButton.getContentDescription()
                .equals(getResources().getText(R.string.add_favourite));

        if (refs != null && refs.length >= 1) {
            postToBackground(new FavouriteToggleTask(this, refs, addFav));
        }
    }

    /**
     * Switches between plain grid and multi-select. Entering shows a back icon, reveals the
     * controls, hides the location bar now and sets the favourite button's description and tint
     * from favouritesOnly; leaving restores the folder icon, hides bars, resets the grid and saves
     * favourite order when filtering favourites.
     */
    final void setSelectMode(boolean multiMode) {
        viewMode = multiMode ? ViewMode.GRID_SELECT_MODE : ViewMode.GRID_MODE;
        gridView.setChoiceMode(multiMode ? GridView.CHOICE_MODE_MULTIPLE : GridView.CHOICE_MODE_NONE);
        if (multiMode) {
            new ImageTransition(this, returnButton, 0L,
                    getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha)).start();

            returnButton.setContentDescription(getResources().getString(R.string.back_to_grid));

            showControls();
            postToUi(hideLocationRunnable);

            // In the favourites view the button removes and is tinted; elsewhere it adds with a
            // transparent tint. toggleFavourite reads this description back.
            favButton.setContentDescription(getResources()
                    .getText(favouritesOnly ? R.string.rem_favourite : R.string.add_favourite));
            favButton.setColorFilter(getResources().getColor(favouritesOnly
                    ? R.color.photo_background_color : android.R.color.transparent));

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

        // Pull-to-refresh is turned off while items are being selected.
        swipeRefresh.setEnabled(!multiMode);
    }

    @Override
    public void onImmersiveChanged(boolean hidden) {

        // Any running top bar animation is cancelled before the visibility is set directly.
        topBar.animate().cancel();
        topBar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Opens the photo at a grid position: fades the refresh container out, hides the location bar,
     * cancels any running shared-element animation and gives the pager the grid's cursor. It stops
     * when that cursor is null or empty. EnterPagerModeTask runs at the end of the expand or
     * fade-in.
     */
    void openPhoto(View transitionView, int position) {
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);

        EnterPagerModeTask enterPagerMode = new EnterPagerModeTask(this);

        ViewAnimUtils.fadeOut(swipeRefresh, animSpeed, null);

        postToUi(hideLocationRunnable);
        SharedElementAnimator.cancelActive();

        final ThumbnailCursorAdapter gridAdapter = (ThumbnailCursorAdapter) gridView.getAdapter();
        final CursorPagerAdapter pagerAdapter = (CursorPagerAdapter) pager.getAdapter();
        Cursor cursor = null;

        if (gridAdapter != null && pagerAdapter != null) {
            cursor = gridAdapter.getCursor();
            pagerAdapter.swapCursor(cursor);
        }

        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }

        pager.setCurrentItem(position, false);
        // Called directly because ViewPager reports no selection when the position equals its
        // current item, and the title and favourite check must still run.
        onPageSelected(position);

        // With a target view the pager expands from it; without one the pager just fades in. The
        // grid fades out either way.
        if (transitionView != null) {
            new SharedElementAnimator(transitionView, pager, gridView).expand(animSpeed,
                    new RunOnAnimationEndListener(this, enterPagerMode));
        } else {
            ViewAnimUtils.fadeIn(pager, animSpeed, enterPagerMode);
        }

        ViewAnimUtils.fadeOut(gridView, animSpeed, null);
    }

    /**
     * Leaves pager mode. viewMode becomes GRID_MODE at once, so handlers already act in grid mode
     * during the animation. With a target the pager collapses into that cell; without one it
     * recolours, goes immersive, hides bars and fades the pager out. PagerResetTask runs when the
     * animation ends.
     */
    final void returnToGrid(View zoomPos, int position) {
        int animSpeed = AppSettings.getPreferences(getApplicationContext()).getInt(
                "ansp", 300);
        ViewAnimUtils.fadeIn(swipeRefresh, animSpeed, null);

        viewMode = ViewMode.GRID_MODE;

        new ImageTransition(this, returnButton, 0L,
                getResources().getDrawable(R.drawable.ic_action_collection)).start();

        returnButton.setContentDescription(getResources().getString(R.string.filter_folder));

        PagerResetTask pagerAnimReset = new PagerResetTask(this);

        slideTitleText.setText("");

        SharedElementAnimator.cancelActive();

        if (zoomPos != null) {
            new SharedElementAnimator(zoomPos, pager, gridView).collapse(animSpeed,
                    new PagerAnimationListener(this, pagerAnimReset));
        } else {
            refreshControls();
            setImmersive(true);
            hideBarsTask.run();
            ViewAnimUtils.fadeOut(pager, animSpeed, pagerAnimReset);
        }

        ViewAnimUtils.fadeIn(gridView, animSpeed, null);
    }

    /**
     * A change to the items while a photo is open forces a return to the grid, using the same
     * zoom-target lookup as the return button.
     */
    @Override
    public void onItemsChanged() {
        if (viewMode == ViewMode.PAGER_MODE) {
            int position = pager.getCurrentItem();
            int first = gridView.getFirstVisiblePosition();
            View zoomPos = gridView.getChildAt(position - first);
            if (zoomPos != null) {
                zoomPos = zoomPos.findViewById(R.id.pic_icon);
                if (zoomPos == null) {
                    zoomPos = gridView.getChildAt(position - first);
                }
            }
            returnToGrid(zoomPos, position);
        }
    }

    /**
     * Grid mode minimizes the window; select and pager modes go through the return button's click.
     * The key is always consumed.
     */
    @Override
    public boolean onBackKey(View v) {
        if (viewMode == ViewMode.GRID_MODE) {
            minimize();
        } else {
            this.onClick(returnButton);
        }
        return true;
    }

}
