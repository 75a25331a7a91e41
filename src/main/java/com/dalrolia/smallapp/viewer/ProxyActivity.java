/*
 * Entry activity that routes incoming view, send, review and shortcut intents to the photo, video
 * or network-video viewer and then finishes. onStart checks the SDK API level and calls
 * launchFromIntent, which classifies each URI by scheme, MediaStore path, mime type or site
 * handler. URIs that cannot be classified at once go to a loader (id 4 for content URIs, id 7 for
 * web URLs). The activity then stays open until onLoadFinished passes the resulting string list to
 * deliverLoadResult, which launches viewers or shows a toast and finishes. When nothing can handle
 * the intent, a no_suitable_player toast appears.
 */
package com.dalrolia.smallapp.viewer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.loader.ContentCopyLoader;
import com.dalrolia.smallapp.viewer.loader.PathLoader;
import com.dalrolia.smallapp.viewer.netvid.NetVideoViewer;
import com.dalrolia.smallapp.viewer.netvid.site.SiteHandler;
import com.dalrolia.smallapp.viewer.photo.PhotoViewer;
import com.dalrolia.smallapp.viewer.task.ViewerLauncher;
import com.dalrolia.smallapp.viewer.video.VideoViewer;
import com.dalrolia.util.DialogHelper;
import com.dalrolia.util.IntentUtils;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;
import com.sony.smallapp.SdkInfo;

import java.util.ArrayList;

public class ProxyActivity extends Activity implements LoaderManager.LoaderCallbacks {

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Both loaders built in onCreateLoader are expected to return a list of strings; the cast
        // is unchecked.
        deliverLoadResult(loader, (ArrayList<String>) data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.setVisible(true);

        // Below API level 2 no viewer is launched; instead the intent's URI is reported as
        // unsupported and a message dialog is shown with a FinishOnClickListener for this
        // activity.
        if (SdkInfo.VERSION.API_LEVEL >= 2) {
            launchFromIntent();
        } else {
            IntentUtils.reportUnsupported(getApplicationContext(), ViewerLauncher.getIntentUri(getIntent()));
            DialogHelper.showMessageDialog(this, 
                    R.string.viewer_youtube_name, 
                    R.string.api_not_support, 
                    R.drawable.ic_launcher, 
                    new FinishOnClickListener(this));
        }
    }

