/*
 * Runs BillingManager against UnpaidBillingService, bound through Robolectric to the billing bind
 * intent, and checks what it leaves behind: the "donate" flag in the default SharedPreferences,
 * the count of "refdon" broadcasts, its helper and the latest toast. BillingManager is used only
 * through static methods, so tearDown disposes it after every test to keep one test's state out of
 * the next. A test wanting a paid answer marks DONATION owned on the service before setup; one
 * test binds nothing and another breaks the app key read, to reach the failure paths. One test
 * also checks how the donate flag decides which photo viewer starts.
 */
package com.dalrolia.smallapp.viewer.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.photo.DualPhotoViewer;
import com.dalrolia.smallapp.viewer.photo.PhotoViewer;
import com.dalrolia.stub.billing.UnpaidBillingService;
import com.dalrolia.util.BillingService;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallApplicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * The billing gates through BillingManager, against the unpaid billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Product id that markOwned records as bought in the paid test.
     */
    private static final String DONATION = "com.appmaker.smallapp.viewer.donation";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Number of "refdon" broadcasts received, counted by the receiver registered in setUp.
     */
    private int refdon;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refdon++;
            }
        }, new IntentFilter("refdon"));
    }

    @After
    public void tearDown() {
        BillingManager.dispose();
    }

    /**
     * Makes bindService for the billing BIND_ACTION intent, limited to VENDING_PACKAGE, connect to
     * a new UnpaidBillingService, returned so a test can mark products owned before setup. A test
     * that skips this has no service behind the bind.
     */
    private UnpaidBillingService bindStandIn() {
        UnpaidBillingService service = new UnpaidBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingService.BIND_ACTION).setPackage(BillingService.VENDING_PACKAGE),
                new ComponentName(BillingService.VENDING_PACKAGE,
                        UnpaidBillingService.class.getName()), service);
        return service;
    }

    /**
     * Runs the main-looper tasks that binding and the billing replies post.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The unpaid answer is written as false rather than left absent, one refdon broadcast goes
     * out, and the helper is released afterwards.
     */
    @Test
    public void unpaidRefreshWritesFalse() {
        bindStandIn();
        BillingManager.setup(app);
        idle();
        assertTrue(prefs.contains("donate"));
        assertFalse(prefs.getBoolean("donate", true));
        assertEquals(1, refdon);
        assertNull(BillingManager.getHelper());
    }

    @Test
    public void paidAnswerSetByTheTestUnlocks() {
        bindStandIn().markOwned(DONATION);
        BillingManager.setup(app);
        idle();
        assertTrue(prefs.getBoolean("donate", false));
        assertEquals(1, refdon);
    }

    /**
     * With an Activity as its context, the manager ends on the donate_fail toast and leaves donate
     * false.
     */
    @Test
    public void donationFlowEndsUnpaid() {
        bindStandIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.setup(activity);
        idle();
        assertEquals(app.getString(R.string.donate_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("donate", false));
        assertNull(BillingManager.getHelper());
    }

    /**
     * Here donate is unset and setup is never called, so the user counts as unpaid: the
     * second-window button shows load_second_win_fail and the launcher starts PhotoViewer; once
     * donate is true, the same call starts DualPhotoViewer.
     */
    @Test
    public void unpaidUsersGetOneWindowOfEachViewer() {
        bindStandIn();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SmallAppHost host = new SmallAppHost();
        SmallApplicationManager.startApplication(app, new Intent(app, PhotoViewer.class));
        host.pump();
        PhotoViewer viewer = host.get(PhotoViewer.class);

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_second_win).performClick();
        assertEquals(app.getString(R.string.load_second_win_fail), ShadowToast.getTextOfLatestToast());
        ViewerLauncher.startPhotoViewer(app, null);
        assertEquals(PhotoViewer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("donate", true).commit();
        ViewerLauncher.startPhotoViewer(app, null);
        assertEquals(DualPhotoViewer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * No service is bound, so the manager drops its helper without writing the flag or sending a
     * broadcast.
     */
    @Test
    public void noBillingServiceDisposes() {
        BillingManager.setup(app);
        idle();
        assertNull(BillingManager.getHelper());
        assertFalse(prefs.contains("donate"));
        assertEquals(0, refdon);
    }

    /**
     * Resources whose openRawResource always throws NotFoundException, returned by a wrapped
     * context, so reading the app key fails; the manager shows "Invalid App Key!", drops its
     * helper and writes no flag.
     */
    @Test
    public void unreadableKeyIsReported() {
        Resources real = app.getResources();
        final Resources broken = new Resources(real.getAssets(), real.getDisplayMetrics(),
                real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                throw new Resources.NotFoundException("no key");
            }
        };
        bindStandIn();
        BillingManager.setup(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return broken;
            }
        });
        idle();
        assertEquals("Invalid App Key!", ShadowToast.getTextOfLatestToast());
        assertNull(BillingManager.getHelper());
        assertFalse(prefs.contains("donate"));
    }
}
