/*
 * Starts the photo, video and network-video small applications from an incoming intent. Each
 * two-argument start method picks single mode when no viewer of that kind is active or the
 * "donate" preference is false, and dual mode otherwise. The three-argument methods retarget the
 * intent to the chosen class and normalise its content: a list of Uris in EXTRA_STREAM, or a
 * string in EXTRA_TEXT for network video. They then hand the intent to SmallApplicationManager,
 * but only when the small-app SDK API level is above 1.
 */
package com.dalrolia.smallapp.viewer.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrolia.smallapp.viewer.netvid.DualNetVideoViewer;
import com.dalrolia.smallapp.viewer.netvid.NetVideoViewer;
import com.dalrolia.smallapp.viewer.photo.DualPhotoViewer;
import com.dalrolia.smallapp.viewer.photo.PhotoViewer;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.video.DualVideoViewer;
import com.dalrolia.smallapp.viewer.video.VideoViewer;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallApplicationManager;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewerLauncher {
    /**
     * Actions that carry a single item, which is read through getIntentUri.
     */
    public static final String[] SUPPORTED_ACTIONS = {
        Intent.ACTION_SEND,
        Intent.ACTION_VIEW,
        "com.android.camera.action.REVIEW"
    };

    public static final ArrayList getStreamExtras(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Takes the first source present in this order: the intent data, the EXTRA_STREAM parcelable,
     * then EXTRA_TEXT, and returns null when none is set; a share intent carrying only text yields
     * that text.
     */
    public static final String getIntentUri(Intent intent) {
        return intent.getData() != null ? intent.getData().toString()
                : intent.getParcelableExtra(Intent.EXTRA_STREAM) != null ? intent
                        .getParcelableExtra(Intent.EXTRA_STREAM).toString()
                        : intent.getStringExtra(Intent.EXTRA_TEXT) != null ? intent
                                .getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    public static void startPhotoViewer(Context context, Intent intent) {
            // For example, one photo viewer open with "donate" true gives dual mode; with no
            // viewer open, single mode is used whatever the preference.
            startPhotoViewer(context, intent,
                    PhotoViewer.instanceCount <= 0
                    || !AppSettings.getPreferences(context).getBoolean("donate", false));
    }

    public static void startPhotoViewer(Context context, Intent intent, boolean single) {
        if (SdkInfo.VERSION.API_LEVEL > 1) {
            boolean hasExtra = intent != null;
            // A null intent is replaced by an empty one, which is launched without any stream
            // list.
            if (hasExtra == false) {
                intent = new Intent();
            }
            intent.setClass(context, single ? PhotoViewer.class : DualPhotoViewer.class);
            if (hasExtra) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // A single-item action gives a one-element list, and SEND_MULTIPLE copies every
                // stream extra. Any other action leaves the list empty, and that empty list still
                // replaces EXTRA_STREAM.
                if (Arrays.asList(SUPPORTED_ACTIONS).contains(intent.getAction())) {
                    uris.add(Uri.parse(getIntentUri(intent)));
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    uris.addAll(getStreamExtras(intent));
                }
                // Rewriting EXTRA_STREAM gives the viewer a uniform Uri list, however the caller
                // passed the items.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            SmallApplicationManager.startApplication(context, intent);
        }
    }

    public static void startVideoViewer(Context context, Intent intent) {
            startVideoViewer(context, intent,
                    VideoViewer.activeViewers <= 0
                    || !AppSettings.getPreferences(context).getBoolean("donate", false));
    }

    public static void startVideoViewer(Context context, Intent intent, boolean single) {
        if (SdkInfo.VERSION.API_LEVEL > 1) {
            boolean hasExtra = intent != null;
            if (hasExtra == false) {
                intent = new Intent();
            }
            intent.setClass(context, single ? VideoViewer.class : DualVideoViewer.class);
            // Same normalisation as the photo path: the list of Uris is built only when the caller
            // supplied an intent.
            if (intent != null && hasExtra) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                if (Arrays.asList(SUPPORTED_ACTIONS).contains(intent.getAction())) {
                    uris.add(Uri.parse(getIntentUri(intent)));
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    uris.addAll(getStreamExtras(intent));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            SmallApplicationManager.startApplication(context, intent);
        }
    }

    public static void startNetVideoViewer(Context context, Intent intent) {
            startNetVideoViewer(context, intent,
                    NetVideoViewer.activeViewers <= 0
                    || !AppSettings.getPreferences(context).getBoolean("donate", false));
    }

    public static void startNetVideoViewer(Context context, Intent intent, boolean single) {
        if (SdkInfo.VERSION.API_LEVEL > 1) {
            if (intent == null) {
                intent = new Intent();
            }
            intent.setClass(context, single ? NetVideoViewer.class : DualNetVideoViewer.class);
            // getIntentUri reads the intent before EXTRA_TEXT is overwritten, so a link passed as
            // data or as a stream extra ends up as text; for a fresh empty intent the value put
            // here is null.
            intent.putExtra(Intent.EXTRA_TEXT, getIntentUri(intent));
            SmallApplicationManager.startApplication(context, intent);
        }
    }

}
