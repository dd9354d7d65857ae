package stub.device;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

/**
 * The phone's own parts beneath the app (storage, media store, camera, installed apps, services,
 * root shell, web view, push, network), shared by the program's start ({@link Device}) and the tests.
 */
public final class Phone {
    private Phone() {
    }

    /** Readies the phone before the first screen opens, from the run's options (-Dmedia, -Dapps ...). */
    public static void setUp() {
    }

    /** Plays an action that is the phone's (push, network, tickets ...); false when it is not one. */
    public static boolean act(String action, Activity current) {
        return false;
    }

    /**
     * Answers an intent that no screen of the app takes (the camera's capture, a game's launch) as
     * the phone's own app would; null when nothing answers it.
     */
    public static Instrumentation.ActivityResult answer(Intent intent) {
        return null;
    }

    /** Lets the phone's parts work while the main looper runs: started services, web view pages. */
    public static void tick(Activity current) {
    }
}
