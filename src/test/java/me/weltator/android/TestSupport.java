package me.weltator.android;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.WizardNavigator;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in on this machine, the app pointed at it, a signed-in
 * user, and a bounded run of the main looper while background requests answer.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts a fresh backend stand-in and points the app at it, with no one signed in; the caller stops it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("service.url", server.baseUrl());
        TicketStore.ticket = null;
        TicketStore.userId = null;
        // The installed-package cache is static: read this test's packages afresh.
        LocalGameManager.INSTANCE.reloadInstalledPackages();
        return server;
    }

    /** Signs in as the given seeded user, with the first-run wizard done. */
    public static void signIn(StubServer server, String userId) {
        Context context = RuntimeEnvironment.getApplication();
        TicketStore.saveTicket(context, server.store().issueTicket(userId));
        WizardNavigator.setWizardCompleted(context, true);
    }

    /** Runs the main looper until background work has had time to answer (at most about 3 s). */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
