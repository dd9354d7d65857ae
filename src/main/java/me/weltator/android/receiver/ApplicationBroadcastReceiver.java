/*
 * On every broadcast it receives, ignoring the action and extras, triggers the shared
 * LocalGameManager reload of installed packages.
 */
package me.weltator.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.weltator.android.util.LocalGameManager;

public class ApplicationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }
}
