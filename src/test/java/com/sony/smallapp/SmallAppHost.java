package com.sony.smallapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which starts no service itself: runs the small apps that the
 * app starts, one instance per class, and ends those that finish. It also stands for the user's
 * touch elsewhere, which takes the focus from a window.
 */
public class SmallAppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends SmallApplication>> running = new LinkedHashMap<>();
    private int startId = 0;

    /**
     * Runs the main looper and the small apps' starts and finishes until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        endFinished();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() == null) {
                continue; // a bound service of another host, such as billing
            }
            String name = next.getComponent().getClassName();
            ServiceController<? extends SmallApplication> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends SmallApplication>) Class.forName(name), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            endFinished();
        }
    }

    /**
     * Lets the small apps' main looper and background threads run until done holds, for at most
     * about 20 s of real time.
     */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int round = 0; round < 400 && !done.getAsBoolean(); round++) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        pump();
    }

    private void endFinished() {
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                running.remove(name).destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends SmallApplication> T get(Class<T> cls) {
        ServiceController<? extends SmallApplication> controller = running.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    public List<SmallApplication> running() {
        List<SmallApplication> list = new ArrayList<>();
        for (ServiceController<? extends SmallApplication> controller : running.values()) {
            list.add(controller.get());
        }
        return list;
    }

    public static View windowView(SmallApplication smallApp) {
        return smallApp.getWindow().getDecorView();
    }

    public static void touchElsewhere(SmallApplication smallApp) {
        smallApp.getWindow().setFocused(false);
    }
}
