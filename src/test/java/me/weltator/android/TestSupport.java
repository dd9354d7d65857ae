package me.weltator.android;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.WizardNavigator;
import stub.device.Screens;
import stub.server.StubServer;

/**
 * What the tests share: the backend stand-in on this machine, the app pointed at it, a signed-in
 * user, and time passing while background requests answer.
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

    /** Lets time pass as on a phone while background work answers: the device's {@link Screens#settle()}. */
    public static void settle() {
        Screens.settle();
    }
}
