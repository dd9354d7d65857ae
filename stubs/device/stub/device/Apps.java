package stub.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the apps installed on the phone besides this one (games): the package manager
 * lists each with a launcher screen and a bitmap icon (as the phones of the app's time list them),
 * and launching one brings the game to the front, which
 * sends the app's screen to the background until the person comes back (see {@link Phone}).
 */
public final class Apps {
    private Apps() {
    }

    /** Installs a game with a launcher screen, as the phone's package manager lists it, and says so (PACKAGE_ADDED). */
    public static void install(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo game = new PackageInfo();
        game.packageName = packageName;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = packageName;
        game.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(game);
        // its launcher icon: 96 px (xhdpi), the label's first letter on a colour of its own
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.HSVToColor(new float[]{Math.floorMod(packageName.hashCode(), 360), 0.6f, 0.7f}));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(56);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(label.substring(0, 1), 48, 68, paint);
        BitmapDrawable icon = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        shadowOf(pm).setApplicationIcon(packageName, icon);
        shadowOf(pm).setUnbadgedApplicationIcon(packageName, icon);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        // the system tells the receivers the apps declare for it
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null));
        for (ResolveInfo receiver : pm.queryBroadcastReceivers(added, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(RuntimeEnvironment.getApplication(), added);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot deliver " + added + " to " + receiver.activityInfo.name, e);
            }
        }
    }

    /** The installed game of that label or package name, as the home screen shows it. */
    static String named(String game) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (pm.getLaunchIntentForPackage(info.packageName) != null && (game.equals(info.packageName)
                    || game.contentEquals(info.applicationInfo.loadLabel(pm)))) {
                return info.packageName;
            }
        }
        throw new IllegalStateException("no game " + game + " on the home screen");
    }

    /** The installed package the intent launches, or null when it launches none. */
    static String launched(Intent intent) {
        String pkg = intent.getPackage() != null ? intent.getPackage()
                : intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
        if (pkg == null || pkg.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
            return pkg;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
