/*
 * Gives Robolectric tests the service and broadcast plumbing the app needs. record subscribes a
 * shared list to local broadcasts. await drains the main looper until the wanted broadcast shows
 * up in that list, so worker-thread replies are seen without a real device. start and
 * runStartedServices create a service and send it one start command, as Android would. The first
 * takes one explicit intent; the second drains the starts the app has queued.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of the Android host that Robolectric leaves to a test: it runs the services that the
 * app starts and waits for the local broadcasts that their worker threads send.
 */
final class Host {

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }

    /** Records the local broadcasts of the given actions, in order. */
    static List<Intent> record(String... actions) {
        // Filled by the receiver below. LocalBroadcastManager delivers through the main looper, so
        // entries appear only while that looper runs, as in await.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With DEFAULT in the filter, intents that carry that category still match; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the count-th broadcast of the action is recorded, and returns it. */
    static Intent await(List<Intent> received, String action, int count) {
        // Deadline of 20 seconds, counted in nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            // Delivers broadcasts that worker threads have posted since the last pass, before the
            // list is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : received) {
                // Short-circuit means only matching actions bump seen. For example, with [ERROR,
                // LOADED, ERROR] and count 2, the third entry is returned.
                if (action.equals(intent.getAction()) && ++seen == count) {
                    return intent;
                }
            }
            if (System.nanoTime() > end) {
                // fail throws, which is the only exit besides a match.
                fail("no " + action + " in " + received);
            }
            try {
                // A short pause gives worker threads time to post before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the first broadcast of the action.
     */
    static Intent await(List<Intent> received, String action) {
        return await(received, action, 1);
    }

    /** Starts a service with an intent, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        try {
            // The intent must name its component explicitly, or getComponent gives null here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Creates the service, then delivers one start command with flags 0 and start id 1.
            // The service is returned still running.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts each service that the app has asked to start since the last call; returns how many. */
    static int runStartedServices() {
        int count = 0;
        Intent intent;
        // Each call removes one queued start from the shadow application; null ends the loop once
        // the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
            count++;
        }
        return count;
    }
}