    private void launchFromIntent() {
        // Stays 0 until some branch launches a viewer or starts a loader; still being 0 after the
        // switch means a toast.
        int res = 0;
        // stays false while a loader is running; the loader result finishes the activity
        boolean needFinish = true;
        final Intent intent = getIntent();
        final String action = intent.getAction();

        switch (action) {
        // The extra holds the viewer class's toString(), for example "class
        // com.dalrolia.smallapp.viewer.photo.PhotoViewer", so it must match that exact text. An
        // unknown value leaves res at 0.
        case "com.dalrolia.smallapp.viewer.SHORTCUT": {
            String extra = intent.getStringExtra("com.dalrolia.smallapp.viewer.SHORTCUT_EXTRA");
            if (PhotoViewer.class.toString().equals(extra)) {
                ViewerLauncher.startPhotoViewer(getApplicationContext(), null);
                needFinish = true;
                res = 1;
            } else if (VideoViewer.class.toString().equals(extra)) {
                ViewerLauncher.startVideoViewer(getApplicationContext(), null);
                needFinish = true;
                res = 1;
            } else if (NetVideoViewer.class.toString().equals(extra)) {
                ViewerLauncher.startNetVideoViewer(getApplicationContext(), null);
                needFinish = true;
                res = 1;
            }
            break;
        }
        // These three actions share one path keyed on the URI text from getIntentUri; a null URI
        // leaves res at 0.
        case "com.android.camera.action.REVIEW":
        case Intent.ACTION_SEND:
        case Intent.ACTION_VIEW: {
            String uriText = ViewerLauncher.getIntentUri(intent);
            if (uriText != null) {
                Logger.log("Uri was: " + uriText);
                Uri uri = Uri.parse(uriText);
                String scheme = uri.getScheme();
                Logger.log("Scheme: " + scheme);
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    if (uriText.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                        ViewerLauncher.startPhotoViewer(getApplicationContext(), intent);
                        needFinish = true;
                        res = 1;
                    } else if (uriText.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                        ViewerLauncher.startVideoViewer(getApplicationContext(), intent);
                        needFinish = true;
                        res = 1;
                    } else {
                        // For other content URIs the mime type comes from the URI and, failing
                        // that, from the intent's resolved type; with neither, res stays 0.
                        String mimetype = UriUtils.getMimeType(uri);
                        if (mimetype == null) {
                            mimetype = intent.resolveType(getApplicationContext());
                        }
                        if (mimetype != null) {
                            ArrayList<Intent> uriIntents = new ArrayList<Intent>();
                            // Wrapped as a one-item list of intents carrying the URI and its type,
                            // the same shape ACTION_SEND_MULTIPLE builds for loader 4.
                            Intent uriIntent = new Intent("URI_LOC", uri);
                            uriIntent.setDataAndType(uri, mimetype);
                            uriIntents.add(uriIntent);
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("URI_LOC", uriIntents);
                            // restartLoader replaces any earlier loader with id 4, so a fresh one
                            // runs for these arguments; the activity must stay alive for its
                            // result.
                            getLoaderManager().restartLoader(4, bundle, this).startLoading();
                            needFinish = false;
                            res = 1;
                        }
                    }
                } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                    // For file URIs "video" is tested before "image"; a mime type with neither
                    // leaves res at 0.
                    String mimetype = UriUtils.getMimeType(uri);
                    if (mimetype == null) {
                        mimetype = intent.resolveType(getApplicationContext());
                    }
                    if (mimetype != null) {
                        if (mimetype.contains("video")) {
                            ViewerLauncher.startVideoViewer(getApplicationContext(), intent);
                            needFinish = true;
                            res = 1;
                        } else if (mimetype.contains("image")) {
                            ViewerLauncher.startPhotoViewer(getApplicationContext(), intent);
                            needFinish = true;
                            res = 1;
                        }
                    }
                } else if ("http".equals(scheme) || "https".equals(scheme)) {
                    // A URL that a SiteHandler matches opens in the network-video viewer before
                    // any mime check.
                    final SiteHandler siteHandler = SiteHandler.forUrl(uriText);
                    if (siteHandler != null) {
                        ViewerLauncher.startNetVideoViewer(getApplicationContext(), intent);
                        needFinish = true;
                        res = 1;
                    } else {
                        // Unlike the content and file branches there is no resolveType fallback
                        // here, and needFinish keeps its initial true when a viewer starts.
                        String mimetype = UriUtils.getMimeType(uri);
                        if (mimetype != null) {
                            Logger.log("MimeType: " + mimetype);
                            if (mimetype.contains("image")) {
                                ViewerLauncher.startPhotoViewer(getApplicationContext(), intent);
                                res = 1;
                            } else if (mimetype.contains("video")) {
                                ViewerLauncher.startVideoViewer(getApplicationContext(), intent);
                                res = 1;
                            }
                        }
                        // Reached when the mime type is null or is neither image nor video; loader
                        // 7's single result is then read as a Content-Disposition value in
                        // deliverLoadResult to pick the viewer.
                        if (res == 0) {
                            Logger.log("CTDISPOS: Checking Content Disposition " + uri);
                            Bundle bundle = new Bundle();
                            // Stored as a string; onCreateLoader parses it back into a Uri.
                            bundle.putString("URI_LOC", uri.toString());
                            getLoaderManager().restartLoader(7, bundle, this).startLoading();
                            needFinish = false;
                            res = 1;
                        }
                    }
                } else {
                    // Any other scheme is accepted only if a SiteHandler recognises the full URI
                    // text.
                    final SiteHandler netVideoSiteHandler = SiteHandler.forUrl(uriText);
                    if (netVideoSiteHandler != null) {
                        ViewerLauncher.startNetVideoViewer(getApplicationContext(), intent);
                        needFinish = true;
                        res = 1;
                    }
                }
            }
            break;
        }
        case Intent.ACTION_SEND_MULTIPLE: {
            // Each EXTRA_STREAM entry is cast to Uri and sorted into images, videos or, for
            // unrecognised content URIs with a known type, intents for loader 4.
            ArrayList<Parcelable> parcels = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            ArrayList<Uri> pic = new ArrayList<Uri>();
            ArrayList<Uri> vid = new ArrayList<Uri>();
            ArrayList<Intent> others = new ArrayList<Intent>();
            for (Parcelable parcel : parcels) {
                Uri uri = (Uri) parcel;
                String uriText = uri.toString();
                if (uriText != null) {
                    Logger.log("Multiple masuk " + uriText);

                    // Only content and file URIs are considered; entries with any other scheme are
                    // dropped without notice.
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        if (uriText.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                            pic.add(uri);
                        } else if (uriText.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                            vid.add(uri);
                        } else {
                            String mimetype = UriUtils.getMimeType(uri);
                            if (mimetype == null) {
                                // The fallback type comes from the whole intent, not from this
                                // item, so every unmatched content item gets the same resolved
                                // type.
                                mimetype = intent.resolveType(getApplicationContext());
                            }
                            if (mimetype != null) {
                                Intent uriIntent = new Intent("URI_LOC", uri);
                                uriIntent.setDataAndType(uri, mimetype);
                                others.add(uriIntent);
                            }
                        }
                    } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        String mimetype = UriUtils.getMimeType(uri);
                        if (mimetype == null) {
                            mimetype = intent.resolveType(getApplicationContext());
                        }
                        Logger.log("Multiple URI type: " + mimetype);
                        if (mimetype != null) {
                            if (mimetype.contains("video")) {
                                vid.add(uri);
                            } else if (mimetype.contains("image")) {
                                pic.add(uri);
                            }
                        }
                    }
                }
            }
            // Images, videos and loader items are handled independently, so one share can start
            // both viewers and a loader; each viewer gets a copy of the intent whose EXTRA_STREAM
            // holds only its own URIs.
            if (pic.size() > 0) {
                Logger.log("Launching Pic: " + pic.size());
                Intent photoIntent = new Intent(intent);
                photoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pic);
                ViewerLauncher.startPhotoViewer(getApplicationContext(), photoIntent);
                res = 1;
            }
            if (vid.size() > 0) {
                Logger.log("Launching Vid: " + vid.size());
                Intent videoIntent = new Intent(intent);
                videoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, vid);
                ViewerLauncher.startVideoViewer(getApplicationContext(), videoIntent);
                res = 1;
            }
            if (others.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("URI_LOC", others);
                getLoaderManager().restartLoader(4, bundle, this).startLoading();
                needFinish = false;
                res = 1;
            }
            break;
        }
        default:
            break;
        }

        if (res == 0) {
            ToastUtils.showToast(getApplicationContext(), 
                    R.string.no_suitable_player, 
                    Toast.LENGTH_LONG);
        }

        // False only when a loader was started, in which case deliverLoadResult finishes the
        // activity instead.
        if (needFinish) {
            finish();
        }
    }

    /**
     * Id 4 gets the intent list under "URI_LOC" and id 7 gets the URL string under the same key;
     * any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader loader = null;
        if (id == 4) {
            ArrayList<Intent> files = args.getParcelableArrayList("URI_LOC");
            loader = new ContentCopyLoader(this, files);
        } else if (id == 7) {
            Uri url = Uri.parse(args.getString("URI_LOC"));
            loader = new PathLoader(this, url);
        }
        return loader;
    }

    /**
     * Turns a loader's string list into viewer launches and finishes the activity at the end
     * whatever the outcome; a null list only shows the toast.
     */
    public void deliverLoadResult(Loader loader, ArrayList<String> paths) {
        if (paths != null) {
            Intent intent = getIntent();
            switch (loader.getId()) {
            case 4:
                ArrayList<Uri> pic = new ArrayList<Uri>();
                ArrayList<Uri> vid = new ArrayList<Uri>();
                // Id 4 returns paths that are parsed as URIs and sorted by mime type; paths with
                // no type, or with neither image nor video, are skipped.
                for (String path : paths) {
                    Uri uri = Uri.parse(path);
                    Logger.log("CV: Processed to " + uri.toString());
                    String mimetype = UriUtils.getMimeType(uri);
                    if (mimetype != null) {
                        if (mimetype.contains("video")) {
                            vid.add(uri);
                        } else if (mimetype.contains("image")) {
                            pic.add(uri);
                        }
                    }
                }
                if (pic.size() > 0) {
                    Logger.log("Launching Pic: " + pic.size());
                    Intent photoIntent = new Intent(intent);
                    photoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pic);
                    // The action is forced to ACTION_SEND_MULTIPLE because the original may be
                    // ACTION_VIEW or ACTION_SEND with a single URI, while the list now travels in
                    // EXTRA_STREAM.
                    photoIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ViewerLauncher.startPhotoViewer(getApplicationContext(), photoIntent);
                }
                if (vid.size() > 0) {
                    Logger.log("Launching Vid: " + vid.size());
                    Intent videoIntent = new Intent(intent);
                    videoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, vid);
                    videoIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ViewerLauncher.startVideoViewer(getApplicationContext(), videoIntent);
                }
                // The toast appears only when no path was an image or a video.
                if (pic.size() == 0 && vid.size() == 0) {
                    ToastUtils.showToast(getApplicationContext(), 
                            R.string.no_suitable_player, 
                            Toast.LENGTH_LONG);
                }
                break;
            case 7:
                String uri = ViewerLauncher.getIntentUri(intent);
                // Id 7 must return exactly one entry, read as the Content-Disposition value; an
                // empty or longer list, or a missing intent URI, gives the toast.
                if (uri != null && paths.size() == 1) {
                    String disposition = paths.get(0);
                    Logger.log("CTDISPOS: Content Disposition " + uri + " is " + disposition);
                    // The file name built from the URL and that disposition supplies the mime
                    // type; the viewer then receives the original intent unchanged.
                    String filename = UriUtils.generateFileName(uri, disposition, null);
                    if (filename != null) {
                        Logger.log("CTDISPOS: Content Disposition " + uri + " filename is " + filename);
                        String mimetype = UriUtils.getMimeType(Uri.parse(filename));
                        if (mimetype != null) {
                            if (mimetype.contains("image")) {
                                ViewerLauncher.startPhotoViewer(getApplicationContext(), intent);
                            } else if (mimetype.contains("video")) {
                                ViewerLauncher.startVideoViewer(getApplicationContext(), intent);
                            } else {
                                ToastUtils.showToast(getApplicationContext(), 
                                        R.string.no_suitable_player, 
                                        Toast.LENGTH_LONG);
                            }
                        } else {
                            ToastUtils.showToast(getApplicationContext(), 
                                    R.string.no_suitable_player, 
                                    Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastUtils.showToast(getApplicationContext(), 
                                R.string.no_suitable_player, 
                                Toast.LENGTH_LONG);
                    }
                } else {
                    ToastUtils.showToast(getApplicationContext(), 
                            R.string.no_suitable_player, 
                            Toast.LENGTH_LONG);
                }
                break;
            }
        } else {
            ToastUtils.showToast(getApplicationContext(), 
                    R.string.no_suitable_player, 
                    Toast.LENGTH_LONG);
        }

        // A loader id other than 4 or 7 matches no case and still ends here.
        finish();
    }

    /**
     * Destroys the loader whose data is being reset; ids other than 4 and 7 are ignored.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 4) {
            getLoaderManager().destroyLoader(4);
        } else if (loader.getId() == 7) {
            getLoaderManager().destroyLoader(7);
        }
    }

}
